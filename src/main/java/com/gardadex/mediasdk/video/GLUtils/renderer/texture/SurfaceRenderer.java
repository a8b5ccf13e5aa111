/*
 * Draws a caller-supplied texture at the encode size using only the output program. The
 * no-argument constructor never creates the base class's filter program, and setProgram and
 * destroy here do not touch it.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer.texture;

import android.annotation.SuppressLint;
import android.util.Log;

import com.gardadex.mediasdk.video.GLUtils.program.filter.ImageTextureFilter;

public class SurfaceRenderer extends CallbackOesRenderer {

    public SurfaceRenderer() {
        mOesProgram = new ImageTextureFilter(0);
    }

    @Override
    public void setProgram() {
        mOesProgram.loadShaders();
        mOesProgram.initHandles();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void initData() {
        Log.i("EncoderSurfaceTextureRenderer", "initData, " +
                "picture size:" + mPicWidth + "x" + mPicHeight
                + " target size:" + mEncWidth + "x" + mEncHeight
                + ", front:" + mFront + ", local:" + mLocal
                + ", direction: " + mDirection);

        // For example, a 1920x1080 input drawn to a 1280x720 target gives 0.5625 for both ratios.
        float picScale = mPicHeight * 1.0f / mPicWidth;
        float encScale = mEncHeight * 1.0f / mEncWidth;

        //draw the input texture scaled to the target size
        mOesProgram.setRotateAndCut(false, 0, picScale,
                encScale);
    }

    @SuppressLint("LongLogTag")
    @Override
    public void draw() {
        // Nothing is drawn until setInputTexture supplies a positive id; the default -1 and id 0
        // are skipped, and mEnableDraw is not checked.
        if (mInputTexture > 0) {
            mOesProgram.setTextureId(mInputTexture);
            mOesProgram.draw(mEncWidth, mEncHeight);
        }
    }

    @Override
    public void destroy() {
        // Only the output program exists here, so it is the only one released.
        if (mOesProgram != null) {
            setDrawEnable(false);
            mOesProgram.release();
            mFrameAvailable = true;
        }
    }
}
