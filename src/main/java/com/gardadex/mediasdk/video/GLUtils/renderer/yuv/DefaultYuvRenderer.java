/*
 * Renders YUV 4:2:0 frames through a GL program. A producer thread copies each frame into plane
 * buffers through updateFrame, and the GL thread uploads those planes and draws them through draw
 * and renderFrame. Plane sizes come from setPicSize, which setParams calls whenever any picture,
 * surface or orientation value changes. initData rebuilds the program and sets its rotation and
 * crop from the picture and surface aspect ratios. The copy and the upload both lock this object,
 * so they never interleave.
 */
package com.gardadex.mediasdk.video.GLUtils.renderer.yuv;

import android.opengl.GLES20;
import android.util.Log;

import com.gardadex.mediasdk.video.GLUtils.yuvfilter.BeautyYUVFilter;
import com.gardadex.mediasdk.video.GLUtils.yuvfilter.DefaultYUVGLProgram;
import com.gardadex.mediasdk.video.GLUtils.renderer.IGLRenderer;

import java.nio.ByteBuffer;

/**
 * Formats 0 and 1 use three separate planes, and formats 2 and 3 use Y plus one interleaved chroma
 * plane.
 */
public class DefaultYuvRenderer extends IGLRenderer {
    private static final String TAG = "DefaultYUVRenderer";

    protected ByteBuffer yPlaneBuffer = null;

    protected ByteBuffer uPlaneBuffer = null;

    protected ByteBuffer vPlaneBuffer = null;

    protected ByteBuffer uvPlaneBuffer = null;

    /**
     * These start as one-byte placeholders. allocBuffers replaces them on the first frame, because
     * format still holds -1 at that point.
     */
    protected byte[] yData = new byte[1];
    protected byte[] uData = new byte[1];
    protected byte[] vData = new byte[1];
    protected byte[] uvData = new byte[1];

    /**
     * Stays at -1 until a picture size is set, and updateFrame drops frames while it is negative.
     */
    protected int ySize = -1;
    protected int chromaSize = -1;
    protected int vPlaneSize = -1;
    protected int uvInterleavedSize = -1;

    protected int picWidth = 0;
    protected int picHeight = 0;
    /**
     * Holds -1 until the first frame arrives. The values 0 to 3 choose the plane layout in
     * updateFrame, allocBuffers and renderFrame.
     */
    protected int format = -1;
    protected int surfaceWidth = 0;
    protected int surfaceHeight = 0;
    protected boolean isFront = false;
    protected boolean isLocal = false;
    protected int direction = 0;
    protected DefaultYUVGLProgram yuvProgram;


    public DefaultYuvRenderer(int strategy) {
        this.mVideoStragey = strategy;
    }

    @Override
    public void setProgram() {
        // initData calls this again after releasing the old program, so each call must leave a
        // program that is initialised and prepared.
        yuvProgram =  new BeautyYUVFilter(0);
        yuvProgram.init();
        yuvProgram.prepare();
    }

    public void setFormat(int format) {
        // Before setProgram runs there is no program, so the format is only logged and not
        // applied.
        if (null == yuvProgram) {
            Log.i(TAG, "setFormat: null:" + this.format);
        } else {
            yuvProgram.setType(format);
        }
    }

    /**
     * For 640x480, ySize is 307200 and chromaSize is 76800 (a quarter, one sample per 2x2 block).
     * uvInterleavedSize is 153600, which is the U and V samples together.
     */
    public void setPicSize(int picWidth, int picHeight) {
        this.picWidth = picWidth;
        this.picHeight = picHeight;
        ySize = picWidth * picHeight;
        chromaSize = ySize >> 2;
        vPlaneSize = chromaSize;
        uvInterleavedSize = ySize >> 1;
    }

    @Override
    public void setParams(int picWidth, int picHeight, int surfaceWidth, int surfaceHeight,
                          int mirrorWidth, int mirrorHeight, boolean isFront, boolean isLocal, int direction) {
        // Mirror sizes are ignored here, and the plane sizes are recomputed only when a tracked
        // value differs.
        if (this.picWidth != picWidth || this.picHeight != picHeight || this.surfaceWidth != surfaceWidth
                || this.surfaceHeight != surfaceHeight || this.isFront != isFront || this.isLocal != isLocal || this.direction != direction) {
            this.picWidth = picWidth;
            this.picHeight = picHeight;
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            this.isFront = isFront;
            this.isLocal = isLocal;
            this.direction = direction;

            setPicSize(picWidth, picHeight);
        }
    }

    @Override
    public int setSurWH(int surWidth, int surHeight) {
        int code = -1;
        if (this.surfaceWidth != surWidth
                || this.surfaceHeight != surHeight) {
            this.surfaceWidth = surWidth;
            this.surfaceHeight = surHeight;
            code = 1;
        }
        return code;
    }

    @Override
    public void initData() {
        synchronized (this) {
            // Nothing happens until setProgram has created a program, so calling initData earlier
            // has no effect.
            if (null != yuvProgram) {
                // The old program is released before a new one replaces it, which resets the
                // beauty and format state the old program held.
                yuvProgram.release();
                setProgram();
                Log.i(TAG, "initData, VideoStrategy:" + mVideoStragey +
                        " picture size:" + picWidth + "x" + picHeight +
                        " surface size:" + surfaceWidth + "x" + surfaceHeight +
                        ", front:" + isFront + ", local:" + isLocal +
                        ", direction: " + direction + " noBlack:" + mNoBlack);
                boolean isRotate = false;

                // Ratios are height over width. For example, a 640x480 picture gives 0.75 and a
                // 1080x1920 surface gives about 1.78.
                float picRatio = picHeight*1.f/picWidth;
                float surRatio = surfaceHeight*1.f/surfaceWidth;
                int degree = getYUVDegree(isLocal, isFront, direction);
                // Odd degree codes set the rotate flag. The raw code is passed along as well.
                if (degree == 1 || degree == 3 || degree == 5 || degree == 7) {
                    isRotate = true;
                }

                // mNoBlack chooses setRotateAndCut; otherwise setCutAndRotate is used.
                if (mNoBlack) {
                    yuvProgram.setRotateAndCut(isRotate, degree, picRatio, surRatio);
                } else {
                    yuvProgram.setCutAndRotate(isRotate, degree, picRatio, surRatio);
                }
            }
        }
    }

    @Override
    public void draw() {
        // The draw is skipped when drawing is disabled, when no program exists, or before any
        // frame has allocated a plane.
        if (!mEnableDraw || null == yuvProgram
                || (yPlaneBuffer == null && uPlaneBuffer == null && vPlaneBuffer == null && uvPlaneBuffer == null)) {
            return;
        }
        // The newest copied planes are uploaded before the program draws at the surface size.
        renderFrame();
        yuvProgram.draw(surfaceWidth, surfaceHeight);
    }

    @Override
    public void setBeautyType(int type) {
        // Any nonzero type turns smoothing on.
        boolean enableBeauty = false;
        if (type != NO_BEAUTY) {
            enableBeauty = true;
        }
        if (null != yuvProgram) {
            yuvProgram.setBeautyEnabled(enableBeauty);
        }
    }

    @Override
    public void setDirection(int direction) {
        // This only stores the value. It takes effect at the next initData.
        this.direction = direction;
    }

    public void updateFrame(int nFormat, ByteBuffer nV420Data) {
        synchronized (this) {
            // Drawing is enabled even if this frame is then dropped.
            setDrawEnable(true);
            if (null == nV420Data || ySize < 0) {
                return;
            }
            // Runs before format is updated, so allocBuffers can compare the new format with the
            // previous frame's format.
            allocBuffers(nFormat);
            // clear resets the source position to zero so each frame is read from its start. The
            // source must hold ySize plus the chroma bytes, or get throws
            // BufferUnderflowException.
            nV420Data.clear();
            switch (nFormat) {
                // planar formats: separate U and V planes
                case 0:
                case 1:
                    yPlaneBuffer.clear();
                    uPlaneBuffer.clear();
                    vPlaneBuffer.clear();
                    nV420Data.get(yData, 0, ySize);
                    nV420Data.get(uData, 0, chromaSize);
                    nV420Data.get(vData, 0, chromaSize);
                    // flip sets the limit to the bytes just written and rewinds to zero, ready for
                    // upload.
                    yPlaneBuffer.put(yData, 0, yData.length).flip();
                    uPlaneBuffer.put(uData, 0, uData.length).flip();
                    vPlaneBuffer.put(vData, 0, vData.length).flip();
                    break;
                // semi-planar formats: one interleaved chroma plane
                case 2:
                case 3:
                    yPlaneBuffer.clear();
                    uvPlaneBuffer.clear();
                    nV420Data.get(yData, 0, ySize);
                    nV420Data.get(uvData, 0, uvInterleavedSize);
                    yPlaneBuffer.put(yData, 0, yData.length).flip();
                    uvPlaneBuffer.put(uvData, 0, uvData.length).flip();
                    break;
            }
            if (format != nFormat) {
                format = nFormat;
            }
            // The format is pushed to the program on every frame, not only when it changes.
            setFormat(format);
        }
    }

    /**
     * Called from draw on the GL thread. It uses the layout chosen by the most recent updateFrame.
     */
    public void renderFrame() {
        if (null != yuvProgram) {
            synchronized (this) {
                if (yPlaneBuffer != null) {
                    // Positions are rewound so a redraw of the same frame reads each plane from
                    // its start again.
                    yPlaneBuffer.position(0);
                    switch (format) {
                        case 0:
                        case 1:
                            uPlaneBuffer.position(0);
                            vPlaneBuffer.position(0);
                            yuvProgram.uploadYuvFrame(yPlaneBuffer, uPlaneBuffer, vPlaneBuffer, picWidth, picHeight);
                            break;
                        case 2:
                        case 3:
                            uvPlaneBuffer.position(0);
                            yuvProgram.uploadNv12Frame(yPlaneBuffer, uvPlaneBuffer, picWidth, picHeight);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reallocation happens only on a format or picture-size change. Even then, each array or
     * buffer is replaced only when its length differs, so the other layout's buffers are kept
     * across format switches.
     */
    private void allocBuffers(int nFormat) {
        if (this.format != nFormat || yData.length != ySize) {
            Log.d(TAG, "_initYUVBuffer Format:" + nFormat);
            yData = new byte[ySize];
            if (null == yPlaneBuffer || yPlaneBuffer.limit() != ySize) {
                yPlaneBuffer = ByteBuffer.allocate(ySize);
            }
            switch (nFormat) {
                case 0:
                case 1:
                    if (uData == null || vData == null || uData.length != chromaSize || vData.length != vPlaneSize) {
                        uData = new byte[chromaSize];
                        vData = new byte[chromaSize];
                    }
                    if (null == uPlaneBuffer || this.vPlaneBuffer == null || uPlaneBuffer.limit() != chromaSize || this.vPlaneBuffer.limit() != vPlaneSize) {
                        uPlaneBuffer = ByteBuffer.allocate(chromaSize);
                        this.vPlaneBuffer = ByteBuffer.allocate(chromaSize);
                    }
                    break;
                case 2:
                case 3:
                    if (null == this.uvData || this.uvData.length != uvInterleavedSize) {
                        this.uvData = new byte[uvInterleavedSize];
                    }
                    if (null == uvPlaneBuffer || uvPlaneBuffer.limit() != uvInterleavedSize) {
                        uvPlaneBuffer = ByteBuffer.allocate(uvInterleavedSize);
                    }
                    break;
            }
        }
    }

    /**
     * Returns null here; the mirror subclass overrides it to hand out pixels.
     */
    public ByteBuffer getBuffer() {
        return null;
    }

    @Override
    public void destroy() {
        // The surface is cleared before the program's GL resources are released.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
        if (yuvProgram != null) {
            yuvProgram.release();
        }
    }
}
