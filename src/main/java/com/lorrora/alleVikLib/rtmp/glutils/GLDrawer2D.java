package com.lorrora.alleVikLib.rtmp.glutils;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import logger.Log;

/**
 * Draws the camera's external OES texture as a full-viewport quad. Only the centre of the texture
 * with the aspect of the crop size is shown, so a 4:3 camera frame gives a 16:9 picture. Must be
 * built, used and released on a thread with a current GL context.
 */
public class GLDrawer2D {
	private static final boolean DEBUG = true;
	private static final String TAG = "RTMP/GLDrawer2D";

	private static final String VERTEX_SHADER =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute highp vec4 aPosition;\n" +
			"attribute highp vec4 aTextureCoord;\n" +
			"varying highp vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"	gl_Position = uMVPMatrix * aPosition;\n" +
			"	vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}\n";
	private static final String FRAGMENT_SHADER =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES sTexture;\n" +
			"varying highp vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}";

	private static final float[] VERTICES = {1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, -1.0f, -1.0f};
	private static final int VERTEX_NUM = 4;
	private static final int VERTEX_SZ = VERTEX_NUM * 2;

	private final FloatBuffer pVertex;
	private final FloatBuffer pTexCoord;
	private final FloatBuffer pTexCoordFlipped;
	private int hProgram;
	private int maPositionLoc;
	private int maTextureCoordLoc;
	private int muMVPMatrixLoc;
	private int muTexMatrixLoc;
	private final float[] mMvpMatrix = new float[16];

	/**
	 * Works out the texture size and the crop for the camera, preview and video sizes CameraGLView
	 * keeps (all already in display orientation, width and height swapped for 90/270). The texture
	 * is the camera frame; the crop is the largest centred part of it with the aspect of the video
	 * size, or of the preview size while no video size is set.
	 */
	public static SizeDrawer2D calculateSizeDrawer2D(int cameraWidth, int cameraHeight, int previewWidth, int previewHeight,
			int videoWidth, int videoHeight, int rotation) {
		SizeDrawer2D size = new SizeDrawer2D();
		size.textureWidth = cameraWidth;
		size.textureHeight = cameraHeight;
		int aspectWidth = videoWidth, aspectHeight = videoHeight;
		if (aspectWidth <= 0 || aspectHeight <= 0) {
			aspectWidth = previewWidth;
			aspectHeight = previewHeight;
		}
		if (aspectWidth <= 0 || aspectHeight <= 0 || cameraWidth <= 0 || cameraHeight <= 0) {
			size.cropWidth = cameraWidth;
			size.cropHeight = cameraHeight;
		} else if ((long) cameraWidth * aspectHeight > (long) cameraHeight * aspectWidth) {
			// camera wider than the video: cut the sides
			size.cropHeight = cameraHeight;
			size.cropWidth = (int) ((long) cameraHeight * aspectWidth / aspectHeight);
		} else {
			// camera taller than the video: cut top and bottom
			size.cropWidth = cameraWidth;
			size.cropHeight = (int) ((long) cameraWidth * aspectHeight / aspectWidth);
		}
		if (DEBUG) Log.d(TAG, "calculateSizeDrawer2D camera " + cameraWidth + "x" + cameraHeight
				+ " preview " + previewWidth + "x" + previewHeight + " video " + videoWidth + "x" + videoHeight
				+ " rotation " + rotation + " ==> crop " + size.cropWidth + "x" + size.cropHeight);
		return size;
	}

	public GLDrawer2D(int textureWidth, int textureHeight, int cropWidth, int cropHeight) {
		float u = 0, v = 0;
		if (textureWidth > 0 && cropWidth > 0 && cropWidth < textureWidth)
			u = (1.0f - (float) cropWidth / textureWidth) / 2;
		if (textureHeight > 0 && cropHeight > 0 && cropHeight < textureHeight)
			v = (1.0f - (float) cropHeight / textureHeight) / 2;
		// texture coordinates in the same corner order as VERTICES
		float[] texCoord = {1 - u, 1 - v, u, 1 - v, 1 - u, v, u, v};
		float[] texCoordFlipped = {1 - u, v, u, v, 1 - u, 1 - v, u, 1 - v};
		pVertex = toBuffer(VERTICES);
		pTexCoord = toBuffer(texCoord);
		pTexCoordFlipped = toBuffer(texCoordFlipped);

		hProgram = loadShader(VERTEX_SHADER, FRAGMENT_SHADER);
		GLES20.glUseProgram(hProgram);
		maPositionLoc = GLES20.glGetAttribLocation(hProgram, "aPosition");
		maTextureCoordLoc = GLES20.glGetAttribLocation(hProgram, "aTextureCoord");
		muMVPMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uMVPMatrix");
		muTexMatrixLoc = GLES20.glGetUniformLocation(hProgram, "uTexMatrix");
		Matrix.setIdentityM(mMvpMatrix, 0);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0);
		GLES20.glUseProgram(0);
	}

	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(VERTEX_SZ * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values);
		buffer.flip();
		return buffer;
	}

	/**
	 * @param deleteProgram false leaves the program to a context that is already gone
	 */
	public void release(boolean deleteProgram) {
		if (deleteProgram && hProgram >= 0)
			GLES20.glDeleteProgram(hProgram);
		hProgram = -1;
	}

	/**
	 * draw the texture with the texture matrix of its SurfaceTexture, upside down when
	 * flipVertical is set (front camera frames for the encoder)
	 */
	public void draw(int texId, float[] texMatrix, boolean flipVertical) {
		GLES20.glUseProgram(hProgram);
		GLES20.glUniformMatrix4fv(muMVPMatrixLoc, 1, false, mMvpMatrix, 0);
		if (texMatrix != null)
			GLES20.glUniformMatrix4fv(muTexMatrixLoc, 1, false, texMatrix, 0);
		GLES20.glVertexAttribPointer(maPositionLoc, 2, GLES20.GL_FLOAT, false, VERTEX_SZ, pVertex);
		GLES20.glVertexAttribPointer(maTextureCoordLoc, 2, GLES20.GL_FLOAT, false, VERTEX_SZ,
				flipVertical ? pTexCoordFlipped : pTexCoord);
		GLES20.glEnableVertexAttribArray(maPositionLoc);
		GLES20.glEnableVertexAttribArray(maTextureCoordLoc);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texId);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, VERTEX_NUM);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
		GLES20.glUseProgram(0);
	}

	/**
	 * create an external texture for the camera's SurfaceTexture
	 */
	public static int initTex() {
		if (DEBUG) Log.v(TAG, "initTex:");
		final int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
		GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
		return tex[0];
	}

	/**
	 * set the model view projection matrix (16 values from offset)
	 */
	public void setMatrix(float[] matrix, int offset) {
		System.arraycopy(matrix, offset, mMvpMatrix, 0, 16);
	}

	private static int loadShader(String vss, String fss) {
		int vs = compile(GLES20.GL_VERTEX_SHADER, vss);
		int fs = compile(GLES20.GL_FRAGMENT_SHADER, fss);
		if (vs == 0 || fs == 0) {
			return 0;
		}
		int program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vs);
		GLES20.glAttachShader(program, fs);
		GLES20.glLinkProgram(program);
		final int[] linked = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
		if (linked[0] == 0) {
			Log.e(TAG, "Failed to link program: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			program = 0;
		}
		// the shaders stay alive with the program
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);
		return program;
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		final int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e(TAG, "Failed to compile shader: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;
	}
}
