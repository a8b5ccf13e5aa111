/*
 * Plays raw PCM audio through an Android AudioTrack in the call order open, start, render, stop,
 * close. open only records the format and asks AudioTrack for the minimum buffer size. start
 * builds a track from those values and plays it, and render then writes byte buffers into it. The
 * flags mInit and mStart gate each step, and close clears both, so the cycle begins again at open.
 * When AudioCapturer reports echo cancellation support, start joins the capture side's audio
 * session, and switchspk rebuilds a live track on another stream type.
 */
package com.gardadex.mediasdk.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

// 音频渲染   open-->start-->render...-->stop-->close
@SuppressLint("NewApi") public class AudioRender
{

    private static final String TAG = "audioRender";

    private AudioTrack mPlayer = null;

    /**
     * Kept when open gets sampleRate 0; open always overwrites the channel mask and the encoding.
     */
    private int mSampleRate = 44100;
    private int mChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    private int mBitwidthConfig = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Minimum track buffer in bytes, set by open and reused by every track that start and
     * switchspk build.
     */
    private int bufsize = 0;
    private int mStreamType = AudioManager.STREAM_MUSIC
    ;
    private int mModeStream = AudioTrack.MODE_STREAM;

    private boolean mStart = false;
    private boolean mInit = false;

    // 回音消除: 与采集端共用的音频会话
    private int mAudioSessionId = 0;
    final int minSDKVersion = Build.VERSION_CODES.LOLLIPOP;
    final int currentSDKVersion = Build.VERSION.SDK_INT;
    public AudioRender() 
    {

    }

    public int open(int channel, int sampleRate, int bitwidth) 
    {
    	// A repeat open only logs and still returns 0, keeping the format from the first open.
    	if (mInit)
    		Log.e(TAG, "audio render has already open");
    		else
    		{
		    	if (sampleRate != 0)
		    		mSampleRate = sampleRate;
		    	
		    	// Any channel count other than 1 plays as stereo, and any width other than 8 plays
		    	// as 16-bit PCM.
		    	mChannelConfig = (channel == 1) ? AudioFormat.CHANNEL_OUT_FRONT_CENTER : AudioFormat.CHANNEL_OUT_STEREO;
		    	mBitwidthConfig = (bitwidth == 8) ?  AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		    	
		    	Log.i(TAG, "start: sampleRate=" + mSampleRate + " channelConfig=" + mChannelConfig + " audioFormat=" + mBitwidthConfig);
		    	
		    	bufsize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig, mBitwidthConfig);
		    	Log.i(TAG, "open audio render, chs:" + channel + ", samples: " + sampleRate + ", bitwidth: " + bitwidth);	  
		    	
		    	mInit = true;
    		}
    	
    	return 0;
    }
    
    /**
     * Returns -1 when not opened or already started, and 0 once the new track is playing.
     */
    public int start(){
        int ret = -1;       
    	if (!mInit) {
    		Log.e(TAG, "audio render has not open");
    	} else if (mStart) {
            Log.e(TAG, "audio render has already started");
        } else {
            Log.e(TAG, "audio render start");
            // A track left by stop is released before its replacement is built.
            if (mPlayer != null)
                mPlayer.release();
        	if(AudioCapturer.isSupportAec()){ 
        		mAudioSessionId = AudioCapturer.getAudioSessionId();      
    	    	// AUDIO_SESSION_ID_GENERATE means the capturer has no session to share, so the
    	    	// track gets its own.
    	    	if (mAudioSessionId != AudioManager.AUDIO_SESSION_ID_GENERATE)
    	    	{
    				mPlayer = new AudioTrack(mStreamType, mSampleRate,
    						mChannelConfig, mBitwidthConfig, bufsize,
    						mModeStream, mAudioSessionId);
    			}else{
    				mPlayer = new AudioTrack(mStreamType, mSampleRate,
    						mChannelConfig, mBitwidthConfig, bufsize,
    						mModeStream);
    			}
    		}else{
    			mPlayer = new AudioTrack(mStreamType, mSampleRate,
						mChannelConfig, mBitwidthConfig, bufsize,
						mModeStream);
    		}
            
			mPlayer.play();

			
            ret = 0;
            mStart = true;
        }
        
        return ret;
    }

    /**
     * Returns -1 without writing unless started, so frames sent after stop or close are dropped.
     */
    public int render(ByteBuffer buffer, int len) 
    {
    	if (!mStart)
    		return -1;
    	
    	PlayAudio(buffer,len);
    	return 0;
    }

    private void PlayAudio(ByteBuffer buffer, int len) 
    {
        // Resets the buffer window to bytes 0 to len, so every call plays from the start of the
        // buffer.
        if(buffer!=null)
        {
            ((Buffer) buffer).position(0).limit(len);
        }
		if (currentSDKVersion >= minSDKVersion) {
			// With WRITE_NON_BLOCKING the call returns without waiting for room in the track.
			mPlayer.write(buffer, len, AudioTrack.WRITE_NON_BLOCKING);
		} else {
			// 低于5.0(API 21)的版本，先把direct buffer中的数据取到普通byte[]中再写入AudioTrack
			byte[] data = new byte[len];
			buffer.get(data);
			mPlayer.write(data, 0, data.length);
		}
    }
    
    /**
     * Mask 0 selects STREAM_MUSIC and any other value STREAM_VOICE_CALL. Without a track the type
     * is kept for the next start, and with one the rebuild sets mStart even if stop ran before.
     */
    public int switchspk(int mask)
    {
    	Log.i(TAG, "Switch: idx:" + mask);
    	mStreamType = (mask == 0) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;
    	
    	// stop play when switching speaker
    	if (mPlayer != null) {
			// The stream type is fixed when an AudioTrack is built, so switching stops and
			// releases the track and builds a new one without a session id.
			mPlayer.stop();
			mPlayer.release();
			mPlayer = new AudioTrack(mStreamType, mSampleRate, mChannelConfig,
					mBitwidthConfig, bufsize, mModeStream);
			mPlayer.play();
			mStart = true;
		}
		
    	return 0;
    }

    /**
     * Stops the track but keeps it, so a later start releases it before building a new one.
     */
    public int stopPlay(){
    	if (mPlayer != null)
    		mPlayer.stop();
    	return 0;
    }

    public int close(){
    	mInit = false;
    	if (mPlayer != null)
    		mPlayer.release();
        mPlayer = null;
        mStart = false;

    	return 0;
    }
    
    /**
     * After stop, start may run again without another open.
     */
    public int stop()
    {
    	stopPlay();
    	mStart = false;
    	return 0;
    }
    
}
