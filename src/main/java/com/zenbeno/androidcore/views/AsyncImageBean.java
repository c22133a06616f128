/*
 * A mutable holder that pairs a url with its drawable and an optional target ImageView; only the
 * drawable can change after construction.
 */
package com.zenbeno.androidcore.views;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * One load of AsyncImageLoader: the url, the drawable it gave and the view waiting for it, if any.
 */
public class AsyncImageBean {
	private String url;
	private Drawable drawable;
	private ImageView view;

	public AsyncImageBean(String url, Drawable drawable, ImageView view) {
		this.url = url;
		this.drawable = drawable;
		this.view = view;
	}

	public String getUrl() {
		return url;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}

	public ImageView getView() {
		return view;
	}
}
