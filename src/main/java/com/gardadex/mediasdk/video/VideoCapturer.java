/*
 * Wraps a camera backend chosen by platform level: the legacy camera API below Lollipop and
 * Camera2 from Lollipop on, each built with the same native pointer. open only records size and
 * frame rate and passes them to the backend while not capturing; start and stop set and clear the
 * capturing flag around the backend calls. setVideoStragey tears down the current backend and
 * builds a fresh one, reapplying the stored parameters. Every other method returns 0, false or
 * null when no backend exists.
 */
package com.gardadex.mediasdk.video;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.Log;

import com.gardadex.mediasdk.video.CaptureUtils.CameraOperation;
import com.gardadex.mediasdk.video.camera.CameraCapturer;
import com.gardadex.mediasdk.video.camera.Camera2Capture;

public class VideoCapturer
{
	public static final String TAG = "cameraOperation";
	protected long       mptr     =  0;
	private CameraOperation cameraOperation;
	/**
	 * Set by start and cleared by stop; while it is true, open leaves the stored parameters and
	 * the backend untouched.
	 */
	private boolean capturing = false;
	private int width = 0;
	private int height = 0;
	/**
	 * Default rate. The constructor hands 0x0 at 15 fps to the backend until open supplies real
	 * values.
	 */
	private int fps = 15;

	public VideoCapturer(long ptr) {
		Log.d(TAG, "create capturer, cptr:" + ptr);

		this.mptr        = ptr;
		this.capturing   = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
	            Log.v(TAG, "use camera api\n");
		    this.cameraOperation = new CameraCapturer(mptr);
		} else {
	            Log.v(TAG, "use camera2 api\n");
		    this.cameraOperation = new Camera2Capture(mptr);
		}
		this.cameraOperation.setCaptureParams(width, height, fps);
	}

	public int open(int width, int height, int fps) {
	    if (cameraOperation != null && !capturing) {
	        this.width = width;
		this.height = height;
		this.fps = fps;
		this.cameraOperation.setCaptureParams(width, height, fps);
	    }
	    return 0;
	}

	public int setVideoStragey(int video_strategy) {
	    if (this.cameraOperation == null) {
	        return 0;
	    }

	    // The old backend is stopped and closed before it is dropped, so two backends never hold
	    // the camera at once.
	    this.cameraOperation.stop();
	    this.cameraOperation.close();
	    this.cameraOperation = null;
		// Example: strategy 2 on API 21 gives Camera2. Strategy 2 on API 19, or any other strategy
		// on any level, gives the legacy API.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && video_strategy == 2) {
			Log.v(TAG, "use camera2 api\n");
			this.cameraOperation = new Camera2Capture(mptr);
		} else {
			Log.v(TAG, "use camera api\n");
			this.cameraOperation = new CameraCapturer(mptr);
		}
		this.cameraOperation.setCaptureParams(this.width, this.height, this.fps);

		// The result is whatever the new backend's setStrategy returns.
		return this.cameraOperation.setStrategy(video_strategy);
	}

	public int start(int cameraIndex) {
			Log.d(TAG, "start: ");

			if (cameraOperation == null) {
					return 0;
			}
			capturing = true;
			return cameraOperation.start(cameraIndex);
	}

	public int switchFlash(boolean on) {
		if (cameraOperation == null) {
			return 0;
		}
		return cameraOperation.switchFlash(on);
	}

	public int stop() {
		if (cameraOperation == null) {
			return 0;
		}
		capturing = false;
		return cameraOperation.stop();
	}

	public int close() {
		if (cameraOperation == null) {
			return 0;
		}
		return cameraOperation.close();
	}

	public int height() {
		if (cameraOperation == null) {
			return 0;
		}
		return cameraOperation.getCaptureHeight();
	}

	public int width() {
		if (cameraOperation == null) {
			return 0;
		}
		return cameraOperation.getCaptureWidth();
	}

	public SurfaceTexture surfacetexture() {
		if (cameraOperation == null) {
			return null;
		}
		return cameraOperation.getSurfaceTexture();
	}

	public boolean beUpdateSurfacetexture() {
		if (cameraOperation == null) {
			return false;
		}
		return cameraOperation.hasNewSurfaceTexture();
	}
}
