package net.lorvivik.mygl2;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;

/**
 * A linked vertex and fragment shader pair, with the locations of the attributes and uniforms
 * that GLPoly4Tex feeds.
 */
public class ShaderProgram {
	private static final String TAG = "MyGL2";
	private static final String SUBTAG = "ShaderProgram";

	/** Alpha below which the alpha-test shader discards, 0 to 1; shared by every program. */
	private static float mTestAlpha = 0.0f;

	private int mScrWidth;
	private int mScrHeight;
	private int mProgram;
	private int mPosLoc;
	private int mTexCoordLoc;
	private int mScrSizeLoc;
	private int mTexSizeLoc;
	private int mMvpMatLoc;
	private int mTexUnitIdLoc;
	private int mTestAlphaLoc;

	public ShaderProgram(int w, int h)
	{
		mScrWidth = w;
		mScrHeight = h;
	}

	/** Sets the alpha, 0 to 255, that every later draw passes as u_testAlpha. */
	public static void setStencilAlpha(int alpha)
	{
		// 255 gives 1.0, and 16 gives about 0.063.
		mTestAlpha = alpha / 255.0f;
	}

	public boolean attachProgram(String vsh, String fsh)
	{
		int[] status = new int[1];
		int vs = loadShader(GLES20.GL_VERTEX_SHADER, vsh);
		int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fsh);

		// A failed shader is 0 here, which glDeleteShader ignores, so this frees only the shader
		// that compiled.
		if (vs == 0 || fs == 0) {
			GLES20.glDeleteShader(vs);
			GLES20.glDeleteShader(fs);
			return false;
		}
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vs);
		GLES20.glAttachShader(mProgram, fs);
		GLES20.glLinkProgram(mProgram);
		// The shaders go with the program from here on.
		GLES20.glDeleteShader(vs);
		GLES20.glDeleteShader(fs);
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		// On a failed link the program is deleted and mProgram returns to 0.
		if (status[0] == 0) {
			Log.e(TAG, SUBTAG + ": attachProgram(): failed: link: "
					+ GLES20.glGetProgramInfoLog(mProgram));
			detachProgram();
			return false;
		}

		// A name the shaders lack gives -1, and GL ignores uniform calls at location -1.
		mPosLoc = GLES20.glGetAttribLocation(mProgram, "a_pos");
		mTexCoordLoc = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
		mScrSizeLoc = GLES20.glGetUniformLocation(mProgram, "u_scrSize");
		mTexSizeLoc = GLES20.glGetUniformLocation(mProgram, "u_texSize");
		mMvpMatLoc = GLES20.glGetUniformLocation(mProgram, "u_mvpMat");
		mTexUnitIdLoc = GLES20.glGetUniformLocation(mProgram, "u_texUnitId");
		mTestAlphaLoc = GLES20.glGetUniformLocation(mProgram, "u_testAlpha");
		return true;
	}

	public void detachProgram()
	{
		GLES20.glDeleteProgram(mProgram);
		// 0 means no program, so use() after this binds none.
		mProgram = 0;
	}

	/**
	 * Makes this the current program and feeds it one draw: vertices interleave x, y, s, t, with
	 * the texture coordinates in texels of a texture of texWidth by texHeight.
	 */
	void use(FloatBuffer vertices, int texWidth, int texHeight, float[] mvpMat)
	{
		GLES20.glUseProgram(mProgram);
		// A stride of 16 bytes is one x, y, s, t vertex; position 2 starts the texture coordinates
		// 8 bytes in.
		vertices.position(0);
		GLES20.glVertexAttribPointer(mPosLoc, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(mPosLoc);
		vertices.position(2);
		GLES20.glVertexAttribPointer(mTexCoordLoc, 2, GLES20.GL_FLOAT, false, 16, vertices);
		GLES20.glEnableVertexAttribArray(mTexCoordLoc);
		GLES20.glUniform2f(mScrSizeLoc, mScrWidth, mScrHeight);
		GLES20.glUniform2f(mTexSizeLoc, texWidth, texHeight);
		GLES20.glUniformMatrix4fv(mMvpMatLoc, 1, false, mvpMat, 0);
		// Texture unit 0 matches the GL_TEXTURE0 that GLPoly4Tex activates before drawing.
		GLES20.glUniform1i(mTexUnitIdLoc, 0);
		GLES20.glUniform1f(mTestAlphaLoc, mTestAlpha);
	}

	private static int loadShader(int type, String src)
	{
		int[] status = new int[1];
		int shader = GLES20.glCreateShader(type);

		GLES20.glShaderSource(shader, src);
		GLES20.glCompileShader(shader);
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, SUBTAG + ": loadShader(): failed: compile: "
					+ GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
