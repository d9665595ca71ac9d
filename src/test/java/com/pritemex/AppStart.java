/*
 * Starts the app the way the launcher would, inside Robolectric, and prints the visible state
 * instead of asserting it. It resolves the manifest's launcher activity, registers the BLE service
 * binder for bindService, then builds and sets up that activity. It lets the main looper run for
 * about four seconds of virtual time. It then reports whether the activity is finishing, the
 * WebView's visibility and URL, whether the splash image shows, and the title of any open dialog.
 */
package com.pritemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.pritemex.bluetooth.BluetoothLeService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): launches the manifest's launcher activity in Robolectric, as
 * Android would, and prints what the screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
		Intent bind = new Intent(app, BluetoothLeService.class);
		// Without this, Robolectric's bindService hands out no binder; here the real LocalBinder
		// is returned, so code that binds BluetoothLeService gets the service.
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(BluetoothLeService.class, bind).create().get().onBind(bind));
		Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
		// Forty rounds of 100 ms of virtual time plus 50 ms of real sleep give delayed main-thread
		// posts and background threads time to progress.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		Activity activity = controller.get();
		WebView web = activity.findViewById(R.id.webMain);
		System.out.println("launcher activity: " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : " (resumed)"));
		System.out.println("webMain " + (web.getVisibility() == View.VISIBLE ? "shows" : "hides") + ": " + web.getUrl());
		System.out.println("splash: " + (activity.findViewById(R.id.imgMain).getVisibility() == View.VISIBLE ? "shown" : "gone"));
		if (ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing()) {
			System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		}
		// Runs the activity through the rest of its lifecycle before the test ends.
		controller.pause().stop().destroy();
	}
}
