/*
 * Hosts a WebView that shows the bundled main.htm page and connects it to Bluetooth and the
 * accelerometer. The page gets a native bridge named myObject, and the native side calls into it:
 * BluetoothConnected() or BluetoothDisconnect() when GATT broadcasts arrive or when messages
 * 101/102 reach handler, and Sensorxzy() on strong acceleration. onCreate sets up the view, binds
 * BluetoothLeService and registers the broadcast receiver, and onDestroy undoes all three. The
 * accelerometer listener is registered in onResume and removed in onPause. The static webMain is
 * shared with the static receiver, so it must be assigned before the receiver is registered.
 */
package com.pritemex.center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.pritemex.Bluetooth;
import com.pritemex.R;
import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.data.IEDriveClientManager;

public class MainActivity_back extends Activity implements SensorEventListener {

	private static final String TAG = MainActivity_back.class.getSimpleName();
	public static SharedPreferences preferences;
	/**
	 * Static so the static mGattUpdateReceiver can reach the page; it holds the view of the most
	 * recently created instance.
	 */
	static WebView webMain;
	IEDriveClientManager manager;
	ImageView imgMain;

	private final String mPageName = "WebViewPage";

	/**
	 * Holds the state from the last GATT connect or disconnect broadcast; only mGattUpdateReceiver
	 * writes it.
	 */
	public static boolean mConnected = false;
	SensorManager sensorManager = null;
	Vibrator vibrator = null;

	/**
	 * Given to MyObject, so messages 101 and 102 posted through it become BluetoothConnected() and
	 * BluetoothDisconnect() calls in the page; any other code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 101:
				System.out.println("______main连接成功_____");
				webMain.loadUrl("javascript:BluetoothConnected();");
				break;
			case 102:
				System.out.println("______main连接失败_____");
				webMain.loadUrl("javascript:BluetoothDisconnect();");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		System.out.println("______create_____");
		// Views are looked up before init and InitBluetooth run, because both use webMain and the
		// receiver registered by InitBluetooth writes to it.
		webMain = (WebView) findViewById(R.id.webMain);
		imgMain = (ImageView) findViewById(R.id.imgMain2);
		init();
		InitBluetooth();
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(MainActivity_back.this);
		sp.edit().remove("infile").commit();
		webMain.loadUrl("file:///android_asset/main.htm");

		// Must be obtained here, before onResume registers the listener with it.
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@SuppressLint("JavascriptInterface")
	private void init() {
		webMain.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith("file:")) return true;// 外部网页不在带myObject的WebView中加载
				// file: URLs are loaded explicitly and true is returned in every case, so the
				// WebView never navigates on its own.
				view.loadUrl(url);
				return true;
			}
		});

		// Consuming long presses stops the WebView's default long-press handling, such as text
		// selection.
		webMain.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {

				return true;
			}
		});
		WebSettings webSettings = webMain.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webMain.addJavascriptInterface(new MyObject(MainActivity_back.this,
				handler, getApplication()), "myObject");
		new MobclickAgentJSInterface(this, webMain, new WebChromeClient());
		// Cached copies are used even when expired; the network is used only when nothing is
		// cached.
		webMain.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webMain.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Tells a freshly loaded page about a connection that was already up before
				// loading finished.
				if (newProgress == 100) {
					if (Bluetooth.isConnected()) {
						webMain.loadUrl("javascript:BluetoothConnected();");
					}
				}
				// The splash image stays visible until loading completes, and then the WebView
				// takes its place.
				if (newProgress >= 100) {
					imgMain.setVisibility(View.GONE);
					webMain.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if ((keyCode == KeyEvent.KEYCODE_BACK)) { // 监控/拦截/屏蔽返回键
			Log.d("url", webMain.getUrl());
			// Back walks the WebView history; at its start the whole process is ended with
			// System.exit instead of finishing the activity.
			if (webMain.canGoBack()) {
				webMain.goBack();
				return true;
			} else {
				System.exit(0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("______pause_____");

		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(this);
		sensorManager.unregisterListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.out.println("______destory_____");
		// Reverses InitBluetooth. Unbinding or unregistering without the matching bind or register
		// throws IllegalArgumentException, so the two methods must stay paired.
		unbindService(mServiceConnection);
		unregisterReceiver(mGattUpdateReceiver);
		Bluetooth.disConnectBluetooth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.out.println("______resume_____");

		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(this);
		// Registered here and removed in onPause, so shake detection runs only while the activity
		// is in the foreground.
		sensorManager.registerListener(this,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	/**
	 * Passes the bound service's binder to Bluetooth, and disconnects when the service connection
	 * is lost unexpectedly.
	 */
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			System.out.println("______connectserver_____");
			Bluetooth.ConnectBluetooth(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			System.out.println("______disconnectserver_____");
			Bluetooth.disConnectBluetooth();
		}
	};
	private void InitBluetooth() {
		Bluetooth.InitBluetooth();

		System.out.println("---------绑定服务--------\n");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// BIND_AUTO_CREATE starts BluetoothLeService if it is not running; mServiceConnection then
		// receives its binder.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

	}

	/**
	 * 蓝牙监听返回结果
	 */
	private static final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Connect and disconnect update mConnected and the Bluetooth flag before calling the
			// page, so onProgressChanged sees the current state. The other two registered actions
			// are received but ignored.
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				Bluetooth.setConnected(true);
				webMain.loadUrl("javascript:BluetoothConnected();");
				System.out.println("______main连接成功_____");

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				mConnected = false;
				Bluetooth.setConnected(false);
				webMain.loadUrl("javascript:BluetoothDisconnect();");
				System.out.println("______main连接失败_____");
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

			}
		}
	};

	/**
	 * Lists the same four actions that onReceive checks; an action left out here would never reach
	 * the receiver.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		return intentFilter;
	}
	private void updateConnectionState(final int resourceId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				System.out.println("ResourceId##########" + resourceId);
			}
		});
	}

	private void displayData(String data) {
		if (data != null) {
			System.out.println("DATA##########" + data);
		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}
	@Override
	public void onSensorChanged(SensorEvent event) {

		int sensorType = event.sensor.getType();
		float[] values = event.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A reading above 17 m/s² on any axis counts as a shake. Gravity alone is about 9.8,
			// so a resting device never triggers it, while a reading such as (3, 18.2, 9) does.
			// Each qualifying event calls Sensorxzy(), so one shake spanning several samples can
			// call it more than once.
			if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
					.abs(values[2]) > 17)) {
				System.out.println("sensor x ============ values[0] = "
						+ (values[0]));
				System.out.println("sensor y============ values[1] = "
						+ (values[1]));
				System.out.println("sensor z============ values[2] = "
						+ (values[2]));
				webMain.loadUrl("javascript:Sensorxzy();");
			}
		}
	}
}
