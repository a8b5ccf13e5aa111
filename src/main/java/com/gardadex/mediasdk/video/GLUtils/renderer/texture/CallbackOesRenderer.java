/*
 * Holds the size, orientation and program state shared by the texture renderers. It sets up two
 * stages: a filter program chosen by beauty type draws into a texture, and an output
 * ImageTextureFilter draws that texture. The videoStrategy constructor builds both programs;
 * setProgram then loads their shaders and handles and records the filter's external texture, which
 * consumeTextureId hands out. setParams and setDirection only store values, and draw is empty
 * here, so per-frame work and data preparation fall to subclasses. Changing the beauty type
 * rebuilds the filter and reruns initData, and destroy releases both programs.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer.texture;

import android.annotation.SuppressLint;
import android.util.Log;

import com.gardadex.mediasdk.video.GLUtils.program.filter.BeautyTextureProgram;
import com.gardadex.mediasdk.video.GLUtils.program.filter.FramebufferFilter;
import com.gardadex.mediasdk.video.GLUtils.program.filter.ImageTextureFilter;
import com.gardadex.mediasdk.video.GLUtils.program.filter.MagicBeautyFilter;
import com.gardadex.mediasdk.video.GLUtils.program.filter.WhiteBeautyFilter;
import com.gardadex.mediasdk.video.GLUtils.renderer.IGLRenderer;

/**
 * Base renderer: draws the input through a filter program into a texture,
 * then draws that texture with the output program.
 */
public class CallbackOesRenderer extends IGLRenderer {

    /**
     * Optional callback that subclasses notify for each frame; setting it also enables drawing.
     */
    protected DrawCallback mFrameListener;

    //picture size
    protected int mPicWidth = 0;
    protected int mPicHeight = 0;

    //render texture size
    protected int mEncWidth = 0;
    protected int mEncHeight = 0;

    //for display surface size
    protected int mSurWidth = 0;
    protected int mSurHeight = 0;

    //draw params
    protected boolean mFront = false;
    protected boolean mLocal = false;
    protected int mDirection = 0;

    //draw textureid on which program
    protected FramebufferFilter mTextureProgram;
    //draw program textureid
    protected int mProgramTexture = -1;

    //input texture id for draw.
    protected int mInputTexture = -1;

    //output program
    protected ImageTextureFilter mOesProgram;

    /**
     * A 4x4 matrix, stored by reference through setTransformMatrix and handed to the filter when
     * OesRenderer renders.
     */
    protected float[] mTransformMatrix = new float[16];

    private int mBeautyType = NO_BEAUTY;

    /**
     * Cleared by consumeTextureId and set back to true only by destroy in the shown code;
     * OesRenderer reports it to the listener before each draw.
     */
    protected boolean mFrameAvailable = true;

    public CallbackOesRenderer() {
    }

    @SuppressLint("LongLogTag")
    public CallbackOesRenderer(int videoStrategy) {
        mVideoStragey = videoStrategy;
        Log.i("DefaultSurfaceTextureRenderer", "DefaultSurfaceTextureRenderer: " + mBeautyType);
        // mBeautyType is still NO_BEAUTY at this point, so construction always starts with a
        // FramebufferFilter.
        initProgram(mBeautyType);
        mOesProgram = new ImageTextureFilter(0);
    }

    @Override
    @SuppressLint("LongLogTag")
    public void setProgram() {
        // Shaders are loaded for both programs before their handles are looked up, and the
        // external texture is read last, once the filter is initialized.
        mTextureProgram.loadShaders();
        mOesProgram.loadShaders();

        mTextureProgram.initHandles();
        mOesProgram.initHandles();

        mProgramTexture = mTextureProgram.getExternalTexture();
        Log.i("DefaultSurfaceTextureRenderer", "setProgram: ");
    }

    @Override
    @SuppressLint("LongLogTag")
    public void setParams(int picWidth, int picHeight, int surWidth, int surHeight, int encWidth, int encHeight,
                          boolean front, boolean local, int direction) {
        // Fields are overwritten only when some value differs; nothing is recomputed here, so
        // initData must run afterwards to apply new sizes or a new orientation.
        if (mPicWidth != picWidth || mPicHeight != picHeight ||
                mEncWidth != encWidth || mEncHeight != encHeight
                || mSurWidth != surWidth || mSurHeight != surHeight
                || mFront != front || mLocal != local
                || mDirection != direction) {

            mPicWidth = picWidth;
            mPicHeight = picHeight;

            mEncWidth = encWidth;
            mEncHeight = encHeight;

            mSurWidth = surWidth;
            mSurHeight = surHeight;

            mFront = front;
            mLocal = local;
            mDirection = direction;
        }
    }

    @Override
    public int setSurWH(int width, int height) {
        // Starting from a stored 0x0, two calls with 1280x720 return 1 and then -1.
        int ret = -1;
        if (mSurWidth != width
                || mSurHeight != height) {
            mSurWidth = width;
            mSurHeight = height;
            ret = 1;
        }
        return ret;
    }

    public int consumeTextureId() {
        // Marks the frame as taken; the returned id is the filter's external texture recorded in
        // setProgram.
        mFrameAvailable = false;
        return mProgramTexture;
    }

    @Override
    public void initData() {
    }

    /**
     * set transformMatrix.
     *
     * @param transformMatrix array of float.
     */
    public void setTransformMatrix(float[] transformMatrix) {
        // Keeps the caller's array rather than a copy, so later writes to it affect the next
        // render.
        this.mTransformMatrix = transformMatrix;
    }

    /**
     * set input texture
     *
     * @param textureId input texture id
     */
    public void setInputTexture(int textureId) {
        this.mInputTexture = textureId;
    }

    @Override
    public void draw() {

    }

    @Override
    public void setBeautyType(int type) {
        // Only a different type triggers a rebuild: the old filter is released, a new one is
        // created and its shaders and handles are loaded, and initData reruns so the stored sizes
        // and rotation apply to it.
        if (mBeautyType != type) {
            mBeautyType = type;
            mTextureProgram.release();
            initProgram(mBeautyType);
            mTextureProgram.loadShaders();
            mTextureProgram.initHandles();

            initData();
        }
    }

    @Override
    public void setDirection(int direction) {
        mDirection = direction;
    }

    private void initProgram(int beautyType) {
        // A value outside the four constants leaves mTextureProgram as it was.
        switch (beautyType) {
            case NO_BEAUTY:
                mTextureProgram = new FramebufferFilter(0);
                break;
            case LITTLE_BEAUTY:
                mTextureProgram = new MagicBeautyFilter(0);
                break;
            case MAGIC_ROMANCE:
                mTextureProgram = new BeautyTextureProgram(0);
                break;
            case WHITE_BEAUTY:
                mTextureProgram = new WhiteBeautyFilter(0);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("LongLogTag")
    public void destroy() {
        if (mTextureProgram != null || mOesProgram != null) {
            // Drawing is disabled first, so OesRenderer.draw does nothing once the programs are
            // gone.
            setDrawEnable(false);
            // programs
            if (mTextureProgram instanceof FramebufferFilter) {
                // A FramebufferFilter also has its framebuffer and external texture released
                // before the program itself.
                mTextureProgram.releaseFramebuffer();
                mTextureProgram.releaseExternalTexture();
            }

            mOesProgram.release();
            mTextureProgram.release();
            // Reset so that a renderer used again after destroy reports a frame as available.
            mFrameAvailable = true;

        }
    }

    @SuppressLint("LongLogTag")
    public void setFrameListener(DrawCallback l) {
        // Setting a listener enables drawing; clearFrameListener does not disable it.
        mFrameListener = l;
        setDrawEnable(true);
    }

    public boolean hasFrameListener() {
        return mFrameListener != null;
    }

    public void clearFrameListener() {
        mFrameListener = null;
    }

    public interface DrawCallback {
        /**
         * Called after drawing, with the texture id the filter rendered into.
         */
        void on_frame(int textureId);

        /**
         * Called before drawing, with the current mFrameAvailable flag, which consumeTextureId
         * clears.
         */
        void frame_updateImage(boolean frameAvailable);
    }
}
