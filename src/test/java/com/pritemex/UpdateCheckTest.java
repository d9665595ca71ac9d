/*
 * Tests the update check, the APK download and install, chat answers and token renewal against a
 * running stub HTTP server. Replies come back on the main looper, so each test starts a request
 * and then polls with waitFor, which alternates looper runs with real sleeps. The tokens in both
 * Ant_SystemCenter and SysConfig are cleared before every test, so each test starts with no token.
 * startMain binds BluetoothLeService before it builds MainActivity. installedVersion sets the
 * version name that the app compares with the server's offer.
 */
package com.pritemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.center.ApiHttp;
import com.pritemex.center.MainActivity;
import com.pritemex.center.MyObject;
import com.pritemex.center.SysConfig;
import com.pritemex.data.Ant_SystemCenter;
import com.pritemex.data.EDriveClientManagerImpl;
import com.pritemex.data.IEDriveClientManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/**
 * Needs stubs/server/ApiServer.java on port 8401 (its version.properties offers 1.10 to every model);
 * surefire points the app at it with -Dpritemex.api.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Ant_SystemCenter.SetToken("");
		SysConfig.SetToken("");
	}

	@Test
	public void newerVersionIsOfferedFromStartAndPageThenDownloadedAndInstalled() throws Exception {
		installedVersion("1.9"); // 1.10 is newer number by number
		ActivityController<MainActivity> c = startMain();
		try {
			// null accepts any showing update dialog; at start a newer version is offered with no
			// click.
			AlertDialog offer = waitForUpdateDialog(null);
			// Accepting starts the download, whose progress dialog is then the latest alert.
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			ProgressBar bar = download.findViewById(R.id.progress);
			Intent[] install = new Intent[1];
			// getNextStartedActivity consumes each intent, so the array keeps the ACTION_VIEW one
			// once seen and skips other started activities.
			assertTrue(waitFor(() -> {
				Intent i = shadowOf(app).getNextStartedActivity();
				if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
					install[0] = i;
				}
				return install[0] != null;
			}));
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			File apk = new File(install[0].getData().getPath());
			// The APK lands in the pritemex folder on external storage and matches the server's
			// file byte for byte.
			assertEquals(new File(Environment.getExternalStorageDirectory(), "pritemex"), apk.getParentFile());
			assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/pritemex.apk")), Files.readAllBytes(apk.toPath())));
			// When done, the bar is full and the download dialog is closed.
			assertEquals(100, bar.getProgress());
			assertFalse(download.isShowing());

			WebView web = c.get().findViewById(R.id.webMain);
			((MyObject) shadowOf(web).getJavascriptInterface("myObject")).CheckVersion();
			// Passing the closed download dialog makes the wait need a new one, opened by the
			// page's CheckVersion.
			waitForUpdateDialog(download);
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void equalVersionIsSilentAtStartTipFromMenuAndServerErrorToMenu() throws Exception {
		installedVersion("1.10");
		ActivityController<MainActivity> c = startMain();
		try {
			// A token longer than 5 characters shows that start-up reached the server; an equal
			// version shows no dialog at start.
			assertTrue(waitFor(() -> Ant_SystemCenter.Get_Token().length() > 5));
			c.get().findViewById(R.id.menu_ver).performClick();
			assertTrue(waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));

			ShadowBuild.setModel(""); // a model that the server has no version for
			c.get().findViewById(R.id.menu_ver).performClick();
			// The server's error text reaches the menu as a toast.
			assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("no version for appid")));
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(d == null || !d.isShowing()); // nor anything from the start
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void chatAnswerComesBackAndApiHttpBringsVersion() throws Exception {
		List<Object[]> got = new ArrayList<>();
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				if (m.what == 1 || m.what == 2 || m.what == 88) {
					got.add(new Object[] { m.what, m.obj });
				}
			}
		};
		IEDriveClientManager chat = EDriveClientManagerImpl.getInstance(app);
		// nanoTime makes the question new, so no answer stored by an earlier run interferes.
		String q = "问题 " + System.nanoTime(); // the server keeps answers while it runs
		// The set reply is the first message; the get reply then comes as what 1 carrying the
		// stored answer, ampersand intact.
		chat.setchatresult(q, "答案 & more", h);
		assertTrue(waitFor(() -> got.size() == 1));
		chat.getchatresult(q, h);
		assertTrue(waitFor(() -> got.size() == 2));
		assertEquals(1, got.get(1)[0]);
		assertEquals("答案 & more", got.get(1)[1]);
		// A question that was never stored gets what 2.
		chat.getchatresult(q + "?", h);
		assertTrue(waitFor(() -> got.size() == 3));
		assertEquals(2, got.get(2)[0]);

		ApiHttp.getInstance(app).getversion(h);
		assertTrue(waitFor(() -> got.size() == 4));
		assertEquals(88, got.get(3)[0]);
		// The 88 reply carries the server's JSON, whose VersionNo is 1.10.
		assertEquals("1.10", new JSONObject(got.get(3)[1].toString()).getString("VersionNo"));
	}

	/** MainActivity with BluetoothLeService bound as Android binds it. */
	private ActivityController<MainActivity> startMain() {
		// The binder of a set-up service is what bindService hands to MainActivity.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private void installedVersion(String name) {
		// Changes the versionName that the package manager reports for this app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
	}

	/** Waits for a showing update dialog other than the given one. */
	private static AlertDialog waitForUpdateDialog(AlertDialog other) throws InterruptedException {
		String title = RuntimeEnvironment.getApplication().getString(R.string.public_update);
		// A one-element array lets the lambda hand the dialog out.
		AlertDialog[] d = new AlertDialog[1];
		assertTrue(waitFor(() -> {
			d[0] = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// Matches on the public_update title, so other alert dialogs are passed over.
			return d[0] != null && d[0] != other && d[0].isShowing() && title.equals(String.valueOf(shadowOf(d[0]).getTitle()));
		}));
		return d[0];
	}

	/** Runs the main looper, where the HTTP client posts its results, until cond holds (10 s at most). */
	private static boolean waitFor(BooleanSupplier cond) throws InterruptedException {
		// 200 rounds with 50 ms sleeps.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test
	public void versionWaitsForTheTokenAndRenewsARejectedOne() throws Exception {
		List<Integer> got = new ArrayList<>();
		Handler h = recorder(got);
		// Each request gets an 88 reply, whether it starts with no token or a stale one, through
		// ApiHttp or EDriveClientManagerImpl.
		ApiHttp.getInstance(app).getversion(h); // before any token
		assertTrue(waitFor(() -> got.size() >= 1));
		SysConfig.SetToken("stale-token"); // one the server does not know
		ApiHttp.getInstance(app).getversion(h);
		assertTrue(waitFor(() -> got.size() >= 2));
		SysConfig.SetToken("stale-token");
		EDriveClientManagerImpl.getInstance(app).getversion(h);
		assertTrue(waitFor(() -> got.size() >= 3));
		assertEquals(Arrays.asList(88, 88, 88), got); // the answers alone, no reply to a refused request
	}

	@Test
	public void chatWaitsForTheTokenAndRenewsARejectedOne() throws Exception {
		List<Integer> got = new ArrayList<>();
		Handler h = recorder(got);
		IEDriveClientManager chat = EDriveClientManagerImpl.getInstance(app);
		String q = "q " + System.nanoTime();
		// Expected codes 2 (nothing stored yet), 1 (stored) and 1 (found) show that each request
		// goes through after a missing or stale token.
		chat.getchatresult(q, h); // before any token; no answer yet
		assertTrue(waitFor(() -> got.size() >= 1));
		Ant_SystemCenter.SetToken("stale-token");
		chat.setchatresult(q, "a", h);
		assertTrue(waitFor(() -> got.size() >= 2));
		Ant_SystemCenter.SetToken("stale-token");
		chat.getchatresult(q, h);
		assertTrue(waitFor(() -> got.size() >= 3));
		assertEquals(Arrays.asList(2, 1, 1), got);
	}

	@Test
	public void versionReplyAfterTheScreenClosedIsDropped() throws Exception {
		installedVersion("1.10");
		ActivityController<MainActivity> c = startMain();
		assertTrue(waitFor(() -> Ant_SystemCenter.Get_Token().length() > 5));
		c.get().findViewById(R.id.menu_ver).performClick();
		// No assertion: the test passes if the late reply runs after destroy without throwing.
		c.pause().stop().destroy();
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle(); // the menu's reply finds no activity
	}

	/**
	 * Records each message's what code in arrival order.
	 */
	private static Handler recorder(List<Integer> got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				got.add(m.what);
			}
		};
	}
}
