/*
 * Stand-in for the hybrid-app host's application class (the host is not served by any registry).
 * Only what the modules call: the process-wide instance().
 */
package com.uzmap.pkg.uzapp;

import android.app.Application;

public class UZApplication extends Application {
    private static UZApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static UZApplication instance() {
        return sInstance;
    }
}
