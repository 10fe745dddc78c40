/*
 * Application subclass that configures the image loader once at process start, before any screen
 * or adapter asks ImageLoader for images.
 */
package com.yang.sportsCampus;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Gives ImageLoader its configuration once per process; the screens and adapters call
 * ImageLoader.getInstance() and it throws until this has run.
 */
public class RunbangApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the library's default settings, built from this context.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
