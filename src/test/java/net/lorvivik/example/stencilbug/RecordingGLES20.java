/*
 * Records the GL calls the tests check into sCalls and forces compile or link status to fail on
 * request. A draw record is built from state that earlier calls leave in static fields.
 * glUseProgram stores the program, glUniform1f the last float uniform, and glUniformMatrix4fv the
 * turn, so each draw reports the values set most recently. Every field is static and shared
 * between threads, which is why the lists are synchronized and why the tests reset them before
 * each test.
 */
package net.lorvivik.example.stencilbug;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Test helper: Robolectric's GLES20 stand-in, recording the calls that the tests check. Each draw
 * is recorded with its program, u_testAlpha and the turn of u_mvpMat in whole degrees.
 */
@Implements(GLES20.class)
public class RecordingGLES20 extends ShadowGLES20 {
	static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Program ids in creation order, so index 0 is the first program created.
	 */
	static final List<Integer> sPrograms = Collections.synchronizedList(new ArrayList<Integer>());
	static boolean sCompileFails;
	static boolean sLinkFails;
	private static int sProgram;
	private static float sTestAlpha;
	private static long sAngle;

	private static void record(String call)
	{
		// GLSurfaceView names its render thread starting with GLThread; the suffix lets tests tell
		// where a call ran.
		sCalls.add(call + (Thread.currentThread().getName().startsWith("GLThread") ? " on GL thread" : ""));
	}

	@Implementation
	protected static int glCreateProgram()
	{
		int program = ShadowGLES20.glCreateProgram();
		sPrograms.add(program);
		return program;
	}

	@Implementation
	protected static void glGetShaderiv(int shader, int pname, int[] params, int offset)
	{
		ShadowGLES20.glGetShaderiv(shader, pname, params, offset);
		// Forcing status 0 after the real query makes the caller take its failure path.
		if (sCompileFails)
			params[offset] = 0;
	}

	@Implementation
	protected static void glGetProgramiv(int program, int pname, int[] params, int offset)
	{
		ShadowGLES20.glGetProgramiv(program, pname, params, offset);
		if (sLinkFails)
			params[offset] = 0;
	}

	@Implementation
	protected static void glGenTextures(int n, int[] textures, int offset)
	{
		ShadowGLES20.glGenTextures(n, textures, offset);
		record("genTexture");
	}

	@Implementation
	protected static void glDeleteTextures(int n, int[] textures, int offset)
	{
		record("deleteTexture");
	}

	@Implementation
	protected static void glDeleteProgram(int program)
	{
		record("deleteProgram");
	}

	@Implementation
	protected static void glUseProgram(int program)
	{
		sProgram = program;
	}

	@Implementation
	protected static void glUniform1f(int location, float x)
	{
		// ShaderProgram.use makes its only glUniform1f call for u_testAlpha, so every float
		// recorded here is that value.
		sTestAlpha = x;
	}

	@Implementation
	protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset)
	{
		// The matrix is translate, then rotate about z, then scale, so in column-major order
		// element 0 is cos·magX and element 1 is sin·magX. With magX positive, atan2 gives the
		// turn: a 90-degree turn gives (0, 1), which reads 90. Rounding to whole degrees makes a
		// 0.4-degree turn read 0.
		sAngle = Math.round(Math.toDegrees(Math.atan2(value[offset + 1], value[offset])));
	}

	@Implementation
	protected static void glStencilFunc(int func, int ref, int mask)
	{
		// Only equality tests are recorded; other stencil functions leave no trace.
		if (func == GLES20.GL_EQUAL)
			record("ref " + ref);
	}

	@Implementation
	protected static void glDrawArrays(int mode, int first, int count)
	{
		// For example, "draw 2 0.0 4" is program 2, alpha 0.0 and a 4-degree turn.
		record("draw " + sProgram + " " + sTestAlpha + " " + sAngle);
	}
}
