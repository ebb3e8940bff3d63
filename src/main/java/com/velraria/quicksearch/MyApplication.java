package com.velraria.quicksearch;

import android.app.Application;

/**
 * Holds the search image path, set before any activity is created.
 */
public class MyApplication extends Application {
    //path of the downscaled image used for picture search
    static String cacheImagePath;

    @Override
    public void onCreate() {
        super.onCreate();

        cacheImagePath = getExternalCacheDir() + "/search_img.jpg";
    }
}
