/*
 * Shows frames from a SurfaceTexture through a DefaultGLSurfaceView's OES renderer and hands each
 * drawn texture to native code. open configures the view and stores the sizes and the
 * SurfaceTexture. render turns rendering on and installs a draw callback. For each frame,
 * frame_updateImage latches the newest image into the texture and tracks transform changes;
 * on_frame then passes texture id and matrix to on_render_frame_available. Its flag is true after
 * open and whenever the matrix or texture id changed, and false otherwise.
 */
package com.gardadex.mediasdk.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.os.HandlerThread;
import android.util.Log;
import android.view.SurfaceView;

import com.gardadex.mediasdk.video.GLUtils.renderer.texture.CallbackOesRenderer;
import com.gardadex.mediasdk.video.GLUtils.surfaceView.DefaultGLSurfaceView;

import java.util.Arrays;

public class VideoRenderBySurfaceTexture {

    private static final String TAG = "surfacetexture";
    private long mPtr;
    private DefaultGLSurfaceView mSurfaceView;
    private int mPicW;
    private int mPicH;
    private int mSurW;
    private int mSurH;
    private int mEncW = 0;
    private int mEncH = 0;
    private boolean mFront = false;
    private boolean mLocal = false;
    private int mDirection = 0;
    private HandlerThread mInputThread = null;
    private SurfaceTexture mSurfaceTexture;
    /**
     * Filled from the SurfaceTexture on every frame.
     */
    private float[] mSurfaceTextureTX = new float[16];
    /**
     * Last matrix sent to the view and native code; it starts all zeros, so the first real matrix
     * always counts as a change.
     */
    private float[] mSurfaceViewTX = new float[16];
    /**
     * Cleared after each on_frame, so it is true only for the frame following open or a change.
     */
    private boolean mBSetTX = true;
    private int mTextureId = 0;
    /**
     * Starts true, so a first render(true) leaves the view's full-screen setting untouched while
     * render(false) pushes it.
     */
    private boolean mFullScreen = true;

    public VideoRenderBySurfaceTexture(long ptr) {
        Log.v(TAG, "android video render,ptr:" + ptr);
        mPtr = ptr;
    }

    public int open(int strage, int picW, int picH, int encW, int encH, boolean front, boolean local, int direction, SurfaceView surfaceView, SurfaceTexture surfaceTexture) {
        Log.i(TAG, "open: video render\n");
        // Throws ClassCastException if the view is not a DefaultGLSurfaceView.
        mSurfaceView = (DefaultGLSurfaceView) surfaceView;
        mSurfaceView.setGLRenderer(strage);
        mPicW = picW;
        mPicH = picH;
        mSurW = mSurfaceView.getMeasuredWidth();
        mSurH = mSurfaceView.getMeasuredHeight();
        mEncW = encW;
        mEncH = encH;
        mFront = front;
        mLocal = local;
        mDirection = direction;

        mSurfaceTexture = surfaceTexture;

        mSurfaceView.initData(mPicH, mPicW, mSurW, mSurH, mEncW, mEncH, mFront, mLocal, mDirection);

        Log.i(TAG, "open video render, picture size:" + picW + "x" + picH + " surface size:" + mSurW + "x" + mSurH + ", front:" + front + ", local:" + local + ", direction: " + direction);
        mBSetTX = true;

        return 0;
    }

    public int start() {
        Log.v(TAG, "start video render");
        return 0;
    }

    /**
     * Each call turns rendering on and creates and installs a new draw callback object.
     */
    public int render(final boolean fullscreen) {
        if (mFullScreen != fullscreen) {
            mFullScreen = fullscreen;
            mSurfaceView.setFullScreen(mFullScreen);
        }

        mSurfaceView.requestRender(true);

        mSurfaceView.setOnDrawCallback(new CallbackOesRenderer.DrawCallback() {
            @Override
            public void frame_updateImage(boolean bNeedAttachContext) {
                if (null != mSurfaceTexture) {
                    // rebind the SurfaceTexture to the view's current OES texture
                    if (bNeedAttachContext) {
                        int texId = mSurfaceView.getTexturesOesUid();

                        // A SurfaceTexture can be attached to only one GL context at a time, so it
                        // must be detached before attaching to the view's texture.
                        mSurfaceTexture.detachFromGLContext();
                        mSurfaceTexture.attachToGLContext(texId);
                    }

                    // Latches the newest frame into the attached texture; this runs in the draw
                    // callback, where the texture's context is in use.
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mSurfaceTextureTX);
                    // Compares element by element, so an unchanged matrix causes no update and
                    // leaves the flag as it was.
                    if (!Arrays.equals(mSurfaceTextureTX, mSurfaceViewTX)) {
                        // A copy, so the next frame's matrix is compared with this one.
                        mSurfaceViewTX = mSurfaceTextureTX.clone();
                        mSurfaceView.setTransformMatrix(mSurfaceViewTX);
                        mBSetTX = true;
                    }
                }
            }

            @Override
            public void on_frame(int textureId) {
                if (mTextureId != textureId) {
                    mTextureId = textureId;
                    mBSetTX = true;
                }

                if (null != mSurfaceViewTX) {

                    // If the texture id goes from 5 to 7, this call gets true for the frame with 7
                    // and false for the frames after it.
                    on_render_frame_available(mPtr, mBSetTX, textureId, mSurfaceViewTX, mEncW, mEncH);
                }
                mBSetTX = false;
            }
        });

        return 0;
    }

    public boolean getfront() {

        return mFront;
    }

    /**
     * Returns null before open.
     */
    public EGLContext GetEGLContext() {
        if (null == mSurfaceView)
            return null;
        else
            return mSurfaceView.getEGLContext();
    }

    /**
     * Returns -1 before open, since there is no view to pass the filter to.
     */
    public int setbeauty(int nFilterType, int iEffectLevel, int oEffectLevel) {
        if (mSurfaceView == null) {
            return -1;
        }

        mSurfaceView.setBeauty(nFilterType, iEffectLevel, oEffectLevel);
        return 0;
    }

    public int height() {
        return mEncH;
    }

    public int width() {
        return mEncW;
    }

    /**
     * Stops and destroys the view; close only logs and releases nothing.
     */
    public int stop() {
        if (mSurfaceView != null) {
            mSurfaceView.requestRender(false);
            mSurfaceView.setUid(-1);
            mSurfaceView.destory();
        }

        return 0;
    }

    public int close() {
        Log.v(TAG, "close video render");
        return 0;
    }


    public native int on_render_frame_available(long nPtr, boolean bNeedSetTX, int textureID, float[] surfaceTX, int width, int height);
}
