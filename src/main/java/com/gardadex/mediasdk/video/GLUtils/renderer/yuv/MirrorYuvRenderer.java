/*
 * Extends the YUV renderer with a program that also draws into a frame buffer of a separate mirror
 * size and can return its pixels. setParams forwards mirror size changes to the program. initData
 * adds the mirror aspect ratio and a degree remapped by getMirrorDegree, setMirrorSize sets up the
 * frame buffer, and getBuffer returns the program's pixel buffer.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer.yuv;

import android.annotation.SuppressLint;

import com.gardadex.mediasdk.video.GLUtils.yuvfilter.TargetYUVGLProgram;

import java.nio.ByteBuffer;

public class MirrorYuvRenderer extends DefaultYuvRenderer {
    /**
     * A one-byte placeholder that getBuffer replaces with the program's buffer.
     */
    private ByteBuffer mirrorBuffer = ByteBuffer.allocateDirect(1);
    private int mirrorWidth;
    private int mirrorHeight;

    public MirrorYuvRenderer(int strategy) {
        super(strategy);
    }

    @Override
    public void setProgram() {
        yuvProgram = new TargetYUVGLProgram(0);
        yuvProgram.init();
        yuvProgram.prepare();
    }

    @Override
    public void setParams(int picWidth, int picHeight, int surfaceWidth, int surfaceHeight,
                          int mirrorWidth, int mirrorHeight, boolean isFront, boolean isLocal, int direction) {
        super.setParams(picWidth, picHeight, surfaceWidth, surfaceHeight, mirrorWidth, mirrorHeight, isFront, isLocal, direction);
        // If the program does not exist yet, the new size is stored but not passed on. A later
        // call with the same size will not resend it.
        if (this.mirrorHeight != mirrorHeight
                || this.mirrorWidth != mirrorWidth) {
            this.mirrorWidth = mirrorWidth;
            this.mirrorHeight = mirrorHeight;
            if (yuvProgram instanceof TargetYUVGLProgram) {
                ((TargetYUVGLProgram)yuvProgram).setSize(this.mirrorWidth, this.mirrorHeight);
            }
        }
    }

    @Override
    @SuppressLint("LongLogTag")
    public void initData() {
        // The parent rebuilds the program first, so updateBuffers reaches the new program and not
        // the released one.
        super.initData();
        boolean isRotate = false;
        float picRatio = picHeight*1.f/picWidth;
        float surRatio = surfaceHeight*1.f/surfaceWidth;
        // For a 360x640 mirror target the ratio is about 1.78.
        float mirrorRatio = mirrorHeight*1.f/mirrorWidth;
        int degree = getMirrorDegree(getYUVDegree(isLocal, isFront, direction));
        if (degree == 1 || degree == 3 || degree == 5 || degree == 7) {
            isRotate = true;
        }
        if (yuvProgram instanceof TargetYUVGLProgram) {
            ((TargetYUVGLProgram) yuvProgram).updateBuffers(isRotate, degree, picRatio, surRatio, mirrorRatio);
        }
    }

    public void setMirrorSize(int mirrorWidth, int mirrorHeight){
        if(yuvProgram instanceof TargetYUVGLProgram){
            ((TargetYUVGLProgram) yuvProgram).initFrameBuffer(mirrorWidth,mirrorHeight);
        }
    }

    @Override
    public ByteBuffer getBuffer() {
        ByteBuffer buffer;
        if (yuvProgram == null) {
            return null;
        }
        synchronized (this) {
            if (yuvProgram instanceof TargetYUVGLProgram) {
                // Each call replaces the field with the program's current buffer, and a null from
                // the program makes this method return null.
                mirrorBuffer = ((TargetYUVGLProgram) yuvProgram).getPixelBuffer();
            }
            if (mirrorBuffer != null) {
                buffer = mirrorBuffer;
            } else {
                return null;
            }
        }
        return buffer;
    }

    @Override
    public void destroy() {
        super.destroy();
        // Only drops the reference. The program's own release happens in the parent's destroy.
        if (mirrorBuffer != null) {
            mirrorBuffer = null;
        }
    }
}
