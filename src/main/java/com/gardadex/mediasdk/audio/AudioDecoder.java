/*
 * Decodes ADTS-framed AAC-LC audio with a MediaCodec decoder and passes each decoded PCM buffer to
 * native on_decode_done, along with the pointer given at construction. open picks the first
 * matching decoder from MediaCodecList and stores the format. start then configures and starts the
 * codec, launches the output thread and queues a two-byte codec config. Callers feed frames
 * through decode on their own thread, while CDecoderRunnable drains output on its thread. stop and
 * close queue end-of-stream, wait for the output thread, then stop and release the codec.
 */
package com.gardadex.mediasdk.audio;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.gardadex.mediasdk.audio.adts.AdtsHeader;
import com.gardadex.mediasdk.audio.adts.AdtsPadding;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AudioDecoder {
    private long mPtr = 0;
    private MediaCodec mDecoder = null;
    private final static String TAG = "audioDecoder";
    private MediaCodecInfo mCodecInfo;
    private static final String AudioName = Environment.getExternalStorageDirectory() + "/decoder.wav";
    /**
     * The MIME type MediaCodec uses for AAC.
     */
    private static final String AAC = "audio/mp4a-latm";

    private int mSampleRate;
    private int mChannelCount;
    private int mBitWidth;

    /**
     * mStart gates decode(), mRunning tracks the output loop, and mInit is set once open() has
     * found a decoder.
     */
    private volatile boolean mStart = false;
    private volatile boolean mRunning = false;
    private boolean mInit = false;

    private Thread mOutputThread;
    private long mCnt = 0;
    private AdtsPadding mDecoderFileWirter;
    private MediaFormat mMediaFormat;
    /**
     * From API 21, buffers are fetched per index; below that, from the arrays the codec returns.
     */
    final int minSDKVersion = Build.VERSION_CODES.LOLLIPOP;
    final int currentSDKVersion = Build.VERSION.SDK_INT;
    private int ADTSLength = 7;
    /**
     * Keeps decode() and stopDecoder() from queuing input at the same time, so the end-of-stream
     * buffer is queued only between data buffers.
     */
    private Object mDecoderLock = new Object();

    /**
     * Always returns 0.
     */
    public int getCodecType() {
        return 0;
    }

    public AudioDecoder(long ptr) {
        Log.v("audioDecoder", "android audio decoder,ptr:" + ptr);
        mPtr = ptr;
    }

    public int open(int channel, int sample, int bitwidth) {
        // A second open() returns 0 and keeps the earlier parameters.
        if (mInit) {
            Log.e(TAG, "audio decoder has already open");
            return 0;
        }

        mSampleRate = sample;
        mChannelCount = channel;
        mBitWidth = bitwidth;
        mCodecInfo = selectCodec(AAC);

        Log.i(TAG, "audio decode, sample:" +  mSampleRate + ", chs:" +  mChannelCount +  ", bitwidth:" +  mBitWidth);

        // The parameters stay stored even when no decoder is found; the -1 leaves mInit false.
        if (mCodecInfo == null) {
            Log.e(TAG, "select ACC failed!");
            return -1;
        }
        mInit = true;
        return 0;
    }


    public int start() {
        if (mCodecInfo == null) {
            Log.e(TAG, "no hardware audio decoder select");
            return -1;
        } else if (!mInit) {
            Log.e(TAG, "hardware decode name : " + mCodecInfo.getName());
            return -1;
        } else if (mStart) {
            Log.e(TAG, "audio decoder has already started");
            return -1;
        }

        try {
            mDecoder = MediaCodec.createByCodecName(mCodecInfo.getName());
            mMediaFormat = MediaFormat.createAudioFormat(AAC, mSampleRate, mChannelCount);
            mMediaFormat.setString(MediaFormat.KEY_MIME, AAC);
            mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, mChannelCount);
            mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, mSampleRate);
            // KEY_IS_ADTS set to 1 tells the codec that each input buffer starts with an ADTS
            // header.
            mMediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
            mDecoder.configure(mMediaFormat, null, null, 0);
            mDecoder.start();
        } catch (Exception e) {
            Log.e(TAG, "exception:" + e);
            if (mDecoder != null) {
                mDecoder.release();
                mDecoder = null;
            }
            return  -1;
        }
        mOutputThread = new Thread(new CDecoderRunnable());
        mOutputThread.start();
        // mStart must be true before the config buffer is queued, because decode() refuses input
        // otherwise.
        mStart = true;
        // two-byte AAC LC codec config: object type, sample rate index, channel config
        byte[] config = new byte[2];
        byte sampleRateIndex = (byte) AdtsHeader.getSampleRateIndex(mSampleRate);
        byte channelIndex = mChannelCount == 2 ?  (byte) 2 : (byte) 1;
        // Object type 2 (AAC LC) takes the top 5 bits, then the 4-bit rate index, then the 4-bit
        // channel config. For example, index 4 with stereo gives config[0] = (2<<3)|(4>>1) = 18
        // and config[1] = ((4&1)<<7)|(2<<3) = 16. Any channel count other than 2 is encoded as 1.
        config[0] = (byte) (((2 & 3) << 3) | ((sampleRateIndex >> 1) & 7));
        config[1] = (byte) (((sampleRateIndex & 1) << 7) | ((channelIndex & 0xf) << 3));

        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put(config);
        // Queued with pts 0 and BUFFER_FLAG_CODEC_CONFIG, ahead of any frame.
        decode(buffer, 2,  0, false, true);
        Log.i(TAG, "start:CDecoderRunnable, config:" + config[0] + ", " + config[1]);
        return 0;
    }

    /**
     * Waits without limit for a free input buffer. pts is passed on as the presentation time
     * in microseconds. Returns -1 if not started or there is no codec, and 0 after an
     * IllegalStateException, which is only logged.
     */
    public int decode(ByteBuffer buffer, int length, long pts, boolean merge, boolean config) {
        if (!mStart) {
            return -1;
        }
        synchronized (mDecoderLock) {
            try {
                if (mDecoder != null) {
                    // Blocks with no timeout while holding mDecoderLock, so stopDecoder() waits
                    // until this buffer is queued.
                    int inputIndex = mDecoder.dequeueInputBuffer(-1);
                    // Copies length bytes from position 0 of the caller's buffer and changes that
                    // buffer's position and limit.
                    fillInputBuffer(inputIndex, buffer, 0, length);
                    int flags = config ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0;
                    mDecoder.queueInputBuffer(inputIndex, 0, length, pts, flags);
                    return 0;
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "decode, exception:" + e);
                return 0;
            }
            return  -1;
        }
    }

    private void fillInputBuffer(int index, ByteBuffer buffer, int offset, int length) {
        if (mDecoder == null) {
            return;
        }
        ByteBuffer inputBuffer = null;
        if (currentSDKVersion >= minSDKVersion) {
            inputBuffer = mDecoder.getInputBuffer(index);
        } else {
            inputBuffer = mDecoder.getInputBuffers()[index];
        }
        inputBuffer.clear();
        // A null source produces an empty input buffer, which stopDecoder() uses for
        // end-of-stream.
        if (buffer == null || inputBuffer == null) {
            inputBuffer.position(0).limit(0);
        } else {
            // Limits the source to [offset, offset+length); flip() then exposes exactly those
            // bytes from position 0.
            buffer.position(offset).limit(offset + length);
            inputBuffer.put(buffer);
            inputBuffer.flip();
        }
    }

    private ByteBuffer getOutputBuffer(int index) {
        if (currentSDKVersion >= minSDKVersion) {
            return mDecoder.getOutputBuffer(index);
        } else {
            return mDecoder.getOutputBuffers()[index];
        }
    }

    private int  stopDecoder() {
        synchronized (mDecoderLock) {
            try {
                int inputIndex = mDecoder.dequeueInputBuffer(-1);
                fillInputBuffer(inputIndex, null, 0, 0);
                // The output thread sees this end-of-stream flag and leaves its loop.
                mDecoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (IllegalStateException e) {
                Log.e(TAG, "dequeueOutputBuffer exception:" + e);
            }
        }
        return 0;
    }

    public int stop() {
        // With mStart false, decode() refuses new input; the output loop drains the codec until
        // the end-of-stream buffer.
        mStart = false;
        stopDecoderAndOutputThread();
        mRunning = false;
        mMediaFormat = null;
        mCodecInfo = null;
        // The codec info is gone, so open() must run again before start().
        mInit = false;
        return  0;
    }

    /**
     * Like stop(), but mCodecInfo and mMediaFormat are kept. mInit is still cleared, so start()
     * returns -1 until open() runs again.
     */
    public int close() {
        Log.v(TAG, "close audio decoder");
        mStart = false;
        mInit = false;
        stopDecoderAndOutputThread();
        mRunning = false;
        return  0;
    }

    /**
     * The buffer arrives with position and limit set to the decoded bytes.
     */
    private  native  int on_decode_done(long ptr, int chs, int bitwidth, int samples, ByteBuffer buffer, int length, long pts);

    /**
     * Returns the first decoder, in MediaCodecList order, whose supported types match
     * case-insensitively, or null if none does.
     */
    private MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    Log.i(TAG, "find mime: " + mimeType + " decoder<" + codecInfo.getName() +  ">");
                    return codecInfo;
                }
            }
        }
        return null;
    }

    /**
     * Output thread. A second run is refused while mRunning is set; the loop ends at end of stream
     * or an exception. Channel and sample rate are 0 until INFO_OUTPUT_FORMAT_CHANGED arrives;
     * bitwidth is always reported as 16.
     */
    private final class CDecoderRunnable implements  Runnable{

        @Override
        public void run() {
            Log.i(TAG, "Audio hardware decoder output thread running");
            if (mRunning) {
                Log.e(TAG, "Audio hardware decoder start again!");
                return;
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            mRunning = true;

            int channel = 0;
            int samples = 0;
            int bitwidth = 16;
            while (mRunning)  {
                    try {
                        // Blocks with no timeout. The end-of-stream flag is tested before the
                        // index, so that buffer ends the loop at once.
                        int outputIndex = mDecoder.dequeueOutputBuffer(info, -1);
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) ==MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                            Log.i(TAG, "android hardware decoder, eos or other!");
                            break;
                        }
                        // Later buffers report these values. The index here is negative, so
                        // nothing is delivered for this event.
                        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            MediaFormat mediaFormat = mDecoder.getOutputFormat();
                            Log.i(TAG, "encode output format changed:" + mediaFormat.toString());
                            samples = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            channel = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        }

                        // Other negative INFO codes are skipped and the loop waits again.
                        if (outputIndex >= 0) {
                            ByteBuffer outputBuffer = getOutputBuffer(outputIndex);
                            outputBuffer.position(info.offset).limit(info.offset + info.size);
                            on_decode_done(mPtr, channel, bitwidth, samples, outputBuffer, info.size, info.presentationTimeUs);
                            // Released without rendering, since there is no output surface.
                            mDecoder.releaseOutputBuffer(outputIndex,false);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "exception:" + e);
                        break;
                    }

            }
            Log.i(TAG, "audio hardware decoder output thread exit!");
        }

    }

    /**
     * Queues end-of-stream, joins the output thread with no timeout, then stops and releases the
     * codec. Stopping only after the join lets the thread end on the end-of-stream flag rather
     * than on a codec error.
     */
    private void stopDecoderAndOutputThread() {
        if (mDecoder != null) {
            try {
                stopDecoder();
            } catch(Exception e) {
                Log.e(TAG, "close, exception:" + e);
            }
        }

        if (mOutputThread != null) {
            try {
                mOutputThread.join();
            } catch(Exception e){
                Log.e(TAG, "output thread join failed:" + e);
            }
            mOutputThread = null;
        }

        // then stop decoder
        if (mDecoder != null) {
            try {
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            } catch(Exception e) {
                Log.e(TAG, "close, exception:" + e);
            }
        }
    }
}
