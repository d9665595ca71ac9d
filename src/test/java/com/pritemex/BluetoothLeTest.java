/*
 * Drives the app's Bluetooth LE side through Robolectric: the scan screen, connecting, the
 * JavaScript bridge's write, read, batch, TTS and firmware commands, and how the device name picks
 * a type. start binds the service and opens MainActivity before each test. connect or
 * deviceAnswers then builds a fake GATT service on the app's newest BluetoothGatt, with a readable
 * and notifying 1524 characteristic and a writable 1525 one, and reports the connection. Time
 * moves only through idle, which runs the paused main looper, and writes collects what the app
 * sends by watching the shadow's latest written bytes in 5 ms steps. The gatt and notify fields
 * are set by deviceAnswers, so notify needs a connection first.
 */
package com.pritemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.center.MainActivity;
import com.pritemex.center.MyObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

/** The device is Robolectric's Bluetooth shadows: adapter, device and BluetoothGatt. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLeTest {
	/**
	 * Shared tail of the service and characteristic UUIDs in deviceAnswers; each prepends its own
	 * eight hex digits.
	 */
	private static final String BASE = "-1212-efde-1523-785feabcd123";
	private ActivityController<MainActivity> main;
	private MyObject bridge;
	private BluetoothAdapter adapter;
	/**
	 * Set by deviceAnswers and read by notify; null until a test connects.
	 */
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic notify;

	@Before
	public void start() {
		Application app = RuntimeEnvironment.getApplication();
		// As Android binds it: the service is created and its onBind binder reaches MainActivity.
		Intent bind = new Intent(app, BluetoothLeService.class);
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), service.onBind(bind));
		// BLE support and an enabled adapter are set before setup, so they already hold when
		// MainActivity starts.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the tasks MainActivity posted during setup before the bridge is fetched.
		idle(0);
		// The page's JavaScript interface registered as "myObject"; tests call it the way the page
		// would.
		bridge = (MyObject) shadowOf(web()).getJavascriptInterface("myObject");
	}

	@After
	public void stop() {
		main.pause().stop().destroy();
	}

	@Test
	public void scanScreenListsPickConnectsAndQueriesVersionAndSerial() {
		MainActivity ma = main.get();
		ma.findViewById(R.id.imgConnect).performClick();
		// Clicking the connect icon starts ScanActivity, and the test builds it from that same
		// intent.
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(ma).getNextStartedActivity()).setup().get();
		TextView title = scan.findViewById(R.id.home_dialog_text_title);
		// With nothing found after 10 s, the title turns to scan_noFound and the restart row
		// shows; restart sets the title back to scanning.
		idle(10000);
		assertEquals(scan.getString(R.string.scan_noFound), title.getText().toString());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.home_linear_layout).getVisibility());
		scan.findViewById(R.id.home_gialog_restart).performClick();
		assertEquals(scan.getString(R.string.scan_scaning), title.getText().toString());

		BluetoothDevice robot = device("00:11:22:33:44:01", "pritemex-c-01");
		// The scan registers a single LE callback, so the test feeds results to it directly.
		BluetoothAdapter.LeScanCallback found = shadowOf(adapter).getSingleLeScanCallback();
		found.onLeScan(robot, -40, new byte[0]);
		found.onLeScan(device("00:11:22:33:44:02", "xkbo-1"), -40, new byte[0]);
		found.onLeScan(robot, -40, new byte[0]);
		ListView list = scan.findViewById(R.id.home_dialog_listview);
		// Three reports give one row: the repeated robot is not added twice and the "xkbo-1"
		// device is not listed.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Picking the row saves the address in the "xk" preferences and the name through SysCS.
		assertEquals("00:11:22:33:44:01", scan.getSharedPreferences("xk", Context.MODE_PRIVATE).getString("bluetoothaddress", ""));
		assertEquals("pritemex-c-01", SysCS.GetXTCS(ma, "bluetoothname"));

		// The pick makes the app open a GATT connection to that address; deviceAnswers completes
		// it with this frame kept on 1524.
		ShadowBluetoothGatt device = deviceAnswers("00:11:22:33:44:01", "AA 09 00 01 02 03 04 15 06 12 34");
		assertEquals(View.VISIBLE, ma.findViewById(R.id.imgConnected).getVisibility());
		assertEquals("javascript:BluetoothConnected();", shadowOf(web()).getLastLoadedUrl());
		assertTrue(scan.isFinishing());
		// notifications on 1524: its 0x2902 descriptor was written last
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, device.getLatestWrittenBytes());
		// at 1 s the version frame kept on 1524 is read back under cx_ver; the serial comes as a notification
		assertEquals(Arrays.asList("C010", "C0FF"), writes(device, 2300));
		// The notified bytes become the serial, and both values are stored per device name under
		// ver_ and sn_ plus the name.
		notify("11 22 33 44");
		assertEquals("1234", SysCS.GetXTCS(ma, "ver_pritemex-c-01"));
		assertEquals("11223344", SysCS.GetXTCS(ma, "sn_pritemex-c-01"));
		// A disconnect reaches the page as BluetoothDisconnect() and brings back the connect icon.
		device.notifyDisconnection("00:11:22:33:44:01");
		idle(0);
		assertEquals("javascript:BluetoothDisconnect();", shadowOf(web()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, ma.findViewById(R.id.imgConnect).getVisibility());
	}

	@Test
	public void scanScreenTakesTheStoredLanguage() {
		MainActivity ma = main.get();
		// The stored "lang" setting wins over the system locale on the scan screen.
		SysCS.SetXTCS(ma, "lang", "zh_CN");
		ma.findViewById(R.id.imgConnect).performClick();
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, shadowOf(ma).getNextStartedActivity()).setup().get();
		// the host's locale is en_US, whose strings are English
		assertEquals("正在搜索设备…", ((TextView) scan.findViewById(R.id.home_dialog_text_title)).getText().toString());
	}

	@Test
	public void bridgeWritesReadsAndSendsOneBatchAtATime() {
		ShadowBluetoothGatt device = connect("pritemex-m-02", "00:11:22:33:44:03", "AA 09 00 01 02 03 04 21 06 00");
		// WriteBluetoothData sends the hex string as raw bytes at once; hex turns them back for
		// comparison.
		assertTrue(bridge.WriteBluetoothData("C010"));
		assertEquals("C010", hex(device.getLatestWrittenBytes()));
		// ReadBluetoothData posts its answer, so the looper must run before the page gets the 1524
		// bytes as spaced uppercase hex.
		bridge.ReadBluetoothData();
		idle(0);
		assertEquals("javascript:ReadBluetoothDataRet(\"AA 09 00 01 02 03 04 21 06 00\");", shadowOf(web()).getLastLoadedUrl());
		// A "pritemex-m-" name gives type "m", and the version is "21" for the frame handed to
		// connect.
		assertEquals("m", bridge.GetBluetoothType());
		assertEquals("21", bridge.GetBluetoothVer());
		// [FOR][1] makes the list A101,B202 go out twice.
		assertTrue(bridge.WriteBluetoothXL("A101,B202,[FOR][1]"));
		assertTrue(bridge.WriteBluetoothXL2("C303"));
		// the batch queued last goes first, and the other waits until it is sent
		assertEquals(Arrays.asList("C303", "A101", "B202", "A101", "B202"), writes(device, 400));
		// An empty batch is refused.
		assertFalse(bridge.WriteBluetoothXL(""));
	}

	@Test
	public void ttsGoesOutInGb2312ChunksAndIsRefusedWhenNotConnected() throws Exception {
		ShadowBluetoothGatt device = connect("pritemex-s-03", "00:11:22:33:44:04", "00");
		String text = "你好欢迎使用机器人呀";
		// In GB2312 these ten characters take two bytes each: 20 bytes, 40 hex digits.
		String gb = hex(text.getBytes("GB2312"));
		assertTrue(bridge.TTSPlay(text));
		// Worked split: the first 16 bytes (32 hex digits) go after 41, the other 4 after 42, and
		// 4001 follows.
		assertEquals(Arrays.asList("41" + gb.substring(0, 32), "42" + gb.substring(32), "4001"), writes(device, 300));
		assertTrue(bridge.TTSPlay("好"));
		// A text that fits in one chunk has no 42 part.
		assertEquals(Arrays.asList("41" + hex("好".getBytes("GB2312")), "4001"), writes(device, 300));
		device.notifyDisconnection("00:11:22:33:44:04");
		idle(0);
		// The same array reference before and after shows that nothing was written once the device
		// had disconnected.
		byte[] last = device.getLatestWrittenBytes();
		assertFalse(bridge.TTSPlay(text));
		idle(300);
		assertSame(last, device.getLatestWrittenBytes());
	}

	@Test
	public void firmwareUpdateSendsEveryCommandOfTheAssetWithProgress() throws Exception {
		ShadowBluetoothGatt device = connect("pritemex-c-04", "00:11:22:33:44:05", "00");
		List<String> expected = new ArrayList<>();
		BufferedReader in = new BufferedReader(new InputStreamReader(main.get().getAssets().open("updatexl.txt")));
		// Each asset line is a comma-separated list of commands; all of them are expected in file
		// order.
		for (String line; (line = in.readLine()) != null; ) expected.addAll(Arrays.asList(line.split(",")));
		assertTrue(bridge.CheckSNVer());
		// The window allows 100 ms per command.
		assertEquals(expected, writes(device, 100 * expected.size()));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(main.get().getString(R.string.public_update), shadowOf(dialog).getTitle().toString());
		ProgressBar bar = dialog.findViewById(R.id.progress);
		// The bar stops one step short of full; 40 commands, for example, give 100*39/40 = 97 with
		// integer division.
		assertEquals(100 * (expected.size() - 1) / expected.size(), bar.getProgress());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void typeFollowsTheWholeNamePrefix() {
		// The type letter counts only with its trailing dash: "pritemex-c" and null both fall back
		// to "xk".
		String[][] cases = {{"pritemex-c-1", "car"}, {"pritemex-m-1", "m"}, {"pritemex-s-1", "s"},
				{"pritemex-x-1", "xk"}, {"pritemex-c", "xk"}, {null, "xk"}};
		for (String[] c : cases) {
			Bluetooth.SetBluetooth_name(c[0]);
			assertEquals(c[0], c[1], Bluetooth.GetBluetooth_type());
		}
	}

	@Test
	public void onlyTheFirstFrameOfAnAddressSetsTheVersion() {
		// A later notification in the same layout does not replace the version taken at
		// connection.
		connect("pritemex-c-05", "00:11:22:33:44:06", "AA 09 00 01 02 03 04 31 06");
		notify("AA 09 00 01 02 03 04 32 06");
		assertEquals("31", Bluetooth.GetBluetooth_Ver());
	}

	@Test
	public void forCountBelowOneRepeatsOnce() {
		ShadowBluetoothGatt device = connect("pritemex-c-06", "00:11:22:33:44:07", "00");
		// a count that is no number counts as 0
		assertTrue(bridge.WriteBluetoothXL("A101,[FOR][x]"));
		// A count of 0 and [FOR][1] both send the list twice.
		assertEquals(Arrays.asList("A101", "A101"), writes(device, 200));
	}

	@Test
	public void aResumedScanKeepsItsFullPeriod() {
		ActivityController<ScanActivity> scan = Robolectric.buildActivity(ScanActivity.class).setup();
		// 6 s in, a pause and resume; 5 s later, 11 s in all and past the 10 s after which the
		// first test sees scan_noFound, the screen still scans, so the period restarts on resume.
		idle(6000);
		scan.pause().resume();
		idle(5000);
		assertEquals(scan.get().getString(R.string.scan_scaning), ((TextView) scan.get().findViewById(R.id.home_dialog_text_title)).getText().toString());
	}

	@Test
	public void ttsOfEmptyTextSendsAnEmptyChunk() {
		ShadowBluetoothGatt device = connect("pritemex-s-08", "00:11:22:33:44:09", "00");
		assertTrue(bridge.TTSPlay(""));
		// Empty text still sends a bare 41 chunk before 4001.
		assertEquals(Arrays.asList("41", "4001"), writes(device, 300));
	}

	/** Connects as the scan screen does; the device keeps frame on 1524 until it is asked. */
	private ShadowBluetoothGatt connect(String name, String address, String frame) {
		// Name and address go straight into Bluetooth, as a scan pick would set them, before the
		// connection is answered.
		Bluetooth.SetBluetooth_name(name);
		Bluetooth.SetBluetooth_address(address);
		ShadowBluetoothGatt device = deviceAnswers(address, frame);
		// 2300 ms lets the connect-time queries go out, so later writes calls see only the test's
		// own traffic.
		idle(2300);
		return device;
	}

	private ShadowBluetoothGatt deviceAnswers(String address, String frame) {
		// The last BluetoothGatt in the list is the connection the app opened most recently.
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(address)).getBluetoothGatts();
		gatt = gatts.get(gatts.size() - 1);
		BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001523" + BASE), 0);
		// 0x12 combines the read and notify properties; permission 1 is read.
		notify = new BluetoothGattCharacteristic(UUID.fromString("00001524" + BASE), 0x12, 1);
		// 0x2902 is the standard client configuration descriptor that enables notifications; 16 is
		// write permission.
		notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 16));
		notify.setValue(bytes(frame));
		service.addCharacteristic(notify);
		// 0x08 is the write property, with write permission.
		service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("00001525" + BASE), 0x08, 16));
		ShadowBluetoothGatt device = shadowOf(gatt);
		// Discovery returns this service, and notifyConnection fires the app's connection
		// callback.
		device.addDiscoverableService(service);
		device.notifyConnection(address);
		idle(0);
		return device;
	}

	private void notify(String frame) {
		notify.setValue(bytes(frame));
		// Calls the app's own callback directly, as a notification from the device would.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
		idle(0);
	}

	/** Every write to the device within ms, in order. */
	private List<String> writes(ShadowBluetoothGatt device, long ms) {
		List<String> out = new ArrayList<>();
		// A write counts only when the array reference changes, so two writes within one 5 ms step
		// show up as one.
		byte[] last = device.getLatestWrittenBytes();
		for (long t = 0; t < ms; t += 5) {
			idle(5);
			byte[] now = device.getLatestWrittenBytes();
			if (now != last) out.add(hex(now));
			last = now;
		}
		return out;
	}

	private BluetoothDevice device(String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	private WebView web() {
		return main.get().findViewById(R.id.webMain);
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs each task due in that time; 0
	 * runs only what is due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static byte[] bytes(String hex) {
		// Takes space-separated hex pairs; an empty string splits into one empty part and throws
		// NumberFormatException.
		String[] parts = hex.split(" ");
		byte[] b = new byte[parts.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(parts[i], 16);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		// With a Byte argument, %X adds 256 to negative values, so 0xAA prints as AA.
		for (byte x : b) sb.append(String.format("%02X", x));
		return sb.toString();
	}

	@Test
	public void cardUpdateClosesItsDialogOnceTheAssetIsRead() throws Exception {
		new UpdateXLManager(main.get());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Real sleeps between looper runs give work outside the main looper time to finish; the
		// loop stops after about 2 s.
		for (int i = 0; i < 100 && dialog.isShowing(); i++) {
			Thread.sleep(20);
			idle(0);
		}
		assertFalse(dialog.isShowing());
	}
}
