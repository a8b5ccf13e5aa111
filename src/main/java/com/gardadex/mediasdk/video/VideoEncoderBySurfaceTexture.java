/*
 * Encodes frames drawn from a GL texture into H.264 by rendering them onto a MediaCodec input
 * surface. open picks an AVC codec, checks encoder size and YUV420 planar support, configures the
 * codec for surface input and creates that surface. setTexture and setEGLContext supply the
 * texture, matrix, size and context that encode uses. encode posts a draw to the inherited input
 * handler thread, and the first such draw builds the EGL window surface and renderer. stop drops
 * queued draws, tears the GL objects down on that same thread, resets pacing and then calls the
 * superclass stop, while stopEncoder signals end of input.
 */
package com.gardadex.mediasdk.video;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.util.Log;
import android.view.Surface;

import com.gardadex.mediasdk.video.GLUtils.egl.EglCore;
import com.gardadex.mediasdk.video.GLUtils.egl.WindowSurface;
import com.gardadex.mediasdk.video.GLUtils.renderer.texture.SurfaceRenderer;

import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public final class VideoEncoderBySurfaceTexture extends VideoEncoder {

    protected static final String TAG = "EncoderBySurfaceTexture";
    /**
     * True means the next posted draw must build EglCore, the window surface and the renderer
     * first; stop sets it back to true after releasing them.
     */
    private boolean bSurfaceRendererInit = true;
    private WindowSurface mInputWindowSurface;
    private EglCore mEglCore;
    /**
     * Handed to EglCore only when the GL objects are built, so a context set after the first draw
     * takes effect only after stop and a new first draw.
     */
    private EGLContext mEGLContext;
    private SurfaceRenderer surfaceRenderer;

    private Surface inputSurface; // input surface

    private int mPicW = 1280;
    private int mPicH = 720;
    private boolean mLocal = true;
    private boolean mFront = false;
    private int mDirection = 0;

    /**
     * -1 means no texture yet; encode returns -1 until setTexture stores a non-negative id.
     */
    private int texture_id = -1;
    /**
     * setTexture stores the caller's array itself rather than copying it, so a draw sees whatever
     * the array holds when it runs.
     */
    private float[] mSurfaceTextureTX = new float[16];
    private int inputWidth = 0;
    private int inputHeight = 0;
    private final int MAX_DELAY_TIME = 100000;

    /**
     * Pacing interval in ms. A call that comes sooner than this after the previous one adds the
     * shortfall to delay_time. For example, calls 10 ms apart add 30 ms each. delay_time only
     * grows, up to MAX_DELAY_TIME (in microseconds: 100 ms), until stop() resets it.
     */
    private int interval_time = 40;
    /**
     * 0 marks "no earlier encode call", so the first call after construction or stop only records
     * its time.
     */
    private long last_time = 0;
    private long current_time = 0;
    private long delay_time = 0;

    public VideoEncoderBySurfaceTexture(long ptr) {
        super(ptr);
        Log.v(TAG, "android video encoder, ptr:" + ptr);
    }


    /**
     * Returns 0 if already open, without applying the new arguments. Returns -1 when no AVC codec
     * is found, the size/YUV420P check fails or the codec cannot be set up.
     */
    public int open(int picW, int picH, boolean local, boolean front, int direction, int encW, int encH, int gopSize, int bitrate, SurfaceTexture surfaceTexture) {
        Log.i(TAG, "open video encoder, picture size:" + picW + "x" + picH + " encoder size:" + encW + "x" + encH + ", gopsize:" + gopSize + ", bitrate:" + bitrate + ",local:" + local + ",front:" + front);

        // A second open keeps the earlier settings and codec and still reports success.
        if (mInit) {
            Log.e(TAG, "video encoder has already open");
            return 0;
        }

        this.mPicW = picW;
        this.mPicH = picH;
        this.mEncW = encW;
        this.mEncH = encH;
        this.mGopSize = gopSize;
        this.mBitrate = bitrate;
        this.mLocal = local;
        this.mFront = front;
        this.mDirection = direction;

        // The planar format is kept in the inherited fields, while the codec below is configured
        // with COLOR_FormatSurface and takes frames from the input surface.
        mInputFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        mNeedFormat = mInputFormat;

        mCodecInfo = selectCodec(H264);
        if (mCodecInfo == null) {
            Log.e(TAG, "select video/avc failed!");
            return -1;
        }

        // Both checks run before any codec is created, so a failure here returns -1 with nothing
        // to release.
        boolean sizeSupported = getSupportSize(mCodecInfo, H264, mEncW, mEncH, mGopSize, mBitrate);

        boolean yuv420P = isSupportYUV420P(mCodecInfo, H264);

        if (!sizeSupported || !yuv420P) {
            Log.e(TAG, "don't support format/yuv");
            return -1;
        }


        // Stride equals encoder width with no row gap.
        mStride = mEncW;
        mGap = 0;

        // Starts the inherited thread that encode and stop post their GL work to.
        startInputThread();

        try {
            mEncoder = MediaCodec.createByCodecName(mCodecInfo.getName());

            mMediaFormat = MediaFormat.createVideoFormat(H264, mEncW, mEncH);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // The frame rate is set to the GOP size with a 1-second key-frame interval, so gopSize
            // 25 asks for 25 fps and a key frame about every 25 frames.
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mGopSize);
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            judgeCodecProfileLevel(mCodecInfo, H264);
            mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
            mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);

            mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // Under MediaCodec rules the input surface must be created after configure and before
            // the codec starts.
            inputSurface = mEncoder.createInputSurface();
        } catch (Exception e) {
            // mInit stays false on this path, so open can be called again.
            Log.e(TAG, "failed to configure hardware encoder: " + mCodecInfo.getName()+ " message: " + e.getMessage(), e);
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            return -1;
        }
        mInit = true;
        return 0;
    }

    public int setEGLContext(EGLContext mEGLContext) {
        if (this.mEGLContext == null || !this.mEGLContext.equals(mEGLContext)) {
            Log.i(TAG, "setEGLContext: ");
            this.mEGLContext = mEGLContext;
        }
        return 0;
    }

    public int encode() {
        // The frame is only scheduled; its delay comes from pacing. Calls 10 ms apart give delays
        // 0, 30, 60, 90, then min(120, 100) = 100 ms for every later call.
        if (mStart && texture_id >= 0) {
            current_time = System.currentTimeMillis();
            if (0 == last_time) {
                last_time = current_time;
            } else {
                if(current_time - last_time < interval_time){
                    delay_time = Math.min(delay_time + (interval_time - (current_time - last_time)), MAX_DELAY_TIME / 1000);
                }

                last_time = current_time;
            }

            // With no handler the frame is silently skipped, yet 0 is still returned.
            if (null != mInputHandler) {
                mInputHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // All GL objects are created and used on the handler thread, because the
                        // EGL surface made current here stays current only on that thread and
                        // later draws rely on it.
                        if (bSurfaceRendererInit) {
                            //1. new出egl环境
                            mEglCore = new EglCore(mEGLContext, 1);
                            // 2. 把EGL环境设置到MediaCodec的InputSurface上
                            mInputWindowSurface = new WindowSurface(mEglCore, inputSurface, true);
                            mInputWindowSurface.makeCurrent();
                            // 3. 创建SurfaceRenderer,用于渲染图像到InputSurface上
                            surfaceRenderer = new SurfaceRenderer();
                            // The renderer takes the texture size current at the first draw; later
                            // size changes from setTexture reach it only after stop rebuilds it.
                            surfaceRenderer.setParams(inputWidth, inputHeight, 0, 0, mEncW, mEncH, mFront, mLocal, mDirection);
                            surfaceRenderer.setProgram();
                            // 4. 初始化图像数据
                            surfaceRenderer.initData();
                            bSurfaceRendererInit = false;
                        }

                        // 5. SurfaceRenderer设置变换矩阵和纹理ID，并绘制到InputSurface上
                        surfaceRenderer.setTransformMatrix(mSurfaceTextureTX);
                        surfaceRenderer.setInputTexture(texture_id);

                        surfaceRenderer.draw();

                        // 6. 交换前后台缓冲，显示画面
                        if (null != mInputWindowSurface){
                            // Swapping hands the drawn frame to the codec through its input
                            // surface.
                            mInputWindowSurface.swapBuffers();
                        }
                    }
                }, delay_time);
            }
            return 0;
        }

        return -1;
    }

    public int setTexture(int textureId, float[] matrix, int width, int height) {
        texture_id = textureId;
        mSurfaceTextureTX = matrix;
        inputWidth = width;
        inputHeight = height;

        Log.i(TAG, "setTexture,texture_id:" + textureId);
        return 0;
    }

    @Override
    protected int stopEncoder() {

        try {
           // For surface input, end of stream is signalled on the codec rather than by queuing a
           // flagged buffer; an IllegalStateException is logged and 0 is still returned.
           mEncoder.signalEndOfInputStream();
        } catch (IllegalStateException exception) {
            Log.e(TAG, "dequeueOutputBuffer exception:" + exception);
        }
        return 0;
    }

    @Override
    public int stop() {
        if (null != mInputHandler) {
            // Queued draws are removed before the teardown is posted, so no earlier-queued draw
            // runs after the renderer is destroyed.
            mInputHandler.removeCallbacksAndMessages(null);

            mInputHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If no draw ever ran, nothing was built and there is nothing to release.
                    if (mInputWindowSurface == null || surfaceRenderer == null) {
                        return;
                    }
                    // The window surface is made current again so the renderer's GL objects are
                    // deleted in the context that created them.
                    mInputWindowSurface.makeCurrent();
                    surfaceRenderer.destroy();
                    mInputWindowSurface.swapBuffers();

                    if (mInputWindowSurface != null) {
                        Log.i(TAG, "stop: mInputWindowSurface");
                        mInputWindowSurface.release();
                        mInputWindowSurface = null;
                    }
                    if (mEglCore != null) {
                        Log.i(TAG, "stop: mEglCore");
                        mEglCore.release();
                        mEglCore = null;
                        Log.i(TAG, "stop: mEglCore done");
                    }
                    // The next encode after a new open builds the EGL surface and renderer again.
                    bSurfaceRendererInit = true;
                    delay_time = 0;
                    current_time = 0;
                    last_time = 0;
                }
            });
        }
        // Runs on the caller's thread right away, while the posted teardown runs later on the
        // handler thread.
        return super.stop();
    }

    @Override
    public native int on_encode_done(long ptr, boolean video, ByteBuffer outputbuffer, int size);
}
