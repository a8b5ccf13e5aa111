/*
 * Renders each frame in two passes. The filter program draws the external texture into a
 * framebuffer of picture size, and the output program draws the result onto the display surface.
 * initData derives aspect ratios and a rotation code from the stored parameters and configures
 * both programs. draw runs only while drawing is enabled and brackets the passes with listener
 * callbacks.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer.texture;

import android.annotation.SuppressLint;
import android.util.Log;

/**
 * Renderer that draws the input through the filter program into a framebuffer
 * texture, then renders that texture to the display surface.
 */
public class OesRenderer extends CallbackOesRenderer {

    public OesRenderer(int videoStrategy) {
        super(videoStrategy);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void initData() {
        Log.i("RenderSurfaceTextureRenderer", "initData, " +
                "picture size:" + mPicWidth + "x" + mPicHeight
                + " enc size:" + mEncWidth + "x" + mEncHeight
                + " sur size:" + mSurWidth + "x" + mSurHeight
                + ", front:" + mFront + ", local:" + mLocal
                + ", direction: " + mDirection + ",mNoBlack:" + mNoBlack);

        // Ratios are height over width, so 1280x720 gives 0.5625; a zero width produces an
        // infinite or NaN float rather than an exception.
        float picScale = mPicHeight * 1.0f / mPicWidth;
        float encScale = mEncHeight * 1.0f / mEncWidth;
        float surScale = mSurHeight * 1.0f / mSurWidth;

        // The local flag is passed as the front argument and mirroring is off, so a local source
        // yields only code 0 or 1.
        int degree = getSurfaceTextureDegree(mLocal, false, mDirection);
        boolean change = (degree == 1 || degree == 3 || degree == 5 || degree == 7);
        mTextureProgram.createFramebuffer(mPicWidth, mPicHeight);
        mTextureProgram.onPrepare();
        mTextureProgram.setRotateAndCut(change, degree, picScale, encScale);

        if (mNoBlack) {
            mOesProgram.setRotateAndCut(false, 0, encScale,
                    surScale);
        } else {
            mOesProgram.setCutAndRotate(false, 0, encScale,
                    surScale);
        }
    }

    @Override
    public void draw() {
        if (mEnableDraw) {
            if (mFrameListener != null) {
                // The listener gets the frame-available flag before rendering and the rendered
                // texture id afterwards.
                mFrameListener.frame_updateImage(mFrameAvailable);
            }
            // The filter's output texture, not the input, is what the display pass and the
            // listener receive.
            int tid = mTextureProgram.renderToTexture(mPicWidth, mPicHeight,
                    mEncWidth, mEncHeight, mProgramTexture, mTransformMatrix);

            mOesProgram.setTextureId(tid);
            mOesProgram.draw(mSurWidth, mSurHeight);

            if (mFrameListener != null) {
                mFrameListener.on_frame(tid);
            }
        }
    }
}
