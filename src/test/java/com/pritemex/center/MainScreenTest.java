/*
 * Tests MainActivity as the user and the page see it: start-up, the settings and program database,
 * app downloads, dialogs, back and orientation handling, the side menu, speech, the shake sensor
 * and cancelling a firmware update. Each test except one calls start first. start binds
 * BluetoothLeService as Android would, registers an accelerometer and sets up the activity. It
 * keeps the controller and the page's "myObject" bridge in fields for the test and for stop.
 * lastJs runs the main looper before it reads the WebView's last loaded URL, so page calls that
 * the app posts are seen.
 */
package com.pritemex.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.pritemex.Bluetooth;
import com.pritemex.R;
import com.pritemex.SysCS;
import com.pritemex.bluetooth.BluetoothLeService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The main screen: MainActivity started as the launcher, the page's "myObject" bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;
    private MyObject bridge;

    private MainActivity start() {
        Intent bind = new Intent(app, BluetoothLeService.class);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so that getDefaultSensor finds one in the shake test.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        bridge = (MyObject) shadowOf(web()).getJavascriptInterface("myObject");
        return main.get();
    }

    @After
    public void stop() {
        // main is null when a test ends before calling start.
        if (main != null) main.pause().stop().destroy();
    }

    private WebView web() {
        return main.get().findViewById(R.id.webMain);
    }

    private String lastJs() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void startsFullScreenWithSplashThenStartPage() throws Exception {
        MainActivity ma = start();
        // Start-up asks for at least storage and fine location permissions.
        assertTrue(Arrays.asList(shadowOf(ma).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)));
        // A refused connection throws here, so this passes only if something listens on local port
        // 20110 after start-up.
        new Socket("127.0.0.1", 20110).close();
        assertTrue((ma.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(BluetoothLeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The start page carries the system locale as its lang parameter.
        assertEquals("file:///android_asset/session3/index.html?lang=en_US", shadowOf(web()).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.imgMain).getVisibility());
        assertEquals(View.INVISIBLE, web().getVisibility());
        // The splash shows while the page stays invisible; 3 s later the splash is gone and the
        // page is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, ma.findViewById(R.id.imgMain).getVisibility());
        assertEquals(View.VISIBLE, web().getVisibility());
        assertTrue(app.getAssets().list("session3").length > 0);
    }

    @Test
    public void settingsAndUserProgramsAreKeptInTheDatabaseOnExternalStorage() throws Exception {
        start();
        // A value containing a quote is stored and then overwritten by the second call.
        bridge.SetXTCS("lang", "it's");
        bridge.SetXTCS("lang", "en");
        assertEquals("en", bridge.GetXTCS("lang"));
        // A missing key reads as an empty string.
        assertEquals("", bridge.GetXTCS("missing"));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "pritemex/pritemex").isFile());

        // With no programs stored, the next id is 1.
        assertEquals(1, bridge.UserPro_MaxID("7"));
        bridge.UserPro_Set("7", "1", "car", "{a:1}");
        // Setting the same user and id again updates that row.
        bridge.UserPro_Set("7", "1", "car", "{a:2}");
        bridge.UserPro_Set("0", "2", "shared", "{b:1}");
        assertEquals("{a:2}", bridge.UserPro_Get("7", "1"));
        assertEquals("", bridge.UserPro_Get("8", "1"));
        // The next id is one above the highest id of any user: user 0's id 2 gives 3.
        assertEquals(3, bridge.UserPro_MaxID("7"));
        JSONArray list = new JSONArray(bridge.UserPro_List("7"));
        // User 7's list has two rows: its own program and the one stored under user 0.
        assertEquals(2, list.length());
        try {
            // A non-numeric id throws IllegalArgumentException.
            bridge.UserPro_Get("7", "1 or 1=1");
            throw new AssertionError("a non-numeric id must be refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appListFollowsDeviceTypeAndDownloadedAppIsUnpackedAndRecorded() throws Exception {
        start();
        Bluetooth.SetBluetooth_name("robot");
        // A name with no known type prefix gets 9 apps; a "pritemex-m-" name gets 5, the last with
        // appid 11.
        JSONArray xk = new JSONArray(bridge.GetAppList("0"));
        assertEquals(9, xk.length());
        Bluetooth.SetBluetooth_name("pritemex-m-01");
        JSONArray m = new JSONArray(bridge.GetAppList("0"));
        assertEquals(5, m.length());
        assertEquals(11, m.getJSONObject(4).getInt("appid"));

        // An in-memory zip with one file in a subfolder, to check that folders are created on
        // unpacking.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.htm"));
            out.write("<p>app</p>".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("img/icon.png"));
            out.write(new byte[] {1, 2, 3});
        }
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, zip.size());
            exchange.getResponseBody().write(zip.toByteArray());
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/app.zip";
            // App 20 for user 7, with quotes in the title to check that they survive into the JSON
            // list.
            bridge.DownApp("7", "20", "Game \"2\"", url, "", "0", "0", "1.0", "", "android");
            File dir = new File(Environment.getExternalStorageDirectory(), "pritemex/app/20");
            // The download finishes outside the test's own looper runs; up to 100 polls of 50 ms
            // wait for DownSucc().
            for (int i = 0; i < 100 && !"javascript:DownSucc();".equals(lastJs()); i++) Thread.sleep(50);
            assertEquals("javascript:DownSucc();", lastJs());
            assertEquals("<p>app</p>", new String(Files.readAllBytes(new File(dir, "index.htm").toPath()), "UTF-8"));
            assertTrue(new File(dir, "img/icon.png").isFile());
            JSONArray apps = new JSONArray(bridge.GetAppList("7"));
            // The new app comes last in the list and points at the unpacked index.htm.
            assertEquals(dir.getPath() + "/index.htm", apps.getJSONObject(apps.length() - 1).getString("url"));
            assertEquals("Game \"2\"", apps.getJSONObject(apps.length() - 1).getString("title"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dialogsAndFacts() {
        start();
        bridge.showToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge.ShowMsg("msg");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("msg", shadowOf(dialog).getMessage());
        bridge.ConfirmMsg("sure?");
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // ConfirmMsg's dialog has a visible negative button.
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("aax", MyObject.GetResult("x"));
        assertEquals("1.0", bridge.GetSoftVer());
        assertEquals("pritemex", bridge.GetSoftName());
        assertEquals("en_US", bridge.GetSysLang());
        assertEquals(android.os.Build.SERIAL, bridge.GetSN());
        assertEquals(android.os.Build.MODEL, bridge.GetOSModel());
        assertEquals("android " + android.os.Build.VERSION.RELEASE, bridge.GetOSVer());
        String ip = bridge.GetIP();
        // Either no address, or a dotted IPv4 address outside loopback.
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }

    @Test
    public void backGoesBackInHistoryAndPagesTurnTheScreen() {
        MainActivity ma = start();
        web().loadUrl("file:///android_asset/help.htm");
        shadowOf(web()).setCanGoBack(true);
        // The back key with history, the bridge's goBack and the left menu image each go back
        // once, three times in all.
        assertTrue(ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        bridge.goBack();
        shadowOf(Looper.getMainLooper()).idle();
        ma.findViewById(R.id.imgLeftMenu).performClick();
        assertEquals(3, shadowOf(web()).getGoBackInvocations());

        web().loadUrl("file:///android_asset/session3/index.html?lang=en_US");
        SecurityManager none = System.getSecurityManager();
        // Turns System.exit into a SecurityException that carries the status; every other check
        // passes so the test can go on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            ma.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            throw new AssertionError("the back key on the start page closes the app");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(none);
        }

        // The ori query of a followed link sets the orientation; setRequestedOrientation reads it
        // from the loaded URL.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "file:///android_asset/model_zy.htm?ori=landscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ma.getRequestedOrientation());
        web().loadUrl("file:///android_asset/model_zy2.htm?ori=portrait");
        bridge.setRequestedOrientation();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ma.getRequestedOrientation());
    }

    @Test
    public void sideMenuShowsUserAndOpensItsPages() {
        // Settings are stored through a plain Activity before MainActivity starts, so they are
        // already there when it starts.
        android.app.Activity before = Robolectric.buildActivity(android.app.Activity.class).get();
        SysCS.SetXTCS(before, "userid", "5");
        SysCS.SetXTCS(before, "username", "Li");
        SysCS.SetXTCS(before, "userlevel", "3");
        MainActivity ma = start();
        ma.findViewById(R.id.imgMenu).performClick();
        DrawerLayout drawer = ma.findViewById(R.id.id_drawerLayout);
        // A canvas the drawer's size; drawing the window is what moves the slide forward.
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                drawer.getWidth(), drawer.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        // At most 50 frames of 20 ms, one second in all.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            ma.getWindow().getDecorView().draw(canvas); // the drawer slides in frame by frame as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals("Li", ((TextView) ma.findViewById(R.id.txtUserName)).getText().toString());
        assertEquals("3", ((TextView) ma.findViewById(R.id.txtUserLevel)).getText().toString());
        int[] rows = {R.id.menu_user, R.id.menu_sugg, R.id.menu_help, R.id.menu_about};
        String[] pages = {"user.htm", "sugg.htm", "help.htm", "about.htm"};
        for (int i = 0; i < rows.length; i++) {
            ma.findViewById(rows[i]).performClick();
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web()).getLastLoadedUrl());
        }
    }

    @Test
    public void sideMenuAsksAnUnknownUserToLogIn() {
        MainActivity ma = start();
        // With no user stored, the name row shows the log-in prompt and the user row opens
        // login.htm.
        assertEquals("点击登录", ((TextView) ma.findViewById(R.id.txtUserName)).getText().toString());
        ma.findViewById(R.id.menu_user).performClick();
        assertEquals("file:///android_asset/login.htm", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void speechPopupResultAndStop() {
        MainActivity ma = start();
        bridge.StartSpeech();
        shadowOf(Looper.getMainLooper()).idle();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotNull(shadowOf(recognizer).getLastRecognizerIntent());
        // The wave view's grandparent is the popup shown while listening.
        assertEquals(View.VISIBLE, ((View) ma.findViewById(R.id.wave).getParent().getParent()).getVisibility());
        shadowOf(recognizer).triggerOnRmsChanged(50);
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("前进")));
        shadowOf(recognizer).triggerOnResults(results);
        assertEquals("javascript:SpeechResult(\"前进\");", lastJs());
        bridge.EndSpeech();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ((View) ma.findViewById(R.id.wave).getParent().getParent()).getVisibility());
    }

    @Test
    public void shakeAboveTheBoundReachesThePageUntilClosed() {
        start();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        String before = lastJs();
        bridge.OpenSensor(5);
        shadowOf(Looper.getMainLooper()).idle();
        // With bound 5, {1,2,4} stays under it and nothing reaches the page; {1,-6,4} goes over
        // even though the value is negative, and the values reach the page as floats.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, 2, 4}).build());
        assertEquals(before, lastJs());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {1, -6, 4}).build());
        assertEquals("javascript:Sensorxzy(1.0,-6.0,4.0);", lastJs());
        bridge.CloseSensor();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9, 9, 9}).build());
        // After CloseSensor even a strong reading is ignored, and the page's last call is still
        // the earlier one.
        assertEquals("javascript:Sensorxzy(1.0,-6.0,4.0);", lastJs());
        assertFalse(lastJs().contains("9.0"));
    }

    @Test
    public void outsidePagesDoNotLoadBesideTheBridge() {
        start();
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "https://example.com/");
        // An outside https link is not loaded, so the start page stays the last load.
        assertEquals("file:///android_asset/session3/index.html?lang=en_US", shadowOf(web()).getLastLoadedUrl());
    }

    @Test
    public void programIdsAreFreeAcrossUsersAndTitlesStayJson() throws Exception {
        start();
        bridge.UserPro_Set("8", "1", "say \"hi\" \\", "{c:1}");
        // User 8's id 1 still makes user 7's next id 2.
        assertEquals(2, bridge.UserPro_MaxID("7"));
        // Quotes and the backslash come back intact from the parsed list.
        assertEquals("say \"hi\" \\", new JSONArray(bridge.UserPro_List("8")).getJSONObject(0).getString("title"));
    }

    @Test
    public void cancelStopsTheFirmwareUpdate() {
        start();
        bridge.CheckSNVer();
        // After 10 ms the update is under way; cancelling keeps the bar at that value through the
        // next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.ProgressBar bar = dialog.findViewById(R.id.progress);
        int at = bar.getProgress();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(at, bar.getProgress());
    }
}
