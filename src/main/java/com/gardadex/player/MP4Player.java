/*
 * Wraps one native player handle. Commands go straight to the handle, and its events come back
 * through a callback that first updates local fields (loading, ended, duration, position) and then
 * passes them to the registered listener. A caller creates the player, may set crypt info and a
 * start time, starts a path and attaches a surface. destroy hands the handle to a queue shared by
 * all instances, which releases handles in batches on the main thread after a one-second quiet
 * period. The progress and percentage getters are computed from the last reported duration and
 * position.
 */
package com.gardadex.player;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceView;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * mp4视频播放器
 */
public final class MP4Player {
    private static final String TAG = "MP4Player";
    private MP4PlayerJni mJni;
    private SurfaceView mWindow;
    /**
     * Starts true, so onLoading() reports loading until the first playing, buffering, end or error
     * event clears it.
     */
    private boolean isLoading = true;
    private boolean isEnd = false;
    private float mDuration = 0.0f;
    private float mStartTime = 0.0f;
    private float mPlayingCurrent = 0.0f;
    public MP4Player() {
        // The release queue is static and is built by the first instance; its Handler is bound to
        // the main looper whatever thread constructs the player.
        if(releaseTask == null){
            releaseTask = new DelayRelease();
        }
        mJni = new MP4PlayerJni();
        mJni.setCallback(new SimplePlayerCallback() {
            @Override
            public void onDuration(float duration) {
                // Stored before the listener check so getDuration and getBufferPercentage work
                // even with no listener.
                mDuration = duration;
                if (callback != null) {
                    callback.onDuration(duration);
                    // isEnd is cleared only inside the listener check, so without a listener it
                    // keeps its previous value.
                    isEnd  = false;
                }
                // A start time from setStartTime is applied only here, once the duration is known,
                // so it must be set before the duration event arrives.
                if(mStartTime!=0.0f) seek(mStartTime);
            }

            @Override
            public void onLoading() {
                isLoading = true;
                if (callback != null) {
                    callback.onLoading();
                    isEnd  = false;
                }
            }

            @Override
            public void onWarning(int code) {
                if (callback != null) {
                    callback.onWarning(code);
                }
            }

            @Override
            public void onError(int code) {
                if (isLoading) {
                    isLoading = false;
                }
                if (callback != null) {
                    callback.onError(code);
                }
            }

            @Override
            public void onPlaying(float current, float duration) {
                mPlayingCurrent = current;
                if (isLoading) {
                    isLoading = false;
                }
                if (callback != null) {
                    callback.onPlaying(current, duration);
                }
            }

            @Override
            public void onBuffering(long current, long duration) {
                if (isLoading) {
                    isLoading = false;
                }
                if (callback != null) {
                    callback.onBuffering(current, duration);
                }
            }

            @Override
            public void onEnd() {
                if (isLoading) {
                    isLoading = false;
                }
                if (callback != null) {
                    callback.onEnd();
                    // Marks the end and zeroes the start time so a later duration event does not
                    // seek again; both happen only when a listener is set.
                    isEnd = true;
                    mStartTime =0.0f;
                }
            }
        });

    }

    /**
     * May be null; every event then only updates the local fields.
     */
    private SimplePlayerCallback callback = null;
    /**
     * set callback of player
     * @param callback
     */
    public void setCallback(SimplePlayerCallback callback){
        this.callback = callback;
    }

    /**
     * set debug log level for video player
     * @param loglevel log level from 2 to 7
     */
    public static void SetLogLevel(int loglevel) {
        Log.e(TAG, "set log level:" + loglevel);
        // Only levels 2 to 7 inclusive reach native code; for example, 8 prints a stack trace,
        // throws nothing to the caller and leaves the native level unchanged.
        if (loglevel >= 2 && loglevel <= 7) {
            MP4PlayerJni.set_log_level(loglevel);
        }else{
            try {
                throw new Exception("set LogLevel error ,level is not in the range");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isEnd(){
        return this.isEnd;
    }

    /**
     * create player here   call it before start player
     */
    public void create() {
        mJni.create();
    }

    /**
     * set crypt info
     * @param id
     * @param key
     */
    public void set_crypt_info(@NonNull String id,@NonNull String key) {
        mJni.set_crypt_info(id, key);
    }

    /**
     * start the player
     * @param path videopath
     * @param password password of video
     */
    public void start(@NonNull String path,String password) {
        // Path and password are kept so reStart can replay the same start.
        mPath = path;
        mSecret = password;
        mJni.start(path, password);
    }

    public void reStart(){
        // Does nothing unless start was called with a non-empty path and setWindow was called; the
        // stored surface is attached again after the new start.
        if(!mPath.isEmpty() && mWindow != null) {
            mJni.start(mPath, mSecret);
            setWindow(mWindow);
        }
    }



    /**
     * stop render
     */
    public void stop() {
        mJni.stop();
    }

    /**
     * pause player
     */
    public void pause() {
        mJni.pause();
    }

    /**
     * resume player
     */
    public void resume() {
        mJni.resume();
    }

    /**
     * seek to value
     */
    public void seek(float time) {
        mJni.seek(time);
    }

    /**
     * speedup
     *
     * @param times
     */
    public void speedup(float times) {
        mJni.speedup(times);
    }

    /**
     * set surfaceview in the player
     * @param view
     */
    public void setWindow(SurfaceView view) {
        // The same view goes into two fields: reStart reads mWindow and getWindow returns view.
        this.mWindow = view;
        mJni.setWindow(view);
        this.view = view;
    }

    public SurfaceView getWindow(){
        return this.view;
    }
    /**
     * destroy the player; a second call has nothing left to release
     */
    public void destroy() {
        if (mJni != null) {
            // The handle is not released here; it is queued and released about one second later on
            // the main thread, together with other handles queued meanwhile.
            releaseTask.AddTask(mJni);
        }
        mJni = null;
    }

    private SurfaceView view = null;
    private String mPath = "";
    private String mSecret = "";

    /**
     *
     * 如果正在加载中,则返回true
     * @return
     */
    public boolean onLoading(){
        return isLoading;
    }

    /**
     * 获取当前播放视频的时长
     * @return
     */
    public float getDuration(){
        // Adds 0.9 to the last reported duration, so 120.0 gives 120.9, and 0.9 is returned before
        // any duration event.
        return mDuration+0.9f;
    }

    public float getPlayingCurrent(){
        return this.mPlayingCurrent;
    }

    public void setPlayingCurrent(float value){
        this.mPlayingCurrent = value;
    }

    /**
     * 缓冲的进度，和播放进度是一样的
     * @return
     */
    public float getBufferCurrent() {
        // Returns the playing position; buffering events never update this value.
        return this.mPlayingCurrent;
    }

    /**
     * 返回缓冲显示百分比 0，100
     * @return
     **/
    public int getBufferPercentage() {
        // Float division, so current 30 and duration 120 give 25. With duration zero, a zero
        // position gives NaN and casts to 0, while a positive position gives Infinity and casts to
        // Integer.MAX_VALUE.
        return (int) ((mPlayingCurrent / mDuration) * 100);
    }

    public void setStartTime(float time){
        this.mStartTime = time;
    }

    private static DelayRelease releaseTask = null;
    private static class DelayRelease {
        private LinkedList<MP4PlayerJni> release = new LinkedList<>();
        private Handler mainHandler = null;

        DelayRelease() {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        public void AddTask(MP4PlayerJni jni) {
            synchronized (release) {
                release.add(jni);
            }
            // Removing and reposting restarts the one-second timer, so destroys at 0 s and 0.5 s
            // are both released at about 1.5 s.
            mainHandler.removeCallbacks(task);
            mainHandler.postDelayed(task, 1000);
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Locks the same list as AddTask because the two may run on different threads.
                synchronized (release) {
                    for (Iterator<MP4PlayerJni> iterator = release.iterator(); iterator.hasNext();) {
                        MP4PlayerJni jni = iterator.next();
                        jni.destroy();
                    }
                    // The list is cleared after the loop so no handle is destroyed twice.
                    release.clear();
                }
            }
        };
    }
}
