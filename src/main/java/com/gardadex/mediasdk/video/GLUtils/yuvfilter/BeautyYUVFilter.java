package com.gardadex.mediasdk.video.GLUtils.yuvfilter;

import android.opengl.GLES20;

/**
 * DefaultYUVGLProgram with its smoothing branch switched by setBeautyEnabled, the switch
 * DefaultYuvRenderer.setBeautyType sends: any beauty type but 0 turns it on. Each tap is one luma
 * pixel away from the last, so the blur reaches 10 pixels.
 */
public class BeautyYUVFilter extends DefaultYUVGLProgram {

    private boolean showBeauty = false;

    public BeautyYUVFilter(int index) {
        super(index);
    }

    @Override
    public void initHandles() {
        super.initHandles();
        singleStepOffsetHandle = GLES20.glGetUniformLocation(program, "singleStepOffset");
        paramsHandle = GLES20.glGetUniformLocation(program, "params");
        brightnessHandle = GLES20.glGetUniformLocation(program, "brightness");
        showBeautyHandle = GLES20.glGetUniformLocation(program, "showBeauty");
        checkGlError("glGetUniformLocation beauty");
    }

    @Override
    public void prepare() {
        super.prepare();
        // width and height stay 0 until the first frame is uploaded.
        GLES20.glUniform2f(singleStepOffsetHandle, width > 0 ? 1f / width : 0f, height > 0 ? 1f / height : 0f);
        // Smoothing follows luminance^0.33, the result is lifted by ^0.63, then 40% soft light
        // and 35% saturation are mixed in.
        GLES20.glUniform4f(paramsHandle, 0.33f, 0.63f, 0.4f, 0.35f);
        GLES20.glUniform1f(brightnessHandle, 0f);
        GLES20.glUniform1f(showBeautyHandle, showBeauty ? 1f : 0f);
    }

    @Override
    public void setBeautyEnabled(boolean enabled) {
        showBeauty = enabled;
    }
}
