/*
 * Checks whether the app's own process is in the foreground and reports the result to a registered
 * NetMonitor as 0 (front) or 1 (back). It finds the process in ActivityManager's list of running
 * processes by matching the package name. Registering a callback runs the check once straight
 * away.
 */
package com.gardadex.mediasdk.application;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.gardadex.mediasdk.monitor.NetMonitor;

import java.util.List;

public final class AppLifeStyleStatus {

    public static String TAG = "AppLifeStyleStatus";
    private Context context;
    private int app_status = APP_FRONT;
    private static final int APP_FRONT = 0;
    private static final int APP_BACK = 1;
    private long ptr = 0;
    private NetMonitor netMonitor;

    public AppLifeStyleStatus(Context context) {
        this.context = context;
    }

    public void onForeground() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // The status starts as back and changes to front only if a process named after the package
        // has IMPORTANCE_FOREGROUND. A null process list therefore reports back.
        app_status = APP_BACK;
        if (appProcesses == null) {
            Log.i(TAG, packageName + " isAppOnBackground");
            if (netMonitor != null)
                netMonitor.on_AppStatus(app_status);
            return;
         }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    app_status = APP_FRONT;
                }
            }
        }
        if (netMonitor != null)
            netMonitor.on_AppStatus(app_status);
    }

    /**
     * Calls onForeground() at once, so a new monitor gets the current status. With a null monitor,
     * the check runs but reports nothing.
     */
    public void  setCallBack(NetMonitor netMonitor)
    {
        this.netMonitor = netMonitor;
        onForeground();
    }
}
