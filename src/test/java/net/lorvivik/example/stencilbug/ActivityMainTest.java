/*
 * Robolectric tests of the activity's start and menus. Startup must put a MainView first in the
 * content view, asking for an OpenGL ES 2 context with no depth buffer and an 8-bit stencil. The
 * first menu item must toggle a static debug flag on MainView, and the about item must open a
 * dialog whose positive button starts a VIEW intent for the contact URI. Each test builds a fresh
 * activity with setup(), which takes it through create, start and resume.
 */
package net.lorvivik.example.stencilbug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void startShowsMainViewWithAnEightBitStencil()
	{
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The cast fails the test if the first content child is not a MainView.
		MainView view = (MainView) content.getChildAt(0);
		// The context version and config chooser are private fields of GLSurfaceView, so they are
		// read by reflection; getField fails if a field name does not match.
		Object chooser = ReflectionHelpers.getField(view, "mEGLConfigChooser");

		assertEquals(2, (int) ReflectionHelpers.getField(view, "mEGLContextClientVersion"));
		assertEquals(0, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
		assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
	}

	@Test
	public void test1MenuItemFlipsTheStencilDebugFlag()
	{
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// RoboMenu gives onCreateOptionsMenu a real menu to fill, so the item order can be
		// checked.
		Menu menu = new RoboMenu(activity);

		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(R.id.menu_test1, menu.getItem(0).getItemId());
		assertEquals(R.id.menu_about, menu.getItem(1).getItemId());
		// The item must toggle: the flag reads true after one click and false after a second, so
		// it must start false.
		shadowOf(activity).clickMenuItem(R.id.menu_test1);
		assertTrue(MainView.mStencilTestDebugged);
		shadowOf(activity).clickMenuItem(R.id.menu_test1);
		assertFalse(MainView.mStencilTestDebugged);
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheContactUri()
	{
		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
		assertEquals("Version 1.0\n" + activity.getString(R.string.copyright),
				shadowOf(dialog).getMessage().toString());
		assertEquals(R.drawable.ic_launcher, shadowOf(dialog).getIconId());
		assertEquals(activity.getString(R.string.contact_uri_text),
				dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// idle() runs any work the click queued on the main looper, so the started intent is
		// recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(R.string.contact_uri)), intent.getData());
	}
}
