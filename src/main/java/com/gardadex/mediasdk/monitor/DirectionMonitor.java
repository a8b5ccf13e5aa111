/*
 * Turns device tilt angles from an OrientationEventListener into four screen directions and
 * reports each change through the native on_direction call, tagged with the handle given at
 * construction. open() builds the listener and a settings observer, start() enables both and
 * stop() disables them. A direction is reported only when it agrees with the current configuration
 * orientation, so a tilt the screen has not followed is ignored. The observer watches the
 * auto-rotate setting and refreshes enableDirection, which the listener reads on every angle
 * event; while it is false, the direction is pinned to 0.
 */
package com.gardadex.mediasdk.monitor;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.OrientationEventListener;

import com.gardadex.mediasdk.application.MediaSdkApplication;

public class DirectionMonitor {

    public static final String TAG = DirectionMonitor.class.getName();

    private OrientationEventListener orientationEventListener;
    private RotationObserver mRotationObserver;

    /**
     * -1 means nothing has been reported yet, so the first valid direction always fires the
     * callback.
     */
    private int      mDirection       = -1;
    private boolean  enableDirection  = true;
    /**
     * Opaque native handle, passed back unchanged with every on_direction call.
     */
    long             ptr              = 0;

    public DirectionMonitor(long callbackHandle) {
        ptr = callbackHandle;
    }

    public int open() {
        // open() must run before start(), because start() and stop() skip null members and do
        // nothing on their own. The observer below is built with new Handler(), which binds to the
        // calling thread's Looper and throws if that thread has none, so open() needs a Looper
        // thread.
        orientationEventListener = new OrientationEventListener(MediaSdkApplication.getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                // While rotation following is off, 0 is reported once and nothing more is sent
                // until the value changes.
                if (!enableDirection) {
                    if(mDirection != 0) {
                        mDirection = 0;
                        on_direction(ptr, mDirection);
                    }
                    return;
                }

                int I_orientation    = MediaSdkApplication.getContext().getResources().getConfiguration().orientation;
                int I_Direction      = -1;
                // && binds tighter than ||, so this matches 0..44 or 316..359. Angles of exactly
                // 45, 135, 225 or 315 match no branch and end in -1, as does ORIENTATION_UNKNOWN
                // (-1, device lying flat); all of these are dropped. Example: 270 degrees with a
                // landscape configuration gives 1, but the same angle while the configuration is
                // still portrait gives -1.
                if (orientation >= 0 && orientation < 45 || orientation > 315) {
                    // 正竖屏
                    if (I_orientation == Configuration.ORIENTATION_PORTRAIT) {
                        I_Direction = 0;
                    } else {
                        I_Direction = -1;
                    }
                } else if (orientation > 225 && orientation < 315) {
                    // 横屏 左转下
                    if (I_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        I_Direction = 1;
                    } else {
                        I_Direction = -1;
                    }
                } else if (orientation > 45 && orientation < 135) {
                    // 横屏 右转下
                    if (I_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        I_Direction = 3;
                    } else {
                        I_Direction = -1;
                    }
                } else if (orientation > 135 && orientation < 225) {
                    // 反竖屏
                    if (I_orientation == Configuration.ORIENTATION_PORTRAIT) {
                        I_Direction = 2;
                    } else {
                        I_Direction = -1;
                    }
                } else {
                    I_Direction = -1;
                }

                // Only a valid, changed direction is sent, so repeated angle events within one
                // sector cause no callbacks.
                if (I_Direction >= 0 && I_Direction != mDirection) {
                    mDirection = I_Direction;
                    on_direction(ptr, mDirection);
                    Log.i(TAG, "Direction: " + mDirection + " screenOrientation: " + I_orientation);
                }
            }
        };


        //创建内容观察者
        mRotationObserver = new RotationObserver(new Handler());

        //判断当前是否开启了自动旋转
        enableDirection = getRotationStatus();
        Log.i(TAG, "open: enableDirection:" + enableDirection);
        return 0;
    }

    public int start() {
        if(orientationEventListener != null) {
            orientationEventListener.enable();
        }

        if(mRotationObserver != null) {
            mRotationObserver.startObserver();
        }
        return 0;
    }

    public int stop() {
        if(orientationEventListener != null) {
            orientationEventListener.disable();
        }

        if(mRotationObserver != null) {
            mRotationObserver.stopObserver();
        }
        return 0;
    }

    /**
     * Only drops the listener reference. Disabling the listener and unregistering the observer
     * happen in stop(), so stop() belongs before close().
     */
    public int close() {
        orientationEventListener = null;
        return 0;
    }

    private boolean getRotationStatus(){
        try {
            Settings.System.getInt(MediaSdkApplication.getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // 读取结果未被使用，始终返回 false
        return false;
    }

    /**
     * Its onChange runs on the Handler passed in by open() whenever the auto-rotate setting
     * changes, and it refreshes the flag that the listener reads.
     */
    private class RotationObserver extends ContentObserver{

        ContentResolver mResolver;
        public RotationObserver(Handler handler) {
            super(handler);
            mResolver = MediaSdkApplication.getContext().getContentResolver();

        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            enableDirection = getRotationStatus();
            Log.i(TAG, "onChange: enableDirection:" + enableDirection);
        }

        //开始监听
        public void startObserver(){
            // notifyForDescendants is false, so only this exact setting URI triggers onChange.
            mResolver.registerContentObserver(
                    Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                    false, this);
        }

        //停止监听
        public void stopObserver(){
            mResolver.unregisterContentObserver(this);
        }

    }

    /**
     * Implemented in native code. direction is 0, 1, 2 or 3 as computed above; callers here never
     * pass -1.
     */
    public native int on_direction(long ptr, int direction);
}
