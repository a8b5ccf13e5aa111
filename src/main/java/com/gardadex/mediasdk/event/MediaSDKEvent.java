/*
 * Receives SDK event codes through onMediaSDKEvent, logs each one and keeps the text from
 * MediaSDKImpl.MediaSDKType in content. The constructor keeps the given ptr, takes the application
 * context and starts a dedicated HandlerThread with a Handler on its looper. onMediaSDKEvent
 * itself runs on the caller's thread.
 */
package com.gardadex.mediasdk.event;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.gardadex.mediasdk.MediaSDKImpl;
import com.gardadex.mediasdk.application.MediaSdkApplication;

public final class MediaSDKEvent
{

	private final static String TAG = "MediaSDKEvent";
	
	private long	ptr = 0L;
	private Handler mHandler = null;
	private HandlerThread mHandlerThread = null;
	private Context context;	
	
	private String content = "";
	
	MediaSDKEvent(long ptr)
	{	
		this.ptr = ptr;	
		context = MediaSdkApplication.getContext();
        if (null == mHandlerThread) 
        {
            mHandlerThread = new HandlerThread(TAG);
            mHandlerThread.start();
        } else if (!mHandlerThread.isAlive()) 
        {
            mHandlerThread.start();
        } 
        mHandler = new Handler(mHandlerThread.getLooper());
	}
		
	/**
	 * Always returns 0, and each call replaces the stored content.
	 */
	int onMediaSDKEvent(final int event)
	{
		Log.i(TAG,"OnMediaSDKEvent: " + event);
		
		content = MediaSDKImpl.MediaSDKType(event);

		return 0;
	}


	
}
