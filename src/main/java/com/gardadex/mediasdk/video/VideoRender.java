/*
 * Draws raw video frames through a DefaultGLSurfaceView and offers an output byte buffer to
 * callers. open selects the view's renderer by strategy, records picture, surface and encoder
 * sizes, sizes the output buffer and passes the sizes to the view. render forwards each frame
 * whose index is not 0, first pushing any full-screen or picture size change to the view.
 * getbuffer and getbuffersize share mBufferLock, and with strategy 1 getbuffer takes the buffer
 * from the view. start creates a HandlerThread; stop and close quit it, with stop also stopping
 * and destroying the view.
 */
package com.gardadex.mediasdk.video;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import com.gardadex.mediasdk.video.GLUtils.renderer.IGLRenderer;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoRender {
    private static final String TAG ="videoRender";
    private  long mPtr;
    private DefaultGLSurfaceView mSurfaceView;

    private ByteBuffer outputbuffer = null;
    private  int mPicW;
    private  int mPicH;
    private int mSurW;
    private int mSurH;
    private int mEncW = 0;
    private int mEncH = 0;
    private boolean mFront = false;
    private boolean mLocal = false;
    private int mDirection = 0;
    private HandlerThread mInputThread = null;
    private Handler mInputHandler = null;
    /**
     * -1 until open; with value 1 getbuffer returns the view's buffer instead of the one allocated
     * here.
     */
    private int mVideoStragey = -1;


    private boolean mFullScreen = false;
    private boolean mInit = false;

    /**
     * Guards outputbuffer so getbuffer's replacement and getbuffersize's read don't interleave.
     */
    private Object mBufferLock = new Object();
    public VideoRender(long ptr) {
        Log.v(TAG, "android video render,ptr:" + ptr);
        mPtr = ptr;
    }

    public int open(int strage, int picW, int picH, int encW, int encH, boolean front, boolean local, int direction, SurfaceView surfaceView) {
        // Throws ClassCastException if the view passed in is not a DefaultGLSurfaceView.
        mSurfaceView = (DefaultGLSurfaceView) surfaceView;
        mVideoStragey = strage;
        mSurfaceView.setGLRenderer(mVideoStragey);
        mPicW = picW;
        mPicH = picH;
        // Measured sizes are 0 if the view has not been laid out yet.
        mSurW = mSurfaceView.getMeasuredWidth();
        mSurH = mSurfaceView.getMeasuredHeight();
        mEncW = encW;
        mEncH = encH;
        mFront = front;
        mLocal = local;
        mDirection = direction;
        mInit = true;
        // Must follow the encoder size assignments, since the buffer is sized from mEncW and
        // mEncH.
        initOutputBuffer();

        mSurfaceView.initData(mPicW, mPicH, mSurW, mSurH, mEncW, mEncH, mFront, mLocal, mDirection);
        Log.i(TAG, "open video render, picture size:" + picW + "x" + picH + " surface size:" + mSurW + "x" + mSurH + ", front:" + front + ", local:" + local + ", direction: " + direction);
        return 0;
    }

    public int start() {
        Log.v(TAG, "start video render");
        startInputThread();
        return 0;
    }

    public int render(final int format, final boolean fullScreen, final ByteBuffer buffer, int frameIndex, int picW, int picH) {
        // Frames with index 0 are skipped entirely: no size update and no draw.
        if(frameIndex != 0){
            // Full-screen changes apply only to local video, and the view's picture data is reset
            // with the current size.
            if(mLocal && mFullScreen != fullScreen){
                mFullScreen = fullScreen;
                mSurfaceView.setFullScreen(mFullScreen);
                mSurfaceView.resetPicData(mPicW, mPicH);
            }

            // A size change, such as 640x480 to 1280x720, is stored and pushed to the view before
            // this frame is drawn.
            if(picW != mPicW || picH != mPicH){
                Log.v(TAG, "render: pic size:" + mPicW + "x" + mPicH + " -> " + picW + "x" + picH);

                mPicW = picW;
                mPicH = picH;
                mSurfaceView.resetPicData(mPicW, mPicH);
            }
            mSurfaceView.requestRender(format, buffer);
        }
        return 0;
    }

    public ByteBuffer getbuffer(int format){
        synchronized (mBufferLock) {
            // Other strategies return the direct buffer from open, or null if open never ran.
            if (mVideoStragey == 1 && mSurfaceView != null) {
                outputbuffer = mSurfaceView.getBuffer();
            }
            return outputbuffer;
        }
    }

    private void initOutputBuffer() {
        // clear() sets the limit back to capacity, so the comparison checks the allocated size;
        // 1280x720 needs 1280*720*4 = 3,686,400 bytes, and a buffer of another size is replaced.
        if (null == outputbuffer || ((Buffer) outputbuffer).clear().limit() != mEncW * mEncH * 4) {
            outputbuffer = ByteBuffer.allocateDirect(mEncW * mEncH * 4);
        }
    }

    public int getbuffersize(int format){
        int r = 0;
        synchronized(mBufferLock){
            // Returns 0 when no buffer exists; with strategy 1 it reflects the view buffer last
            // fetched by getbuffer.
            if(outputbuffer != null) r = outputbuffer.limit();
        }
        return r;
    }

    public boolean getfront() {
        return mFront;
    }
    public int setbeauty(boolean enable, int mode, int value) {
        if (enable) {
            mSurfaceView.setBeauty(IGLRenderer.WHITE_BEAUTY, mode, value);
        } else {
            mSurfaceView.setBeauty(IGLRenderer.NO_BEAUTY, mode, value);
        }
        return 0;
    }
    public int height() {
        return mEncH;
    }

    public int width() {
        return mEncW;
    }

    public int stop() {
        if (mSurfaceView != null) {
            // Rendering is turned off before the view is destroyed; close, by contrast, only
            // clears mInit and quits the thread.
            mSurfaceView.requestRender(false);
            mSurfaceView.setUid(-1);
            mSurfaceView.destory();
        }

        stopInputThread();
        return 0;
    }

    public int close() {
        mInit = false;
        Log.v(TAG, "close video render");
        stopInputThread();
        return 0;
    }

    private void startInputThread() {
        if (mInputThread == null) {
            mInputThread = new HandlerThread(TAG);
            mInputThread.start();
        }else {
            if (!mInputThread.isAlive()){
                mInputThread.start();
            }
        }
        // A new Handler is bound to the thread's looper on every start.
        mInputHandler = new Handler(mInputThread.getLooper());
    }

    private void stopInputThread() {
        if (mInputThread != null) {
            // quit discards pending messages; nulling the reference makes the next start create a
            // fresh thread.
            mInputThread.quit();
            mInputThread = null;
        }
        mInputHandler = null;
    }
}
