package net.lorvivik.mygl2;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView that is its own renderer: the GL window opens when the surface gets a size,
 * each frame calls onFrame(), and the window closes on the GL thread before a pause takes the
 * context away.
 */
public class MyGL2View extends GLSurfaceView implements GLSurfaceView.Renderer {
	private boolean mWindowOpened = false;

	public MyGL2View(Context context,
			int r, int g, int b, int a, int depth, int stencil)
	{
		super(context);
		setEGLContextClientVersion(2);
		setEGLConfigChooser(r, g, b, a, depth, stencil);
		setRenderer(this);
	}

	public void onPause()
	{
		// Queued before super.onPause() so closeWindow runs on the GL thread before the pause
		// takes the context away.
		queueEvent(new Runnable() {
			public void run() {
				closeWindow();
			}
		});
		super.onPause();
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	public void onSurfaceChanged(GL10 gl, int w, int h)
	{
		// A new size arrives with the window still open, so close it first and each onOpenWindow
		// gets one onCloseWindow.
		closeWindow();
		onOpenWindow(w, h);
		mWindowOpened = true;
	}

	public void onDrawFrame(GL10 gl)
	{
		onFrame();
	}

	private void closeWindow()
	{
		if (mWindowOpened) {
			// Cleared first, so a second closeWindow before the next open does nothing.
			mWindowOpened = false;
			onCloseWindow();
		}
	}

	public void onOpenWindow(int w, int h)
	{
		GLES20.glViewport(0, 0, w, h);
	}

	public void onCloseWindow()
	{
	}

	public void onFrame()
	{
	}
}
