/*
 * Keeps the running Application in a static field, set in onCreate; getInstance returns null until
 * then.
 */
package com.zenbeno.androidcore;

import android.app.Application;

public abstract class BaseApplication extends Application {
	
	private static BaseApplication mApplication;
	
	public static BaseApplication getInstance() {
		return mApplication;
	}
	
	@Override
	public void onCreate() {
		mApplication = this;
		super.onCreate();
	}

}
