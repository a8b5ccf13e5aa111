/*
 * Holds one process-wide Application, stored by registContext and returned by getContext; it is
 * null until registered.
 */
package com.gardadex.mediasdk.application;

import android.app.Application;

public final class MediaSdkApplication {
    private static Application instance;

    public static void registContext(Application application)
    {
        instance = application;
    }

    public static Application getContext()
    {
        return  instance;
    }
}
