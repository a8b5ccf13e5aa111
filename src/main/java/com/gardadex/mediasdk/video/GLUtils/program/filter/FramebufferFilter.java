package com.gardadex.mediasdk.video.GLUtils.program.filter;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

/**
 * Draws an external (OES) texture, as a SurfaceTexture fills it, through its transform matrix into
 * an RGBA texture of its own framebuffer. With the texture coordinates of DefaultGLProgram the
 * framebuffer holds the picture top row first, like the YUV planes uploaded elsewhere, and
 * ImageTextureFilter shows it upright. This class copies; the beauty filters change the
 * fragment shader, which may use singleStepOffset, the size of two framebuffer pixels in texture
 * coordinates.
 */
public class FramebufferFilter extends ImageTextureFilter {

    /**
     * Start of every fragment shader of these filters.
     */
    protected static final String FRAGMENT_HEADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "varying vec2 tc;\n";

    private int externalTexture = -1;
    private int framebufferId = -1;
    private int frameTextureId = -1;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private float[] transformMatrix = new float[16];
    private int transformHandle = -1;
    private int singleStepOffsetHandle = -1;

    public FramebufferFilter(int index) {
        super(index);
        textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
        vertexShader = "" +
                "attribute vec4 position;\n" +
                "attribute vec4 inputTextureCoordinate;\n" +
                "uniform mat4 textureTransform;\n" +
                "varying vec2 tc;\n" +
                "void main() {\n" +
                "gl_Position = position;\n" +
                "tc = (textureTransform * inputTextureCoordinate).xy;\n" +
                "}\n";
        fragmentShader = FRAGMENT_HEADER +
                "void main() {\n" +
                "gl_FragColor = texture2D(inputImageTexture, tc);\n" +
                "}\n";
    }

    @Override
    public void initHandles() {
        super.initHandles();
        transformHandle = GLES20.glGetUniformLocation(program, "textureTransform");
        checkGlError("glGetUniformLocation textureTransform");
        // -1 when the shader has no such uniform; GL then ignores the value set in onPrepare.
        singleStepOffsetHandle = GLES20.glGetUniformLocation(program, "singleStepOffset");
    }

    /**
     * The OES texture a SurfaceTexture is attached to, created on the first call. It outlives
     * release(), so a filter built later can keep drawing it; releaseExternalTexture frees it.
     */
    public int getExternalTexture() {
        if (externalTexture == -1) {
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            checkGlError("glGenTextures");
            externalTexture = textures[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTexture);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        }
        return externalTexture;
    }

    /**
     * Replaces the framebuffer by one whose colour is a new width x height RGBA texture. Ends with
     * the default framebuffer bound.
     */
    public void createFramebuffer(int width, int height) {
        releaseFramebuffer();
        frameWidth = width;
        frameHeight = height;
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        frameTextureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTextureId);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        setTexParameters();
        GLES20.glGenFramebuffers(1, ids, 0);
        framebufferId = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameTextureId, 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e("FramebufferFilter", "Framebuffer is not complete: " + Integer.toHexString(status));
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        checkGlError("createFramebuffer");
    }

    /**
     * Sets the uniforms that follow the framebuffer size; runs after createFramebuffer.
     */
    public void onPrepare() {
        GLES20.glUseProgram(program);
        GLES20.glUniform2f(singleStepOffsetHandle, 2f / frameWidth, 2f / frameHeight);
    }

    /**
     * Draws textureId, an OES texture, through matrix over the whole framebuffer and returns the
     * framebuffer's texture. The picture and encoder ratios are already in the cut set by
     * setRotateAndCut, so the encoder size is not needed here.
     */
    public int renderToTexture(int picWidth, int picHeight, int encWidth, int encHeight,
                               int textureId, float[] matrix) {
        setTextureId(textureId);
        transformMatrix = matrix;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        draw(picWidth, picHeight);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return frameTextureId;
    }

    @Override
    public void prepare() {
        super.prepare();
        GLES20.glUniformMatrix4fv(transformHandle, 1, false, transformMatrix, 0);
    }

    public void releaseFramebuffer() {
        if (framebufferId != -1) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebufferId}, 0);
            GLES20.glDeleteTextures(1, new int[]{frameTextureId}, 0);
            framebufferId = -1;
            frameTextureId = -1;
        }
    }

    public void releaseExternalTexture() {
        if (externalTexture != -1) {
            GLES20.glDeleteTextures(1, new int[]{externalTexture}, 0);
            externalTexture = -1;
        }
    }

    @Override
    public void release() {
        super.release();
        releaseFramebuffer();
    }
}
