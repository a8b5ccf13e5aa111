/*
 * Collects the network type, a carrier group and the app state, and reports them together through
 * the native on_netstatus call, tagged with the handle from the constructor. start() builds a
 * NetworkStateMonitor and an AppLifeStyleStatus, then, on a private HandlerThread, wires both back
 * to this object and registers for activity lifecycle events. Each status callback stores its
 * value and posts a report to that thread, so every report carries the latest of all three values.
 * stop() unregisters everything and quits the thread, after which callbacks only update fields.
 */
package com.gardadex.mediasdk.monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.gardadex.mediasdk.application.AppLifeStyleStatus;
import com.gardadex.mediasdk.application.MediaSdkApplication;
import com.gardadex.mediasdk.monitor.network.NetworkStateMonitor;

public final class NetMonitor implements Application.ActivityLifecycleCallbacks{
    private final static String TAG = "NetMonitor";

    public AppLifeStyleStatus appLifeStyleStatus;
    public NetworkStateMonitor netWorkState;

    private int appStatus = 0;
    private int ispType = 0;
    private int netType = 0;
    private long  ptr = 0;
    private Handler mHandler = null;
    private HandlerThread  mHandlerThread = null;

    public NetMonitor(long callbackHandle) {
        ptr = callbackHandle;
        Log.i(TAG, "NetMonitor: setCallback");
    }

    public int open() {
        return 0;
    }

    /**
     * Each call creates new status objects. Building NetworkStateMonitor registers its receiver at
     * once; stop() unregisters it.
     */
    public int start() {
        appLifeStyleStatus = new AppLifeStyleStatus(MediaSdkApplication.getContext());
        netWorkState = new NetworkStateMonitor(MediaSdkApplication.getContext());

        // stop() nulls the thread after quitting it, so the next start() takes this first branch
        // and builds a fresh one.
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
        } else if(!mHandlerThread.isAlive()) {
            mHandlerThread.start();
        }
        mHandler = new Handler(mHandlerThread.getLooper());
        // Wiring runs on the worker thread. setMonitor triggers an immediate network report, so
        // the first on_netstatus follows start() without waiting for a broadcast.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 监听app状态
                appLifeStyleStatus.setCallBack(NetMonitor.this);
                netWorkState.setMonitor(NetMonitor.this);
                MediaSdkApplication.getContext().registerActivityLifecycleCallbacks(NetMonitor.this);
            }
        });
        return 0;
    }

    public int close() {
        return 0;
    }

    public int stop() {
        MediaSdkApplication.getContext().unregisterActivityLifecycleCallbacks(this);
        if (netWorkState != null) {
            netWorkState.unregisterReceiver();
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            mHandlerThread = null;
        }
        mHandler = null;
        // appStatus keeps -1 until the next on_AppStatus call after a restart.
        appStatus = -1;
        return 0;
    }

    public void on_AppStatus(int appstate) {
        appStatus = appstate;

        if (mHandler != null) {
            // The runnable reads the fields when it runs, not when it is posted, so two quick
            // updates can both report the newer values.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "on_AppStatus: appstate="+ appStatus);
                    // The argument order is isp first, then net, which is the reverse of
                    // on_NetWorkStatus's parameters.
                    on_netstatus(ptr, ispType, netType, appStatus);
                }
            });
        }
    }

    /**
     * Called from NetworkStateMonitor with netType first and ispType second; both are -1 when no
     * connection is up.
     */
    public void on_NetWorkStatus(int nettype, int isptype) {
        netType = nettype;
        ispType = isptype;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "on_NetWorkStatus: netstate="+ netType+",ispstate="+ispType);
                    on_netstatus(ptr, ispType, netType, appStatus);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.i(TAG, "onActivityStarted: ");
        if (appLifeStyleStatus != null) {
            appLifeStyleStatus.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.i(TAG, "onActivityStopped: ");
        if (appLifeStyleStatus != null) {
            appLifeStyleStatus.onForeground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Native receiver of the combined state; lifecircle carries appStatus.
     */
    public native int on_netstatus(long ptr, int ispType, int netType, int lifecircle);
}
