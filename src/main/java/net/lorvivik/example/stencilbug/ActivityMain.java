/*
 * Hosts a single MainView with 8-bit colour, no alpha or depth bits and an 8-bit stencil buffer,
 * and passes pause and resume on to it. The options menu does one of two things. It can flip
 * MainView.mStencilTestDebugged, a static flag that StencilUtil reads on every mask pass. It can
 * also open an about dialog, whose button launches a view intent for the contact URI.
 */
package net.lorvivik.example.stencilbug;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class ActivityMain extends Activity{
	private static final String TAG = "StencilBug";
	private static final String SUBTAG = "ActivityMain";
    private static final boolean Debug = BuildConfig.DEBUG && false;
    private static final boolean Verbose = BuildConfig.DEBUG && false;
    private static final boolean Info = BuildConfig.DEBUG && false;
	
	private MainView mView;
	/**
	 * Gives the anonymous click listener and showAbout a reference to this activity.
	 */
	private Activity me;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		me = this;
		
		// The MainView constructor names these arguments as red, green, blue, alpha, depth and
		// stencil sizes.
		mView = new MainView(this, 8, 8, 8, 0, 0, 8);
		setContentView(mView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mView != null)
			mView.onResume();
	}

	@Override
	protected void onPause() {
		// The view pauses before the activity's own pause, the reverse of onResume, where it
		// resumes after.
		if (mView != null)
			mView.onPause();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_test1:
			setDebugged();
			return true;
		case R.id.menu_about:
			showAbout();
			return true;
		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void setDebugged() {
		
		// Flips the static flag without asking for a redraw; the new value takes effect at the
		// next StencilUtil.beginCreateStencilMask call.
		MainView.mStencilTestDebugged = (MainView.mStencilTestDebugged ? false : true);
	}

	public void showAbout() {
		String appVersion = null;
		PackageManager pm;
		
		pm = getPackageManager();
	    try {
	        PackageInfo info = pm.getPackageInfo(me.getPackageName(), 0);
	        appVersion = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        // If the lookup fails, appVersion stays null and the string concatenation below shows
	        // "Version null".
	        e.printStackTrace();
	    }
	    
		AlertDialog.Builder bldr = new AlertDialog.Builder(me);
		bldr.setTitle(me.getString(R.string.app_name));
		bldr.setMessage(
				"Version " + appVersion + "\n"
				+ me.getString(R.string.copyright));
		bldr.setPositiveButton(R.string.contact_uri_text, onContactClick);
		bldr.setIcon(R.drawable.ic_launcher);
		bldr.create().show();
	}
    
	private final DialogInterface.OnClickListener onContactClick =
			new DialogInterface.OnClickListener() {
		// Parses the contact_uri string and sends it with ACTION_VIEW, so the system picks a
		// handler for its scheme.
		public void onClick(DialogInterface dialog, int item) {
			@SuppressWarnings("static-access")
			String url = me.getString(R.string.contact_uri);
			Intent myIntent = new Intent();
			myIntent.setAction(Intent.ACTION_VIEW);
			myIntent.setData(Uri.parse(url));
			me.startActivity(myIntent);
		}
	};
}
