/*
 * Creates an EGL display, an RGBA8888 OpenGL ES 2 config and a context, in that order, throwing a
 * RuntimeException at the first step that fails. Window surfaces are made with the same display
 * and config, then bound with makeCurrent. release unbinds and tears down the context and display
 * and resets the fields. A null shared context is replaced by EGL_NO_CONTEXT.
 */
package com.gardadex.mediasdk.video.GLUtils.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;

/**
 * EGL display, config and OpenGL ES 2 context, optionally sharing textures with another context.
 */
public final class EglCore {

	private static final String TAG = "EglCore";

	/**
	 * The surfaces must be usable as MediaCodec input.
	 */
	private static final int FLAG_RECORDABLE = 0x01;

	private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
	private EGLConfig mEGLConfig;

	/**
	 * @param sharedContext context whose textures this one may use; null shares nothing.
	 * @param flags 1 (FLAG_RECORDABLE) or 0.
	 */
	public EglCore(EGLContext sharedContext, int flags) {
		if (sharedContext == null) {
			sharedContext = EGL14.EGL_NO_CONTEXT;
		}
		mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEGLDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("unable to get EGL14 display");
		}
		int[] version = new int[2];
		// The major and minor version are written into version[0] and version[1].
		if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
			mEGLDisplay = EGL14.EGL_NO_DISPLAY;
			throw new RuntimeException("unable to initialize EGL14");
		}

		int[] attribList = {
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				// Cut off by an EGL_NONE here when the flag is not set.
				EGLExt.EGL_RECORDABLE_ANDROID, 1,
				EGL14.EGL_NONE
		};
		if ((flags & FLAG_RECORDABLE) == 0) {
			// The list has 13 entries, so index 10 is the EGL_RECORDABLE_ANDROID key. Writing
			// EGL_NONE there ends the list before that key.
			attribList[attribList.length - 3] = EGL14.EGL_NONE;
		}
		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only one matching config is asked for. Zero matches throw as well as a failed call.
		if (!EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0)
				|| numConfigs[0] < 1) {
			throw new RuntimeException("unable to find a RGBA8888 ES2 EGL config");
		}
		mEGLConfig = configs[0];

		int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		mEGLContext = EGL14.eglCreateContext(mEGLDisplay, mEGLConfig, sharedContext, contextAttribs, 0);
		checkEglError("eglCreateContext");
		Log.d(TAG, "EGLContext created, recordable: " + ((flags & FLAG_RECORDABLE) != 0));
	}

	/**
	 * Releases the context and display. Surfaces must be released before.
	 */
	public void release() {
		if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
			// The context is unbound from this thread before it is destroyed.
			EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
					EGL14.EGL_NO_CONTEXT);
			EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
			EGL14.eglReleaseThread();
			EGL14.eglTerminate(mEGLDisplay);
		}
		// The fields are reset even when no display was held, so a second release makes no EGL
		// calls.
		mEGLDisplay = EGL14.EGL_NO_DISPLAY;
		mEGLContext = EGL14.EGL_NO_CONTEXT;
		mEGLConfig = null;
	}

	public void releaseSurface(EGLSurface eglSurface) {
		EGL14.eglDestroySurface(mEGLDisplay, eglSurface);
	}

	/**
	 * @param surface a Surface or SurfaceTexture.
	 */
	public EGLSurface createWindowSurface(Object surface) {
		int[] surfaceAttribs = {EGL14.EGL_NONE};
		EGLSurface eglSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, mEGLConfig, surface,
				surfaceAttribs, 0);
		checkEglError("eglCreateWindowSurface");
		// checkEglError has already thrown on any EGL error before this null test.
		if (eglSurface == null) {
			throw new RuntimeException("surface was null");
		}
		return eglSurface;
	}

	public void makeCurrent(EGLSurface eglSurface) {
		if (!EGL14.eglMakeCurrent(mEGLDisplay, eglSurface, eglSurface, mEGLContext)) {
			throw new RuntimeException("eglMakeCurrent failed");
		}
	}

	/**
	 * A failed swap is returned as false, not thrown.
	 */
	public boolean swapBuffers(EGLSurface eglSurface) {
		return EGL14.eglSwapBuffers(mEGLDisplay, eglSurface);
	}

	private void checkEglError(String msg) {
		int error = EGL14.eglGetError();
		if (error != EGL14.EGL_SUCCESS) {
			throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
		}
	}
}
