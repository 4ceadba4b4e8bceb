package com.aldatia.sdk.android;

import android.app.Application;

/** The application; LaunchActivity reaches its context through getInstance(). */
public class App extends Application {
    private static App instance;

    /**
     * Null until onCreate has run.
     */
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
