package com.gardadex.mediasdk.video.GLUtils.program;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Base of the GL programs: one quad drawn as a triangle strip, with the attributes "position" and
 * "inputTextureCoordinate". Rotation and mirroring live in the vertex positions, cropping in the
 * texture coordinates. Texture coordinates follow image rows: t = 0 is the first row uploaded,
 * drawn at the top. setRotateAndCut or setCutAndRotate must run before draw. All GL calls need
 * the GL thread.
 */
public abstract class DefaultGLProgram {
    private static final String TAG = "DefaultGLProgram";

    protected int program = 0;
    protected int positionHandle = -1;
    protected int textureCoordHandle = -1;
    /**
     * Program index i owns the texture units 3i, 3i+1 and 3i+2, so programs drawn together don't
     * share units. textureIndex is the value a sampler uniform takes, textureUnit the GL_TEXTUREn
     * constant for glActiveTexture.
     */
    protected int textureIndex0;
    protected int textureIndex1;
    protected int textureIndex2;
    protected int textureUnit0;
    protected int textureUnit1;
    protected int textureUnit2;

    private ByteBuffer vertexBuffer;
    private ByteBuffer textureBuffer;

    public DefaultGLProgram(int index) {
        textureIndex0 = index * 3;
        textureIndex1 = index * 3 + 1;
        textureIndex2 = index * 3 + 2;
        textureUnit0 = GLES20.GL_TEXTURE0 + textureIndex0;
        textureUnit1 = GLES20.GL_TEXTURE0 + textureIndex1;
        textureUnit2 = GLES20.GL_TEXTURE0 + textureIndex2;
    }

    /**
     * Compiles and links the subclass's shaders through createProgram.
     */
    public abstract void buildShaders();

    public void init() {
        buildShaders();
        initHandles();
        GLES20.glUseProgram(program);
    }

    public void initHandles() {
        positionHandle = GLES20.glGetAttribLocation(program, "position");
        checkGlError("glGetAttribLocation position");
        textureCoordHandle = GLES20.glGetAttribLocation(program, "inputTextureCoordinate");
        checkGlError("glGetAttribLocation inputTextureCoordinate");
    }

    /**
     * Binds the subclass's textures and sets its uniforms; runs with the program in use, before
     * the quad's attributes are set, so it may draw a pass of its own first.
     */
    public abstract void prepare();

    public void draw(int width, int height) {
        GLES20.glUseProgram(program);
        checkGlError("glUseProgram");
        prepare();
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        drawQuad(width, height);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
    }

    /**
     * Frees what the subclass owns besides the program; release() calls it first.
     */
    public void cleanup() {
    }

    public void release() {
        cleanup();
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    /**
     * Fills the viewport: the picture is rotated, then cropped to the viewport's ratio (picRatio is
     * the picture's height/width, viewRatio the viewport's). requestFlip says the rotation is a quarter
     * turn, so the picture shows with width and height swapped.
     */
    public void setRotateAndCut(boolean requestFlip, int requestRotate, float picRatio, float viewRatio) {
        vertexBuffer = createVertexBuffer(getVertexArrayWithRotate(requestRotate));
        textureBuffer = createTextureBuffer(getCoordArrayWithCut(requestFlip, picRatio, viewRatio));
    }

    /**
     * Fits the whole picture in the viewport: nothing is cropped, the quad shrinks on one axis and
     * leaves bars of the clear colour. Same arguments as setRotateAndCut.
     */
    public void setCutAndRotate(boolean requestFlip, int requestRotate, float picRatio, float viewRatio) {
        float[] vertex = getVertexArrayWithRotate(requestRotate);
        float shown = requestFlip ? 1f / picRatio : picRatio;
        float scaleX = shown > viewRatio ? viewRatio / shown : 1f;
        float scaleY = shown > viewRatio ? 1f : shown / viewRatio;
        for (int i = 0; i < vertex.length; i += 2) {
            vertex[i] *= scaleX;
            vertex[i + 1] *= scaleY;
        }
        vertexBuffer = createVertexBuffer(vertex);
        // Equal ratios cut nothing.
        textureBuffer = createTextureBuffer(getCoordArrayWithCut(false, 1f, 1f));
    }

    /**
     * Quad corners in strip order bottom-left, bottom-right, top-left, top-right. 0 to 3 turn the
     * picture that many quarter turns counter-clockwise; 4 to 7 first mirror it left to right,
     * then turn it (rotate - 4) quarter turns.
     */
    public float[] getVertexArrayWithRotate(int rotate) {
        float[] vertex = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        for (int i = 0; i < vertex.length; i += 2) {
            float x = rotate >= 4 ? -vertex[i] : vertex[i];
            float y = vertex[i + 1];
            for (int turn = 0; turn < rotate % 4; turn++) {
                float t = x;
                x = -y;
                y = t;
            }
            vertex[i] = x;
            vertex[i + 1] = y;
        }
        return vertex;
    }

    /**
     * Texture coordinates for the strip, cropped evenly on both sides so a picture of ratio picRatio
     * (height/width) fills a viewport of ratio viewRatio. With requestFlip the viewport's height lies
     * along the picture's width. Example: 1280x720 (0.5625) into a square crops 0.21875 off the
     * left and off the right.
     */
    public float[] getCoordArrayWithCut(boolean requestFlip, float picRatio, float viewRatio) {
        float target = requestFlip ? 1f / viewRatio : viewRatio;
        float cutS = picRatio > target ? 0f : (1f - picRatio / target) / 2f;
        float cutT = picRatio > target ? (1f - target / picRatio) / 2f : 0f;
        return new float[]{
                cutS, 1f - cutT,
                1f - cutS, 1f - cutT,
                cutS, cutT,
                1f - cutS, cutT};
    }

    public ByteBuffer createVertexBuffer(float[] array) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(array.length * 4).order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(array);
        buffer.position(0);
        return buffer;
    }

    public ByteBuffer createTextureBuffer(float[] array) {
        return createVertexBuffer(array);
    }

    public void drawQuad(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");
    }

    /**
     * Links vs and fs into program. On a compile or link error it logs the GL info log and leaves
     * program 0.
     */
    public void createProgram(String vs, String fs) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vs);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fs);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        // Once linked the program keeps the code; the shader objects can go.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Linear filtering and edge clamping for the bound GL_TEXTURE_2D; clamping also allows sizes
     * that are not powers of two.
     */
    public void setTexParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public void checkGlError(String op) {
        checkGlErrorWithName(op, TAG);
    }

    /**
     * Logs the pending GL error under name. It does not throw, since the GL thread would die.
     */
    public void checkGlErrorWithName(String op, String name) {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.e(name, op + ": glError 0x" + Integer.toHexString(error));
        }
    }
}
