/*
 * Runs a dedicated looper thread that owns an EGL context and draws a texture onto a window
 * surface. Callers on other threads use the RenderHandler returned by createHandler, whose public
 * methods only post messages. handleMessage then runs RenderThread's handlers on the render
 * thread, so all GL calls stay on that thread. setEglContext must come first, because draws are
 * skipped until a target surface exists. isValid blocks its caller until the render thread reaches
 * its check message, and release ends the looper, after which the thread frees its GL resources.
 */
package com.lorrora.alleVikLib.rtmp.glutils;

import android.graphics.SurfaceTexture;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;

import de.greenrobot.event.EventBus;

import logger.Log;

/** Render class on the separate thread.
 * receives a texture and draws it on the target surface. */
public final class RenderHandler extends Handler {
	private static final boolean DEBUG = true;
	private static final String TAG = "RTMP/RenderHandler";

	/**
	 * Message codes; each request packs its ints into arg1/arg2 and its object into obj, as draw
	 * and setEglContext show.
	 */
	private static final int MSG_RENDER_SET_GLCONTEXT = 1;
	private static final int MSG_RENDER_DRAW = 2;
	private static final int MSG_CHECK_VALID = 3;
	private static final int MSG_RENDER_QUIT = 9;

	private final Object mSync = new Object();
	private EGLContext mShard_context;
	private boolean mIsRecordable;
	private Object mSurface;
	private int mTexId = -1;
	private float[] mTexMatrix;
	private int mRequestDraw;
	private boolean mRequestRelease;
	private boolean mRequestSetEglContext;
	boolean mFlipVerticalTexture;

	/**
	 * Starts a new RenderThread and blocks in getHandler until that thread has built its handler
	 * inside run, so the returned handler is bound to the render thread's looper.
	 */
	public static final RenderHandler createHandler(final String name, int camera_width, int camera_height, int previewWidth, int previewHeight, int videoWidth, int videoHeight, int rotation) {
		if (DEBUG) Log.d(TAG, "create RenderHandler ---> "+name);
		final RenderThread thread = new RenderThread(name, camera_width, camera_height,previewWidth, previewHeight,videoWidth, videoHeight,rotation);
		thread.start();
		return thread.getHandler();
	}

	private RenderHandler(final RenderThread thread) {
		if (DEBUG) Log.i(TAG, "RenderHandler:");
		mThread = thread;
		mFlipVerticalTexture = false;
	}

	/**
	 * request to draw on drawing surface
	 */
	public final void draw(final int tex_id, final float[] tex_matrix, boolean flipVerticalTexture) {
		// The flip flag travels as arg2 (1 or 0) and the matrix as obj; handleDraw decodes them on
		// the render thread.
		sendMessage(obtainMessage(MSG_RENDER_DRAW, tex_id, flipVerticalTexture ? 1 :0, tex_matrix));
	}

	/**
	 * set EGLContext to share texture
	 */
	public final void setEglContext(EGLContext shared_context, final int tex_id, final Object surface, final boolean isRecordable) {
		if (DEBUG) Log.i(TAG, "RenderHandler:setEglContext:");
		// Unsupported window types are rejected on the caller's thread before anything is queued,
		// so the render thread only receives the three accepted kinds.
		if (!(surface instanceof Surface) && !(surface instanceof SurfaceTexture) && !(surface instanceof SurfaceHolder))
			throw new RuntimeException("unsupported window type:" + surface);
		mTexId = tex_id;
		// Context and surface are bundled in ContextParams because a Message has a single obj
		// slot.
		sendMessage(obtainMessage(MSG_RENDER_SET_GLCONTEXT, tex_id, isRecordable ? 1 : 0, new ContextParams(shared_context, surface)));
	}

	@Override
	public final void handleMessage(final Message msg) {
		switch (msg.what) {
		case MSG_RENDER_DRAW:
			mThread.handleDraw(msg.arg1, msg.arg2, (float[]) msg.obj);
			break;
		case MSG_RENDER_SET_GLCONTEXT:
			ContextParams params = (ContextParams)msg.obj;
			mThread.handleSetEglContext(params.shared_context, params.surface, msg.arg1, msg.arg2 != 0);
			break;
		case MSG_CHECK_VALID:
			// Notifying under mThread.mSync wakes the caller waiting in isValid; since messages
			// run in order, every request queued before the check has already been handled.
			synchronized (mThread.mSync) {
				mThread.mSync.notify();
			}
			break;

		case MSG_RENDER_QUIT:
			// Ends Looper.loop in RenderThread.run, which then releases the GL resources on this
			// same thread.
			Looper.myLooper().quit();
			break;

		default:
			super.handleMessage(msg);
		}
	}
	
	/**
	 * waits until the render thread has handled the queued messages,
	 * then reports whether its surface is valid.
	 */
	public boolean isValid() {
		boolean ret = false;
		// The lock is taken before the check message is sent, so the render thread cannot notify
		// before this thread is waiting.
		synchronized (mThread.mSync){
			sendEmptyMessage(MSG_CHECK_VALID);
			try {
				mThread.mSync.wait();
			} catch (InterruptedException e){
				
			}
			// mSurface stays null until a Surface or SurfaceTexture target is set, and for a
			// SurfaceHolder target, so those cases report false.
			if (mThread.mSurface != null){
				ret = mThread.mSurface.isValid();
			} else {
				ret = false;
			}
			
		}
		return ret;
	}

	/**
	 * request to quit render thread
	 */
	public final void release() {
		if (DEBUG) Log.i(TAG, "release:");
		// Dropping pending context and draw requests lets the quit message be handled without
		// first drawing queued frames.
		removeMessages(MSG_RENDER_SET_GLCONTEXT);
		removeMessages(MSG_RENDER_DRAW);
		sendEmptyMessage(MSG_RENDER_QUIT);
	}
	
	private RenderThread mThread;

	/**
	 * drawing thread class. does not start inside constructor.
	 * called RenderHandler#createHandler() to start this thread
	 */
	private static final class RenderThread extends Thread {
		private static final String TAG_THREAD = "RTMP/RenderThread";
		
		/**
		 * Guards mSurface and mHandler, which other threads read through getHandler and isValid.
		 */
		private final Object mSync = new Object();
		private Surface mSurface;
		private RenderHandler mHandler;
		private EGLBase mEgl;
		private EGLBase.EglSurface mTargetSurface;
		private GLDrawer2D mDrawer;
		private int mPreviewWidth,mPreviewHeight,mVideoWidth,mVideoHeight,mCameraWidth,mCameraHeight,mRotation;

		public RenderThread(final String name, int camera_width, int camera_height,int previewWidth, int previewHeight,int videoWidth, int videoHeight,int rotation) {
			super(name);
			mPreviewWidth =previewWidth;
			mPreviewHeight =previewHeight;
			mVideoWidth =videoWidth;
			mVideoHeight =videoHeight;
			mRotation=rotation;
			mCameraWidth=camera_width;
			mCameraHeight=camera_height;
		}

		public final RenderHandler getHandler() {
			synchronized (mSync) {
				if (mHandler == null) {
					// wait for starting of thread because mHandler will be set inside of run method.
					try {
						mSync.wait();
					} catch (final InterruptedException e) {
					}
				}
			}
			return mHandler;
		}

		boolean isCamera16x9 ()
		{
			// Integer arithmetic: at rotation 0 or 180, a 1920x1080 camera gives 1920*9/16 = 1080
			// and counts as 16:9; at 90 or 270 width and height swap roles, so 1080x1920
			// qualifies. Any other rotation value gives false.
			if (((mRotation ==90 || mRotation ==270) && (mCameraHeight *9/16==mCameraWidth)) ||((mRotation ==0 ||mRotation ==180) && (mCameraWidth *9/16==mCameraHeight)))
				return true;
			else
				return false;
		}

		boolean isPreview16x9 ()
		{
			// Same test as isCamera16x9, applied to the preview size.
			if (((mRotation ==90 || mRotation ==270) && (mPreviewHeight *9/16==mPreviewWidth)) ||((mRotation ==0 ||mRotation ==180) && (mPreviewWidth *9/16==mPreviewHeight)))
				return true;
			else
				return false;
		}

		public final void handleSetEglContext(EGLContext shared_context, Object surface, int tex_id, boolean isRecordable) {
			if (DEBUG) Log.i(TAG_THREAD, "setEglContext tex_id:"+tex_id);
			try {
				// Tears down any previous drawer, surface and EGL context first, so a repeated
				// call replaces the earlier target instead of keeping both.
				release();
				synchronized (mSync) {
					if (surface instanceof Surface) {
						mSurface = (Surface) surface;
					}
					else if (surface instanceof SurfaceTexture) {
						mSurface = new Surface((SurfaceTexture) surface);
					}
					else {
						mSurface = null;
					}
				}
				// shared_context is handed to EGLBase so that the texture named by tex_id can be
				// drawn from this thread's context.
				mEgl = new EGLBase(shared_context, false, isRecordable);
				mTargetSurface = mEgl.createFromSurface(surface);
				mTargetSurface.makeCurrent();
				// Texture and crop sizes come from the camera, preview and video sizes plus
				// rotation.
				SizeDrawer2D drawer2D = GLDrawer2D.calculateSizeDrawer2D(mCameraWidth,mCameraHeight,mPreviewWidth,mPreviewHeight,mVideoWidth,mVideoHeight,mRotation);
				mDrawer = new GLDrawer2D(drawer2D.textureWidth,drawer2D.textureHeight,drawer2D.cropWidth,drawer2D.cropHeight);

			} catch (Exception e){
				// Setup failures are posted as an ERROR stream event instead of propagating, so
				// the looper keeps running.
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR, "internalPrepare | Ex: " + e.getMessage()));
			}
		}

		public void handleDraw(int texId, int flipVerticalTexture, float[] texMatrix) {
			// Draws are ignored for negative texture ids and while no target surface exists; the
			// surface is made current before each draw and swapped after it, presenting one frame
			// per request.
			if (texId >= 0 && mTargetSurface != null) {
				mTargetSurface.makeCurrent();
				mDrawer.draw(texId, texMatrix,flipVerticalTexture !=0);
				mTargetSurface.swap();
			}
		}

		@Override
		public final void run() {
			if (DEBUG) Log.d(TAG_THREAD, "started");
			// Looper.prepare must precede creating the handler, because the handler binds to this
			// thread's looper.
			Looper.prepare();
			synchronized (mSync) {
				mHandler = new RenderHandler(this);
				mSync.notify();
			}
			Looper.loop();
			if (DEBUG) Log.d(TAG_THREAD, "finishing");
			// Runs after quit, on the thread that owns the EGL context.
			release();
			synchronized (mSync) {
				mHandler = null;
			}
			if (DEBUG) Log.d(TAG_THREAD, "finished");
		}

		/**
		 * helper method to release all resources
		 */
		private final void release() {
			if (DEBUG) Log.d(TAG_THREAD, "release:");
			if (mDrawer != null) {
				mDrawer.release(true);
				mDrawer = null;
			}
			// Cleared under mSync so isValid sees null once the target is torn down.
			synchronized (mSync) {
				mSurface = null;
			}
			if (mTargetSurface != null) {
				// Clears the target to opaque black before it is released.
				clear();
				mTargetSurface.release();
				mTargetSurface = null;
			}
			if (mEgl != null) {
				mEgl.release();
				mEgl = null;
			}
		}

		/**
		 * clear drawing surface
		 */
		private final void clear() {
			if (DEBUG) Log.d(TAG_THREAD, "clear:");
			if (mTargetSurface != null)
				mTargetSurface.makeCurrent();
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		}
	}

	/**
	 * Carries the shared context and surface through a message's obj field.
	 */
	private static final class ContextParams {
		final EGLContext shared_context;
		final Object surface;
		public ContextParams(EGLContext shared_context, Object surface) {
			this.shared_context = shared_context;
			this.surface = surface;
		}
	}

}
