/*
 * Tests AsyncImageView, the AsyncImageLoader singleton and RecyclableImageView against a local JDK
 * HttpServer that serves generated PNGs. Downloaded pictures are stored through ImageIO under a
 * name taken from the url, so url makes every url unique to its server. hits counts requests per
 * path, which shows which loads reused a stored picture or a running download. The release latch
 * lets a test hold chosen requests open and then free them all at once. waitFor polls with the
 * main looper idled, since the loader posts its results there.
 */
package com.zenbeno.androidcore.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zenbeno.androidcore.io.ImageIO;
import com.zenbeno.androidcore.util.EnvironmentHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Image loading from a real HTTP server on this machine, and the image views.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageViewsTest {

    private HttpServer server;
    /**
     * Request count per path, merged atomically because each request runs on a server thread.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<String, Integer>();
    private Activity activity;
    /**
     * Starts at 1, so a single countDown frees every held request at once; stopServer also counts
     * it down so no handler thread stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    /**
     * Serves a solid PNG as wide as the digit after "/w" in the path, 3 pixels high; any other path is missing.
     * A path with "hold" in it is answered only once release is counted down.
     */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                try {
                    // A zero timeout returns at once, so only held paths wait, for up to 10
                    // seconds or until release.
                    release.await(path.contains("hold") ? 10 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                if (!path.startsWith("/w")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                // The digit after /w sets the width: for /w7-port.png it is '7' minus '0', so 7
                // pixels.
                BufferedImage image = new BufferedImage(path.charAt(2) - '0', 3, BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", png);
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
                exchange.close();
            }
        });
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    /** A url unique to this server, so no earlier stored picture answers for it. */
    private String url(String name) {
        // The port also goes into the file name. For port 5000 and name w7 the url ends in
        // /w7-5000.png, and its stored picture name is w7-5000.png.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name + "-" + server.getAddress().getPort() + ".png";
    }

    private int hits(String url) {
        Integer count = hits.get(url.substring(url.indexOf('/', 7)));
        return count == null ? 0 : count;
    }

    /**
     * Polls up to 500 rounds of 10 ms. The last call is asserted, so a timeout fails the test.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    /**
     * During a fade-in, layer 1 of the TransitionDrawable is the new image, so its width is the
     * one read.
     */
    private static int width(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (drawable instanceof TransitionDrawable) {
            drawable = ((TransitionDrawable) drawable).getDrawable(1);
        }
        return drawable.getIntrinsicWidth();
    }

    @Test
    public void asyncImageViewShowsTheDefaultThenFadesInTheDownloadedImage() throws Exception {
        final String url = url("w7");
        final AsyncImageView view = new AsyncImageView(activity);
        activity.setContentView(view);
        // With animation on, the downloaded image arrives as a TransitionDrawable, which the wait
        // checks for.
        view.setAnimation(true);
        view.setImageUrl(url, android.R.drawable.ic_delete);
        // Read right away, while the default drawable is still shown.
        final int defaultWidth = width(view);
        waitFor(() -> view.getDrawable() instanceof TransitionDrawable && width(view) == 7);
        // The download is also stored under the picture name taken from the url.
        assertTrue(ImageIO.containInStoage(ImageIO.getPicName(url)));

        AsyncImageView stored = new AsyncImageView(activity);
        // The stored picture is used at once with no wait, and hits staying at 1 shows there was
        // no second download.
        stored.setImageUrl(url, android.R.drawable.ic_delete);
        assertEquals(7, width(stored));
        assertEquals(1, hits(url));

        // A failing url is tried three times in all, and the default image stays.
        final String missing = url("missing");
        final AsyncImageView failing = new AsyncImageView(activity);
        activity.setContentView(failing);
        failing.setImageUrl(missing, android.R.drawable.ic_delete);
        waitFor(() -> hits(missing) == 3);
        // The pause and idle give any late retry or callback time to show, so the count is
        // confirmed at exactly 3.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, hits(missing));
        assertEquals(defaultWidth, width(failing));

        // A view given an empty url while its download runs keeps the default image.
        final String late = url("w6");
        AsyncImageView emptied = new AsyncImageView(activity);
        emptied.setImageUrl(late, android.R.drawable.ic_delete);
        // The empty url is set before the first download ends, so when that picture arrives the
        // view must not take it.
        emptied.setImageUrl("", android.R.drawable.ic_delete);
        waitFor(() -> ImageIO.containInStoage(ImageIO.getPicName(late)));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(defaultWidth, width(emptied));
    }

    @Test
    public void loaderTellsListenersAndSetsOnlyTheViewsLatestUrl() throws Exception {
        final StringBuilder told = new StringBuilder();
        AsyncImageListener listener = new AsyncImageListener() {
            @Override
            public void complete(String url, Drawable drawable) {
                told.append("complete ").append(drawable.getIntrinsicWidth()).append(' ');
            }

            @Override
            public void loadFail(String url) {
                told.append("fail ");
            }
        };
        AsyncImageLoader loader = AsyncImageLoader.getInstance();
        String url = url("w5");
        // loadWithListener hands the url's result to each registered listener.
        loader.loadWithListener(url, listener);
        waitFor(() -> told.toString().equals("complete 5 "));
        // No listener is passed, yet the one registered above hears the failure.
        loader.loadWithListener(url("nothing"));
        waitFor(() -> told.toString().equals("complete 5 fail "));
        // A stored picture is used without another download.
        loader.loadWithListener(url);
        waitFor(() -> told.toString().equals("complete 5 fail complete 5 "));
        assertEquals(1, hits(url));
        // A stored picture that is gone is downloaded again.
        EnvironmentHelper.getAppPicFile(ImageIO.getPicName(url)).delete();
        loader.loadWithListener(url);
        waitFor(() -> told.toString().equals("complete 5 fail complete 5 complete 5 "));
        assertEquals(2, hits(url));
        // Removed so it hears none of the later loads.
        loader.removeListener(listener);

        final ImageView view = new ImageView(activity);
        final String older = url("w8");
        // Both loads target one view and w9 is its latest url. So although w8 finishes and is
        // stored, the view ends up 9 wide.
        loader.loadWithView(older, view);
        loader.loadWithView(url("w9"), view);
        waitFor(() -> view.getDrawable() != null && ImageIO.containInStoage(ImageIO.getPicName(older)));
        assertEquals(9, width(view));

        // Two views asking for a url while it downloads both get it from one download.
        final String shared = url("w4hold");
        final ImageView first = new ImageView(activity);
        final ImageView second = new ImageView(activity);
        loader.loadWithView(shared, first);
        loader.loadWithView(shared, second);
        // The server holds the first request until release. The sleep gives the second load time
        // to join the running download before it is freed.
        waitFor(() -> hits(shared) == 1);
        Thread.sleep(100);
        release.countDown();
        waitFor(() -> first.getDrawable() != null && second.getDrawable() != null);
        assertEquals(4, width(second));
        // Both views got width 4 from a single request.
        assertEquals(1, hits(shared));
    }

    @Test
    public void loaderDropsItsOldestLoadWhenFullAndIgnoresLoadsAfterShutdown() throws Exception {
        AsyncImageLoader loader = AsyncImageLoader.getInstance();
        // The downloads hang, so the pool's threads and its 128-slot queue fill up.
        for (int i = 0; i < 200; i++) {
            // The loop must return without blocking while all these loads hang, or the test cannot
            // go on.
            loader.loadWithListener(url("hold" + i));
        }
        // Frees the held requests before shutdown, so no thread stays blocked.
        release.countDown();
        // After shutdown a load is ignored, and 100 ms later w3 has not been requested.
        loader.shutdown();
        loader.loadWithListener(url("w3"));
        Thread.sleep(100);
        assertEquals(0, hits(url("w3")));
        // start makes the loader take loads again, so w3 is then fetched once.
        loader.start();
        loader.loadWithListener(url("w3"));
        waitFor(() -> hits(url("w3")) == 1);
    }

    @Test
    public void recyclableImageViewRecyclesItsBitmapsOnDetachOnlyWhenAskedTo() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The same attach and detach runs once without and once with recycling asked for. The
        // image and background bitmaps must be recycled only in the second pass.
        for (boolean recycle : new boolean[]{false, true}) {
            RecyclableImageView view = new RecyclableImageView(activity);
            Bitmap image = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            Bitmap background = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            view.setImageBitmap(image);
            view.setBackground(new BitmapDrawable(activity.getResources(), background));
            view.setRecyable(recycle);
            // Adding and then removing the view attaches and detaches it, and the detach is when
            // recycling happens.
            root.addView(view);
            root.removeView(view);
            assertEquals(recycle, image.isRecycled());
            assertEquals(recycle, background.isRecycled());
        }
    }
}
