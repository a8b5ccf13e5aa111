/*
 * Captures PCM audio with AudioRecord on a background thread and passes every buffer read to
 * native on_capture, along with the native pointer supplied at construction. Call open first: it
 * sets the format, sizes the buffer to AudioRecord's minimum and picks the recording source. When
 * echo cancellation is supported, that source is VOICE_COMMUNICATION with an AcousticEchoCanceler
 * attached. Then call start to begin recording and the read loop, stop to end the loop, and close
 * to release the recorder and canceler. The session id and reset flag are static, so all instances
 * share them.
 */
package com.gardadex.mediasdk.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.gardadex.mediasdk.audio.adts.AdtsPadding;

public class AudioCapturer {
    private long mptr = 0;
    private static final String TAG = "AudioCapturer";

    private int SOURCE = MediaRecorder.AudioSource.MIC;
    /**
     * Set to the recorder's session only on the echo-cancel path of open(), and reset to 0 by
     * stop().
     */
    private static int mAudioSessionId = 0;
    private int SAMPLE_RATE = 44100;
    private int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private int AUDIO_BITWIDTH = AudioFormat.ENCODING_PCM_16BIT;

    private int mSampleRate = SAMPLE_RATE;
    /**
     * These are the defaults before open(); open() overwrites both with the caller's nChannel and
     * nBitWidth as given.
     */
    private int mChannelCount = (CHANNEL_CONFIG == AudioFormat.CHANNEL_IN_STEREO ? 2:1);
    private int mBitsPerSample = (AUDIO_BITWIDTH == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1);

    private int mMinBufferSize = 0;

    private AudioRecord mAudioRecord;

    private Thread mCaptureThread;
    private boolean bCapture = false;
    /**
     * Volatile because stop() sets it on the caller's thread while the capture thread polls it.
     */
    private volatile boolean mIsLoopExit = false;

    public interface OnAudioFrameCapturedListener
    {
        void onAudioFrameCaptured(byte[] audioData);
    };

    public native int on_capture(long ptr, byte[] audioData, int offset, int sample_rate,
                                  int channel_count, int bits_per_sample);

    private static final String AudioName = Environment.getExternalStorageDirectory() + "/test.wav";
    private AdtsPadding mWavFileWirter;
    private final boolean mDump = false;
    /**
     * Static and shared by all instances: it starts true, stop() sets it true again and
     * ClearReset() clears it.
     */
    private static boolean m_bReset = true;

    private class AudioCaptureRunnable implements Runnable {

        @Override
        public void run() {
            // The loop runs until stop() sets mIsLoopExit; read() blocks until the buffer is
            // filled or the recorder is stopped.
            while (!mIsLoopExit) {
                // Skips reading while close() has cleared the buffer.
                if (mAudioBuffer != null) {
                    int ret = mAudioRecord.read(mAudioBuffer, 0, mAudioBuffer.length);
                    if (ret == AudioRecord.ERROR_INVALID_OPERATION) {
                        Log.e(TAG, "Error ERROR_INVALID_OPERATION");
                    } else if (ret == AudioRecord.ERROR_BAD_VALUE) {
                        Log.e(TAG, "Error ERROR_BAD_VALUE");
                    } else {
                        // Any result other than the two error codes passes the whole buffer from
                        // offset 0; the count returned by read() is not passed on.
                        on_capture(mptr, mAudioBuffer, 0, mSampleRate, mChannelCount, mBitsPerSample);
                    }
                }
            }
        }
    }

    /**
     * ptr is opaque here; it is only handed back on each on_capture call.
     */
    public AudioCapturer(long ptr) {
        mptr = ptr;
        bCapture = false;
    }

    public int open() {
        // Defaults: stereo, 44100 Hz (or the rate of the last open), 16-bit, 20 ms.
        return open(2, SAMPLE_RATE, 16, 20);
    }

    private byte mAudioBuffer[] = null;

    private void closeFile() {
    }

    private void openFile() {
    }
    /*
     * get support utils
     */
    public static void logDeviceInfo(String logTag) {
        Log.d(logTag, "Android SDK: " + Build.VERSION.SDK_INT + ", "
                + "Release: " + Build.VERSION.RELEASE + ", "
                + "Brand: " + Build.BRAND + ", "
                + "Device: " + Build.DEVICE + ", "
                + "Id: " + Build.ID + ", "
                + "Hardware: " + Build.HARDWARE + ", "
                + "Manufacturer: " + Build.MANUFACTURER + ", "
                + "Model: " + Build.MODEL + ", "
                + "Product: " + Build.PRODUCT + "");
    }

    // Aec is disabled below SDK 16 and on the listed devices
    public static boolean isSupportAec() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                (Build.BRAND.equals("HTC") && Build.MODEL.equals("HTC One M9")) ||
                (Build.BRAND.equals("OPPO") && Build.MODEL.equals("OPPO R9tm")))
            return false;
        else
            return android.media.audiofx.AcousticEchoCanceler.isAvailable();
    }

    //Audio aec
    private AcousticEchoCanceler canceler = null;
    /**
     * Creates the canceler only once until releaseCanceler(); returns false if one already exists
     * or none can be created, otherwise whether enabling took effect.
     */
    public boolean initAEC(int audioSession) {
        if (canceler != null) {
            return false;
        } else {
            canceler = AcousticEchoCanceler.create(audioSession);
            if (canceler == null) {
                return false;
            }
            canceler.setEnabled(true);
            return  canceler.getEnabled();
        }
    }

    /**
     * Disables and releases the canceler, then nulls it so initAEC() can create a new one. Returns
     * whether one existed.
     */
    public boolean releaseCanceler() {
        if (canceler != null) {
            canceler.setEnabled(false);
            canceler.release();
            canceler = null;
            return true;
        } else {
            return false;
        }
    }

    public static int getAudioSessionId()
    {
        return mAudioSessionId;
    }

    public static boolean Reset(){return  m_bReset;}
    public static void ClearReset(){ m_bReset = false;}

    public int open(int nChannel, int nSampleRate, int nBitWidth, int nBufferSizeMs) {
        // A second open() while capturing returns 0 and changes nothing.
        if (bCapture) {
            Log.e("AudioCapturer", "Capture already started !");
            return 0;
        }
        Log.v(TAG, "open audio capturer, chs:"+nChannel+", samples: "+nSampleRate+", bitwidth: "+nBitWidth+", interval: "+nBufferSizeMs);

        // A zero rate keeps the previous SAMPLE_RATE.
        if (nSampleRate != 0 ) {
            SAMPLE_RATE = nSampleRate;
        }

        mSampleRate = SAMPLE_RATE;
        mChannelCount = nChannel;
        mBitsPerSample = nBitWidth;

        // Any channel count other than 1 selects stereo, and any width other than 8 selects
        // 16-bit.
        if (nChannel == 1) {
            CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
        } else {
            CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
        }

        if (nBitWidth == 8) {
            AUDIO_BITWIDTH = AudioFormat.ENCODING_PCM_8BIT;
        } else {
            AUDIO_BITWIDTH = AudioFormat.ENCODING_PCM_16BIT;
        }

        // The capture buffer is exactly this minimum size, so each read hands this many bytes to
        // native code.
        mMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_BITWIDTH);

        // The rate, channel and encoding combination is unsupported, so this returns -1 before any
        // recorder is created.
        if (mMinBufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e("AudioCapturer", "Invalid parameter !");
            return -1;
        }
        Log.d("AudioCapturer", "getMinBufferSize = " + mMinBufferSize + " bytes !");
        mAudioBuffer = new byte[mMinBufferSize];

        // The canceler must be created on the same session id as the recorder. If it fails to
        // initialize, that is only logged and open() still succeeds.
        if (isSupportAec())
        {
            mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_BITWIDTH, mAudioBuffer.length);
            //Audio aec
            mAudioSessionId = mAudioRecord.getAudioSessionId();
            if (initAEC(mAudioSessionId)) {
                Log.i(TAG, "Aec initialize success.");
            } else {
                Log.e(TAG, "Aec initialize fail.");
            }
        }
        else
        {
            mAudioRecord = new AudioRecord(SOURCE, SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_BITWIDTH, mAudioBuffer.length);
        }
        // The constructor doesn't throw on bad settings, so state is the only sign of failure
        // here.
        if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            Log.e("AudioCapturer", "AudioRecord initialize fail !");
            return -1;
        }

        openFile();

        return 0;
    }

    public int start() {
        if (!bCapture) {
            // Requires a successful open(), since mAudioRecord is used without a null check.
            // Recording starts before the thread so that the first read has a running recorder.
            mAudioRecord.startRecording();

            mIsLoopExit = false;
            mCaptureThread = new Thread(new AudioCaptureRunnable());
            mCaptureThread.start();

            bCapture = true;

            Log.d(TAG, "Start audio capture success !");
        }

        return 0;
    }

    public int stop() {

        // The exit flag is set first so that the loop ends once the recorder stops and the blocked
        // read returns.
        mIsLoopExit = true;
        mAudioSessionId = 0;
        m_bReset = true;
        if (mAudioRecord != null) {
            if (mAudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                mAudioRecord.stop();
            }
        }


        try {
            if (mCaptureThread != null) {
                mCaptureThread.interrupt();
                // Waits at most 1000 ms; after that the thread reference is dropped whether or not
                // the thread has ended.
                mCaptureThread.join(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mCaptureThread = null;
        bCapture = false;

        Log.d(TAG, "Stop audio capture success !");

        return 0;
    }

    public int close() {
        // Doesn't end the capture thread, so call stop() first. The canceler is released before
        // the recorder whose session it is attached to.
        releaseCanceler();
        if (mAudioRecord != null) {
            mAudioRecord.release();
            mAudioRecord = null;
        }

        mAudioBuffer = null;
        bCapture = false;

        closeFile();
        return 0;
    }
}
