/*
 * Shows a live camera preview in an OpenGL view and hands each camera frame to a video encoder.
 * onResume opens and configures the camera on the caller's thread. The GL thread's renderer then
 * builds an external texture and a SurfaceTexture and posts it through CameraHandler, and
 * handleSetSurfaceTexture attaches it to the camera and starts the preview on the handler's
 * thread. The size setters fill the width and height fields that the renderer reads when it builds
 * its drawer. Failures are mostly posted to the default EventBus as an ERROR RtmpEvent rather than
 * thrown, so callers learn of them from the bus.
 */
package com.lorrora.alleVikLib.rtmp.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import com.lorrora.alleVikLib.PublisherEventBus;
import com.lorrora.alleVikLib.RtmpPublisher;
import com.lorrora.alleVikLib.rtmp.encoder.MediaVideoEncoder;
import com.lorrora.alleVikLib.rtmp.glutils.GLDrawer2D;
import com.lorrora.alleVikLib.rtmp.glutils.SizeDrawer2D;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import logger.Log;

/**
 * This class is derived from {@link GLSurfaceView}. It shows the camera preview
 * and passes the camera frames to the video encoder.
 */
public final class CameraGLView extends GLSurfaceView
{
	private static final String TAG = "RTMP/CameraGLView";

	private static final boolean DEBUG = true;

	private static final int SCALE_STRETCH_FIT = 0;
	private static final int SCALE_KEEP_ASPECT_VIEWPORT = 1;
	private static final int SCALE_KEEP_ASPECT = 2;
	private static final int SCALE_CROP_CENTER = 3;
	private final CameraSurfaceRenderer mRenderer;
	private CameraHandler mCameraHandler = null;

	private int mScaleMode = SCALE_STRETCH_FIT;
	private int mRenderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

	/**
	 * Filled by setPreviewSize, with width and height swapped for rotation 90 or 270, and used to
	 * derive mVideoWidth and mVideoHeight.
	 */
	public int mPreviewWidth;
	public int mPreviewHeight;
	/**
	 * Derived in updatePreviewDisplaySize from the size given to setDisplaySize, fixed to a 16:9
	 * (or 9:16 when rotated) ratio.
	 */
	public int mDisplayWidth16x9;
	public int mDisplayHeight16x9;
	/**
	 * Set by initCameraPreviewSize; setupCamera reads these to pick the camera size, and
	 * initDrawer passes them to the drawer, so they must be set before onResume.
	 */
	public int mCameraWidth;
	public int mCameraHeight;
	public int mVideoWidth;
	public int mVideoHeight;
	int mInputDisplayWidth;
	int mInputDisplayHeight;
	public int mRotation;
	/**
	 * Notified on surface create, change and destroy, and when the camera preview starts; the Ex
	 * list is notified on resume and pause.
	 */
	protected List<SurfaceHandler> mSurfaceHandlers = new ArrayList<SurfaceHandler>();
	protected List<SurfaceHandlerEx> mSurfaceHandlerExs = new ArrayList<SurfaceHandlerEx>();
	/**
	 * Used both to pick the camera fps range and to throttle encoder notifications; the default of
	 * 1 gives a throttle interval of 995 ms.
	 */
	public int mMaxFrameRate = 1;
	public int mVideoBitRate;
	public int mKeyFrameInterval;

	public boolean mEnableAutoFocus;
	private int mCameraId = 0;
	private Camera mCamera;
	public boolean mFlashEnabled;

	/**
	 * constructor
	 * @param context
	 */
	public CameraGLView(final Context context) {
		this(context, null, 0);
	}

	public CameraGLView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * defStyle is not passed on. The handler is built first so the renderer can post the
	 * SurfaceTexture to it. The client version must be set before setRenderer, because
	 * GLSurfaceView fixes its EGL setup once a renderer is set.
	 */
	public CameraGLView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs);
		if (DEBUG)
			Log.d(TAG, "CameraGLView:");

		// Makes GLSurfaceView check for a GL error after each call and log every GL call.
		setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR | GLSurfaceView.DEBUG_LOG_GL_CALLS);
		mCameraHandler = new CameraHandler(this);
		mRenderer = new CameraSurfaceRenderer(this, mCameraHandler);
		setEGLContextClientVersion(2); // GLES 2.0, API >= 8
		setRenderer(mRenderer);
	}

	RtmpPublisher.StreamState mStreamState;

	public void setState(RtmpPublisher.StreamState state) {
		mStreamState = state;
	}

	/**
	 * The contains check keeps a handler from being added twice, so it is never notified twice per
	 * event.
	 */
	public void addSurfaceHandler(SurfaceHandler surfaceHandler) {
		if (mSurfaceHandlers != null) {
			if (!mSurfaceHandlers.contains(surfaceHandler)) {
				mSurfaceHandlers.add(surfaceHandler);
			}
		}
	}

	public void removeSurfaceHandler(SurfaceHandler surfaceHandler) {
		if (mSurfaceHandlers != null) {
			if (mSurfaceHandlers.contains(surfaceHandler)) {
				mSurfaceHandlers.remove(surfaceHandler);
			}
		}
	}

	public void addSurfaceHandlerEx(SurfaceHandlerEx surfaceHandler) {
		if (mSurfaceHandlerExs != null) {
			if (!mSurfaceHandlerExs.contains(surfaceHandler)) {
				mSurfaceHandlerExs.add(surfaceHandler);
			}
		}
	}

	public void removeSurfaceHandlerEx(SurfaceHandlerEx surfaceHandler) {
		if (mSurfaceHandlerExs != null) {
			if (mSurfaceHandlerExs.contains(surfaceHandler)) {
				mSurfaceHandlerExs.remove(surfaceHandler);
			}
		}
	}

	/**
	 * Ex handlers hear of the resume before the GL thread restarts. The camera is opened and
	 * configured here, but its preview starts only after the renderer's onSurfaceCreated has made
	 * a SurfaceTexture and CameraHandler has run handleSetSurfaceTexture.
	 */
	@Override
	public void onResume() {
		if (DEBUG)
		{
			Log.d(TAG, "onResume -- call super.onResume()");
		}
		if (mSurfaceHandlerExs != null && mSurfaceHandlerExs.size() > 0) {
			for (int i = 0; i < mSurfaceHandlerExs.size(); i++) {
				mSurfaceHandlerExs.get(i).onSurfaceResume();
			}
		}
		super.onResume();

		if (DEBUG)
			Log.d(TAG, "onResume -- acquiring camera");
		try {
			openCamera();
			setupCamera();
		} catch (Exception e) {
			Log.e(TAG, "onResume  -- Exception ", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
									"onResume | Ex: " + e.getMessage() ));
		}

		if (DEBUG)
			Log.d(TAG, "onResume complete: " + this);
	}

	/**
	 * Stops and releases the camera after the GL thread is paused, then queues notifyPausing so
	 * the SurfaceTexture is released on the GL thread, which owns it.
	 */
	@Override
	public void onPause()
	{
		if (DEBUG)
			Log.d(TAG, "onPause -- call super.onPause()");
		try {
			if (mSurfaceHandlerExs != null && mSurfaceHandlerExs.size() > 0) {
				for (int i = 0; i < mSurfaceHandlerExs.size(); i++) {
					mSurfaceHandlerExs.get(i).onSurfacePause();
				}
			}
			super.onPause();

			if (DEBUG)
				Log.d(TAG, "onPause -- releasing camera");
			stopPreview();
			releaseCamera();

			this.queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.notifyPausing(false);
				}
			});
		} catch (Exception e) {
			Log.e(TAG, "onPause  -- Exception ", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
							"onPause | Ex: " + e.getMessage() ));
		}

		if (DEBUG)
			Log.d(TAG, "onPause complete");
	}
	
	/**
	 * Clearing the weak reference makes CameraHandler drop any MSG_SET_SURFACE_TEXTURE still
	 * queued, instead of touching this view.
	 */
	private void onDestroy() {
		if (DEBUG)
			Log.d(TAG, "onDestroy");
		if (mCameraHandler != null) {
			// drop the camera handler's reference to this view
			mCameraHandler.invalidateHandler();
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// GLSurfaceView's handling runs first so the GL thread has the surface before the handlers
		// hear of it.
		super.surfaceCreated(holder);
		if (mSurfaceHandlers != null && mSurfaceHandlers.size() > 0) {
			for (int i = 0; i < mSurfaceHandlers.size(); i++) {
				mSurfaceHandlers.get(i).onSurfaceCreated();
			}
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (DEBUG)
			Log.d(TAG, "surfaceChanged format " + format + " w: " + width + " h: " + height);
		super.surfaceChanged(holder, format, width, height);
		if (mSurfaceHandlers != null && mSurfaceHandlers.size() > 0) {
			for (int i = 0; i < mSurfaceHandlers.size(); i++) {
				mSurfaceHandlers.get(i).onSurfaceChanged();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		super.surfaceDestroyed(holder);
		// Releases the camera whenever the surface goes away. Because releaseCamera sets mCamera
		// to null and notifyPausing checks for null, a second onPause from the host skips the
		// camera and texture steps.
		onPause();
		if (mSurfaceHandlers != null && mSurfaceHandlers.size() > 0) {
			for (int i = 0; i < mSurfaceHandlers.size(); i++) {
				mSurfaceHandlers.get(i).onSurfaceDestroyed();
			}
		}
	}

	/**
	 * Opens the first camera whose facing matches. It returns null if none matches or if opening
	 * throws, for example when the device is already in use; the caller owns the returned camera
	 * and must release it.
	 */
	private Camera getCameraByFacing(final int facing) {
		Camera result = null;
		try {
			final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
				Camera.getCameraInfo(i, cameraInfo);
				if (cameraInfo.facing == facing) {
					return Camera.open(i);
				}
			}
		} catch (Exception e) {
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"getCameraByFacing " + (facing == Camera.CameraInfo.CAMERA_FACING_BACK ? "BACK" : "FRONT") + " | Ex: " + e.getMessage() ));
		}
		return result;
	}

	/**
	 * Opens a camera only to read its supported preview sizes, and releases it in finally. The
	 * result is an empty list when no camera of that facing could be opened, and null when reading
	 * the parameters failed.
	 */
	public List<Camera.Size> getSupportedVideoSizes(final int facing) {
		final Camera camera = getCameraByFacing(facing);
		try {
			List<Camera.Size> sizes = new ArrayList<Camera.Size>();
			if (camera != null) {
				sizes = camera.getParameters().getSupportedPreviewSizes();
			}
			return sizes;
		} catch (final Exception e) {
			Log.d(TAG, "getSupportedVideoSizes", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"getSupportedVideoSizes | Ex: " + e.getMessage() ));
		} finally {
			if (camera != null) {
				camera.release();
			}
		}
		return null;
	}
	
    /**
     * Integer division truncates, for example 1280 gives 720 and 1366 gives 12294/16, which is
     * 768.
     */
    public static int getHeight16x9ByWidth(int width) {
        return width * 9 / 16;
    }
    
    /**
     * Gives the width of a 9:16 portrait frame, for example height 1280 gives 720.
     */
    public static int getWidth9x16ByHeight(int height) {
        return height * 9 / 16;
    }

	boolean mIsNexus2 = false;

	/**
	 * For rotation 90 or 270 the sizes are stored swapped, so initCameraPreviewSize(720, 1280, 90)
	 * gives a camera width of 1280 and height of 720. Unlike the other setters, this one does not
	 * recompute the derived sizes.
	 */
	public void initCameraPreviewSize(int w, int h, int r)
	{
		mRotation = r;
		if (mRotation == 90 || mRotation == 270) {
			mCameraWidth = h;
			mCameraHeight = w;
		} else {
			mCameraWidth = w;
			mCameraHeight = h;
		}
	}

	public void setPreviewSize(int w, int h, int r) {
		mRotation = r;
		if (mRotation == 90 || mRotation == 270) {
			mPreviewWidth = h;
			mPreviewHeight = w;
		} else {
			mPreviewWidth = w;
			mPreviewHeight = h;
		}
		updatePreviewDisplaySize();
	}

	boolean flip = true;
	
	public void setDisplaySize(int w, int h, int r) {
		mRotation = r;
		// This exact input sets mIsNexus2, and updatePreviewDisplaySize then lowers mCameraHeight
		// by one, once.
		if (w == 1920 && h == 1200) {
			mIsNexus2 = true;
		}
		if (mRotation == 90 || mRotation == 270) {
			mInputDisplayWidth = h;
			mInputDisplayHeight = w;
		} else {
			mInputDisplayWidth = w;
			mInputDisplayHeight = h;
		}
		updatePreviewDisplaySize();
	}
	
	/**
	 * 1 when rotated by 90 or 270 degrees, else 0
	 */
	public int ORIENTATION = 0;

	/**
	 * Example for rotation 90: setDisplaySize(1080, 1920, 90) stores 1920 by 1080, which gives a
	 * display of 1080*9/16 = 607 by 1080. setPreviewSize(1280, 720, 90) stores 720 by 1280, which
	 * gives a video of 1280*9/16 = 720 by 1280. With rotation 0, a 1920 display width gives a
	 * height of 1080.
	 */
	private void updatePreviewDisplaySize()
	{
		if (mRotation == 90 || mRotation == 270) {
			mDisplayWidth16x9 = getWidth9x16ByHeight(mInputDisplayHeight);
			mDisplayHeight16x9 = mInputDisplayHeight;
			ORIENTATION = 1;
		} else
		{
			mDisplayWidth16x9 = mInputDisplayWidth;
			mDisplayHeight16x9 = getHeight16x9ByWidth(mDisplayWidth16x9);

			ORIENTATION = 0;
		}

		if (mRotation == 90 || mRotation == 270)
		{
			mVideoWidth = getWidth9x16ByHeight(mPreviewHeight);
			mVideoHeight = mPreviewHeight;
		} else
		{
			mVideoWidth = mPreviewWidth;
			mVideoHeight = getHeight16x9ByWidth(mVideoWidth);
		}

		// Clearing flip makes the decrement happen at most once for this view, however often the
		// sizes are updated; a later initCameraPreviewSize call overwrites the adjusted height.
		if(flip && mIsNexus2)
{			flip= false;
			mCameraHeight--;
		}
		Log.d(TAG, "set rotation: " + mRotation
				+ " PreviewSize W: " + mPreviewWidth + " H: " + mPreviewHeight
				+ " DisplaySize W: " + mDisplayWidth16x9 + " H: " + mDisplayHeight16x9
				+ " ==> VideoSize W: " + mVideoWidth + " H: " + mVideoHeight);
	}

	/**
	 * @deprecated Use {@link #setPreviewSize(int, int, int)} instead.
     */
	@Deprecated
	public void setVideoSize(int width, int height, int r)
	{
		setPreviewSize(width, height, r);
	}

	/**
	 * @see android.opengl.GLSurfaceView#onResume()
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(GL10, EGLConfig)
	 */
	public SurfaceTexture getSurfaceTexture() {
		if (DEBUG) Log.d(TAG, "getSurfaceTexture:");
		// Returns null until the renderer's startPreview has run on the GL thread, and again after
		// notifyPausing has released the texture.
		return mRenderer != null ? mRenderer.mSTexture : null;
	}

	/**
	 * Sets the encoder that receives the camera frames.
	 * 
	 * @see android.opengl.GLSurfaceView.Renderer#onSurfaceCreated(GL10, EGLConfig)
	 * @see android.opengl.GLSurfaceView.Renderer#onDrawFrame(GL10)
	 */
	public void setVideoEncoder(final MediaVideoEncoder mediaEncoder)
	{
		try {
			// The view keeps its own copy so handleSetSurfaceTexture can hand the encoder the new
			// texture id each time the preview restarts.
			mRenderer.mVideoEncoder = mediaEncoder;
			mVideoEncoder = mediaEncoder;
			if (DEBUG)
				Log.d(TAG, "setVideoEncoder tex_id=" + mRenderer.mTextureId + ", encoder=" + mRenderer.mVideoEncoder);
			if (mediaEncoder != null) {
				// Queued to the GL thread because eglGetCurrentContext returns that thread's
				// context only there. The lock matches the one onDrawFrame holds while calling the
				// encoder, and the encoder is checked again inside it because it may have been
				// replaced by the time the event runs.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						synchronized (mRenderer) {
							if (mRenderer.mVideoEncoder != null) {
								mRenderer.mVideoEncoder.setEglContext(EGL14.eglGetCurrentContext(), mRenderer.mTextureId);
							}
						}
					}
				});

			}
		} catch (Exception e) {
			Log.e(TAG, "setVideoEncoder  -- Exception ", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"setVideoEncoder | Ex: " + e.getMessage() ));
		}
	}

	/**
	 * select the camera to open
	 */
	public void setCameraFace(final int index) {
		mCameraId = index;
	}

	public void setAutoFocus(boolean autoFocus) {
		mEnableAutoFocus = autoFocus;
	}

	public int getCameraFace() {
		return mCameraId;
	}

	/**
	 * Zero or a negative rate falls back to 24 fps. This takes effect only at the next setupCamera
	 * and renderer startPreview.
	 */
	public void setFrameRate(int maxFrameRate) {
		if (maxFrameRate <= 0) {
			mMaxFrameRate = 24;
		} else {
			mMaxFrameRate = maxFrameRate;
		}
	}

	public void setVideoBitrate(int videoBitRate) {
		mVideoBitRate = videoBitRate;
	}

	public void setKeyFrameInterval(int keyFrameInterval) {
		mKeyFrameInterval = keyFrameInterval;
	}

	MediaVideoEncoder mVideoEncoder = null;

	public void toggleFlash() {
		try {
			// This is the target state. It is stored only after setParameters succeeds, so a
			// failure leaves mFlashEnabled unchanged; errors here are only logged, not posted.
			boolean current = !mFlashEnabled;

			if (mCamera != null) {
				Camera.Parameters params = mCamera.getParameters();
				String fMode = params.getFlashMode();
				// A null flash mode in the parameters means the camera reports no flash support.
				if (null == fMode) {
					Log.d(TAG, "Can't turn the flash on !");
				} else {
					fMode = current ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
					params.setFlashMode(fMode);

					mCamera.setParameters(params);
					mFlashEnabled = current;
				}
			}
		} catch (final Exception e) {
			Log.e(TAG, "Can't turn the flash on !", e);
		}
	}

	/**
	 * Alternates only between camera ids 0 and 1. The open camera is released before the other is
	 * opened, because a camera device can be held only once. The renderer's startPreview is queued
	 * on the GL thread to make a fresh texture, which ends in handleSetSurfaceTexture starting the
	 * new preview.
	 */
	public synchronized void switchCamera() {
		if (DEBUG) Log.d(TAG, "switchCamera");
		stopPreview();
		releaseCamera();
		if (mCameraHandler != null) {
			mCameraId = mCameraId == 0 ? 1 : 0;
			try {
				openCamera();
				setupCamera();
				CameraGLView.this.queueEvent(new Runnable() {
					@Override
					public void run() {
						mRenderer.startPreview(mCameraId);
					}
				});
			} catch (Exception e) {
				Log.e(TAG, "switchCamera  -- could not startPreview. Exception ", e);
				stopPreview();
				releaseCamera();
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"switchCamera | could not startPreview. Exception: " + e.getMessage() ));
			}
		}
	}

	/**
	 * when GLSurface context is soon available.
	 * 
	 * from main thread
	 */
	private void handleSetSurfaceTexture(SurfaceTexture st) {
		try {
			if (DEBUG) Log.d(TAG, "handleSetSurfaceTexture  -- setVideoEncoder");
			setVideoEncoder(mVideoEncoder);
			if (DEBUG) Log.d(TAG, "handleSetSurfaceTexture  -- setPreviewTexture " + st);
			mCamera.setPreviewTexture(st);
			if (DEBUG) Log.d(TAG, "handleSetSurfaceTexture -- startPreview");
			mCamera.startPreview();
			if (mSurfaceHandlers != null && mSurfaceHandlers.size() > 0) {
				for (int i = 0; i < mSurfaceHandlers.size(); i++) {
					mSurfaceHandlers.get(i).onPreviewStarted();
				}
			}
		} catch (final Exception e) {
			Log.e(TAG, "handleSetSurfaceTexture  -- Exception ==> releaseCamera", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"handleSetSurfaceTexture | Ex: " + e.getMessage() ));
			stopPreview();
			releaseCamera();
		}
	}

	public static void chooseFixedPreviewFps(
			final Camera.Parameters parameters,
			final int desiredPreviewFps)
	{
		final List<int[]> supportedPreviewFpsRanges = parameters.getSupportedPreviewFpsRange();
		// Camera fps ranges are scaled by 1000, so 30 fps is compared as 30000.
		int desiredFpsx1000 = desiredPreviewFps * 1000;
		int[] resultFps = null;
		// Example with desired 25 and ranges [15000,15000], [15000,30000], [30000,30000]: only the
		// first has a maximum below 25000, so it is applied; with desired 30 the third is an exact
		// fixed match and is used at once.
		for (int[] entry : supportedPreviewFpsRanges) {
			Log.d(TAG, "entry: " + entry[0] + " - " + entry[1]);
			// a fixed range at the desired fps is used
			if (entry[0] == entry[1] && entry[0] == desiredFpsx1000) {
				parameters.setPreviewFpsRange(entry[0], entry[1]);
				Log.d(TAG, "match for " + desiredPreviewFps + ", using FPS " + entry[0] + " - " + entry[1]);
				return;
			}
			// remember the last range below the desired FPS
			if (entry[1] < desiredFpsx1000) {
				resultFps = entry;
			}
		}
		// With no matching fixed range, the last range whose maximum is below the request is applied, else
		// the first range. An empty list throws.
		if (resultFps == null) {
			resultFps = supportedPreviewFpsRanges.get(0);
		}

		// below the desired fps, or the first range
		parameters.setPreviewFpsRange(resultFps[0], resultFps[1]);
		Log.d(TAG, "Couldn't find match for " + desiredPreviewFps + ", using FPS " + resultFps[0] + " - " + resultFps[1]);
	}

    /**
     * Searches the supported fps ranges for the one closest to the requested value.
     * @return The narrowest range that encloses the requested fps, or the first range.
     */
    private static int[] findClosestEnclosingFpsRange(int expectedFps, List<int[]> fpsRanges) {
        Log.d(TAG, "Searching for closest fps range from " + expectedFps);

        int[] closestRange = fpsRanges.get(0);
        int measure  = Math.abs(closestRange[0] - expectedFps) + Math.abs(closestRange[1] - expectedFps);
        for (int[] range : fpsRanges) {
            if (range[0] <= expectedFps && range[1] >= expectedFps) {
                int curMeasure = Math.abs(range[0] - expectedFps) + Math.abs(range[1] - expectedFps);
                if (curMeasure < measure) {
                    Log.d(TAG, "a better range has been found: w=" + range[0] + ",h=" + range[1]);
                    closestRange = range;
                    measure = curMeasure;
                }
            }
        }
        Log.d(TAG, "The closest fps range is w=" + closestRange[0] + ",h=" + closestRange[1]);
        return closestRange;
    }

	/**
	 * whether the HTC front facing camera class is available for the front camera
	 */
	private boolean isAvailableSprintFFC() {
		try
		{
			if (mCameraId == 1) {
				Class.forName("android.hardware.HtcFrontFacingCamera");
				return true;
			} else {
				return false;
			}
		} catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Any failure on the reflective path falls back to openCameraNormalWay, so the camera field is
	 * always left to that method's checks.
	 */
	private void openCamera() {
		if (isAvailableSprintFFC()) {
			if (DEBUG)
				Log.d(TAG, "openCamera " + (mCameraId == 0 ? "BACK" : "FRONT") + " [started]");
		    try {
				Class c = Class.forName("android.hardware.HtcFrontFacingCamera");
		        Method m = c.getDeclaredMethod("getCamera", (Class[])null);
		        mCamera = (Camera) m.invoke(null, new Object[]{null});
		    } catch (ClassNotFoundException e1) {
		        Log.d(TAG,e1.toString());
				openCameraNormalWay();
		    } catch (NoSuchMethodException e2) {
		        Log.d(TAG,e2.toString());
				openCameraNormalWay();
		    } catch (Exception e3) {
		        Log.d(TAG,e3.toString());
				openCameraNormalWay();
		    }
		} else {
			openCameraNormalWay();
		}
	}

	private void openCameraNormalWay() {
		try {
			// Releases a camera still held, because the same device cannot be opened twice.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}

			// Before Gingerbread only the default camera can be opened, so the front camera is
			// chosen through the camera-id parameter.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				mCamera = Camera.open();
				if (mCamera != null) {
					if (mCameraId == 1)
					{
						Camera.Parameters params = mCamera.getParameters();
						params.set("camera-id", 2);
						mCamera.setParameters(params);
					}
				}
			} else {
				if (DEBUG)
					Log.d(TAG, "openCameraNormalWay " + (mCameraId == 0 ? "BACK" : "FRONT") + " [started]");
				final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
				mCamera = Camera.open(mCameraId);

				// Falls back to the default camera and resets the id to 0, so later switches and
				// setupCamera follow the camera actually opened.
				if (mCamera == null) {
					if (DEBUG)
						Log.d(TAG, "openCameraNormalWay opening default");
					mCamera = Camera.open();
					mCameraId = 0;
				}
			}

			if (mCamera == null) {
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
								"Unable to open camera"));
				return;
			}
		} catch (Exception e) {
			Log.e(TAG, "openCameraNormalWay  -- Exception ==> ReleaseCamera", e);
			stopPreview();
			releaseCamera();
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"openCamera | Ex: " + e.getMessage() ));
		} finally {
			if (DEBUG)
				Log.d(TAG, "openCameraNormalWay [finished]");
		}
	}

	/**
	 * Tells the renderer which camera is open, so it sets the vertical flip for the front camera.
	 * Focus, fps and preview size are collected in one Parameters object and applied together at
	 * the end. A failure in any step releases the camera and posts ERROR.
	 */
	private void setupCamera() {
		try {
			if (DEBUG) Log.d(TAG, "setupCamera [started]");
			if (mCamera != null)
			{
				mRenderer.setCamera(mCameraId);
				final Camera.Parameters params = mCamera.getParameters();
				if (mEnableAutoFocus) {
					List<String> focusModes = params.getSupportedFocusModes();
					if (focusModes != null && focusModes.size() > 0) {
						if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
						} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
							params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
					} else {
						Log.d(TAG, "setupCamera -- Camera does not support auto focus");
					}
				}

				chooseFixedPreviewFps(params, mMaxFrameRate);
				final Camera.Size sz = requestVideoSize(params, mCameraWidth, mCameraHeight);
				Log.d(TAG, "Camere setPreviewSize W:" + sz.width + " H:" +sz.height);
				params.setPreviewSize(sz.width, sz.height);
				// The Camera API accepts only 0, 90, 180 or 270 here; any other value throws and
				// is handled by the catch below.
				mCamera.setDisplayOrientation(mRotation);
				mCamera.setParameters(params);
			} else {
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"Camera is not ready." ));
			}
		} catch (Exception e) {
			Log.e(TAG, "setupCamera  -- Exception ==> ReleaseCamera", e);
			stopPreview();
			releaseCamera();
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"setupCamera | Ex: " + e.getMessage() ));
		} finally {
			if (DEBUG) Log.d(TAG, "setupCamera [finished]");
		}
	}

	/**
	 * When rotated, the target width is h. For example, after initCameraPreviewSize(720, 1280, 90)
	 * it is called with 1280 and 720 and looks for width 720. An exact width match wins; otherwise
	 * the nearest width below the target is used.
	 */
	private Camera.Size requestVideoSize(final Camera.Parameters params, int w, int h) {
		if (mRotation == 90 || mRotation == 270) {
			w = h;
		}
		// Android returns null here when the camera has no separate video sizes, hence the
		// fallback to preview sizes.
		List<Camera.Size> sz_list = params.getSupportedVideoSizes();
		if (sz_list == null) {
			sz_list = params.getSupportedPreviewSizes();
		}
		Camera.Size ret = sz_list.get(0);	
		int closest = 0;
		// Only the first and last widths decide whether the list runs ascending or descending;
		// either way the scan goes from small widths to large. Example with widths 320, 640, 1280,
		// 1920 and a target of 1000: 640 is the last width below it. If no width is at or below
		// the target, index 0 is used.
		if ( sz_list.get(sz_list.size() -1).width > sz_list.get(0).width) {
			for (int idx = 0; idx < sz_list.size(); idx++) {
				Camera.Size s = sz_list.get(idx);
				if (s.width == w) {
					closest = idx;
					ret = s;
					break;
				} else if (s.width < w) {
					closest = idx;
				}
			}
		} else {
			for (int idx = sz_list.size() - 1; idx >= 0 ; idx --) {
				Camera.Size s = sz_list.get(idx);
				if (s.width == w) {
					closest = idx;
					ret = s;
					break;
				} else if (s.width < w) {
					closest = idx;
				}
			}
		}
		ret = sz_list.get(closest);
		return ret;
	}

	/**
	 * Setting the field to null makes repeated calls do nothing, which onPause, switchCamera and
	 * the error paths rely on.
	 */
	private void releaseCamera() {
		if (DEBUG)
			Log.d(TAG, "releaseCamera [started]");
		try{
			if(mCamera != null)
			{
				if (DEBUG)
					Log.d(TAG, "releaseCamera -- mCamera.release()");
				mCamera.release();
				mCamera = null;

				if (DEBUG)
					Log.d(TAG, "releaseCamera [finished]");
				}
			}
		catch(Exception e){
			Log.e(TAG, "releaseCamera  -- Exception ",e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"releaseCamera | Ex: " + e.getMessage() ));
		}
	}

	/**
	 * Stops frames but keeps the device open; releaseCamera must follow to free it.
	 */
	private void stopPreview() {
		if (DEBUG) Log.d(TAG, "stopPreview [started]");
		try
		{
			if(mCamera != null)
			{
				if (DEBUG) Log.d(TAG, "stopPreview -- mCamera.stopPreview()");
				mCamera.stopPreview();
				if (DEBUG) Log.d(TAG, "stopPreview [finished]");
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "stopPreview  -- Exception ", e);
			EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
					"stopPreview | Ex: " + e.getMessage() ));
		}
	}

	/**
	 * Queued to the GL thread because the drawer owns GL objects; call after changing sizes so the
	 * drawer is rebuilt from the new values.
	 */
	public void updateViewport() {
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (mRenderer != null) {
					mRenderer.updateDrawer2D();
				}
			}
		});
    }

	/**
	 * Runs on GLSurfaceView's GL thread except for onFrameAvailable. That callback only sets a
	 * flag, and onDrawFrame acts on it, since updateTexImage must run where the texture's context
	 * is current.
	 */
	private static final class CameraSurfaceRenderer
			implements GLSurfaceView.Renderer,
			SurfaceTexture.OnFrameAvailableListener        // API >= 11
	{
		private String TAG = "RTMP/CamSurRenderer";

		private GLDrawer2D mDrawer;
		public int mTextureId;
		private SurfaceTexture mSTexture;
		/**
		 * Filled from the SurfaceTexture at each new frame; the MVP matrix stays the identity set
		 * in the constructor.
		 */
		private final float[] mStMatrix = new float[16];
		private final float[] mMvpMatrix = new float[16];
		private MediaVideoEncoder mVideoEncoder;
		/**
		 * Volatile because the frame-available callback writes it and the GL thread reads it.
		 */
		private volatile boolean requestUpdateTex = false;
		boolean flip = false;
		CameraGLView mParent;
		public CameraSurfaceRenderer(final CameraGLView parent, CameraHandler cameraHandler) {
			if (DEBUG)
				Log.d(TAG, "CameraSurfaceRenderer:");
			mCameraHandler = cameraHandler;
			mParent = parent;
			Matrix.setIdentityM(mMvpMatrix, 0);
		}

		@Override
		public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
			if (DEBUG) Log.d(TAG, "onSurfaceCreated:");
			// Uses the camera id last given to setCamera, which setupCamera sets when the camera
			// is opened.
			startPreview(mCameraId);
		}

		@Override
		public void onSurfaceChanged(final GL10 unused, final int width, final int height) {
			if (DEBUG)
				Log.d(TAG, String.format("onSurfaceChanged:(%d,%d)", width, height));
		}

/**
 * when GLSurface context is soon destroyed
 */
		public void notifyPausing(final boolean useLock) {
			try {
				if (mSTexture != null) {
					if (DEBUG) Log.d(TAG, "notifyPausing -- releasing SurfaceTexture");
					mSTexture.setOnFrameAvailableListener(null);
					mSTexture.release();
					mSTexture = null;
				}
				if (mDrawer != null) {
					if (DEBUG) Log.d(TAG, "notifyPausing -- releasing mDrawer");
					mDrawer = null;
				}
			} catch (Exception e) {
				Log.e(TAG, "notifyPausing", e);
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"notifyPausing | Ex: " + e.getMessage() ));
			}
		}

		void initDrawer() {
			try	{
				SizeDrawer2D size = GLDrawer2D.calculateSizeDrawer2D(mParent.mCameraWidth, mParent.mCameraHeight,
						mParent.mPreviewWidth, mParent.mPreviewHeight,
						mParent.mVideoWidth, mParent.mVideoHeight,
						mParent.mRotation);
				// If the constructor throws, mDrawer keeps its previous value and the error is
				// posted.
				mDrawer = new GLDrawer2D(size.textureWidth, size.textureHeight, size.cropWidth, size.cropHeight);
				if (mDrawer != null)
					mDrawer.setMatrix(mMvpMatrix, 0);
			} catch (Exception e) {
				Log.e(TAG, "notifyPausing", e);
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"initDrawer | Ex: " + e.getMessage() ));
			}
		}

		public final void updateDrawer2D() {
			try {
				initDrawer();
				// If initDrawer failed and left mDrawer null, this throws, and the exception is
				// posted below.
				mDrawer.setMatrix(mMvpMatrix, 0);
			} catch (Exception e) {
				Log.e(TAG, "updateDrawer2D", e);
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"updateDrawer2D | Ex: " + e.getMessage() ));
			}
		}

		@Override
		public void onFrameAvailable(final SurfaceTexture st) {
			requestUpdateTex = true;
		}

		long elapsedTime = 0;
		long lastTime = 0;
		long now = 0;
		int maxElapsedTime= -1;
		/**
		 * Draws on every call, but pulls a new camera image only when one has arrived. The encoder
		 * is told at most once per maxElapsedTime. Example: at 30 fps the interval is 1000/30 - 5
		 * = 28 ms, so with draws about 16 ms apart roughly every other frame goes to the encoder.
		 * Errors here are posted as INFO, not ERROR.
		 */
		@Override
		public void onDrawFrame(final GL10 unused) {
			try {
				if (mSTexture == null) {
					if (DEBUG) Log.d(TAG, "onDrawFrame [mSTexture = null]");
					return; }
				if (mDrawer == null) {
					if (DEBUG) Log.d(TAG, "onDrawFrame [mDrawer = null]");
					return; }
				if (requestUpdateTex) {
					requestUpdateTex = false;
					// update texture(came from camera)
					mSTexture.updateTexImage();
					// get texture matrix
					mSTexture.getTransformMatrix(mStMatrix);
				}
				// draw to preview screen
				mDrawer.draw(mTextureId, mStMatrix, false);

				now = System.currentTimeMillis();
				elapsedTime = now - lastTime;
				// Before startPreview sets the interval it is -1, and lastTime starts at 0, so the
				// first frames always pass.
				if (elapsedTime >= maxElapsedTime)  {
					// notify to capturing thread that the camera frame is available.
					synchronized (this) {
						if (mVideoEncoder != null) {
							mVideoEncoder.frameAvailableSoon(mTextureId, mStMatrix, mFlipVerticalTexture);
						}
					}
					lastTime = now;
				}
			} catch (Exception e) {
				Log.e(TAG, "onDrawFrame", e);
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.INFO,
				        "onDrawFrame | Ex: " + e.getMessage()));
			}
        }

		/**
		 * Must run on the GL thread, because initTex and glClearColor need the current GL context.
		 * It ends by handing the SurfaceTexture to CameraHandler, whose thread attaches it to the
		 * camera.
		 */
		public void startPreview(int cameraId) {
			try {
				setCamera(cameraId);
				if (DEBUG) Log.d(TAG, "startPreview [started]");
				notifyPausing(true);

				// create texture ID
				mTextureId = GLDrawer2D.initTex();
				// create SurfaceTexture with texture ID.
				mSTexture = new SurfaceTexture(mTextureId);
				mSTexture.setOnFrameAvailableListener(this);
				// clear screen with black
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

				initDrawer();

				// Example: mMaxFrameRate 24 gives 1000/24 - 5 = 36 ms between encoder
				// notifications.
				maxElapsedTime = (1000 / mParent.mMaxFrameRate) - 5;
				mCameraHandler.sendMessage(mCameraHandler.obtainMessage(CameraHandler.MSG_SET_SURFACE_TEXTURE, mSTexture));
				if (DEBUG) Log.d(TAG, "startPreview [finished]");
			} catch (Exception e) {
				Log.e(TAG, "startPreview Exception ", e);
				EventBus.getDefault().post(new PublisherEventBus.RtmpEvent(RtmpPublisher.StreamState.ERROR,
						"startPreview | Ex: " + e.getMessage() ));
			}
		}

		boolean mFlipVerticalTexture = false;
		int mCameraId = 0;
		/**
		 * Only id 1 asks the encoder to flip the texture vertically; any other id leaves it
		 * unflipped.
		 */
		public void setCamera(int cameraId) {
			mCameraId = cameraId;
			if (mCameraId == 1) {
				mFlipVerticalTexture = true;
			} else {
				mFlipVerticalTexture = false;
			}
		}

		private CameraHandler mCameraHandler;
	}

	/**
	 * Built with no Looper argument in the view's constructor, so it runs messages on that
	 * constructing thread's Looper. The weak reference keeps queued messages from holding the
	 * view, and once it is cleared they are dropped; any message other than
	 * MSG_SET_SURFACE_TEXTURE is ignored.
	 */
	static class CameraHandler extends Handler {
		public static final int MSG_SET_SURFACE_TEXTURE = 0;
		private WeakReference<CameraGLView> mWeakParent;

		public CameraHandler(final CameraGLView parent) {
			mWeakParent = new WeakReference<CameraGLView>(parent);
		}

		public void invalidateHandler() {
			if (mWeakParent != null)
				mWeakParent.clear();
		}

		@Override
		public void handleMessage(final Message inputMessage) {
			final int what = inputMessage.what;
			if (DEBUG)
				Log.d(TAG, "CameraHandler [" + this + "]: what="+ what);
			final CameraGLView parent = mWeakParent.get();
			if (parent == null) {
				Log.w(TAG, "CameraHandler.handleMessage: activity is null");
				return;
			}
			switch (what) {
				case MSG_SET_SURFACE_TEXTURE:
					parent.handleSetSurfaceTexture((SurfaceTexture)inputMessage.obj);
					break;
			}
		}
    } 

    /**
     * onPreviewStarted is called from handleSetSurfaceTexture on CameraHandler's thread; the other
     * three are called from the surface callbacks after GLSurfaceView has handled them.
     */
    public interface SurfaceHandler
	{
		void onSurfaceCreated();
		void onSurfaceChanged();
		void onSurfaceDestroyed();
		void onPreviewStarted();
	}

	/**
	 * Both are called before GLSurfaceView's own onResume or onPause runs, and before the camera
	 * is opened or released.
	 */
	public interface SurfaceHandlerEx
	{
		void onSurfaceResume();
		void onSurfacePause();
	}
}
