/*
 * Connects this SurfaceView's surface lifecycle to a native peer. Native code calls registerNative
 * with a nonzero handle, which stores it and attaches the holder callback; a zero handle detaches
 * the callback. Each surface callback forwards to the matching native method only while a handle
 * is stored, and holds m_lock so that registration and forwarding never interleave. Native code
 * fetches the drawing Surface through getSurface.
 */
package com.gardadex.mediasdk.video;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class EGLRender extends SurfaceView {

	private final String TAG = "jelgrender";
	/**
	 * Guards m_jni and the recorded size; each holder callback and registerNative take it.
	 */
	private Object m_lock;
	/**
	 * Native handle passed in by registerNative; 0 means no peer, and the callbacks then forward
	 * nothing.
	 */
	private long m_jni;
	private int mSurfaceW ;
	private int mSurfaceH;

	public EGLRender(Context context) {
		super(context);

		m_lock = new Object();
		m_jni = 0;
		mSurfaceW = 0;
		mSurfaceH = 0;
	}

	public EGLRender(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EGLRender(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public EGLRender(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		m_lock = new Object();
		m_jni = 0;
		mSurfaceW = 0;
		mSurfaceH = 0;
	}

	private native void onSurfaceCreated(long ref);
	private native void onSurfaceChanged(long ref, int w, int h);
	private native void onSurfaceDestroyed(long ref);
	SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceCreated(SurfaceHolder surfaceHolder) {
			Log.v(TAG, "surfaceCreated");

			synchronized (m_lock) {
				if(m_jni != 0) {
					onSurfaceCreated(m_jni);
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			Log.v(TAG, "surfaceChanged:fmt:" + format + ", size:" + width + "x" + height);

			synchronized (m_lock) {
				// Forwards only on a real size change. Example: from the initial 0x0, a change to
				// 1280x720 forwards, and a repeated 1280x720 does not. The size is recorded even
				// when no handle is set.
				if(m_jni != 0  && (mSurfaceW != width || mSurfaceH != height)) {
					onSurfaceChanged(m_jni, width, height);
				}

				Log.v(TAG, "size changed:" + mSurfaceW + "x" + mSurfaceH + " -> " + width + "x" + height);
				mSurfaceW = width;
				mSurfaceH = height;
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
			Log.v(TAG, "surfaceDestroyed");

			synchronized (m_lock) {
				if(m_jni != 0) {
					onSurfaceDestroyed(m_jni);
				}
			}
		}
	};

	// Called from native code
	@SuppressWarnings("unused")
	private void registerNative(long na) {
		synchronized (m_lock) {
			Log.i(TAG,"registerNative:" + na);

			m_jni = na;
			if (na != 0) {
				// The callback is attached only while a handle is set, so surface events before
				// registration never reach it.
				getHolder().addCallback(mCallback);
			} else {
				getHolder().removeCallback(mCallback);
			}
		}
	}

	// Called from native code
	@SuppressWarnings("unused")
	private Surface getSurface() {
		return getHolder().getSurface();
	}
}
