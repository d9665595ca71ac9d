/*
 * Drives the assembly screen and the QR screen through the WebView's myObject bridge, as the page
 * would. Before each test, the BLE binder is registered, MainActivity is set up and idled, and the
 * bridge object is taken from the WebView's JavaScript interfaces. Started-activity records are
 * then cleared, so each test sees only its own intents. popDjsc turns a PopDjsc call into a
 * visible DjscActivity with a sized GL surface. The helpers read text, pictures, visibility and
 * the stored step, and read private fields such as cube by reflection.
 */
package com.pritemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.center.MainActivity;
import com.pritemex.center.MyObject;
import com.threed.jpct.Object3D;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Assembly instructions and the QR screen, opened through the page's "myObject". */
@RunWith(RobolectricTestRunner.class)
public class AssemblyTest {
	/**
	 * The instructions file passed to PopDjsc; its current step is stored under "JMBU-" plus this
	 * name.
	 */
	private static final String FILE = "robot.json";
	private Application app;
	private ShadowApplication shadowApp;
	private ActivityController<MainActivity> main;
	private MyObject bridge;

	@Before
	public void startApp() {
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		// as Android binds it, the BLE service's binder reaches MainActivity
		Intent bind = new Intent(app, BluetoothLeService.class);
		shadowApp.setComponentNameAndServiceForBindService(bind.getComponent(),
				Robolectric.buildService(BluetoothLeService.class, bind).create().get().onBind(bind));
		main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		WebView web = main.get().findViewById(R.id.webMain);
		bridge = (MyObject) shadowOf(web).getJavascriptInterface("myObject");
		// Drops the activities that MainActivity started during its own start-up, so
		// getNextStartedActivity returns what the bridge call started.
		shadowApp.clearNextStartedActivities();
	}

	@After
	public void stopApp() {
		main.pause().stop().destroy();
	}

	@Test
	public void stepsPartsComponentsPopupsAndSwitch() throws Exception {
		// "0" opens the screen on the 3D model; the second half of this test opens it with "1".
		ActivityController<DjscActivity> c = popDjsc("0");
		DjscActivity d = c.get();
		// none stored: step 1, its picture, name with * (sbzsy), parts with counts, no components, its model
		assertStep(d, 1, "Base*", 8, 6);
		assertEquals("x1|x4", text(d, R.id.txtVDjsc_klsm1) + "|" + text(d, R.id.txtVDjsc_klsm2));
		assertShown(d, true, R.id.imgView_Djsc_kl1, R.id.imgView_Djsc_kl2);
		assertShown(d, false, R.id.imgView_Djsc_kl3, R.id.imgView_Djsc_bj1, R.id.imgView_Djsc_bj2,
				R.id.imgView_Djsc_Jm, R.id.imgView_Djsc_Loading);
		// The model's centre x tells which model cube holds, with a 1e-4 tolerance for float
		// arithmetic.
		assertEquals(6f, cube(d).getTransformedCenter().x, 1e-4f); // base.obj, scale 3

		// a part's popup: picture, number, name-note; the main picture's hint
		View pop = tap(d, R.id.imgView_Djsc_kl2);
		assertEquals("P2 Screw-M3 x 8", text(pop, R.id.txtV_popkl1) + " " + text(pop, R.id.txtV_popkl2));
		assertPicture(pop.findViewById(R.id.imgV_popkl), 3, 5);
		pop = tap(d, R.id.imgVDjsc_Bj);
		assertEquals("提示：该部件将在【2】步中使用", text(pop, R.id.imgV_popbj_sm));

		// next: step 2 with the -98 components and its model, stored; next on the last step stays
		tap(d, R.id.btnDjsc_next);
		// The second tap happens on the last of two steps and must leave the screen on step 2.
		tap(d, R.id.btnDjsc_next);
		assertStep(d, 2, "Arm", 8, 7);
		assertEquals("x2", text(d, R.id.txtVDjsc_klsm1));
		assertShown(d, false, R.id.imgView_Djsc_kl2);
		assertShown(d, true, R.id.imgView_Djsc_bj1, R.id.imgView_Djsc_bj2);
		assertEquals("x1|x1", text(d, R.id.txtVDjsc_bjsm1) + "|" + text(d, R.id.txtVDjsc_bjsm2));
		assertEquals(2f, cube(d).getTransformedCenter().x, 1e-4f); // arm.obj, scale 2
		pop = tap(d, R.id.imgView_Djsc_bj2);
		assertEquals("-98 Wheel-ready-made", text(pop, R.id.txtV_popkl1) + " " + text(pop, R.id.txtV_popkl2));
		assertPicture(pop.findViewById(R.id.imgV_popkl), 5, 5);

		// back, then the seek bar dragged to 2
		tap(d, R.id.btnDjsc_Back);
		assertStep(d, 1, "Base*", 8, 6);
		SeekBar bar = d.findViewById(R.id.sbDjsc_jdt);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// The listener's start and stop callbacks are called by hand around setProgress, as a drag
		// would fire them, and idle lets the resulting step change run.
		l.onStartTrackingTouch(bar);
		bar.setProgress(2);
		l.onStopTrackingTouch(bar);
		idle();
		assertStep(d, 2, "Arm", 8, 7);

		// 2D shows the step's xgimg picture; 3D hides it and loads the model again
		Object3D model = cube(d);
		tap(d, R.id.btnDjsc_QieHPic);
		assertPicture(d.findViewById(R.id.imgView_Djsc_Jm), 16, 11);
		tap(d, R.id.btnDjsc_QieHPic);
		assertShown(d, false, R.id.imgView_Djsc_Jm, R.id.imgView_Djsc_Loading);
		assertNotSame(model, cube(d));
		assertEquals(2f, cube(d).getTransformedCenter().x, 1e-4f);

		tap(d, R.id.btnDjsc_Out);
		assertTrue(d.isFinishing());
		c.pause().stop().destroy();

		// "1" opens on the 2D picture, at the stored step
		c = popDjsc("1");
		d = c.get();
		assertStep(d, 2, "Arm", 8, 7);
		assertPicture(d.findViewById(R.id.imgView_Djsc_Jm), 16, 11);
		assertShown(d, false, R.id.imgView_Djsc_Loading);
		c.pause().stop().destroy();
	}

	@Test
	public void qrcodeOpensInstalledAppElseQrScreen() {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		ComponentName launcher = new ComponentName("com.example.scanner", "com.example.scanner.Main");
		// Registers a launcher activity for one package, so the package manager can find its
		// launch intent; the second call names a package that has none.
		pm.addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		bridge.PopQrcode("1", "com.example.scanner");
		assertEquals(launcher, shadowApp.getNextStartedActivity().getComponent());

		bridge.PopQrcode("1", "com.example.missing");
		Intent it = shadowApp.getNextStartedActivity();
		assertEquals(QrcodeActivity.class.getName(), it.getComponent().getClassName());
		// A real QR screen is built from the started intent so that its note and its out button
		// can be checked.
		QrcodeActivity q = Robolectric.buildActivity(QrcodeActivity.class, it).setup().get();
		assertEquals(q.getString(R.string.nofoundxk), text(q, R.id.txtZxing_Note));
		tap(q, R.id.btnZxing_Out);
		assertTrue(q.isFinishing());
	}

	/**
	 * Opens the screen that myObject.PopDjsc asks for. Models load on the calling thread, and, as
	 * on a device, the renderer's surface exists before the screen shows and the load finishes.
	 */
	private ActivityController<DjscActivity> popDjsc(String s3dpic) throws Exception {
		// AsyncTasks run on the calling thread, so model loads finish before the next statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bridge.PopDjsc(FILE, s3dpic);
		Intent it = shadowApp.getNextStartedActivity();
		// The lifecycle is driven step by step, so onSurfaceChanged can be called before
		// visible(), the order a device gives.
		ActivityController<DjscActivity> c = Robolectric.buildActivity(DjscActivity.class, it)
				.create().start().postCreate(null).resume();
		((GLSurfaceView.Renderer) field(c.get(), "renderer")).onSurfaceChanged(null, 800, 480);
		return c.visible();
	}

	/** The step shown (of 2), its name and picture, and the step stored for the next visit. */
	private void assertStep(DjscActivity d, int step, String name, int w, int h) {
		// For step 2 this expects "2/2 Arm": the seek bar label and the step name joined by a
		// space.
		assertEquals(step + "/2 " + name, text(d, R.id.txtView_seekBar) + " " + text(d, R.id.txtVDjsc_Bzjg));
		assertPicture(d.findViewById(R.id.imgVDjsc_Bj), w, h);
		// The stored setting is the step number as text, so reopening the file resumes at this
		// step.
		assertEquals(String.valueOf(step), SysCS.GetXTCS(d, "JMBU-" + FILE));
	}

	private static void assertPicture(ImageView v, int w, int h) {
		assertEquals(View.VISIBLE, v.getVisibility());
		// The cast assumes a BitmapDrawable; any other drawable type fails the test with a
		// ClassCastException.
		Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	private static void assertShown(Activity a, boolean shown, int... ids) {
		for (int id : ids) {
			// VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
			assertEquals(shown, a.findViewById(id).getVisibility() == View.VISIBLE);
		}
	}

	/** Clicks the view and returns the content of the popup shown last. */
	private View tap(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
		// This returns the latest popup even when the click opened none, so a tap that shows
		// nothing yields an earlier popup's content, or null if there was none.
		return shadowApp.getLatestPopupWindow() == null ? null : shadowApp.getLatestPopupWindow().getContentView();
	}

	private static Object3D cube(DjscActivity d) throws Exception {
		return (Object3D) field(d, "cube");
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there, not inherited.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static String text(Object parent, int id) {
		// Works for both activities and popup content views.
		View v = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static void idle() {
		// Runs every task already due on the main looper, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Here setup() makes the screen visible before the surface exists; once onSurfaceChanged is
	 * called, the model must still be loaded into cube and added to the world's private objects
	 * list.
	 */
	@Test
	public void modelLoadedBeforeTheSurfaceIsShownOnceItExists() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		bridge.PopDjsc(FILE, "0");
		ActivityController<DjscActivity> c =
				Robolectric.buildActivity(DjscActivity.class, shadowApp.getNextStartedActivity()).setup();
		idle();
		DjscActivity d = c.get();
		((GLSurfaceView.Renderer) field(d, "renderer")).onSurfaceChanged(null, 800, 480);
		assertEquals(6f, cube(d).getTransformedCenter().x, 1e-4f); // base.obj, scale 3
		assertTrue(((java.util.List<?>) field(field(d, "world"), "objects")).contains(cube(d)));
		c.pause().stop().destroy();
	}
}
