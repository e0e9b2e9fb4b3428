/*
 * Finds the launcher activity through PackageManager with the same MAIN/LAUNCHER intent Android
 * uses, instead of naming a class, and launches it through its full lifecycle. It checks that the
 * first child of the content view is a Cocos2dxGLSurfaceView. It then reads the view's EGL config
 * chooser reflectively to confirm an 8-bit stencil buffer and a 16-bit depth buffer.
 */
package com.jalromex.mmm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// Starts the app as Android does: the manifest's launcher activity, showing the game's GL view
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherActivityShowsTheGameView() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.jalromex.mmm");
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		// asSubclass throws ClassCastException if the resolved launcher class is not an Activity.
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);

		Activity game = Robolectric.buildActivity(type, main).setup().get();

		ViewGroup content = game.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		// mEGLConfigChooser is GLSurfaceView's private field and is set only when a config chooser
		// has been given to the view.
		Object chooser = ReflectionHelpers.getField(content.getChildAt(0), "mEGLConfigChooser");
		assertEquals(8, (int) ReflectionHelpers.getField(chooser, "mStencilSize"));
		assertEquals(16, (int) ReflectionHelpers.getField(chooser, "mDepthSize"));
	}
}
