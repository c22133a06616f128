package com.zenbeno.androidcore.example;

import com.zenbeno.androidcore.BaseApplication;

/**
 * The example app's application: BaseApplication.getInstance() returns it once created.
 */
public class ExampleApplication extends BaseApplication {
}
