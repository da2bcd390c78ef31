/*
 * Stores the application context in a static field at startup, so static helpers such as
 * NetworkChecker and Playlist.Expander can reach system services and assets.
 */
package com.mivorio.dev628657.app617728;

import android.app.Application;
import android.content.Context;

/**
 * The application class; keeps the application context for code that has no context of its own.
 */
public class MivorioApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getAppContext() returns null until this line has run.
        appContext = getApplicationContext();
    }
}
