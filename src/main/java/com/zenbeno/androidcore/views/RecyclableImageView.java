/*
 * An ImageView that can recycle the bitmaps of its BitmapDrawable image and background when it is
 * detached, if setRecyable turned this on. It also catches and logs any Throwable thrown while
 * drawing.
 */
package com.zenbeno.androidcore.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenbeno.androidcore.log.DefalutLogger;

/**
 * 
 * 可回收的ImageView
 * 
 */
public class RecyclableImageView extends ImageView {
	public RecyclableImageView(Context context) {
		super(context);
	}

	public RecyclableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/*
	 * 是否回收bitmap
	 */
	protected boolean mRecyable = false;

	/**
	 * Off by default. Turn it on only when no other view or cache shares these bitmaps, because a
	 * recycled bitmap cannot be drawn again.
	 */
	public void setRecyable(boolean recyable) {
		this.mRecyable = recyable;
	}

	/**
	 * Non-bitmap drawables are skipped, and null or already recycled bitmaps are left alone, so a
	 * second detach does nothing.
	 */
	private void recycleDrawable() {

		if (getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) getDrawable();
			Bitmap v_bitmap = drawable.getBitmap();
			if (v_bitmap != null && !v_bitmap.isRecycled()) {
				v_bitmap.recycle();
			}
		}

		if (getBackground() instanceof BitmapDrawable) {
			BitmapDrawable drawable = (BitmapDrawable) getBackground();
			Bitmap v_bitmap = drawable.getBitmap();
			if (v_bitmap != null && !v_bitmap.isRecycled()) {
				v_bitmap.recycle();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (mRecyable)
			recycleDrawable();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Restoring to the count taken before save undoes that save at once, so super.onDraw gets
		// the canvas unchanged.
		int saveCount = canvas.getSaveCount();
		canvas.save();
		canvas.restoreToCount(saveCount);
		try {
			super.onDraw(canvas);
		} catch (Throwable e) {
			e.printStackTrace();
			DefalutLogger.getInstance().OnError("绘制图片异常：" + e.getMessage());
		}
	}

}
