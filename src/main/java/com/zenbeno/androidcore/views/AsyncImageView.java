package com.zenbeno.androidcore.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.zenbeno.androidcore.io.ImageIO;
import com.zenbeno.androidcore.util.CommHelper;

/**
 * 动态异步加载网络图片的控件 需要 android.permission.INTERNET 权限
 */
public class AsyncImageView extends RecyclableImageView implements AsyncImageListener {

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context) {
		super(context);
	}

	private String mUrl = "";

	private int mFailCount = 0;

	private boolean mAnimation = false;

	private int mDefaultImageId = 0;

	/**
	 * When CommHelper.checkNull rejects url, only the default image is shown, and mUrl is
	 * emptied so a late result for the previous url is ignored.
	 */
	public synchronized void setImageUrl(String url, int defaultImageId) {
		if (CommHelper.checkNull(url)) {
			mUrl = "";
			this.setImageResource(defaultImageId);
			return;
		}
		mUrl = url;
		mFailCount = 0;
		String v_picName = ImageIO.getPicName(url);
		if (ImageIO.containInStoage(v_picName)) { // 存在存储卡中
			Drawable d = ImageIO.getDrawable(v_picName);
			if (d != null) {
				setImageDrawable(d);
			} else {
				this.setImageResource(defaultImageId);
				// An unreadable stored file falls back to a download.
				AsyncImageLoader.getInstance().loadWithListener(url, this);
			}
		} else {
			this.setImageResource(defaultImageId);
			AsyncImageLoader.getInstance().loadWithListener(url, this);
		}
		v_picName = null;
		// loadFail shows this image once the retries run out.
		mDefaultImageId = defaultImageId;
	}

	public String getImageUrl() {
		return mUrl;
	}

	/**
	 * @param fadeIn
	 *            是否淡入显示
	 */
	public void setAnimation(boolean fadeIn) {
		this.mAnimation = fadeIn;
	}

	private void fadeInDisplay(Drawable drawable) {
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] { new ColorDrawable(Color.TRANSPARENT),
				drawable });
		this.setImageDrawable(td);
		// A 300 ms cross-fade from the first layer to the loaded image.
		td.startTransition(300);
	}

	public void complete(String url, Drawable drawable) {
		// The loader notifies every listener of every url, so results for other urls are ignored.
		if (!mUrl.equals(url)) {
			return;
		}
		if (this.mAnimation) {
			fadeInDisplay(drawable);
		} else {
			setImageDrawable(drawable);
		}
		// 停止监听
		AsyncImageLoader.getInstance().removeListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Unregisters so a detached view gets no callbacks. onAttachedToWindow registers it again.
		AsyncImageLoader.getInstance().removeListener(this);
		super.onDetachedFromWindow();

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// 注册监听
		AsyncImageLoader.getInstance().addListener(this);
	}

	public void loadFail(String url) {
		if (url.equals(mUrl)) {
			// Two retries, then the default image, which makes three failed downloads in all. The
			// count starts again with each new url.
			if (mFailCount < 2) {
				mFailCount++;
				AsyncImageLoader.getInstance().loadWithListener(url, this);
			} else {
				this.setImageResource(this.mDefaultImageId);
			}
		}
	}

}
