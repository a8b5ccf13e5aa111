package com.gardadex.mediasdk.video.GLUtils.egl;

import android.view.Surface;

/**
 * EGL window surface.
 */
public class WindowSurface extends EglSurfaceBase {

	private boolean mReleaseSurface;
	private Surface mSurface;

	/**
	 * Associates an EGL surface with the native window surface.
	 *
	 * @param eglCore
	 * @param surface
	 * @param releaseSurface release surface when release this EGLSurfaceBase
	 */
	public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
		super(eglCore);
		createSurface(surface);
		mSurface = surface;
		mReleaseSurface = releaseSurface;
	}

	/**
	 * Release the EGL surface.
	 */
	public void release() {
		releaseSurface();
		if (mSurface != null) {
			// The Surface is released only when the caller handed over ownership. In both cases
			// the reference is dropped, so a second release() skips this block.
			if (mReleaseSurface) {
				mSurface.release();
			}

			mSurface = null;
		}
	}
}
