/*
 * Static helpers that rasterize a drawable and load drawables through the running application's
 * resources.
 */
package com.zenbeno.androidcore.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zenbeno.androidcore.BaseApplication;

/**
 * Bitmap and drawable conversions.
 */
public class BitmapHelper {

    /**
     * Draws the drawable into a new bitmap of its size, never the drawable's own bitmap, so the
     * caller may recycle the result.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // createBitmap rejects a width or height of zero or less, and a drawable with no intrinsic
        // size reports -1.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable's own bounds, and they remain set after this method
        // returns.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable getDrawableFromRes(int id) {
        // Requires BaseApplication to be created first, because its resources are used.
        return BaseApplication.getInstance().getResources().getDrawable(id);
    }
}
