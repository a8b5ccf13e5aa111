/*
 * Renders each frame into an offscreen framebuffer and reads the result back into a direct RGBA
 * ByteBuffer that callers get from getPixelBuffer. The expected order starts with updateBuffers,
 * which builds the vertex and texture-coordinate buffers from rotation, flip and the two ratios.
 * initFrameBuffer then sizes the pixel buffer and creates the target texture, depth renderbuffer
 * and framebuffer. prepare runs per frame: it draws into the framebuffer at frameWidth ×
 * frameHeight, reads it back and rebinds the default framebuffer. release deletes the GL objects
 * through releaseFramebuffer.
 */
package com.gardadex.mediasdk.video.GLUtils.yuvfilter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;

public class TargetYUVGLProgram extends BeautyYUVFilter {

    protected ByteBuffer targetVertexBuffer;
    protected ByteBuffer targetTextureBuffer;
    private int framebufferId=-1;
    private int targetTextureId=-1;
    private int frameWidth=-1;
    private int frameHeight=-1;
    /**
     * Starts as a one-byte placeholder; initFrameBuffer replaces it with width × height × 4 bytes,
     * e.g. 3,686,400 for 1280×720.
     */
    private ByteBuffer pixelBuffer= ByteBuffer.allocateDirect(1);
    private boolean needsRebuild = true; // Set when the framebuffer objects have to be created again
    /**
     * GL names kept for releaseFramebuffer; a non-null renderbufferIds is the sign that there are
     * objects to delete.
     */
    private int[] renderbufferIds;
    private int[] framebufferIds;
    private int[] textureIds;



    public TargetYUVGLProgram(int index){
        super(index);
    }

    @Override
    public void prepare(){
        super.prepare();
        // Skips the offscreen pass until a size is set, and also when both geometry buffers are
        // still null.
        if(frameHeight==-1||frameWidth==-1){
            return;
        }else if(targetVertexBuffer==null&&targetTextureBuffer==null){
            Log.i("TargetYUVGLProgram","setUniformValue: targetVerticeBuffer == null");
            return;
        }
        else if(pixelBuffer==null){
            return;
        }
        // Connect vertexBuffer to "vertexPosition".
        GLES20.glVertexAttribPointer(positionHandle, 2 ,GLES20.GL_FLOAT, false, 2 * 4, targetVertexBuffer);
        checkGlErrorWithName("glVertexAttribPointer mPositionHandle","target");
        GLES20.glEnableVertexAttribArray(positionHandle);
        // Connect texBuffer to "textureCoords".
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 2 * 4, targetTextureBuffer);
        checkGlErrorWithName("glVertexAttribPointer mTextureHandle","target");
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        // Bind the frame buffer
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        checkGlError("glBindFramebuffer mFramebufferUid");

        // drawQuad runs while the offscreen framebuffer is bound, so the quad lands in the target
        // texture instead of on screen.
        drawQuad(frameWidth, frameHeight);

        // Must come before the default framebuffer is rebound below, since glReadPixels reads
        // whichever framebuffer is bound. The RGBA bytes fill frameWidth × frameHeight × 4, the
        // size initFrameBuffer gives pixelBuffer.
        GLES20.glReadPixels(0, 0, frameWidth, frameHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        checkGlErrorWithName("glReadPixels", "target");
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlErrorWithName("glBindFramebuffer 0", "target");
        // The two attribute arrays are disabled again so they are not left enabled for the next
        // draw.
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
    }

    @Override
    public void release() {
        super.release();
        releaseFramebuffer();
    }

    /**
     * updateBuffers must run before this. Otherwise createTargetFramebuffer returns without a
     * framebuffer, yet needsRebuild is still cleared. With any positive size, each call allocates
     * a new pixel buffer, texture and framebuffer, deleting the earlier ones.
     */
    public void initFrameBuffer(int width,int height){
        frameWidth = width;
        frameHeight = height;
        if (needsRebuild || (frameWidth> 0 || frameHeight> 0)) {
            Log.i("TargetYUVGLProgram", "initFrameRenderBuffer: tw:" + frameWidth + "th:" + frameHeight);
            releaseFramebuffer();

            pixelBuffer = ByteBuffer.allocateDirect(frameWidth * frameHeight * 4);

            // Create the target texture, then the framebuffer that renders into it
            createTargetTexture(frameWidth, frameHeight);
            createTargetFramebuffer(frameWidth,frameHeight);
            needsRebuild = false;
        }
    }

    /**
     * Only records the size; pixelBuffer and the GL objects keep whatever size initFrameBuffer
     * last gave them.
     */
    public void setSize(int width,int height){
        frameWidth=width;
        frameHeight=height;
    }

    public void updateBuffers(boolean requestFlip, int requestRotate, float picRatio, float viewRatio, float scale) {
        float[] targetVertexArrayWithRotate = getVertexArrayWithRotate(requestRotate);
        float[] targetTexArrayWithCut = getCoordArrayWithCut(requestFlip, picRatio, viewRatio);
        targetVertexBuffer =createVertexBuffer(targetVertexArrayWithRotate);
        targetTextureBuffer =createTextureBuffer(targetTexArrayWithCut);
    }

    /**
     * Creates a framebuffer with the target texture as colour attachment and a 16-bit depth
     * renderbuffer of the same size, so createTargetTexture must have run first. An incomplete
     * framebuffer throws a RuntimeException carrying the status in hex. Otherwise the default
     * framebuffer is bound again before returning.
     */
    public void createTargetFramebuffer(int width,int height) {
        if ((targetTextureBuffer == null) || (targetVertexBuffer == null)) {
            return;
        }
        framebufferIds = new int[1];
        GLES20.glGenFramebuffers(1, framebufferIds,0);
        checkGlError("glGenFramebuffers");
        framebufferId = framebufferIds[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        checkGlError("glBindFramebuffer");
        renderbufferIds = new int[1];
        GLES20.glGenRenderbuffers(1, renderbufferIds,0);
        checkGlError("glGenRenderbuffers");
        int renderbufferId = renderbufferIds[0];
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
        checkGlError("glBindRenderbuffer");

        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
                GLES20.GL_DEPTH_COMPONENT16, width, height);
        checkGlError("glRenderbufferStorage");
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId);
        checkGlError("glFramebufferRenderbuffer");

        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, targetTextureId, 0);
        checkGlError("glFramebufferTexture2D");
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
        }
        else{
            Log.i("TargetYUVGLProgram", "createTargetFrameBuffer: glError GL_FRAMEBUFFER_COMPLETE");
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        checkGlError("glBindFramebuffer 0");
    }

    /**
     * Allocates an RGBA texture of tw × th with no initial data; its pixels only arrive when
     * prepare draws into it.
     */
    public void createTargetTexture(int tw,int th) {
        textureIds =new int[1];
        GLES20.glGenTextures(1, textureIds,0);
        checkGlError("glGenTextures");
        targetTextureId =textureIds[0];
        Log.d("TargetYUVGLProgram", "glGenTextures target_id = " + targetTextureId );
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, targetTextureId);
        checkGlError("glError glBindTexture target_tid");
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                tw, th, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        checkGlError("glTexImage2D");
        setTexParameters();
    }

    public void releaseFramebuffer() {
        if(renderbufferIds!=null){
            GLES20.glDeleteRenderbuffers(1,renderbufferIds,0);
            GLES20.glDeleteFramebuffers(1,framebufferIds,0);
            GLES20.glDeleteTextures(1,textureIds,0);
            // Forgotten once deleted, so a second release deletes nothing.
            renderbufferIds = null;
            needsRebuild=true;
        }

    }

    /**
     * Returns the same buffer prepare writes into, not a copy; a later initFrameBuffer call swaps
     * in a new object.
     */
    public ByteBuffer getPixelBuffer() {
        synchronized(this) {
            return pixelBuffer;
        }

    }
}
