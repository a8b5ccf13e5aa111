/*
 * Drives an Android MediaCodec AAC encoder and hands each encoded frame to native code through
 * on_encode_done, tagged with the pointer given to the constructor. open() picks the first encoder
 * that lists the AAC mime type, checks sample rate and channel count against its capabilities,
 * clamps the bitrate and configures the codec. start() starts the codec and launches an output
 * thread that blocks on finished frames and prepends a 7-byte ADTS header, while encode() queues
 * PCM buffers with computed timestamps. stop() or close() queue end of stream, join that thread,
 * then stop and release the codec, so calls run open, start, encode, stop.
 */
package com.gardadex.mediasdk.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Log;
import android.util.Range;

import com.gardadex.mediasdk.audio.adts.AdtsHeader;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/** 音频硬编码 */
@SuppressLint("NewApi")
public class AudioEncoder
{
    private static final String TAG = "audioEncoder";

    private static final String AAC = "audio/mp4a-latm";

    /**
     * Length of an ADTS header without CRC; each forwarded frame grows by this many bytes.
     */
    private static final int headLength = 7;

    private static final String AudioName = Environment.getExternalStorageDirectory() + "/android_java.aac";

    //采样频率
    private int mSampleRate;
    //采样通道
    private int mChannelCount;
    //编码速率
    private int mKBitRates;

    /**
     * Chosen by selectCodec in open(); start() refuses to run while it is null, and stop() clears
     * it.
     */
    private MediaCodecInfo mCodecInfo;

    // aac format
    private MediaFormat mMediaFormat;

    /**
     * Created in open(), started in start(), and set back to null after release in start()'s
     * failure path or in stopEncoderAndOutputThread; the output loop ends when it finds it null.
     */
    private MediaCodec mEncoder = null;

    /**
     * Direct staging buffer of capacity mInputSize, allocated in start(), into which the output
     * thread copies header plus frame before the native callback.
     */
    private ByteBuffer mOutputBuffer = null;
    /**
     * Reused for every frame: AdtsHeader fills it in place before it is copied into mOutputBuffer.
     */
    private byte[] mHead = new byte[headLength];

    /**
     * Handle passed back unchanged on every on_encode_done call.
     */
    private long mPtr = 0;
    /**
     * Count of queued input buffers; encode() derives each timestamp from it and nothing resets
     * it, so timestamps keep rising across stop and start.
     */
    private long mCnt = 0;

    /**
     * Set by the output thread while its loop runs and cleared by stop()/close() after the join; a
     * second runnable that finds it set returns at once.
     */
    private volatile boolean mRunning = false;
    /**
     * True between a successful open() and the next stop() or close(); while set, open() returns 0
     * without reconfiguring.
     */
    private boolean mInit = false;
    /**
     * Gates encode(); volatile so a clear made by stop() or close() is seen by whichever thread
     * calls encode().
     */
    private volatile boolean mStart = false;

    private Thread mOutputThread;
    /**
     * Minimum AudioRecord buffer size for the opened format; used as the codec's maximum input
     * size and as mOutputBuffer's capacity.
     */
    private int mInputSize;
    /**
     * Assigned only here, so the output thread always takes the header path and passes head=true.
     */
    private boolean isPushHeader = true;

    /**
     * Records the SDK level so buffer access can use the per-index getters from Lollipop on and
     * the buffer arrays below it.
     */
    @SuppressWarnings("unused")
    public AudioEncoder(long ptr)
    {
        minSDKVersion = android.os.Build.VERSION_CODES.LOLLIPOP;
        currentSDKVersion = android.os.Build.VERSION.SDK_INT;
        Log.v(TAG, "android audio encoder,ptr:" + ptr);

        mPtr = ptr;
    }

    /** 初始化编码器 */
    @SuppressWarnings("unused")
    public int open(int channels, int sampleRate, int bits, int kbps)
    {
        // A second open() keeps the existing configuration, even when the arguments differ, and
        // still reports success.
        if (mInit)
        {
            Log.e(TAG, "audio encoder has already open");
            return 0;
        }

        mSampleRate = sampleRate;
        mChannelCount = channels;
        mKBitRates = kbps;

        // Any channel count other than 1 counts as stereo, and any bits value other than 1 as
        // 16-bit, when sizing the input buffer.
        int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int pcmEncoder = (bits == 1) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
        mInputSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, pcmEncoder);
        Log.v(TAG, "audio codec, sample:" + sampleRate + ", chs:" + channels + ", bitrate:" +
            kbps + ", inputsize:" + mInputSize);

        // Fails with -1 when no encoder on the device lists audio/mp4a-latm.
        mCodecInfo = selectCodec(AAC);
        if (mCodecInfo == null)
        {
            Log.e(TAG, "select ACC<audio/mp4a-latm> failed!");
            return -1;
        }

        // May raise or lower mKBitRates into the codec's supported range before it is written into
        // the format below; an unsupported sample rate or channel count aborts with -1.
        if (!isSupportSize(mCodecInfo, AAC, mSampleRate, mChannelCount, mKBitRates))
            return -1;

        try
        {
            mEncoder = MediaCodec.createByCodecName(mCodecInfo.getName());
            //create format
            mMediaFormat = MediaFormat.createAudioFormat(AAC, mSampleRate, mChannelCount);
            //set format!
            mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mKBitRates);
            mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mInputSize);
            mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            // Configures as an encoder with no surface or crypto; any exception here, including
            // one from codec creation, makes open() return -1 with mInit still false.
            mEncoder.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        }
        catch (Exception e)
        {
            Log.e(TAG, "error:" + e);
            return -1;
        }

        mInit = true;
        return 0;
    }

    /** 开启编码 */
    @SuppressWarnings("unused")
    public int start()
    {
        // Needs a successful open(): codec info, mInit and not-yet-started are checked in that
        // order, each failing with -1.
        if (mCodecInfo == null)
        {
            Log.v(TAG, "no hardware audio decoder select");
            return -1;
        }

        if (!mInit)
        {
            Log.e(TAG, "hardware encoder name : " + mCodecInfo.getName());
            return -1;
        }

        if (mStart)
        {
            Log.e(TAG, "audio encoder has already started");
            return -1;
        }

        try
        {
            // If starting throws, the codec is released and start() returns -1 before the output
            // thread is created.
            mEncoder.start();
            mStart = true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "start audio encoder : " + e);
            if (mEncoder != null)
            {
                mEncoder.release();
                mEncoder = null;
                return -1;
            }
        }

        // The staging buffer and output thread exist only once the codec has started; the thread
        // then drains output until end of stream.
        mOutputBuffer = ByteBuffer.allocateDirect(mInputSize);
        mOutputThread = new Thread(new CEncoderRunnable());
        mOutputThread.start();
        return 0;
    }

    /** 编码 */
    @SuppressWarnings("unused")
    public int encode(ByteBuffer byteBuffer)
    {
        // Input is rejected with -1 unless start() succeeded and stop()/close() has not run;
        // otherwise the return is 0 even when the codec threw.
        if (!mStart)
            return -1;

        try
        {
            // Timeout -1 blocks until the codec frees an input buffer, so a stalled codec stalls
            // the caller.
            int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
            fillInputBuffer(inputBufferIndex, byteBuffer);

            // Each buffer advances the timestamp by 1000000 / 20 = 50000 microseconds; the fourth
            // buffer (mCnt 3) gets 150000.
            long pts = 1000000L * mCnt++ / 20;
            // The queued size is the caller buffer's capacity, because fillInputBuffer has reset
            // its limit to capacity before copying.
            mEncoder.queueInputBuffer(inputBufferIndex, 0, byteBuffer.limit(), pts, 0);
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "encode, exception:" + e);
        }

        return 0;
    }

    /**
     * Copies the whole capacity of audio into the codec input buffer at index and flips it for
     * reading; a null audio leaves an empty buffer, as used for end of stream. The caller's
     * position and limit are changed as a side effect.
     */
    private void fillInputBuffer(int index, ByteBuffer audio)
    {
        if (mEncoder == null)
            return;

        ByteBuffer inputBuffer;
        if (currentSDKVersion >= minSDKVersion)
            inputBuffer = mEncoder.getInputBuffer(index);
        else
            inputBuffer = mEncoder.getInputBuffers()[index];
        ((Buffer)inputBuffer).clear();
        if (audio == null || inputBuffer == null)
            ((Buffer)inputBuffer).position(0).limit(0);
        else
        {
            ((Buffer)audio).position(0).limit(audio.capacity());
            inputBuffer.put(audio);
            ((Buffer)inputBuffer).flip();
        }
    }

    /**
     * Same SDK switch as fillInputBuffer, applied to the output buffer at index.
     */
    private ByteBuffer getOutputBuffer(int index)
    {
        return currentSDKVersion >= minSDKVersion ? mEncoder.getOutputBuffer(index) : mEncoder.getOutputBuffers()[index];
    }

    /**
     * Queues an empty input buffer flagged END_OF_STREAM so the codec flushes pending frames and
     * the output loop sees the flag and exits; an IllegalStateException is logged and 0 is still
     * returned.
     */
    private int stopEncoder()
    {
        try
        {
            // Blocks until an input buffer is free, as in encode().
            int inputBufferIndex = mEncoder.dequeueInputBuffer(-1);
            fillInputBuffer(inputBufferIndex, null);
            mEncoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return 0;
        }
        catch (IllegalStateException e)
        {
            Log.e(TAG, "dequeueOutputBuffer exception:" + e);
            return 0;
        }
    }

    /**
     * Unlike close(), also clears the format, codec info and staging buffer.
     */
    @SuppressWarnings("unused")
    public int stop()
    {
        // With mStart false, encode() refuses new input; the output loop drains the codec until
        // the end-of-stream buffer.
        mStart = false;
        stopEncoderAndOutputThread();
        mRunning = false;
        mMediaFormat = null;
        mCodecInfo = null;
        mOutputBuffer = null;
        // The codec is released, so open() must run again before start().
        mInit = false;
        return 0;
    }

    /**
     * Same teardown as stop() but keeps mMediaFormat, mCodecInfo and mOutputBuffer; mInit is
     * cleared before the teardown rather than after it.
     */
    @SuppressWarnings("unused")
    public int close()
    {
        mStart = false;
        mInit = false;
        stopEncoderAndOutputThread();
        mRunning = false;
        return 0;
    }

    /**
     * Order matters: end of stream is queued first so the output thread, blocked in
     * dequeueOutputBuffer, gets the flag and leaves its loop; the codec is stopped and released
     * only after the join, once that thread has exited.
     */
    private void stopEncoderAndOutputThread()
    {
        if (mEncoder != null)
        {
            try
            {
                stopEncoder();
            }
            catch (Exception e)
            {
                Log.e(TAG, "close:1" + e);
            }
        }

        if (null != mOutputThread)
        {
            try
            {
                // The join has no timeout, so teardown waits until the output loop reaches end of
                // stream or an exception.
                mOutputThread.join();
            }
            catch (Exception e)
            {
                Log.e(TAG, "output thread join failed:" + e);
            }
            mOutputThread = null;
        }

        if (mEncoder == null)
            return;

        try
        {
            // Errors are logged; mEncoder stays set if stop() or release() throws.
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "close, exception:" + e);
        }
    }

    /**
     * Returns the constant 0 for every instance.
     */
    @SuppressWarnings("unused")
    public int getCodecType()
    {
        return 0;
    }

    //----------------------------------------------------
    @SuppressWarnings("unused")
    public native int on_encode_done(long ptr, ByteBuffer buf, int len, boolean head);

    //----------------------------------------------------
    private final class CEncoderRunnable implements Runnable
    {
        /**
         * Runs on mOutputThread: waits for each encoded output buffer, forwards it through
         * on_encode_done, then returns it to the codec.
         */
        public void run()
        {
            Log.i(TAG, "Audio hardware encoder output thread running");
            // Only one output loop may run; a second thread returns here at once. The loop ends at
            // end of stream or an exception.
            if (mRunning)
            {
                Log.e(TAG, "Audio hardware encoder start again!");
                return;
            }

            // One BufferInfo is reused; each dequeue overwrites its offset, size and flags.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            mRunning = true;
            while (mRunning)
            {
                // Ends the thread if the codec has been released.
                if (null == mEncoder)
                    return;
                try
                {
                    // Blocks indefinitely; during teardown the end-of-stream buffer queued by
                    // stopEncoder() is what wakes it.
                    int index = mEncoder.dequeueOutputBuffer(bufferInfo, -1);
                    // Flags are checked before the index, so the end-of-stream buffer is neither
                    // forwarded nor released back to the codec.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    {
                        Log.i(TAG, "android hardware encoder, eos or other!");
                        break;
                    }
                    else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                    {
                        // Format changes are only logged; the header keeps using the sample rate
                        // and channel count given to open().
                        Log.d(TAG, "encode output format changed:" + mEncoder.getOutputFormat().toString());
                    }
                    else if (index >= 0)
                    {
                        // The ADTS frame length counts the header too: a 300-byte AAC frame gives
                        // 307.
                        int outputLen = bufferInfo.size + headLength;
                        // Position and limit narrow the view to the encoded bytes, so the copy
                        // below takes exactly bufferInfo.size bytes.
                        ByteBuffer buffer = getOutputBuffer(index);
                        ((Buffer)buffer).position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size);

                        if (isPushHeader)
                        {
                            // prepend the ADTS header to the encoded frame
                            AdtsHeader.writeAdtsHeader(mHead, mSampleRate, mChannelCount, outputLen);
                            ((Buffer)mOutputBuffer).clear();
                            // Header first, then the frame, then flip so the native side reads
                            // from 0 to the combined length.
                            mOutputBuffer.put(mHead);
                            ((Buffer)mOutputBuffer.put(buffer)).flip();
                            // head=true marks a buffer that starts with an ADTS header; the length
                            // passed is header plus frame.
                            on_encode_done(mPtr, mOutputBuffer, mOutputBuffer.limit(), true);
                        }
                        else
                            on_encode_done(mPtr, buffer, buffer.limit(), false);
                        // The codec buffer is handed back only after the callback returns; render
                        // is false since no surface is configured.
                        mEncoder.releaseOutputBuffer(index, false);
                    }
                }
                catch (Exception e)
                {
                    // Any exception ends the loop for good; a new start() is needed to create
                    // another output thread.
                    Log.e(TAG, "exception:" + e);
                    break;
                }
            }
            Log.i(TAG, "audio hardware encoder output thread exit!");
        }
    }

    /**
     * Assigned in the constructor; compared in fillInputBuffer and getOutputBuffer to pick the
     * buffer access style.
     */
    final int minSDKVersion;
    final int currentSDKVersion;

    /**
     * 判断是否支持给定的采样率和码率编码
     */
    private boolean isSupportSize(MediaCodecInfo codecInfo, String aac,
                                  int sampleRate, int channels, int bitRates)
    {
        // Below Lollipop no capability query is made and every configuration is accepted.
        if (currentSDKVersion >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            MediaCodecInfo.CodecCapabilities codecCapabilities =
                    codecInfo.getCapabilitiesForType(aac);
            MediaCodecInfo.AudioCapabilities aCapabilities =
                    codecCapabilities.getAudioCapabilities();
            Range<Integer> bitRatesRange = aCapabilities.getBitrateRange();

            boolean isSupportSampleRate = isSupportSampleRate(sampleRate,
                    aCapabilities);
            if (!isSupportSampleRate)
            {
                return false;
            }
            boolean isSupportChannelCount = isSupportChannelCount(channels,
                    aCapabilities);
            if (!isSupportChannelCount)
            {
                return false;
            }
            // Bitrate never causes a failure: getSupportBirate moves mKBitRates into the range
            // instead.
            getSupportBirate(bitRates, bitRatesRange);

            Log.i(TAG, "isSupportSize: mSampleRate=" + mSampleRate +
                    " mChannelCount=" + mChannelCount + " mKBitRates=" + mKBitRates);
        }
        return true;
    }

    /**
     * Clamps mKBitRates to the nearer bound when bitRates lies outside the range, e.g. 500000
     * against an upper bound of 320000 becomes 320000; an in-range value leaves mKBitRates as
     * open() set it.
     */
    private void getSupportBirate(int bitRates, Range<Integer> bitRatesRange)
    {
        Log.v(TAG, "support bitrates:" + bitRatesRange.getLower() +
                ", " + bitRatesRange.getUpper());
        if (!bitRatesRange.contains(bitRates))
        {
            Log.e(TAG, "Unsupport bitrate:" + bitRates + ", Support:[" + bitRatesRange.getLower() + ", " + bitRatesRange.getUpper() + "]");
            if (bitRates > bitRatesRange.getUpper())
            {
                mKBitRates = bitRatesRange.getUpper();
            }
            else if (bitRates < bitRatesRange.getLower())
            {
                mKBitRates = bitRatesRange.getLower();
            }
        }
    }

    private boolean isSupportChannelCount(int channelCount, MediaCodecInfo.AudioCapabilities aCapabilities)
    {
        int maxChannelCount = aCapabilities.getMaxInputChannelCount();
        // Accepts 1 up to the codec's maximum input channel count inclusive; zero and negative
        // counts are rejected.
        if (channelCount <= maxChannelCount && channelCount >= 1)
        {
            return true;
        }
        else
        {
            Log.e(TAG, "Unsupport channelCount:" + channelCount + ",Support " + "maxChannelCount :" + maxChannelCount);
            return false;
        }
    }

    private boolean isSupportSampleRate(int sampleRate,
                                        MediaCodecInfo.AudioCapabilities aCapabilities)
    {
        boolean flag = false;
        // Stops at the first range that contains the rate, logging each range checked until then.
        for (Range range : aCapabilities.getSupportedSampleRateRanges())
        {
            Log.i(TAG, " Support range:[" + range.getLower() + ", " + range.getUpper() + "]");
            if (range.contains(sampleRate))
            {
                flag = true;
                break;
            }
        }
        if (!flag)
            Log.e(TAG, "unsupport samplerate:" + sampleRate);

        return flag;
    }

    /**
     * Scans codecs in MediaCodecList order and returns the first encoder whose type list matches
     * the mime type, ignoring case; decoders are skipped and null means none matched.
     */
    private MediaCodecInfo selectCodec(String mimeType)
    {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++)
        {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder())
                continue;

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++)
            {
                if (types[j].equalsIgnoreCase(mimeType))
                {
                    Log.i(TAG, "find " + mimeType + " encoder!");
                    return codecInfo;
                }
            }
        }
        return null;
    }
}
