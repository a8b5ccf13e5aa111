/*
 * Decodes H.264 through the first non-software MediaCodec decoder that lists the type and offers a
 * YUV420 planar or semi-planar color format. Calls must go in order: open picks and configures the
 * codec, then start starts it and spawns the output thread, and only then does decode feed input
 * buffers under mDecoderLock. The output thread blocks on dequeueOutputBuffer, picks up size,
 * stride and color format from format-change events, and passes each decoded buffer with mPtr to
 * the native on_decode_done. stop and close queue an end-of-stream buffer, join the thread, then
 * stop and release the codec.
 */
package com.gardadex.mediasdk.video;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public final class VideoDecoder 
{
    private final static String TAG = "videoDecoder";
    private final static String H264 = "video/avc";
    private MediaCodec mDecoder = null;
    /**
     * Placeholder size; open replaces it, and so does each output format change.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    private int mFramerate = 60;
    /**
     * Color format reported to native code until the decoder announces its actual format.
     */
    private int mOutputFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
	/**
	 * Row length handed to native code: the width after open, then KEY_STRIDE when a format change
	 * reports one. mGap is only ever set to 0.
	 */
	private int mStride = 0;
	private int mGap = 0;
    private ByteBuffer mOutputBuffer;
	/**
	 * Serializes decode and stopDecoder, so the end-of-stream buffer is never queued in the middle
	 * of a frame.
	 */
	private Object mDecoderLock = new Object();
	private long mPtr = 0;
	private MediaCodecInfo mCodecInfo;
	private Thread mOutputThread;
	private MediaFormat mMediaFormat;
	/**
	 * mInit is set by open and cleared by stop and close; mStart is set by start; mRunning is set
	 * by the output thread and cleared by stop and close.
	 */
	private boolean mInit = false;
	private boolean mRunning = false;
	private boolean mStart = false;
    private long mCnt = 0;
	/**
	 * From this level the per-index getInputBuffer and getOutputBuffer are used instead of the
	 * buffer arrays.
	 */
	final int minSDKVersion = 21;
    final int currentSDKVersion = android.os.Build.VERSION.SDK_INT;

    public VideoDecoder(long ptr) {
        Log.v(TAG, "android video decoder, ptr:" + ptr);
		this.mPtr = ptr;
    }
    
    /**
     * Receives each decoded buffer with its limit as length, the current size, stride, gap and
     * color format, and the presentation time in microseconds.
     */
    public native int on_decode_done(long ptr,
            ByteBuffer out,
            int out_len,
            int width,
            int height,
            int stride,
			int gap,
            int format,
            long pts );
    
    public int open(int width, int height) {
        if (mInit) {
            Log.e(TAG, "video decoder has already open");
            return 0;
        }
        mCodecInfo = selectCodec(H264);
		if (mCodecInfo == null) {
			Log.e(TAG, "select "+H264+" failed!");
			return -1;
		}
		if (!isSupportYUV420P(mCodecInfo, H264)) {
			Log.e(TAG, "don't support format/yuv");
			return -1;
		}
        
        // Stride starts equal to the width, e.g. 1280 for 1280x720, until the decoder reports
        // otherwise.
        mWidth = width;
        mHeight = height;
        mStride = mWidth;
        mGap = 0;
        Log.i(TAG, "create video decoder:" + width + "x" + height);
		try {
            Log.v(TAG, "codecinfo.name:" + mCodecInfo.getName());
			
			mDecoder = MediaCodec.createByCodecName(mCodecInfo.getName());

			mMediaFormat = MediaFormat.createVideoFormat(H264, mWidth, mHeight);
			// Configured with no output surface, so decoded frames arrive in ByteBuffers that the
			// output thread reads.
			mDecoder.configure(mMediaFormat, null, null, 0);
		} catch (Exception exception) {
			Log.e(TAG, "failed to configure hardware decoder: " + mCodecInfo.getName() + " message: " + exception.getMessage(), exception);
			if (mDecoder != null) {
				mDecoder.release();
				mDecoder = null;
			}
            return -1;
		}

		mInit = true;
        return 0;
    }

	public int start() {
		if (mCodecInfo == null) {
            Log.v(TAG, "no hardware video decoder select");
			return -1;
		}
        Log.v(TAG, "start video decoder : " + mCodecInfo.getName());

		if (!mInit) {
			Log.e(TAG, "have not initialize : " + mCodecInfo.getName());
			return -1;
		}

        if (mStart) {
            Log.e(TAG, "video decoder has already started");
            return -1;
        }

		try {
			// If start throws, the codec is released, mStart stays false and -1 is returned.
			mDecoder.start();
			mStart = true;
		} catch (Exception exception) {
			Log.e(TAG, "failed to start hardware decoder: " + mCodecInfo.getName() + " message: " + exception.getMessage(), exception);
			if (mDecoder != null) {
				mDecoder.release();
				mDecoder = null;
				return -1;
			}
		}
        mCnt = 0;

		// 创建解码数据线程
		mOutputThread = new Thread(new CDecoderRunnable());
		mOutputThread.start();

		return 0;
	}

	public int decode(ByteBuffer buffer, int length, double pts) {
		if (!mStart) {
			return -1;
		}

		synchronized (mDecoderLock) {
			int inputBufferIndex = -1;
			try {
				// A timeout of -1 blocks until the codec frees an input buffer.
				inputBufferIndex = mDecoder.dequeueInputBuffer(-1);
                fillInputBuffer(inputBufferIndex, buffer, length);

				// The fractional part of pts is dropped. Any exception drops the frame and returns
				// -1.
				mDecoder.queueInputBuffer(inputBufferIndex, 0, length, (long) pts, 0);
			} catch (Exception e) {
				Log.e(TAG, "decode, exception:" + e);
				// A dequeued buffer goes back to the codec empty, or later dequeues would wait for it.
				if (inputBufferIndex >= 0) {
					try {
						mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, 0);
					} catch (Exception ex) {
						Log.e(TAG, "decode, exception:" + ex);
					}
				}
				return -1;
			}
		}
        return 0;
	}

	private void fillInputBuffer(int index, ByteBuffer buffer, int length) {
        if (mDecoder == null) {
            return;
        }

		ByteBuffer inputBuffer;
        if (currentSDKVersion >= minSDKVersion) {
			inputBuffer = mDecoder.getInputBuffer(index);
		} else {
			inputBuffer = mDecoder.getInputBuffers()[index];
		}

		((Buffer) inputBuffer).clear();
		// The Buffer casts call the Buffer versions of clear, flip, position and limit. The source
		// is read from position 0 up to length, so the caller's position is ignored, and a length
		// above its capacity throws, which decode turns into -1.
		if (buffer != null && inputBuffer != null) {
			((Buffer) buffer).position(0).limit(length);
			inputBuffer.put(buffer);
			((Buffer) inputBuffer).flip();
		} else {
			((Buffer) inputBuffer).position(0).limit(0);
		}
	}

	private ByteBuffer getOutputBuffer(int index) {
		if (currentSDKVersion >= minSDKVersion) {
			return mDecoder.getOutputBuffer(index);
		} else {
			return mDecoder.getOutputBuffers()[index];
		}
	}

	/**
	 * Queues an empty buffer flagged END_OF_STREAM; the output thread leaves its loop once that
	 * flag comes back on an output buffer. Only IllegalStateException is caught here; other
	 * exceptions reach the caller's catch.
	 */
	private int stopDecoder() {
		synchronized (mDecoderLock) {
			try {
				int inputBufferIndex = mDecoder.dequeueInputBuffer(-1);
				fillInputBuffer(inputBufferIndex, null, 0);

				mDecoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
			} catch (IllegalStateException e) {
				Log.e(TAG, "dequeueOutputBuffer exception:" + e);
			}
		}
		return 0;
	}

	private final class CDecoderRunnable implements Runnable {
		@Override
		public void run() {

			Log.i(TAG, "video hardware decoder output thread running");

			// Guards against a second output thread while one is still looping.
			if (mRunning) {
				Log.e(TAG, "video hardware decoder start again!");
				return;
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			mRunning = true;

			while (mRunning && mStart) {
				int outputBufferIndex = 0;
				try {
					// Blocks with no timeout, so clearing mRunning or mStart takes effect only
					// after the next buffer, format event or exception.
					outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, -1);
					if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
						Log.i(TAG, "android hardware decoder, eos or other!");
						break;
					} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
						Log.i(TAG, "decode output format changed:" + mDecoder.getOutputFormat().toString());
                        // getInteger throws when a key is absent, and the catch below then ends
                        // the thread. Many decoders report no stride: rows are then the width.
                        mWidth = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_WIDTH);
                        mHeight = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
                        mStride = mDecoder.getOutputFormat().containsKey(MediaFormat.KEY_STRIDE) ? mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_STRIDE) : mWidth;
						mGap = 0;
                        mOutputFormat = mDecoder.getOutputFormat().getInteger(MediaFormat.KEY_COLOR_FORMAT);
					} else if (outputBufferIndex >= 0) {
						ByteBuffer buffer = getOutputBuffer(outputBufferIndex);

						// Frames are passed on only while both dimensions are nonzero.
						if (mWidth != 0 && mHeight != 0) {
							on_decode_done(mPtr, buffer, buffer.limit(), mWidth, mHeight, mStride, mGap, mOutputFormat, bufferInfo.presentationTimeUs);
						}

						// Returned without rendering since no surface is configured; unreleased
						// buffers would leave the codec with no free output buffers.
						mDecoder.releaseOutputBuffer(outputBufferIndex, false);
					}
				} catch (Exception e) {
					Log.e(TAG, "dequeueOutputBuffer exception:" + e);
					break;
				}
			}
			Log.i(TAG, "video hardware decoder output thread exit!");
		}
	}

    /**
     * Order matters: end of stream first so the blocked thread wakes and exits, then join, and
     * only then stop and release, because the thread still uses mDecoder until it exits.
     */
    private int stopDecoderAndOutputThread() {
		if (mDecoder != null) {
			try {
				stopDecoder();
			} catch (Exception e) {
				Log.e(TAG, "close:" + e);
			}
		}

		if (mOutputThread != null) {
			try {
				mOutputThread.join();
			} catch (Exception e) {
				Log.e(TAG, "output thread join failed:" + e);
			}
			mOutputThread = null;
		}

        if (mDecoder != null) {
			try {
                mDecoder.stop();
                mDecoder.release();
                mDecoder = null;
            } catch (Exception e) {
                Log.e(TAG, "close:" + e);
                return -1;
            }
        }
        return 0;
    }
    
    /**
     * Also clears mCodecInfo, so start returns -1 until open selects a codec again.
     */
    public int stop() {
		mRunning = false;
		mStart = false;
		// The codec is released below, so a later start needs a new open.
		mInit = false;

		stopDecoderAndOutputThread();

		mMediaFormat = null;
		mCodecInfo = null;
        return 0;
    }
    
    /**
     * Unlike stop, keeps mCodecInfo and mMediaFormat, but start still fails until open because
     * mInit is cleared.
     */
    public int close() {
		mRunning = false;
		mInit = false;
		mStart = false;

        stopDecoderAndOutputThread();
        return 0;
    }
    
	/**
	 * Returns the first decoder in the platform list whose name starts with neither OMX.google nor
	 * OMX.ittiam and whose supported types match mimeType ignoring case; null if none matches.
	 */
	private MediaCodecInfo selectCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			if (codecInfo.isEncoder()) {
				continue;
			}
			if (codecInfo.getName().startsWith("OMX.google") || codecInfo.getName().startsWith("OMX.ittiam")) {
				// 跳过软件解码器
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					Log.i(TAG, "find " + mimeType + " decoder!");
					return codecInfo;
				}
			}
		}
		return null;
	}

	/*! @brief Does the codec support a YUV420 planar or semi-planar color format? */
    private boolean isSupportYUV420P(MediaCodecInfo codecInfo, String mimeType) {
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
		Log.v(TAG, "support color:" + capabilities);
        // Returns true at the first planar or semi-planar entry. Other entries, including the
        // flexible YUV420 format, are logged and skipped, and false is returned if none matches.
        for (int i = 0; i < capabilities.colorFormats.length; i++) {
            int colorFormat = capabilities.colorFormats[i];
            switch (colorFormat) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				Log.v(TAG, "COLOR_FormatYUV420Planar");
				return true;
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
				Log.v(TAG, "COLOR_FormatYUV420SemiPlanar");
				return true;
			default:
				Log.e(TAG, "unknown format:"+colorFormat);
				break;
            }
        }
        return false;
    }
}
