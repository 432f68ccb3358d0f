package net.lorvivik.mygl2;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bitmap as a texture on a quad of its size in pixels, centred on the origin, moved, turned
 * and scaled by its public fields on each draw.
 */
public class GLPoly4Tex {
	/**
	 * Vertical move in the same units as the vertices, pixels, applied after the turn and scale.
	 */
	public float mOffsetY = 0.0f;
	/** Degrees about the z axis. */
	public float mAngle = 0.0f;
	public float mMagX = 1.0f;
	public float mMagY = 1.0f;
	public ShaderProgram mShaderProgram;

	private int mTexId;
	private int mWidth;
	private int mHeight;
	private FloatBuffer mVertices;
	private final float[] mMvpMat = new float[16];

	public GLPoly4Tex(Bitmap bmp, ShaderProgram sp)
	{
		int[] tex = new int[1];
		mWidth = bmp.getWidth();
		mHeight = bmp.getHeight();
		// Half sizes centre the quad on the origin: a 64 by 32 bitmap spans x from -32 to 32 and y
		// from -16 to 16.
		float x = mWidth / 2.0f;
		float y = mHeight / 2.0f;
		// x, y, s, t for a triangle strip; s and t in texels.
		float[] v = {
			-x, -y, 0, 0,
			x, -y, mWidth, 0,
			-x, y, 0, mHeight,
			x, y, mWidth, mHeight,
		};

		mShaderProgram = sp;
		// A direct buffer in native byte order so GL can read it: 16 floats of 4 bytes each.
		mVertices = ByteBuffer.allocateDirect(v.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// This leaves the position at the end; use() sets it again before each attribute pointer.
		mVertices.put(v);

		GLES20.glGenTextures(1, tex, 0);
		mTexId = tex[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexId);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// Uploads to the texture bound above, so the bind must come first.
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
	}

	public void draw()
	{
		// Built as translate, rotate, scale, so a vertex is scaled first, then turned, then moved;
		// reordering these calls changes the result.
		Matrix.setIdentityM(mMvpMat, 0);
		Matrix.translateM(mMvpMat, 0, 0.0f, mOffsetY, 0.0f);
		Matrix.rotateM(mMvpMat, 0, mAngle, 0.0f, 0.0f, 1.0f);
		Matrix.scaleM(mMvpMat, 0, mMagX, mMagY, 1.0f);
		mShaderProgram.use(mVertices, mWidth, mHeight, mMvpMat);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexId);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	public void dispose()
	{
		GLES20.glDeleteTextures(1, new int[] { mTexId }, 0);
	}
}
