package com.gardadex.mediasdk;

import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;

final class MediaSDKJni extends SDKObject {
	

	/**
	 * Static, so every instance shares it and each create() overwrites it. setVideoStragey() sends
	 * a value to native code without updating this field.
	 */
	public static int mVideoStragey = 0;
	
	/**
	 * Receives the four event forwards below. If the constructor was given null, those forwards
	 * throw NullPointerException.
	 */
	private MediaSDKImpl context = null;
	
	public MediaSDKJni(MediaSDKImpl ctx) {
		context = ctx;
		Log.e("MediaSDKJni", "sdk index:" + mSDKIdx);
	}
	public void create(int type, int streamid, String devtoken)
	{
		// Native create gets both the device level and LOLLIPOP (API 21), and the same comparison
		// then picks the strategy. For example, API 19 gives 1 and API 28 gives 2.
		int sdkVer = Build.VERSION.SDK_INT;
		create(mSDKIdx, type, streamid, devtoken, Build.VERSION_CODES.LOLLIPOP, sdkVer);

		if (sdkVer < Build.VERSION_CODES.LOLLIPOP) {
			mVideoStragey = 1;
		} else {
			mVideoStragey = 2;
		}
		// Sent only after native create has run for this index.
		set_video_stragey(mSDKIdx, mVideoStragey);
	}
	public void destroy()
	{
		destroy(mSDKIdx);
	}
	void setVideoParams(int quality, int peak, int resolution, int framerate, int idr, int fps, int rotate, SurfaceView remoteView)
	{
		set_video_params(mSDKIdx, quality, peak, resolution, framerate, idr, fps, rotate, remoteView);
	}
	void setAudioParams(boolean echoCancel, int channels, int sampleRate, int bitDepth, int frameDuration, int outSampleRate)
	{
		set_audio_params(mSDKIdx, echoCancel, channels, sampleRate, bitDepth, frameDuration, outSampleRate);
	}
	void setRemoteView(int uid, SurfaceView remoteView)
	{
		set_remote_view(mSDKIdx, uid, remoteView);
	}
	int enableCamera(boolean enable)
	{
		return enable_camera(mSDKIdx, enable);
	}

	void setLandscape(boolean landscape)
	{
		set_landscape_mode(mSDKIdx, landscape);
	}
	int switchCamera(int camera)
	{
		return switch_camera(mSDKIdx, camera);
	}
	int setFullScreen(boolean full)
	{
		return set_full_screen(mSDKIdx, full);
	}
	int switchFlash(boolean flashlight)
	{
		return switch_flash(mSDKIdx, flashlight);
	}
	int setVideoStragey(int stragey)
	{
		return set_video_stragey(mSDKIdx, stragey);
	}
	int switchSpeaker(int type)
	{
		return switch_speaker(mSDKIdx, type);
	}
	int setBeauty(int type, int beauty, int bright)
	{
		return setBeauty(mSDKIdx, type, beauty, bright);
	}
	int enableMicrophone(boolean enable)
	{
		return enable_microphone(mSDKIdx, enable);
	}
	int enableAudioPlay(boolean enable)
	{
		return enable_audioPlay(mSDKIdx, enable);
	}
	int setVideoBirateRange(int min, int max) 
	{
		return set_video_birate_range(mSDKIdx, min, max);
	}
	int setNetStatisticsInterval(int interval)
	{
		return set_net_statistics_interval(mSDKIdx, interval);
	}
	int setVolume(int volume)
    {
        return set_volume(mSDKIdx, volume);
    }
	int getVolume()
    {
        return get_volume(mSDKIdx);
    }
	int enableAutoReconnect(boolean enable) 
	{
		return enable_auto_reconnect(mSDKIdx, enable);
	}
	
	/**
	 * Returns -1 without a native call if ips or ports is null or empty, or if either port is 0.
	 * A null ext is replaced by an empty string, so native start_udp never receives a null ext.
	 */
	int startUDP(int localPort, int remotePort, String ext, int[] ips, short[][] ports)
	{
        int nRet = -1;
		if (ips != null && ports != null && ips.length != 0 && ports.length != 0 && localPort != 0 && remotePort != 0)
		{
			if (ext == null)
			{
				ext = "";
			}

			nRet = start_udp(mSDKIdx, localPort, remotePort, ext, ips, ports);
		}
		return nRet;
	}
	int stopUDP()
	{
		return stop_udp(mSDKIdx);
	}
	int startRTMP(String url, boolean publish, int timeout)
	{
		// A null url returns -1 without a native call. An empty string is still forwarded, and
		// timeout is passed through unchanged.
		int nRet = -1;
		if (url != null)
		{
			Log.v("jsmith", "start rtmp:" + url + ", publish:" + publish);
			nRet = start_rtmp(mSDKIdx, url, publish, timeout);
		}
		return nRet;
	}
	/**
	 * Returns 0 without touching native code, and mediatype is ignored. In this class, streaming
	 * is started through startUDP or startRTMP instead.
	 */
	public int start(int mediatype) {
		return 0;
	}
	public int stop() {
		return stop(mSDKIdx);
	}
	
	
	/**
	 * Event entry points: each one hands its arguments straight to the MediaSDKImpl context, on
	 * whatever thread invoked it.
	 */
	public void onSDKEvent(int code)
	{
		context.dispatchSDKEvent(code);
	}
	
	public void OnVideoStrageyChanged(int stragey) 
	{
		context.dispatchVideoStragey(stragey);
	}
	
	public void OnRemoteEvent(int uid, int code) 
	{
		context.dispatchRemoteEvent(uid, code);
	}
	
	public void OnNetStatistics(int tx, int rx) 
	{
		context.dispatchNetStatistics(tx, rx);
	}
	
	/**
	 * Only logs. Native destroy for this index runs only when destroy() is called explicitly.
	 */
	@Override
	public void finalize()
	{
		Log.v("MediaSDKJNI", "deconstructor");
	}
	private native int create(long token, int type, int streamid, String devtoken, int minver, int ver);
	private native void destroy(long token);
	
	private native int stop(long token);
	
	private native void set_video_params(long token, int quality, int peak, int resolution, int framerate, int idr, int fps, int rotate, SurfaceView remoteView);
	private native void set_audio_params(long token, boolean enablecancel, int digitalGain, int analogGain, int noiseGate, int snr, int noicesuppression);
	private native void set_remote_view(long token, int uid, SurfaceView remoteView);
	
	private native int switch_camera(long token, int camera);
	private native int set_full_screen(long token, boolean full);
	private native int switch_flash(long token, boolean flashlight);
	private native int set_video_stragey(long token, int stragey);
	private native int switch_speaker(long token, int type);
	private native int setBeauty(long token, int bright, int resolution, int framerate);

	private native int enable_camera(long token, boolean enable);
	private native int enable_microphone(long token, boolean enable);
	private native int enable_audioPlay(long token, boolean enable);
    private native void set_landscape_mode(long token, boolean beLandscape);

	private native int set_video_birate_range(long token, int min, int max);
	private native int set_net_statistics_interval(long token, int intervalms);
	private native int set_volume(long token, int volume);
	private native int get_volume(long token);
	private native int enable_auto_reconnect(long token, boolean enable);
	

	private native int start_rtmp(long token, String url, boolean host_view, int audio_only);
	private native int start_udp(long token, int localPort, int remotePort, String ext, int[] bitrate, short[][] ip);
	private native int stop_udp(long token);

    /**
     * Static, so it can be called without an instance or an SDK index.
     */
    public static native void set_log_level(int level);
}
