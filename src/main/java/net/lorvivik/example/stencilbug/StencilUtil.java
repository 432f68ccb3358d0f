/*
 * Static helpers that build a stencil mask and then draw through it. Each pass calls
 * beginCreateStencilMask and prepareInnerStencilMask, draws the mask shapes, calls
 * endCreateStencilMask with a reference count, draws the visible shape, then calls
 * clearStencilMask. Every mask fragment adds one to its pixel's stencil value, and the visible
 * shape appears only where that count equals the reference.
 */
package net.lorvivik.example.stencilbug;

import android.opengl.GLES20;

import net.lorvivik.mygl2.ShaderProgram;

public class StencilUtil {
	private static final String TAG = "StencilBug";
	private static final String SUBTAG = "StencilUtil";
    private static final boolean Debug = BuildConfig.DEBUG && false;
    private static final boolean Verbose = BuildConfig.DEBUG && false;
    private static final boolean Info = BuildConfig.DEBUG && false;
    
	@SuppressWarnings("deprecation")
	public static void beginCreateStencilMask()
    {
    	// Every stencil value is reset to 0 and colour writes are turned off, so mask shapes
    	// change only the stencil buffer.
    	GLES20.glClearStencil(0);
    	GLES20.glClear(GLES20.GL_STENCIL_BUFFER_BIT);
    	GLES20.glEnable(GLES20.GL_STENCIL_TEST);
    	GLES20.glStencilMask(0xff);
    	// With GL_NEVER every fragment fails the depth test, but prepareInnerStencilMask also
    	// increments on depth failure, so the count still rises.
    	if (MainView.mStencilTestDebugged) {
    		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    		GLES20.glDepthFunc(GLES20.GL_NEVER);
    	}
    	GLES20.glColorMask(false, false, false, false);
    	ShaderProgram.setStencilAlpha(0x10);
    }

	@SuppressWarnings("deprecation")
	public static void prepareInnerStencilMask()
    {
    	// Prepare Stencil Buffer before inner painting
    	GLES20.glStencilFunc(GLES20.GL_ALWAYS, 0, 0);
    	// A comparison mask of 0 makes the test always pass whatever the ref; each drawn fragment
    	// increments its pixel.
    	GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_INCR, GLES20.GL_INCR);
    }

	@SuppressWarnings("deprecation")
	public static void endCreateStencilMask(int ref)
    {
    	// Prepare Stencil Buffer after inner painting
    	GLES20.glStencilOp(GLES20.GL_KEEP, GLES20.GL_KEEP, GLES20.GL_KEEP);
    	// Only pixels whose stencil value equals ref pass, and the KEEP ops leave the mask
    	// unchanged during the visible draw.
    	GLES20.glStencilFunc(GLES20.GL_EQUAL, ref, 0xff);
    	GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    	GLES20.glColorMask(true, true, true, true);
    	ShaderProgram.setStencilAlpha(0x00);
    }

	@SuppressWarnings("deprecation")
	public static void clearStencilMask()
	{
		GLES20.glDisable(GLES20.GL_STENCIL_TEST);
		if (MainView.mStencilTestDebugged)
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		// Colour writes are restored here too, so a pass that never reached endCreateStencilMask
		// still leaves colour on.
		GLES20.glColorMask(true, true, true, true);
	}
}
