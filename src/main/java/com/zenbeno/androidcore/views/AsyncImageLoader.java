package com.zenbeno.androidcore.views;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.zenbeno.androidcore.BaseApplication;
import com.zenbeno.androidcore.io.IOUtil;
import com.zenbeno.androidcore.io.ImageIO;
import com.zenbeno.androidcore.log.DefalutLogger;
import com.zenbeno.androidcore.util.BitmapHelper;
import com.zenbeno.androidcore.util.CommHelper;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/***
 * 加载网络图片的异步工具类，底层采用了线程池来减小反复创建和销毁线程带来的资源消耗
 * 和软引用来缓存图片
 */
public class AsyncImageLoader {
    /**
     * Soft cache keyed by the stored picture name from ImageIO.getPicName, not the raw url. The
     * collector may clear entries, and getDrawable then rereads from storage.
     */
    private ConcurrentHashMap<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 CPUs this gives 5 core threads and at most 9. Threads beyond the core start only once
     * the 128-slot queue is full, and a full queue at 9 threads drops its oldest waiting load.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
	    128);

    /**
     * This runs during static initialisation of mInstance. Handler() binds to the Looper of the
     * thread that first touches this class, so that thread needs a Looper.
     */
    private AsyncImageLoader() {
	start();
    }

    /**
     * Does nothing while a pool exists. After shutdown(), calling it builds a new pool and a new
     * Handler.
     */
    public void start() {
	if (mPool != null)
	    return;
	mPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
		TimeUnit.SECONDS, sPoolWorkQueue, new ThreadFactory() {
		    @Override
		    public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// Below normal priority, so downloads yield CPU to the UI thread.
			t.setPriority(Thread.NORM_PRIORITY - 1);
			return t;
		    }
		}, new ThreadPoolExecutor.DiscardOldestPolicy());

	mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		// 回调接口
		if (msg.what == 2 && msg.obj instanceof AsyncImageBean) {
		    AsyncImageBean v_bean = (AsyncImageBean) msg.obj;
		    // Listener-only loads carry no view, so every registered listener is told.
		    if (v_bean.getView() == null) {// view为空则调用listener
			noticeListeners(v_bean.getUrl(), v_bean.getDrawable());
		    } else if (v_bean.getDrawable() != null) {// 维护一个url+imageView列表来加载 防止重复
			// A drawable is applied to every view still mapped to this url, so a view that asked
			// while the url was downloading gets it too. A view reused for another url since the
			// request keeps its newer image.
			for (Map.Entry<ImageView, String> v_entry : mImageViews.entrySet()) {
			    if (!v_bean.getUrl().equals(v_entry.getValue())) {
				continue;
			    }
			    try {
				v_entry.getKey().setImageDrawable(v_bean.getDrawable());
			    } catch (Throwable e) {
				DefalutLogger.getInstance().OnError("设置图片异常:" + e.getMessage());
				e.printStackTrace();
			    }
			}
		    }
		}
	    }
	};
    }

    /***
     * AsyncImageLoader。 实现采用了饿汉单例
     */
    private static final AsyncImageLoader mInstance = new AsyncImageLoader();

    private static ExecutorService mPool;

    /**
     * The urls being downloaded. A url leaves when its download ends, so a later request takes the
     * containInStoage branch, or downloads again if the stored file is gone.
     */
    private Vector<String> mUrls = new Vector<String>();

    private List<AsyncImageListener> mListeners = new ArrayList<AsyncImageListener>();

    /**
     * The latest url requested per view. Results for older urls are dropped in handleMessage.
     */
    private HashMap<ImageView, String> mImageViews = new HashMap<ImageView, String>(5);

    private Handler mHandler;

    /***
     *
     * @return AsyncImageLoader
     */
    public static AsyncImageLoader getInstance() {
	return mInstance;
    }

    /***
     * 退出应用时调用此方法来关闭线程池
     */
    public void shutdown() {
	if (mPool != null) {
	    // Queued tasks are discarded, and shutdownNow also interrupts running downloads.
	    sPoolWorkQueue.clear();
	    mPool.shutdownNow();
	    mPool = null;
	}
	// Loads are ignored until start() runs again.
	mUrls.clear();
	mListeners.clear();
    }

    /***
     * 仅使用监听器的加载方法
     * 
     * @param url
     */
    public void loadWithListener(String url) {
	loadWithListener(url, null);
    }

    /***
     * 仅使用监听器的加载方法
     * 
     * @param url
     * @param listener
     */
    public void loadWithListener(String url, AsyncImageListener listener) {
	if (url == null) {
	    return;
	}
	synchronized (mUrls) {
	    if (listener != null && !mListeners.contains(listener))
		mListeners.add(listener);
	    newDownLoadFuture(new AsyncImageBean(url, null, null));
	}
    }

    /***
     * 载入图片的方法。url或View为空时不加载
     * 
     * @param url
     * @param view
     *            用来最终加载图片的ImageView
     */
    public synchronized void loadWithView(String url, ImageView view, int defaultRes) {
	if (CommHelper.checkNull(url) || view == null) {
	    return;
	}
	// Recorded before submitting, so handleMessage sees this url as the view's current one.
	mImageViews.put(view, url);
	// defaultRes is only the bean's initial drawable. The loaded or null result overwrites it
	// before the message is sent.
	newDownLoadFuture(new AsyncImageBean(url, BitmapHelper.getDrawableFromRes(defaultRes), view));
    }

    public synchronized void loadWithView(String url, ImageView view) {
	if (CommHelper.checkNull(url) || view == null) {
	    return;
	}
	mImageViews.put(view, url);
	newDownLoadFuture(new AsyncImageBean(url, null, view));
    }

    /***
     * 当ImageView被隐藏或者移动位置时调用
     * 
     * @param view
     */
    public String removeImageView(ImageView view) {
	// Returns the url the view was waiting for, or null. A pending result for it is then ignored.
	return mImageViews.remove(view);
    }

    /***
     * 清空ImageView列表,适用于画廊等对象
     */
    public void clearImageView() {
	mImageViews.clear();
    }

    /***
     * 获取ImageView列表
     * 
     * @return
     */
    public HashMap<ImageView, String> getImageViews() {
	// Returns the live map, not a copy.
	return mImageViews;
    }

    public Drawable getDrawable(String picName) {
	Drawable v_d = null;
	// A cleared soft reference falls through to reading from storage.
	if (imageCache.containsKey(picName) && imageCache.get(picName).get() != null) {
	    v_d = imageCache.get(picName).get();
	} else {
	    v_d = ImageIO.getDrawable(picName);
	    imageCache.put(picName, new SoftReference<Drawable>(v_d));
	}
	return v_d;
    }

    private void newDownLoadFuture(final AsyncImageBean info) {
	// thread pool has been shutdown
	if (mPool == null || mPool.isShutdown())
	    return;
	mPool.execute(new Runnable() {
	    @Override
	    public void run() {
		// 加载图片在独立线程中运行 防止阻塞UI
		String picName = ImageIO.getPicName(info.getUrl());
		// Stored images skip both the network and the mUrls duplicate check.
		if (ImageIO.containInStoage(picName)) {
		    Message v_msg = new Message();
		    v_msg.what = 2;
		    info.setDrawable(getDrawable(picName));
		    v_msg.obj = info;
		    mHandler.sendMessage(v_msg);
		} else {
		    // 已在下载队列中则不重复下载
		    if (!mUrls.contains(info.getUrl())) {
			mUrls.add(info.getUrl());
		    } else {
			return;
		    }
		    DefalutLogger.getInstance().OnError("开始下载图片：" + info.getUrl());
		    HttpURLConnection v_urlConnection = null;
		    Drawable v_d = null;
		    InputStream v_is = null;
		    try {
			URL imageUrl = new URL(info.getUrl());
			v_urlConnection = (HttpURLConnection) imageUrl.openConnection();
			v_urlConnection.setDoInput(true);
			// 10-second connect and read timeouts. A timeout lands in the catch and is reported as
			// a failure.
			v_urlConnection.setReadTimeout(10000);
			v_urlConnection.setAllowUserInteraction(true);
			v_urlConnection.setConnectTimeout(10000);
			v_is = v_urlConnection.getInputStream();
			v_d = Drawable.createFromResourceStream(BaseApplication.getInstance()
				.getResources(), null, v_is, null);
			Bitmap bitmap = BitmapHelper.drawableToBitmap(v_d);
			System.out.println("w=" + bitmap.getWidth() + ",h=" + bitmap.getHeight());
			ImageIO.saveDrawable(v_d, picName);
			imageCache.put(picName, new SoftReference<Drawable>(v_d));
		    } catch (Throwable e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("图片下载失败：" + info.getUrl());
			v_d = null;
		    } finally {
			// Removed once the download ends, so the url can be requested again. The retries in
			// AsyncImageView's loadFail depend on this.
			mUrls.remove(info.getUrl());
			if (v_urlConnection != null) {
			    v_urlConnection.disconnect();
			}
			IOUtil.closeStream(v_is);
		    }
		    // Sent on both success and failure. A null drawable makes listeners get loadFail.
		    Message v_msg = new Message();
		    v_msg.what = 2;
		    info.setDrawable(v_d);
		    v_msg.obj = info;
		    mHandler.sendMessage(v_msg);
		}
	    }
	});

    }

    private void noticeListeners(String url, Drawable drawable) {
	synchronized (mListeners) {
	    // Iterates backwards so a listener that removes itself inside complete() does not shift
	    // entries not yet visited.
	    for (int i = mListeners.size() - 1; i >= 0; i--) {
		if (drawable != null) {
		    mListeners.get(i).complete(url, drawable);
		} else {
		    mListeners.get(i).loadFail(url);
		}
	    }
	}
    }

    public void addListener(AsyncImageListener listener) {
	synchronized (mListeners) {
	    // Duplicates are ignored; equality is by equals.
	    if (!mListeners.contains(listener)) {
		mListeners.add(listener);
	    }
	}
    }

    public void removeListener(AsyncImageListener listener) {
	synchronized (mListeners) {
	    if (listener != null)
		mListeners.remove(listener);
	}
    }
}
