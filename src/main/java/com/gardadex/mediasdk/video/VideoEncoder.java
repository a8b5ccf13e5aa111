/*
 * Drives an Android MediaCodec H.264 encoder on behalf of native code, identified by the pointer
 * given to the constructor. open selects an encoder and checks its limits, then configures it;
 * start launches the codec plus an output thread; encode queues one YUV frame per call. The output
 * thread drains encoded packets and hands each to on_encode_done together with mPtr. The flags
 * mStart and mRunning gate both encode and the output loop. Sequence-parameter output is kept and
 * prepended to every key frame. Calls must go open, start, encode; stop or close send
 * end-of-stream, join the output thread and release the codec.
 */
package com.gardadex.mediasdk.video;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Range;

import com.gardadex.mediasdk.MediaSDKImpl;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class VideoEncoder {
    protected final static String TAG = "videoEncoder";
    /**
     * MIME type used both to pick the encoder and to build its MediaFormat.
     */
    protected final static String H264 = "video/avc";
    private int encodeFrame;
    protected MediaCodec mEncoder = null;
    protected MediaCodecInfo mCodecInfo;

    protected MediaFormat mMediaFormat;

    /**
     * Defaults that open overwrites; getSupportSize may later clamp width, height and mGopSize
     * when hard encoding is forced.
     */
    protected int mEncW = 640;
    protected int mEncH = 480;
    /**
     * Used as the frame rate in the format and as the divisor for presentation timestamps, not as
     * a frame count between key frames.
     */
    protected int mGopSize = 15;
    protected int mBitrate = 200 * 1000;
    /**
     * mInputFormat stays planar and is what picfmt reports, while mNeedFormat is replaced by
     * isSupportYUV420P with the format actually given to the codec.
     */
    protected int mInputFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
    protected int mNeedFormat = mInputFormat;
    /**
     * Set by open to the width and zero, meaning tightly packed planes; together they size
     * mOutputBuffer.
     */
    protected int mStride = 0;
    protected int mGap = 0;


    /**
     * Requested profile and level; judgeCodecProfileLevel may lower mLevel to what the codec
     * lists, but never changes mProfile.
     */
    protected int mProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
    protected int mLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
    private MediaCodecInfo.CodecProfileLevel mCodecProfileLevel;

    private Thread mOutputThread;
    /**
     * Direct buffer allocated in start, used to join config data with a key frame or to copy out
     * packets that do not start at offset zero.
     */
    private ByteBuffer mOutputBuffer = null;

    /**
     * Opaque value handed back unchanged on every on_encode_done call.
     */
    private long mPtr = 0;
    protected boolean mInit = false;
    private boolean mRunning = false;
    protected boolean mStart = false;
    /**
     * Frames queued so far; the next frame's timestamp is derived from it.
     */
    private long mCnt = 0;
    /**
     * From API 21 single buffers are fetched by index; below that the buffer arrays are indexed
     * instead.
     */
    final int minSDKVersion=21;
    final int currentSDKVersion = Build.VERSION.SDK_INT;
    private HandlerThread mInputThread = null;
    protected Handler mInputHandler = null;

    /**
     * Only stores the native pointer; no codec work happens until open.
     */
    public VideoEncoder(long ptr) {
        Log.v(TAG, "android video encoder, ptr:" + ptr);
        mPtr = ptr;
    }


    /**
     * Returns 0 on success or when already open, -1 otherwise. The checks run before stride and
     * format are computed because getSupportSize may clamp mEncW, mEncH and mGopSize in forced
     * mode.
     */
    public int open(int encW, int encH, int gopsize, int bitrate) {
        int ret = -1;
        Log.i(TAG, "open encoder, size:" + encW + "x" + encH + ", gopsize:" + gopsize + ", bitrate:" + bitrate);
        if (mInit) {
            Log.e(TAG, "video encoder has already open");
            return 0;
        }
        mEncW = encW;
        mEncH = encH;
        mGopSize = gopsize;
        mBitrate = bitrate;
        mInputFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        mNeedFormat = mInputFormat;



        mCodecInfo = selectCodec(H264);
        if (mCodecInfo == null) {
            Log.e(TAG, "select video/avc failed!");
            return (ret);
        }
        //判断分辨率，码率，帧率是否支持
        boolean isSupportSize = getSupportSize(mCodecInfo, H264, mEncW, mEncH, mGopSize, mBitrate);

        // Also sets mNeedFormat as a side effect, so it must run before KEY_COLOR_FORMAT is
        // written below.
        boolean isSupportYuv420p = isSupportYUV420P(mCodecInfo, H264);
        if (!isSupportSize || !isSupportYuv420p) {
            Log.e(TAG, "don't support format/yuv");
            return (ret);
        }
        // Stride equals the possibly clamped width, so callers must supply frames without row
        // padding.
        mStride = mEncW;
        mGap = 0;
        Log.i(TAG, "width:" + mEncW + ",height:" + mEncH + ",stride:" + mStride + ", gap:" + mGap + ", inputfmt:" + mInputFormat + ", needformat:" + mNeedFormat);
        try {
            mEncoder = MediaCodec.createByCodecName(mCodecInfo.getName());
            // 使用MediaFormat类的createVideoFormat方法创建一个MediaFormat对象。这个对象用于存储编码器的配置参数。
            mMediaFormat = MediaFormat.createVideoFormat(H264, mEncW, mEncH);
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mNeedFormat);
            mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mGopSize);
            // KEY_I_FRAME_INTERVAL is in seconds, so this asks for a key frame every mGopSize frames.
            mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            // Must precede the KEY_LEVEL line, since it may lower mLevel.
            judgeCodecProfileLevel(mCodecInfo, H264);
            mMediaFormat.setInteger(MediaFormat.KEY_LEVEL, mLevel);
            mMediaFormat.setInteger(MediaFormat.KEY_PROFILE, mProfile);
            //使用MediaCodec类的configure方法将MediaFormat对象配置到编码器上。
            mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            // On any configure failure the codec is released and mInit stays false, so open can be
            // retried.
            Log.e(TAG, "failed to configure hardware encoder: " + mCodecInfo.getName() + " message: " + e.getMessage(), e);
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            return ret;
        }
        mInit = true;
        ret = 0;
        return ret;
    }

    public int stride() {
        return mStride;
    }

    public int gap() {
        return mGap;
    }

    public int picfmt() {
        return mInputFormat;
    }

    public int needfmt() {
        return mNeedFormat;
    }

    //初始化完成后启动编码器
    public int start() {
        // Returns -1 without open, when already started, or when the codec fails to start; in that
        // last case the codec is released.
        int ret = -1;
        if (mCodecInfo == null) {
            Log.v(TAG, "no hardware video decoder select");
            return ret;
        }
        Log.v(TAG, "start video encoder : " + mCodecInfo.getName());
        if (!mInit) {
            Log.e(TAG, "have not initialize : " + mCodecInfo.getName());
            return ret;
        }
        if (mStart) {
            Log.e(TAG, "video encoder has already started");
            return ret;
        }
        try {
            mEncoder.start();
            mStart = true;
            ret = 0;
        } catch (Exception e) {
            Log.e(TAG, "failed to start hardware encoder: " + mCodecInfo.getName() + " message: " + e.getMessage(), e);
            if (mEncoder != null) {
                mEncoder.release();
                mEncoder = null;
            }
            return ret;
        }
        // Sized for one YUV420 frame, which is ample for a compressed packet; for 640x480 with gap
        // 0 that is 640*480*3/2 = 460800 bytes.
        mOutputBuffer = ByteBuffer.allocateDirect(mStride * mEncH * 3 / 2 + mGap);
        // The output thread must start after mStart is set, or its loop condition fails at once.
        mOutputThread = new Thread(new CEncoderRunnable());
        mOutputThread.start();
        return ret;
    }


    /**
     * Blocks until the codec frees an input buffer, since the timeout is -1; returns 0 when
     * queued, -1 when not started or on any exception.
     */
    public int encode(ByteBuffer yuv) {
        Log.i(TAG, "encode:");
        int ret = -1;
        if (!mStart) {
            return (ret);
        }
        ret = 0;
        int inputIndex = -1;
        try {
            Log.i(TAG, "encode: yuv.limit:" + yuv.limit());
            inputIndex = mEncoder.dequeueInputBuffer(-1);
            fillInputBuffer(inputIndex, yuv);

            // Timestamp in microseconds is frame index over frame rate; with mGopSize 15 the
            // thirtieth-index frame gets 1000000*30/15 = 2000000.
            long pts = (1000 * 1000 * mCnt++) / mGopSize;
            mEncoder.queueInputBuffer(inputIndex, 0, yuv.limit(), pts, 1);
        } catch (Exception e) {
            Log.e(TAG, "encode, exception:" + e);
            ret = -1;
            // A dequeued buffer goes back to the codec empty, or later dequeues would wait for it.
            if (inputIndex >= 0) {
                try {
                    mEncoder.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                } catch (Exception ex) {
                    Log.e(TAG, "encode, exception:" + ex);
                }
            }
        }
        return ret;
    }

    // 填充编码器输入缓冲区
    private void fillInputBuffer(int inputIndex, ByteBuffer yuv) {
        if (mEncoder != null) {
            //get input buffer.
            ByteBuffer inputBuffer = null;
            if (currentSDKVersion >= minSDKVersion) {
                inputBuffer = mEncoder.getInputBuffer(inputIndex);
            } else {
                inputBuffer = mEncoder.getInputBuffers()[inputIndex];
            }
            // The source is rewound to its full capacity, so the whole backing buffer is copied;
            // if it exceeds the codec buffer, put throws and encode's handler returns the buffer
            // empty.
            if (yuv != null && inputBuffer != null) {
                ((Buffer) inputBuffer).clear();
                ((Buffer) yuv).position(0).limit(yuv.capacity());
                inputBuffer.put(yuv);
                ((Buffer) inputBuffer).flip();
            }
        }
    }

    // 获取编码器输出缓冲区
    private ByteBuffer getOutputBuffer(int outputIndex) {
        if (currentSDKVersion >= minSDKVersion) {
            return mEncoder.getOutputBuffer(outputIndex);
        } else {
            return mEncoder.getOutputBuffers()[outputIndex];
        }
    }

    // 停止编码器
    protected int stopEncoder() {
        try {
            int inputIndex = mEncoder.dequeueInputBuffer(-1);
            //set eos frame input buffer.
            fillInputBuffer(inputIndex, null);
            mEncoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // 发送EOS帧给编码器，通知编码器停止编码
        } catch (IllegalStateException exc) {
            Log.e(TAG, "dequeueOutputBuffer exception:" + exc);
        }
        return 0;
    }

    /**
     * Flags are cleared first so the output loop exits when it next wakes, which the end-of-stream
     * buffer guarantees.
     */
    public int stop() {
        mRunning = false;
        mStart = false;
        // The codec is released below, so a later start needs a new open.
        mInit = false;
        stopEncoderAndOutputThread();
        stopInputThread();
        return 0;
    }


    //关闭编码器并清理资源
    public int close() {
        mRunning = false;
        mInit = false;
        mStart = false;
        stopEncoderAndOutputThread();
        stopInputThread();
        mMediaFormat = null;
        mCodecInfo = null;
        mOutputBuffer = null;
        return 0;
    }

    /**
     * Order matters: end-of-stream wakes the output thread, the join waits for it to finish, and
     * only then is the codec stopped and released, so the thread never touches a released codec.
     */
    private void stopEncoderAndOutputThread() {
        if (mEncoder != null) {
            try {
                stopEncoder();
            } catch (Exception ex) {
                Log.e(TAG, "stop:" + ex);
            }
        }
        if (mOutputThread != null) {
            try {
                mOutputThread.join();
            } catch (Exception ex) {
                Log.e(TAG, "output thread join failed:" + ex);
            }
            mOutputThread = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            } catch (Exception ex) {
                Log.e(TAG, "stop:" + ex);
            }
        }
    }

    /**
     * Returns the first encoder in list order whose types match the MIME type ignoring case,
     * skipping names with either listed prefix; null if none qualifies.
     */
    protected MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (!codecInfo.isEncoder()) {
                continue;
            }
            // 跳过不支持的编码器
            if (codecInfo.getName().startsWith("OMX.google")||codecInfo.getName().startsWith("OMX.ittiam")) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    Log.i(TAG, "find " + mimeType + " encoder!");
                    return codecInfo;
                }
            }
        }
        return null;
    }

    //获取编码器支持的像素
    protected boolean isSupportYUV420P(MediaCodecInfo codecInfo, String mimeType) {
        boolean isSupport = true;
        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType(mimeType);
        boolean isSupportCOLOR_FormatYUV420Planar = false;
        boolean isSupportCOLOR_FormatYUV420SemiPlanar = false;
        for (int i = 0; i < cap.colorFormats.length; i++) {
            int format = cap.colorFormats[i];
            switch (format) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    Log.i(TAG, "support color:COLOR_FormatYUV420Planar");
                    isSupportCOLOR_FormatYUV420Planar = true;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    Log.i(TAG, "support color:COLOR_FormatYUV420SemiPlanar");
                    isSupportCOLOR_FormatYUV420SemiPlanar = true;
                    break;
                default:
                    Log.e(TAG, "unknown format:" + format);
                    break;
            }
        }
        if (isSupportCOLOR_FormatYUV420SemiPlanar) {
            mNeedFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        } else if (isSupportCOLOR_FormatYUV420Planar) {
            mNeedFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;

        } else {
            isSupport = false;
        }
        return isSupport;
    }

    //1.判断码率、fps是否支持
    protected boolean getSupportSize(MediaCodecInfo codecInfo, String mimeType, int width, int height, int fps, int bitrate) {
        //判断是否支持宽高、fps、码率
        if (currentSDKVersion >= minSDKVersion) {
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            Range<Integer> bitrateRange = videoCapabilities.getBitrateRange();
            Log.i(TAG, "support bitrates:" + bitrateRange.getLower() + ", " + bitrateRange.getUpper());
            if (!bitrateRange.contains(bitrate)) {
                Log.e(TAG, "UnSupport bitrate:" + bitrate + ", Support:[" + bitrateRange.getLower() + ", " + bitrateRange.getUpper() + "]");
                return false;
            }
            // 捕获支持的帧率范围
            Range<Integer> supportedFrameRates = videoCapabilities.getSupportedFrameRates();
            Log.i(TAG, "support framerate:[" + supportedFrameRates.getLower() + ", " + supportedFrameRates.getUpper() + "]");
            if (!supportedFrameRates.contains(fps)) {
                Log.e(TAG, "UnSupport framerate:" + fps + ", Support:[" + supportedFrameRates.getLower() + ", " + supportedFrameRates.getUpper() + "]");
                if (!MediaSDKImpl.isForceHardEncode()) {
                    return false;
                }
                if (fps > supportedFrameRates.getUpper()) {
                    mGopSize = supportedFrameRates.getUpper();
                } else if (fps < supportedFrameRates.getLower()) {
                    mGopSize = supportedFrameRates.getLower();
                }

            }
            // 捕获支持的宽度范围
            Range<Integer> supportedWidths = videoCapabilities.getSupportedWidths();
            Log.i(TAG, "support width:[" + supportedWidths.getLower() + ", " + supportedWidths.getUpper() + "]");
            if (!supportedWidths.contains(width)) {
                Log.e(TAG, "UnSupport width:" + width + ", Support:[" + supportedWidths.getLower() + ", " + supportedWidths.getUpper() + "]");
                if (!MediaSDKImpl.isForceHardEncode()) {
                    return false;
                }
                if (width > supportedWidths.getUpper()) {
                    mEncW = supportedWidths.getUpper();
                } else if (width < supportedWidths.getLower()) {
                    mEncW = supportedWidths.getLower();
                }
            }
            // 捕获支持的高度范围
            Range<Integer> supportedHeights = videoCapabilities.getSupportedHeights();
            Log.i(TAG, "support height:[" + supportedHeights.getLower() + ", " + supportedHeights.getUpper() + "]");

            if (!supportedHeights.contains(height)) {
                Log.e(TAG, "UnSupport height:" + height + ", Support:[" + supportedHeights.getLower() + ", " + supportedHeights.getUpper() + "]");
                if (!MediaSDKImpl.isForceHardEncode()) {
                    return false;
                }
                if (height > supportedHeights.getUpper()) {
                    mEncH = supportedHeights.getUpper();
                } else if (height < supportedHeights.getLower()) {
                    mEncH = supportedHeights.getLower();
                }
            }
            return true;
        }
        return true;

    }

    //2.获取编码器支持的CodecProfileLevel
    protected void judgeCodecProfileLevel(MediaCodecInfo codecInfo, String mimeType) {
        int j;
        MediaCodecInfo.CodecCapabilities codeccapabilities = codecInfo.getCapabilitiesForType(mimeType);
        for (j = 0; j < codeccapabilities.profileLevels.length; j++) {
            MediaCodecInfo.CodecProfileLevel profilelevel = codeccapabilities.profileLevels[j];
            Log.i(TAG, "codecCapabilities: proflie:" + profilelevel.profile + " level:" + profilelevel.level);

            if (profilelevel.profile == mProfile) {
                if (profilelevel.level >= mLevel) {
                    break;
                } else {
                    mLevel = profilelevel.level;
                }
            }
        }
        // Reached only when no entry stopped the scan; the last entry is used whatever its
        // profile, and only to lower mLevel.
        if (j == codeccapabilities.profileLevels.length) {
            MediaCodecInfo.CodecProfileLevel profilelevel = codeccapabilities.profileLevels[codeccapabilities.profileLevels.length - 1];

            if ((profilelevel.level) <= mLevel) {
                mLevel = profilelevel.level;
            }
        }
        Log.i(TAG, "judgeCodecProfileLevel: proflie:" + mProfile + " level:" + mLevel);
    }

    /**
     * Implemented in native code; receives each packet together with its length and key-frame
     * flag.
     */
    public native int on_encode_done(long ptr, boolean iskey, ByteBuffer packet, int nFilledLen);

    /**
     * Runs on its own thread for the codec's lifetime, blocking on output and forwarding packets
     * until the flags clear or an exception occurs.
     */
    private final class CEncoderRunnable implements Runnable {
        @Override
        public void run() {
            Log.i(TAG, "video hardware encoder output thread running");
            // Refuses to run while another loop already has mRunning set.
            if (mRunning) {
                Log.e(TAG, "video hardware encoder start again!");
                return;
            }
            @SuppressLint("WrongConstant") MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputIndex;
            ByteBuffer tmpBuffer = null;
            ByteBuffer outputBuffer;
            mRunning = true;
            while (mRunning && mStart) {
                try {
                    // 使用MediaCodec.BufferInfo类来获取输出缓冲区的相关信息。该类包含了缓冲区的大小、偏移量和标志等信息。
                    outputIndex = mEncoder.dequeueOutputBuffer(bufferInfo, -1);
                    // The end-of-stream packet is skipped; continuing rechecks the loop condition,
                    // which stop has already cleared.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                        Log.i(TAG, "android hardware encoder, eos or other!");
                        continue;
                    }
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                        Log.d(TAG, "encode output format changed:" + mEncoder.getOutputFormat().toString());

                    } else if (outputIndex >= 0) {
                        // 使用getOutputBuffer方法从编码器中获取输出缓冲区。在新版本的Android中，提供了getOutputBuffer方法来直接获取缓冲区。而在旧版本的Android中，需要使用getOutputBuffers方法获取缓冲区列表，并通过索引进行访问。
                        outputBuffer = getOutputBuffer(outputIndex);
                        assert outputBuffer != null;
                        ((Buffer) outputBuffer).position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);

                        // Config data is copied to a heap buffer because the codec buffer is
                        // reused after release.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                            Log.v(TAG, "Got sps & pps, size:" + bufferInfo.size);
                            tmpBuffer = ByteBuffer.allocate(bufferInfo.size);
                            tmpBuffer.put(outputBuffer);
                        } else {
                            boolean bKeyFrame = false;
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                                bKeyFrame = true;
                            }
                            // Clearing tmpBuffer resets position to zero and limit to capacity, so
                            // the whole config block is copied first and the frame appended after
                            // it, sent as one packet.
                            if (bKeyFrame) {
                                ((Buffer) tmpBuffer).clear();
                                ((Buffer) mOutputBuffer).clear();
                                mOutputBuffer.put(tmpBuffer);
                                ((Buffer) mOutputBuffer.put(outputBuffer)).flip();
                                on_encode_done(mPtr, bKeyFrame, mOutputBuffer, mOutputBuffer.limit());
                            } else {
                                // At offset zero the codec's own buffer goes straight to native
                                // code, so the consumer must finish with it before
                                // releaseOutputBuffer returns it below.
                                if (bufferInfo.offset == 0) {
                                    on_encode_done(mPtr, bKeyFrame, outputBuffer, outputBuffer.limit());
                                } else {
                                    ((Buffer) mOutputBuffer).clear();
                                    ((Buffer) mOutputBuffer.put(outputBuffer)).flip();
                                    on_encode_done(mPtr, bKeyFrame, mOutputBuffer, mOutputBuffer.limit());
                                }
                            }
                        }
                        // Released only after on_encode_done returns, keeping the buffer valid
                        // throughout the callback.
                        mEncoder.releaseOutputBuffer(outputIndex, false);

                    }
                    // 需要注意的是，在释放输出缓冲区后，我们完成了一帧的编码并获取到了编码后的数据。您可以立即处理编码后的数据。
                    // 但是，需要确保在释放输出缓冲区之前，已经处理完编码后的数据。否则，如果在释放缓冲区之后再处理编码后的数据，可能会因为缓冲区已经被释放而导致异常。
                } catch (Exception e) {
                    // Any exception ends the thread, after which no further packets are delivered
                    // until a new start.
                    Log.e(TAG, "dequeueOutputBuffer exception:" + e);
                    break;
                }
            }
            Log.i(TAG, "video hardware encoder output thread exit!");
        }
    }

    public int height() {
        return mEncH;
    }

    public int width() {
        return mEncW;
    }

    public int birate() {
        return mBitrate;
    }


    public int getCodecType() {
        return 0;
    }

    /**
     * Creates the handler thread on first use and binds a fresh Handler to its looper on every
     * call.
     */
    protected void startInputThread() {
        if (mInputThread == null) {
            mInputThread = new HandlerThread("videoEncoder");
            mInputThread.start();
        } else if (mInputThread.isAlive() == false) {
            mInputThread.start();
        }
        mInputHandler = new Handler(mInputThread.getLooper());
    }

    /**
     * quitSafely lets already-due messages finish before the join; the handler is cleared so
     * nothing posts to the dead looper.
     */
    private void stopInputThread() {
        if (mInputThread != null) {
            mInputThread.quitSafely();
            try {
                mInputThread.join();
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            mInputThread = null;
        }
        mInputHandler = null;
    }

}
