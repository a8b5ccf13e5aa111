/*
 * Plays PCM pulled from native code through a streaming AudioTrack on a dedicated thread. open()
 * records the format, start() launches the thread, and stop() clears mMixing and joins it; the
 * thread builds the track, primes it with silence, and stops and releases it on exit. Each pass
 * compares frames written with the playback head, sleeps briefly while enough audio is queued, and
 * otherwise reads one 20 ms block from native code and writes it. switchspk() and an AudioCapturer
 * reset each make the loop tear down and rebuild the track.
 */
package com.gardadex.mediasdk.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

/** android 音频播放 */
public class AudioMixRender
{
    //音频播放线程
    private volatile boolean mMixing = false;
    /**
     * Set by switchspk() and cleared by the mix thread once it has rebuilt the track with the new
     * stream type.
     */
    private volatile boolean mSwitch = false;

    //JNI
    private long mJniPtr = 0;

    //播放器
    private AudioTrack mMixPlayer = null;

    /**
     * Holds one 20 ms block; reallocated whenever a track is built.
     */
    private byte[] mAudioBuffer = null;
    private Thread mMixThread = null;

    private int mChannels = 0;
    private int mSamplerate = 0;
    /**
     * Bytes per sample, from bits >> 3: 16 bits gives 2.
     */
    private int mBytecount = 0;

    /**
     * AudioTrack buffer size in bytes, a whole number of 20 ms blocks and at least four of them.
     */
    private int mPlayBuffSize = 0;
    /**
     * Total frames written to the track, priming silence included; compared with the playback head
     * to get the frames still queued.
     */
    private int mAudioWritePos = 0;
    /**
     * Bytes in 20 ms of audio; the size of every read and write in the loop.
     */
    private int mPlay20msSize = 0;

    /**
     * Session id taken from AudioCapturer when it supports AEC; zero means the track is created
     * without one.
     */
    private int mAudioSessionId = 0;

    private int mModeStream = AudioTrack.MODE_STREAM;
    /**
     * switchspk(0) selects the music stream, any other value the voice-call stream.
     */
    private final int SPEAKER = AudioManager.STREAM_MUSIC;
    private final int HEADPHONE = AudioManager.STREAM_VOICE_CALL;

    private static final String TAG = "AudioMixRender";

    private int mAudioBits = AudioFormat.ENCODING_PCM_16BIT;
    private int mChannelCfg = AudioFormat.CHANNEL_OUT_STEREO;
    private int mStreamType = SPEAKER;

    /**
     * Stores the native pointer passed to every read_native_pcm call.
     */
    @SuppressWarnings("unused")
    public AudioMixRender(long ptr)
    {
        Log.i(TAG, "AudioMixRender constructor");
        mJniPtr = ptr;
    }

    @SuppressWarnings("unused")
    public int open(int chs, int sample, int bits)
    {
        Log.i(TAG, "open, chs:" + chs + ", sample:" + sample + ", bits:" + bits);
        mChannels = chs;
        mSamplerate = sample;
        // Bits below 8 give 0 bytes, and open() then fails with -1.
        mBytecount = bits >> 3;

        if (mChannels <= 0 || mSamplerate <= 0 || mBytecount <= 0)
            return -1;

        // Only 1 and 2 bytes change the encoding; other byte counts keep the previous value,
        // 16-bit by default.
        if (mBytecount == 1)
            mAudioBits = AudioFormat.ENCODING_PCM_8BIT;
        else if (mBytecount == 2)
            mAudioBits = AudioFormat.ENCODING_PCM_16BIT;

        // Any count other than 1 selects stereo output, while mChannels keeps the given count for
        // size math.
        if (mChannels == 1)
            mChannelCfg = AudioFormat.CHANNEL_OUT_MONO;
        else
            mChannelCfg = AudioFormat.CHANNEL_OUT_STEREO;
        return 0;
    }

    /**
     * mMixing is set before the thread starts so its loop runs from the first pass.
     */
    @SuppressWarnings("unused")
    public int start()
    {
        mMixing = true;
        mMixThread = new Thread(mMixRunnable, "AudioMixRender");
        try
        {
            mMixThread.start();
        }
        catch (Exception e)
        {
            Log.e(TAG, "start mix render exception:" + e);
            return -1;
        }
        return 0;
    }

    @SuppressWarnings("unused")
    public int switchspk(int spk)
    {
        mStreamType = spk == 0 ? SPEAKER : HEADPHONE;
        Log.v(TAG, "switch voice to:" + (mStreamType == SPEAKER ? "speaker" : "headphone"));
        // Takes effect on the mix thread's next pass, which rebuilds the track with the new stream
        // type.
        mSwitch = true;
        return 0;
    }

    /**
     * Joins the mix thread without a timeout; the thread stops and releases the track after
     * leaving its loop.
     */
    @SuppressWarnings("unused")
    public int stop()
    {
        mMixing = false;
        try
        {
            if (mMixThread != null)
                mMixThread.join();
            mMixThread = null;
        }
        catch (Exception e)
        {
            Log.e(TAG, "stop join mix thread exception:" + e);
        }
        return 0;
    }

    /**
     * Releases nothing; the track belongs to the mix thread, which frees it when stop() ends the
     * loop.
     */
    @SuppressWarnings("unused")
    public int close()
    {
        return 0;
    }

    /**
     * Bytes in 20 ms: 48000 Hz, 2 bytes and 2 channels give 48000 * 20 * 2 * 2 / 1000 = 3840.
     */
    private int get20msBufferSize()
    {
        return mSamplerate * 20 * mBytecount * mChannels / 1000;
    }

    /**
     * Aims for four 20 ms blocks and uses the platform minimum instead when that is larger: with
     * 3840-byte blocks the target is 15360, and a minimum of 16000 becomes 5 * 3840 = 19200.
     */
    private int getProperAudioTrackBufferSize()
    {
        int playMinSize = AudioTrack.getMinBufferSize(mSamplerate, mChannelCfg, mAudioBits);

        final int size20ms = get20msBufferSize();
        int target = size20ms * 4;

        Log.i(TAG, "playMinSize=" + playMinSize + ", target=" + target);
        if (playMinSize > target)
        {
            Log.i(TAG, "[audio]audio track minSize >= 120ms, actualSize=" + playMinSize);
            // round the minimum size up to a whole number of 20ms blocks
            target = (playMinSize / size20ms + ((playMinSize % size20ms == 0) ? 0 : 1)) * size20ms;
        }
        return target;
    }

    private Runnable mMixRunnable = new Runnable()
    {
        public void run()
        {
            // Pacing limits: between fetches, at most 8 waits of 5 ms, and only while under 40 ms
            // since the last fetch.
            final int ADJUST_INTERVAL = 40;
            final int MAX_WAIT_TIME = 8;

            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            // If the first track cannot be built the thread ends at once, leaving mMixing set.
            if (!newAudioTrack())
            {
                Log.e(TAG, "create audio track failed");
                return;
            }

            long start = SystemClock.uptimeMillis();
            long start2 = start;
            int diff = 0, count = 0;

            while (mMixing)
            {
                //音频播放器切换
                if (mSwitch)
                {
                    stopMixPlayer();
                    if (!newAudioTrack())
                        return;
                    // Cleared only after a successful rebuild; on failure the thread has already
                    // returned.
                    mSwitch = false;
                }
                else if (AudioCapturer.Reset())
                {
                    // Cleared before rebuilding so one reset causes one rebuild; a failed rebuild
                    // ends the thread, as after a switch.
                    AudioCapturer.ClearReset();
                    stopMixPlayer();
                    if (!newAudioTrack())
                        return;
                }

                try
                {
                    // Head position and mAudioWritePos are both in frames, so remain is frames
                    // written but not yet played.
                    int play_pos = mMixPlayer.getPlaybackHeadPosition();
                    int remain = mAudioWritePos - play_pos;
                    // The head can pass the write count, e.g. after an underrun; the count is
                    // resynced and nothing is treated as queued.
                    if (remain < 0)
                    {
                        remain = 0;
                        mAudioWritePos = play_pos;
                    }

                    start2 = SystemClock.uptimeMillis();
                    diff = (int) (start2 - start);
                    // count++ runs only while under 40 ms; the sleep happens only when count was
                    // still below 8 and enough is queued, otherwise the loop falls through to
                    // fetch the next block.
                    if (diff < ADJUST_INTERVAL && count++ < MAX_WAIT_TIME)
                    {
                        // remain is in frames but the threshold is a quarter of the 20 ms byte
                        // count; with 16-bit stereo they match, e.g. 3840 / 4 = 960 frames at 48
                        // kHz.
                        if (remain >= mPlay20msSize / 4)
                        {
                            Thread.sleep(5);
                            continue;
                        }
                    }
                    // Restarts the pacing window at every fetch attempt.
                    count = 0;
                    start = start2;

                    // A non-positive return skips the write; any positive return writes the whole
                    // 20 ms block.
                    diff = ReadPCM(mAudioBuffer, mPlay20msSize);
                    if (diff <= 0)
                        continue;

                    diff = mMixPlayer.write(mAudioBuffer, 0, mPlay20msSize);
                    // A short write is not added to mAudioWritePos.
                    if (diff != mPlay20msSize)
                        continue;
                    // Bytes to frames: 3840 / 2 channels / 2 bytes = 960.
                    mAudioWritePos += diff / mChannels / mBytecount;
                }
                catch (Exception e)
                {
                    // Exceptions are logged and the loop keeps running.
                    Log.e(TAG, "mix player exception:" + e);
                }
            }

            // Reached only when mMixing is cleared; returns after a failed rebuild skip it.
            stopMixPlayer();
        }
    };

    // TODO：创建失败的逻辑需要review一下
    private boolean newAudioTrack()
    {
        // Builds and starts a new track, returning false when none could be made. Sizes are
        // recomputed on every pass because a mono failure switches to stereo before retrying.
        Log.v(TAG, "creating new AudioTrack");
        // Counts tracks that were built but not initialized; three such failures end the attempts.
        int trytime = 0;
        do
        {
            mPlay20msSize = get20msBufferSize();
            mPlayBuffSize = getProperAudioTrackBufferSize();
            Log.v(TAG, "about to new an audiotrack");

            mMixPlayer = null;
            try
            {
                // With AEC support and a nonzero capture session id, the track is created in that
                // session.
                if (AudioCapturer.isSupportAec() == true)
                {
                    mAudioSessionId = AudioCapturer.getAudioSessionId();
                    if (mAudioSessionId != 0)
                    {
                        mMixPlayer = new AudioTrack(mStreamType, mSamplerate, mChannelCfg,
                                mAudioBits, mPlayBuffSize, mModeStream, mAudioSessionId);
                    }
                    else
                    {
                        mMixPlayer = new AudioTrack(mStreamType, mSamplerate, mChannelCfg,
                                mAudioBits, mPlayBuffSize, mModeStream);
                    }
                }
                else
                {
                    mMixPlayer = new AudioTrack(mStreamType, mSamplerate, mChannelCfg, mAudioBits,
                            mPlayBuffSize, mModeStream);
                }
            }
            catch (IllegalArgumentException e)
            {
                Log.e(TAG, "AudioTrack: " + e.getMessage());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.wtf(TAG, "new AudioTrack encountered an unexpected exception");
            }
            finally
            {
                // A null track retries as stereo through continue, which still evaluates the loop
                // condition, or breaks out when already stereo, so mono gets one fallback.
                if (mMixPlayer == null)
                {
                    // mono failed: retry as stereo
                    if (mChannelCfg == AudioFormat.CHANNEL_OUT_MONO)
                    {
                        mChannels = 2;
                        mChannelCfg = AudioFormat.CHANNEL_OUT_STEREO;
                        continue;
                    }
                    break;
                }
            }

            // A built but uninitialized track is released, and after a GC request and a 200 ms
            // pause another attempt is made.
            if (mMixPlayer.getState() != AudioTrack.STATE_INITIALIZED)
            {
                Log.e(TAG, "Failed to create AudioTrack, bufferSize=" + mPlayBuffSize);
                mMixPlayer.release();
                mMixPlayer = null;
                ++trytime;
                Log.e(TAG, "Still trying, trytime=" + trytime);

                System.gc();
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    Log.wtf(TAG, "sleep 200 encountered an unexpected exception");
                }
            }

        } while (mMixPlayer == null && trytime < 3);

        if (mMixPlayer == null)
        {
            Log.e(TAG, "Failed to create an AudioTrack, the AudioPlayThread is exiting");
            return false;
        }

        Log.i(TAG, "mixPlayer created, buffersize=" + mPlayBuffSize);
        // Priming writes mPlayBuffSize bytes of silence so playback starts on a full buffer.
        mAudioBuffer = new byte[mPlay20msSize];
        byte[] data = new byte[mPlayBuffSize];
        mMixPlayer.write(data, 0, mPlayBuffSize);

        try
        {
            // An IllegalStateException from play() returns false with the track still held in
            // mMixPlayer; other exceptions are logged and the build still counts as a success.
            mMixPlayer.play();
        }
        catch (IllegalStateException e)
        {
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.wtf(TAG, "AudioTrack.play() encountered an unexpected exception");
        }

        // Counts the priming silence as written frames, e.g. 15360 / 2 / 2 = 3840.
        mAudioWritePos = mPlayBuffSize / mChannels / mBytecount;
        return true;
    }

    /**
     * Discards queued audio, stops and releases the track, and clears the field; does nothing when
     * no track exists.
     */
    private void stopMixPlayer()
    {
        Log.v(TAG, "stop mix player");
        if (mMixPlayer != null)
        {
            mMixPlayer.flush();
            try
            {
                // An IllegalStateException from stop() is ignored so release() still runs.
                mMixPlayer.stop();
            }
            catch (IllegalStateException e)
            {
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.wtf(TAG, "AudioTrack.stop() encountered an unexpected exception");
            }
            mMixPlayer.release();
            mMixPlayer = null;
        }
    }

    //call read by jni
    private int ReadPCM(byte[] data, int len)
    {
        // Pulls the next block from native code into data, using the pointer given at
        // construction.
        return read_native_pcm(mJniPtr, data, len);
    }

    private native int read_native_pcm(long ptr, byte[] data, int len);
}
