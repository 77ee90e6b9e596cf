/*
 * Sets up EGL for one render thread: the constructor gets and initialises the default display,
 * picks one RGBA8888 config for GLES 2, optionally with a 16-bit depth buffer and the recordable
 * flag, and creates a context sharing objects with sharedContext. EglSurface wraps a window
 * surface on that display and config; makeCurrent binds it with the context so drawing goes to it,
 * and swap shows the frame. Surfaces must be released before the EGLBase, since its release resets
 * the display they use.
 */
package com.lorrora.alleVikLib.rtmp.glutils;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import logger.Log;

/**
 * EGL14 display, config and GLES 2 context for a render thread. The context shares its objects
 * (the camera texture) with the given context. Window surfaces for a Surface, SurfaceTexture or
 * SurfaceHolder are made with createFromSurface.
 */
public class EGLBase {
	private static final boolean DEBUG = true;
	private static final String TAG = "RTMP/EGLBase";

	/**
	 * Attribute of the EGL_ANDROID_recordable extension, which EGL14 has no constant for; it asks
	 * for a config whose surfaces a video encoder's input Surface can take.
	 */
	private static final int EGL_RECORDABLE_ANDROID = 0x3142;

	private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
	private EGLConfig mEglConfig;
	private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;

	/**
	 * a window surface of this context
	 */
	public static class EglSurface {
		private final EGLBase mEgl;
		private EGLSurface mEglSurface;

		EglSurface(EGLBase egl, Object surface) {
			mEgl = egl;
			final int[] surfaceAttribs = {EGL14.EGL_NONE};
			mEglSurface = EGL14.eglCreateWindowSurface(egl.mEglDisplay, egl.mEglConfig, surface, surfaceAttribs, 0);
			// Failure throws with the EGL error in hex, so no EglSurface exists without a created
			// surface.
			if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE) {
				throw new RuntimeException("eglCreateWindowSurface failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
			}
		}

		public void makeCurrent() {
			if (!EGL14.eglMakeCurrent(mEgl.mEglDisplay, mEglSurface, mEglSurface, mEgl.mEglContext))
				Log.w(TAG, "eglMakeCurrent failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}

		public void swap() {
			if (!EGL14.eglSwapBuffers(mEgl.mEglDisplay, mEglSurface))
				Log.w(TAG, "eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}

		public void release() {
			if (DEBUG) Log.d(TAG, "EglSurface release:");
			// Unbinds first so the surface is not current while it is destroyed; this also unbinds
			// the context from the calling thread.
			EGL14.eglMakeCurrent(mEgl.mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (mEglSurface != null && mEglSurface != EGL14.EGL_NO_SURFACE)
				EGL14.eglDestroySurface(mEgl.mEglDisplay, mEglSurface);
			// Reset so a second release destroys nothing.
			mEglSurface = EGL14.EGL_NO_SURFACE;
		}
	}

	public EGLBase(EGLContext sharedContext, boolean withDepthBuffer, boolean isRecordable) {
		if (DEBUG) Log.d(TAG, "EGLBase: depth " + withDepthBuffer + " recordable " + isRecordable);
		mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
		if (mEglDisplay == EGL14.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}
		final int[] version = new int[2];
		// Major and minor version land in version[0] and version[1].
		if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
			throw new RuntimeException("eglInitialize failed");
		}
		// When isRecordable is false, the EGL_NONE in that slot ends the list, so the trailing 1
		// is ignored.
		final int[] attribs = {
				EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
				EGL14.EGL_RED_SIZE, 8,
				EGL14.EGL_GREEN_SIZE, 8,
				EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8,
				EGL14.EGL_DEPTH_SIZE, withDepthBuffer ? 16 : 0,
				isRecordable ? EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1,
				EGL14.EGL_NONE};
		final EGLConfig[] configs = new EGLConfig[1];
		final int[] numConfigs = new int[1];
		// Only one config is asked for and the first match is used; no match throws.
		if (!EGL14.eglChooseConfig(mEglDisplay, attribs, 0, configs, 0, configs.length, numConfigs, 0) || numConfigs[0] <= 0) {
			throw new RuntimeException("eglChooseConfig failed");
		}
		mEglConfig = configs[0];
		final int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
		mEglContext = EGL14.eglCreateContext(mEglDisplay, mEglConfig,
				sharedContext != null ? sharedContext : EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
		if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
			throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
		}
	}

	/**
	 * @param surface Surface, SurfaceTexture or SurfaceHolder
	 */
	public EglSurface createFromSurface(Object surface) {
		return new EglSurface(this, surface);
	}

	/**
	 * destroys the context; the display stays initialised for the other contexts of the process
	 */
	public void release() {
		if (DEBUG) Log.d(TAG, "release:");
		if (mEglDisplay != EGL14.EGL_NO_DISPLAY) {
			// The context is unbound before it is destroyed, and eglReleaseThread frees this
			// thread's EGL state.
			EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
			if (mEglContext != EGL14.EGL_NO_CONTEXT)
				EGL14.eglDestroyContext(mEglDisplay, mEglContext);
			EGL14.eglReleaseThread();
		}
		// Reset so calling release again does nothing.
		mEglContext = EGL14.EGL_NO_CONTEXT;
		mEglDisplay = EGL14.EGL_NO_DISPLAY;
	}
}
