/*
 * Binds one native player instance, addressed by the inherited mSDKIdx, to Java: each public
 * command forwards to a native method with that index. The private on* methods relay player events
 * by posting them to the main looper, so the callback runs on the main thread whatever thread
 * raised the event. Error and warning codes are translated into player-level codes on the way.
 * Null strings are replaced or rejected before any native call.
 */
package com.gardadex.player;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;

import com.gardadex.mediasdk.SDKObject;

public final class MP4PlayerJni extends SDKObject {
    private static String TAG = "MP4PlayerJni";
    /**
     * One main-thread Handler per instance; every event is posted through it.
     */
    private Handler mainHandler = null;
    /**
     * May be null, in which case posted events are dropped; onBuffering then only logs.
     */
    private SimplePlayerCallback callback;
    public void setCallback(SimplePlayerCallback callback) {
        this.callback = callback;
    }

    public MP4PlayerJni(){
        Log.i(TAG, "player index:" + mSDKIdx);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public void create(){
        int apiVersion = Build.VERSION.SDK_INT;
        // Sends both the fixed LOLLIPOP constant and the device's SDK level; the native result is
        // discarded.
        create(mSDKIdx, Build.VERSION_CODES.LOLLIPOP,apiVersion);
    }

    public void destroy(){
        // MP4Player calls this from its delayed release task on the main thread.
        destroy(mSDKIdx);
    }

    public void set_crypt_info(String id,String key) {
        // A null id or key makes this a silent no-op.
        if (id == null || key == null) {
            return;
        }
        set_crypt_info(mSDKIdx, id, key);
    }

    public void start(String url, String pwd){
        // Null strings become empty ones, so start(path, null) sends an empty password.
        start(mSDKIdx, url==null?"":url ,pwd==null?"":pwd);
    }

    public void stop(){
        stop(mSDKIdx);
    }

    public void pause(){
        pause(mSDKIdx);
    }

    public void resume(){
        resume(mSDKIdx);
    }

    public void seek(float time){
        seek(mSDKIdx, time);
    }

    public void speedup(float times){
        speedup(mSDKIdx, times);
    }

    public void setWindow(SurfaceView surface){
        set_window(mSDKIdx, surface);
    }

    private void onError(final int jnierror){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Codes missing from the table stay -9000; for example -770 becomes -9987 and -123
                // becomes -9000. The table is not ordered: -775 maps to -9988 but -776 to -9991.
                int code = -9000;
                Log.e(TAG,"mp4 jni error:" + jnierror);
                switch (jnierror){
                    case -770:
                        code = -9987;
                        break;
                    case -771:
                        code = -9986;
                        break;
                    case -995:
                        code = -9995;
                        break;
                    case -996:
                        code = -9996;
                        break;
                    case -997:
                        code = -9997;
                        break;
                    case -998:
                        code = -9998;
                        break;
                    case -999:
                        code = -9999;
                        break;
                    case -775:
                        code = -9988;
                        break;
                    case -776:
                        code = -9991;
                        break;
                    case -777:
                        code = -9992;
                        break;
                    case -773:
                        code = -9989;
                        break;
                    case -774:
                        code = -9990;
                        break;
                    case -665:
                        code = -9984;
                        break;
                    case -666:
                        code = -9985;
                        break;
                    case -888:
                        code = -9994;
                        break;
                    case -887:
                        code = -9993;
                        break;
                    default:
                        break;
                }
                if (callback != null){
                    callback.onError(code);
                }
            }
        });
    }

    private void onWarning(final int jniwarning){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Warnings 1000 to 1005 map to -8888 to -8883, one step each, so 1003 becomes
                // -8885; any other value stays -8000.
                int code = -8000;
                Log.e(TAG,"mp4 jni warning:" + jniwarning);
                switch (jniwarning){
                    case 1000:
                        code = -8888;
                        break;
                    case 1001:
                        code = -8887;
                        break;
                    case 1002:
                        code = -8886;
                        break;
                    case 1003:
                        code = -8885;
                        break;
                    case 1004:
                        code = -8884;
                        break;
                    case 1005:
                        code = -8883;
                        break;
                    default:
                        break;
                }
                Log.e(TAG, "warning:" + code);
                if (callback != null){
                    callback.onWarning(code);
                }
            }
        });
    }

    private void onDuration(final float duration){
        // Logged on the calling thread before the event is posted.
        Log.v(TAG,"onDuration:" + duration);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null){
                    callback.onDuration(duration);
                }
            }
        });
    }

    private void onPlaying(final float current,final float duration){
		Log.v(TAG,"onPlaying:" + current);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null){
                    callback.onPlaying(current, duration);
                }
            }
        });
    }

    private void onBuffering(final long current, final long duration){
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null){
                    callback.onBuffering(current, duration);
                }
                else {
                    // Progress is logged only when no callback is set.
                    Log.v(TAG, "onBuffering:" + current);
                }
            }
        });
    }

    private void onLoading() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null){
                    callback.onLoading();
                }
            }
        });
    }

    private void onEnd(){
        Log.v(TAG,"onEnd");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null){
                    callback.onEnd();
                }
            }
        });
    }

    /**
     * Static and takes no instance index; MP4Player.SetLogLevel calls it only with levels 2 to 7.
     */
    public static native void set_log_level(int level);
    /**
     * The create and destroy wrappers ignore the long that these native calls return.
     */
    private native long create(long index, int android_sdk_version,int apiVersion);
    private native long destroy(long index);
    private native void set_crypt_info(long index, String id, String key);
    private native void start(long index, String path, String pwd);
    private native void stop(long index);
    private native void pause(long index);
    private native void resume(long index);
    private native void seek(long index, float time);
    private native void speedup(long index, float times);
    private native void set_window(long index, SurfaceView surface);
}
