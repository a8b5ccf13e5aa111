package com.gardadex.mediasdk.video.GLUtils.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * Common base class for EGL surfaces.
 */
public class EglSurfaceBase {

	protected EglCore mEglCore;

	protected int mWidth = -1;
	protected int mHeight = -1;

	private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

	/**
	 * Constructs EglSurfaceBase bound to the given EGL core.
	 *
	 * @param eglCore
	 */
	protected EglSurfaceBase(EglCore eglCore) {
		mEglCore = eglCore;
	}

	/**
	 * Creates a window surface.
	 *
	 * @param surface the native window object passed to the EGL core.
	 */
	public void createSurface(Object surface) {
		// EGL_NO_SURFACE means no surface yet. A second create before releaseSurface() throws
		// instead of replacing the first surface.
		if (eglSurface != EGL14.EGL_NO_SURFACE) {
			throw new IllegalStateException("surface already created");
		}
		eglSurface = mEglCore.createWindowSurface(surface);
	}

	public void releaseSurface() {
		mEglCore.releaseSurface(eglSurface);
		// Going back to EGL_NO_SURFACE lets createSurface() run again. Width and height go back to
		// -1, the unknown-size value.
		eglSurface = EGL14.EGL_NO_SURFACE;
		mHeight = mWidth = -1;
	}

	/**
	 * Makes this surface current.
	 */
	public void makeCurrent() {
		mEglCore.makeCurrent(eglSurface);
	}

	/**
	 * Swaps buffers to publish the current frame; logs a warning on failure.
	 */
	public boolean swapBuffers() {
		boolean result = mEglCore.swapBuffers(eglSurface);
		if (!result) {
			Log.d("EglSurfaceBase", "WARNING: swapBuffers() failed");
		}
		return result;
	}
}
