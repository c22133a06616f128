/*
 * Tests the file-backed FileCacheHelper singleton and the ImageIO picture helpers against
 * Robolectric's app storage. The cache test stores text, bytes, a copied file, a file under its
 * own name and a bitmap, and reads each back. It then checks that a clear is kept in the on-disk
 * index that a freshly built instance loads. The picture test saves a bitmap and a drawable into
 * the app picture folder and reads them back. The last test checks that IOUtil reports a failing
 * close through the logger.
 */
package com.zenbeno.androidcore.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.zenbeno.androidcore.io.IOUtil;
import com.zenbeno.androidcore.io.ImageIO;
import com.zenbeno.androidcore.log.BaseLogger;
import com.zenbeno.androidcore.log.DefalutLogger;
import com.zenbeno.androidcore.util.EnvironmentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

/**
 * The file cache and the stored pictures.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * A 4 by 3 bitmap filled with one colour, so any pixel, and the width of 4, can be checked
     * after a round trip.
     */
    private static Bitmap square(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void fileCacheStoresReadsAndClearsEachKindAndReindexesOnLoad() throws Exception {
        FileCacheHelper cache = FileCacheHelper.getInstance();
        // The accented character checks that text survives the encoding on both write and read.
        cache.put("text", "h\u00e9llo");
        cache.put("bytes", new byte[]{1, 2, 3});
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "source.txt");
        FileOutputStream out = new FileOutputStream(source);
        out.write("copied".getBytes("UTF-8"));
        out.close();
        // Stored under the key file, the copy's contents read back as text. The next put keys the
        // same file by its own name, source.txt.
        cache.put("file", source);
        cache.put(source);
        cache.put("image", square(Color.RED));

        assertEquals("h\u00e9llo", cache.getString("text"));
        assertArrayEquals(new byte[]{1, 2, 3}, cache.getByte("bytes"));
        assertEquals("copied", cache.getString("file"));
        assertEquals("source.txt", cache.getFile("source.txt").getName());
        assertEquals(Color.RED, cache.getImage("image").getPixel(1, 1));

        cache.clear("text");
        assertFalse(cache.contains("text"));
        // The private no-argument constructor builds a second instance, which loads what the first
        // one left on disk. The cleared key stays absent there and the bytes entry is still
        // readable.
        Constructor<FileCacheHelper> load = FileCacheHelper.class.getDeclaredConstructor();
        load.setAccessible(true);
        FileCacheHelper reloaded = load.newInstance();
        assertFalse(reloaded.contains("text"));
        assertArrayEquals(new byte[]{1, 2, 3}, reloaded.getByte("bytes"));

        // Kept before clearFiles so the test can check that the file itself is deleted, not only
        // its entry.
        File bytes = cache.getFile("bytes");
        cache.clearFiles();
        assertFalse(cache.contains("bytes"));
        assertFalse(bytes.exists());
    }

    @Test
    public void storedPicturesAreSavedAndReadBack() throws Exception {
        Bitmap blue = square(Color.BLUE);
        // Nothing has been saved under pic.png yet in this test, so the lookup is false.
        assertFalse(ImageIO.containInStoage("pic.png"));
        assertTrue(ImageIO.saveBitmap(EnvironmentHelper.getAppPicFile("pic.png").getAbsolutePath(), blue));
        assertTrue(ImageIO.containInStoage("pic.png"));
        assertEquals(Color.BLUE, ImageIO.getBitmap("pic.png").getPixel(2, 2));
        assertNotNull(ImageIO.getDrawable("pic.png"));

        // Saving a drawable must leave its bitmap usable, and the stored copy keeps the width of
        // 4.
        BitmapDrawable drawable = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), blue);
        assertTrue(ImageIO.saveDrawable(drawable, "copy.png"));
        assertFalse(blue.isRecycled());
        assertEquals(4, ImageIO.getBitmap("copy.png").getWidth());

        // The picture name is the last segment of the url.
        assertEquals("a.png", ImageIO.getPicName("http://host/x/a.png"));
        // Every JPEG stream starts with 0xff then 0xd8, so these bytes show the bitmap was
        // JPEG-encoded.
        byte[] jpeg = ImageIO.getBitmapByte(blue);
        assertEquals((byte) 0xff, jpeg[0]);
        assertEquals((byte) 0xd8, jpeg[1]);
    }

    @Test
    public void closeStreamLogsAFailedClose() {
        // The error level must be on for the failed close to reach logcat under the appcore tag.
        DefalutLogger.getInstance().setLoggerLevel(BaseLogger.ERROR);
        IOUtil.closeStream(new Closeable() {
            @Override
            public void close() throws IOException {
                throw new IOException("disk gone");
            }
        });
        // Reset before asserting so the singleton's level does not carry into other tests.
        // ShadowLog still holds the entry.
        DefalutLogger.getInstance().setLoggerLevel(0);
        assertTrue(ShadowLog.getLogsForTag("appcore").get(0).msg.contains("disk gone"));
    }
}
