/*
 * Drives MainView's renderer callbacks by hand and checks the calls RecordingGLES20 records. It
 * covers the draws and stencil references of two frames, the release of textures and programs when
 * the window reopens or the activity pauses, and a shader failure stopping setup. setUp resets the
 * recorder's static lists and failure switches before each test, because they are static and would
 * otherwise carry over from earlier tests.
 */
package net.lorvivik.example.stencilbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.lorvivik.mygl2.ShaderProgram;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Robolectric creates no GL surface, so these tests play its part by calling the view's renderer
 * callbacks; RecordingGLES20 records what reaches GL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class MainViewTest {
	private final ActivityController<ActivityMain> mController =
			Robolectric.buildActivity(ActivityMain.class);
	private MainView mView;

	@Before
	public void setUp()
	{
		RecordingGLES20.sCalls.clear();
		RecordingGLES20.sPrograms.clear();
		RecordingGLES20.sCompileFails = false;
		RecordingGLES20.sLinkFails = false;
		ViewGroup content = mController.setup().get().findViewById(android.R.id.content);
		mView = (MainView) content.getChildAt(0);
	}

	/**
	 * onSurfaceChanged is what opens the window, so it creates the programs and textures that the
	 * tests read back.
	 */
	private void openWindow()
	{
		mView.onSurfaceCreated(null, null);
		mView.onSurfaceChanged(null, 480, 800);
	}

	private List<String> calls()
	{
		// The copy is made under the list's own lock while the GL thread may still be appending to
		// it.
		synchronized (RecordingGLES20.sCalls) {
			return new ArrayList<String>(RecordingGLES20.sCalls);
		}
	}

	@Test
	public void framesDrawTheThreeStencilPasses()
	{
		openWindow();
		// The first program created is the plain one, and its draws carry u_testAlpha 0.0. The
		// second is the alpha-test program, whose draws carry 16 / 255, about 0.0627. The angle is
		// appended to each expected string.
		String mask = "draw " + RecordingGLES20.sPrograms.get(1) + " " + 16 / 255.0f + " ";
		String plain = "draw " + RecordingGLES20.sPrograms.get(0) + " 0.0 ";
		RecordingGLES20.sCalls.clear();

		mView.onDrawFrame(null);
		mView.onDrawFrame(null);
		// Each frame has three passes, and each ends with a GL_EQUAL stencil reference and a plain
		// draw; the third pass draws two masks and tests for 2. From one frame to the next, the
		// 1-degree turns become 2 and the 4-degree turn becomes 8.
		assertEquals(Arrays.asList(
				mask + 1, "ref 0", plain + 0, mask + 0, "ref 0", plain + 1,
				mask + 0, mask + 1, "ref 2", plain + 4,
				mask + 2, "ref 0", plain + 0, mask + 0, "ref 0", plain + 2,
				mask + 0, mask + 2, "ref 2", plain + 8), calls());
	}

	@Test
	public void pauseReleasesOnTheGLThreadAndResumeBuildsAgain() throws InterruptedException
	{
		openWindow();
		// A new size closes the open window before it opens again.
		mView.onSurfaceChanged(null, 800, 480);
		// Three deleted textures and two deleted programs show how much the first open made.
		assertEquals(3, Collections.frequency(calls(), "deleteTexture"));
		assertEquals(2, Collections.frequency(calls(), "deleteProgram"));
		RecordingGLES20.sCalls.clear();

		mController.pause();
		// The release runs on another thread, so the test polls up to 500 times at 10 ms, about 5
		// s, until the five deletions arrive. Their GL-thread suffix proves they ran through
		// queueEvent.
		for (int i = 0; i < 500 && calls().size() < 5; i++)
			Thread.sleep(10);
		assertEquals(3, Collections.frequency(calls(), "deleteTexture on GL thread"));
		assertEquals(2, Collections.frequency(calls(), "deleteProgram on GL thread"));

		mController.resume();
		RecordingGLES20.sCalls.clear();
		openWindow();
		mView.onDrawFrame(null);
		// One frame after reopening must find three new textures and all three passes, counted by
		// their stencil references.
		assertEquals(3, Collections.frequency(calls(), "genTexture"));
		assertEquals(3, Collections.frequency(calls(), "ref 0") + Collections.frequency(calls(), "ref 2"));
	}

	@Test
	public void aShaderThatFailsStopsSetup()
	{
		RecordingGLES20.sCompileFails = true;
		assertFalse(mView.setupGraphics(480, 800));
		assertEquals(0, Collections.frequency(calls(), "genTexture"));

		RecordingGLES20.sCompileFails = false;
		RecordingGLES20.sLinkFails = true;
		// When linking fails, the only recorded call is the program's deletion: the two compiled
		// shaders go through glDeleteShader, which is not recorded.
		assertFalse(new ShaderProgram(480, 800).attachProgram("", ""));
		assertEquals(Arrays.asList("deleteProgram"), calls());
	}
}
