/*
 * Callback pair for image loads: complete receives the drawable and loadFail only the url.
 */
package com.zenbeno.androidcore.views;

import android.graphics.drawable.Drawable;

public interface AsyncImageListener {
	public void complete(String url, Drawable drawable);

	/**
	 * 加载图片失败回调
	 * @param url
	 */
	public void loadFail(String url);
}
