/*
 * Draws the texture set by setTextureId, bound to textureTarget, into the framebuffer currently
 * bound. It uses the vertex and fragment shader sources held in fields. init runs buildShaders,
 * which compiles those strings through loadShaders, so a subclass must set them in its constructor
 * before init. initHandles adds the sampler location to the base attribute handles. Each draw
 * calls prepare to bind the texture on the program's first unit.
 */
package com.gardadex.mediasdk.video.GLUtils.program.filter;

import android.opengl.GLES20;

import com.gardadex.mediasdk.video.GLUtils.program.DefaultGLProgram;

/**
 * Draws one GL_TEXTURE_2D texture, set by setTextureId, into the current framebuffer. Subclasses
 * change the shaders and the texture target in their constructors, before loadShaders runs.
 */
public class ImageTextureFilter extends DefaultGLProgram {

    protected String vertexShader = "" +
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "gl_Position = position;\n" +
            "tc = inputTextureCoordinate;\n" +
            "}\n";
    protected String fragmentShader = "" +
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(inputImageTexture, tc);\n" +
            "}\n";
    /**
     * Subclasses can switch this to the external OES target.
     */
    protected int textureTarget = GLES20.GL_TEXTURE_2D;
    protected int textureId = -1;
    protected int textureHandle = -1;

    public ImageTextureFilter(int index) {
        super(index);
    }

    public void loadShaders() {
        createProgram(vertexShader, fragmentShader);
    }

    @Override
    public void buildShaders() {
        loadShaders();
    }

    @Override
    public void initHandles() {
        super.initHandles();
        // The sampler uniform must be named inputImageTexture in any replacement fragment shader.
        textureHandle = GLES20.glGetUniformLocation(program, "inputImageTexture");
        checkGlError("glGetUniformLocation inputImageTexture");
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    @Override
    public void prepare() {
        GLES20.glActiveTexture(textureUnit0);
        GLES20.glBindTexture(textureTarget, textureId);
        // The sampler takes the unit index, not the GL_TEXTUREn constant, so it matches the unit
        // activated above.
        GLES20.glUniform1i(textureHandle, textureIndex0);
    }
}
