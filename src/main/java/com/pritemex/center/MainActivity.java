/*
 * Hosts a full-screen WebView that runs a bundled HTML app and links it to native features: a BLE
 * service, the accelerometer, a speech recognizer, a local socket server and an update check.
 * Native events reach the page as javascript: calls on webMain. Page scripts reach native code
 * through the myObject bridge, which is given the same handler that the Bluetooth helper and the
 * version request post to. onCreate must start the socket server first, because a failed start
 * returns before any layout is set and leaves sensorManager null. The lifecycle methods use that
 * null to skip registration and teardown.
 */
package com.pritemex.center;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.speech.VoiceRecognitionService;
import com.nineoldandroids.view.ViewHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;
import com.pritemex.ApplicationVersion;
import com.pritemex.Bluetooth;
import com.pritemex.R;
import com.pritemex.ScanActivity;
import com.pritemex.UpdateManager;
import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.data.EDriveClientManagerImpl;
import com.pritemex.data.IEDriveClientManager;
import com.pritemex.data.Util;
import com.pritemex.socket.ClientManager;
import com.pritemex.socket.ServerManager;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity  extends FragmentActivity implements SensorEventListener,RecognitionListener {
    /**
     * The page view is static, and every native-to-page notification in this class is a
     * loadUrl("javascript:...") on it, so it must be assigned in onCreate before the handler, the
     * receiver or the recognizer callbacks fire.
     */
    static WebView  webMain;
    static ImageView imgMain;
    static ImageView imgConnect;
    static ImageView imgConnected;
    static View speechTips;
    static View speechWave;
    /**
     * Mirrors the last GATT connected or disconnected broadcast; in this class only
     * mGattUpdateReceiver writes it.
     */
    public static boolean mConnected=false;
    private static SpeechRecognizer speechRecognizer;
    private long speechEndTime = -1;




    private final String mPageName="WebViewPage";

    private boolean interceptFlag = false;
    static private String sIndexUrl;
    SensorManager sensorManager = null;


    public static SharedPreferences preferences;
    RelativeLayout pnlTitle;
    TextView txtTitle;

    ImageButton btnMenu;
    ImageButton btnBackMenu;
    RelativeLayout pnlLoad;
    Window window;
    /**
     * Gate and threshold for sending accelerometer readings to the page, set by handler messages
     * 401 and 402; iSensorMax is compared against the absolute value of each axis.
     */
    private boolean isSensorOpen=false;

    private int iSensorMax=0;

    private ProgressBar mProgress;
    private Dialog updateDialog;
    IEDriveClientManager manager;

    private LinearLayout mFloatLayout;
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private ImageButton mFloatView;





    /**
     * Created as a field while the activity is built on the main thread, so it runs on the main
     * looper and its cases may touch views and webMain directly; it dispatches purely on msg.what.
     */
    Handler handler=new Handler(){
        public void handleMessage(Message msg)
        {
            switch(msg.what){
                // Version reply: obj is a JSON string whose DownLoadUrl and VersionNo fields feed
                // chekversion; a malformed reply or missing field is only printed.
                case 88:
                    System.out.println(msg.obj.toString()+"__________50");
                    JSONObject json;
                    try {
                        json = new JSONObject(msg.obj.toString());
                        chekversion(json.getString("DownLoadUrl"),json.getString("VersionNo"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Re-requests version info, but only when the network is reachable, passing this
                // same handler so the reply can come back here.
                case 201:
                    if(Util.checkNetWorkStatus(MainActivity.this)){
                        manager.getversion(handler);

                    }
                    break;

                case 101:
                    System.out.println("______main连接成功_____");
                    // Forwards Bluetooth link changes to the page's BluetoothConnected and
                    // BluetoothDisconnect functions.
                    webMain.loadUrl("javascript:BluetoothConnected();");
                    break;
                case 102:
                    System.out.println("______main连接失败_____");
                    webMain.loadUrl("javascript:BluetoothDisconnect();");
                    break;
                //用来显示进度
                case 1:
                    try {
                        // obj is parsed as an integer, so "45" sets the bar to 45; a parse error,
                        // or a message that arrives before showUpdateDialog has created mProgress,
                        // is silently ignored by the empty catch.
                        int pro = Integer.parseInt(String.valueOf(msg.obj));
                        mProgress.setProgress(pro);
                    } catch (Exception e) {
                    }
                    break;
                case 2:
                    try {
                        // Closes the update dialog; the try makes a message that arrives before
                        // the dialog exists do nothing.
                        updateDialog.cancel();
                    } catch (Exception e) {
                    }
                    break;
                case 1002:
                    // 1002 opens the progress dialog and starts the update transfer; 1001 tells
                    // the page the download finished.
                    showUpdateDialog();
                    break;
                case 1001:
                    System.out.println("______下载完成_____");
                    webMain.loadUrl("javascript:DownSucc();");
                    break;
                case 1201:
                    // Back navigation requested outside the key handler, with the same
                    // exit-or-go-back rules as the Back key.
                    DealBack();
                    break;
                case 301:
                    // Re-applies the orientation named by the ori query parameter of the page
                    // currently loaded.
                    setOrientation(webMain.getUrl());
                    break;
                case 401:
                    // Turns on accelerometer forwarding; obj holds the threshold converted by
                    // SysConfig.StrToInt, so "12" lets only readings above 12 on some axis reach
                    // the page.
                    isSensorOpen=true;
                    iSensorMax=SysConfig.StrToInt(msg.obj.toString());

                    break;
                case 402:
                    isSensorOpen=false;
                    break;
                case 901:
                    // Start and stop speech recognition; both rely on InitSpeech having created
                    // the recognizer and popup.
                    StartSpeech();

                    break;
                case 902:
                    EndSpeech();

                    break;
            }

        }
    };

    /**
     * Static connection that hands the BLE service binder to the Bluetooth helper on bind and
     * tells it to disconnect when the service goes away; bound in InitBluetooth and unbound in
     * onDestroy.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            System.out.println("______connectserver_____");
            Bluetooth.ConnectBluetooth(service);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            System.out.println("______disconnectserver_____");
            Bluetooth.disConnectBluetooth();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permissions are requested first, but the request is asynchronous, so the rest of
        // onCreate runs without waiting for the user's answer.
        getPermission();
        // Starts the local socket server on port 20110 with this activity as context; it is
        // stopped in onDestroy.
        boolean bStart=_serverManager.Start(20110,this);
        if(bStart==false) return;//端口被占用：sensorManager保持为null，onResume/onPause/onDestroy据此跳过
        // Must precede setContentView, because requestWindowFeature inside it fails once content
        // has been set.
        setFullscreen();
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);// 保持屏幕常亮
        AndroidBug5497Workaround.assistActivity(this);




        System.out.println("______create_____");
        // initView must run before initEvents, which uses the DrawerLayout it finds; InitSpeech
        // needs the content view in place for addContentView.
        initView();
        initEvents();
        InitSpeech();
        webMain = (WebView) findViewById(R.id.webMain);
        imgMain = (ImageView) findViewById(R.id.imgMain);
        btnMenu = (ImageButton) findViewById(R.id.imgMenu);
        btnBackMenu = (ImageButton) findViewById(R.id.imgLeftMenu);
        txtTitle = (TextView) findViewById(R.id.txtConn_Title);
        imgConnect = (ImageView) findViewById(R.id.imgConnect);
        pnlTitle = (RelativeLayout) findViewById(R.id.pnlTitle);
        pnlTitle.setVisibility(View.GONE);
        // The disconnected icon opens the scan screen; the connected icon first drops the current
        // link and then opens the same screen.
        imgConnect.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                System.out.print("image click");
                startActivity(new Intent(MainActivity.this, ScanActivity.class));

            }
        });
        imgConnected = (ImageView) findViewById(R.id.imgConnected);
        imgConnected.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Bluetooth.disConnectBluetooth();
                startActivity(new Intent(MainActivity.this, ScanActivity.class));

            }
        });


        init();
        InitBluetooth();

        SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(this);
        // Clears the speech infile setting on each launch so bindParams does not hand a leftover
        // audio file to the recognizer.
        sp.edit().remove("infile").commit();

        String locale = Locale.getDefault().toString();
        // Stored without the query string so DealBack can still match it with indexOf after
        // "?lang=" is appended, e.g. index.html?lang=en_US.
        sIndexUrl="file:///android_asset/session3/index.html";
        webMain.loadUrl(sIndexUrl+"?lang=" + locale);

        // Assigned only after all other setup, so a non-null sensorManager tells onResume, onPause
        // and onDestroy that onCreate ran to completion.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);


        manager=EDriveClientManagerImpl.getInstance(this);
        if(Util.checkNetWorkStatus(this)){
            manager.getversion(handler);
        }

        // The splash image covers the WebView for three seconds, then the two swap visibility.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                imgMain.setVisibility(View.GONE);
                webMain.setVisibility(View.VISIBLE);

            }
        }, 3000);

    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Re-applies the immersive flags each time the window regains focus, because the system
        // can show the bars again while focus is elsewhere, for example under a dialog.
        if (hasFocus) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |    //隐藏导航栏
                                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }

    }
    /**
     * 全屏模式
     */
    public void setFullscreen() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On KitKat and later the next call replaces this value with sticky immersive mode plus
        // hidden navigation; older devices from ICS on keep only the hidden-navigation flag.
        if (SysConfig.GetApiVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // 隐藏虚拟按键，并且全屏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    private void CreateMenu(){
    }
    @SuppressLint("JavascriptInterface")
    private void init() {
        // Only file: URLs load, and they load in this same WebView after their ori parameter is
        // applied; any other scheme is swallowed by returning true, so the page never leaves the
        // bundled assets.
        webMain.setWebViewClient( new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!url.startsWith("file:")) return true;//只在本WebView（带myObject）中打开本地页面，外部网页不加载
                setOrientation(url);
                view.loadUrl(url);
                return true;

            }

        });
        // Consuming every long click turns off the WebView's default long-press handling.
        webMain.setOnLongClickListener (new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        WebSettings settings=webMain.getSettings();

        settings.setJavaScriptEnabled(true);//允许加载javascript

        // Exposes MyObject to page scripts as myObject; it receives the shared handler and the
        // application context.
        webMain.addJavascriptInterface(new MyObject(this,handler,getApplication()), "myObject");

        new MobclickAgentJSInterface(this, webMain, new WebChromeClient());
        // Cached resources are used whenever present, even if expired, and the network is used
        // only when nothing is cached.
        webMain.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webMain.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                System.out.println("TITLE="+title);

            }
            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                // Once a page finishes loading, an existing link is announced again, because the
                // newly loaded page starts without that state.
                if (newProgress == 100) {

                    if(Bluetooth.isConnected()){
                        webMain.loadUrl("javascript:BluetoothConnected();");

                    }
                }
                if (newProgress >= 100) {
                    String url=webMain.getUrl();

                }
            }
        });

    }
    private String GetUrlCS(String Url,String sCS){
        String s="";
        try{
            Uri uri = Uri.parse(Url);
            s=uri.getQueryParameter(sCS);
        }catch (Exception ex){}
        return s;
    }
    private void setOrientation(String url){
        String sCS=GetUrlCS(url,"ori");
        System.out.println("urlcs:"+sCS);
        // null is turned into "" so the equals calls below work; any value other than portrait or
        // landscape, including none, leaves the current orientation as it is.
        if (sCS==null){
            sCS="";
        }
        if (sCS.equals("portrait"))
        {
            setOrientationPORTRAIT();
        } else if (sCS.equals("landscape")) {
            setOrientationLANDSCAPE();
        }

    }
    private void setOrientationLANDSCAPE() {
        // Requests a change only when the orientation differs, skipping a redundant request.
        if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }
    private void setOrientationPORTRAIT() {
        if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed only when DealBack moved the WebView back; on the index or login page
        // the process exits instead.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if(DealBack()) return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Exits the whole process when the current URL contains the index URL or the login page;
     * otherwise steps the WebView back and returns true. Since System.exit does not return,
     * callers only ever see true.
     */
    private boolean DealBack(){
        String sUrl= webMain.getUrl();
        boolean bBack=false;
        if(sUrl.indexOf(sIndexUrl)>=0
                ||sUrl.indexOf("file:///android_asset/login.htm")>=0
           ) {
            System.out.print("exit");
            System.exit(0);
        } else {
            System.out.print("goback");
            webMain.goBack();
            bBack=true;
        }
        return bBack;
    }
    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("______pause_____");
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(this);
        // An early return from onCreate leaves sensorManager null and nothing registered, so there
        // is nothing to remove.
        if(sensorManager==null) return;
        sensorManager.unregisterListener(this);

    }
    protected void onDestroy() {
        _serverManager.Stop();

        super.onDestroy();
        System.out.println("______destory_____");
        // The service binding, receiver and link are torn down only when onCreate got far enough
        // to set them up.
        if(sensorManager==null) return;
        unbindService(mServiceConnection);
        unregisterReceiver(mGattUpdateReceiver);
        Bluetooth.disConnectBluetooth();
        _serverManager.Stop();
    }

    protected void onResume() {
        super.onResume();
        System.out.println("______resume_____");
        MobclickAgent.onPageStart(mPageName);
        MobclickAgent.onResume(this);
        if(sensorManager==null) return;
        // Registered in onResume and removed in onPause, so readings arrive only while the
        // activity is in the foreground; sending them to the page is further gated by
        // isSensorOpen.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);

    }
/***********************6.0动态申请权限*********************************************/
@SuppressLint("WrongConstant")
private void getPermission(){
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        int PermissionCheck1 =checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int PermissionCheck2=checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int PermissionCheck3=checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // checkSelfPermission gives 0 for granted and -1 for denied, so any denial makes the sum
        // nonzero, and then all three permissions are requested together.
        if (PermissionCheck1+PermissionCheck2+PermissionCheck3 != 0) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }
}
    //6.0申请权限
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ACCESS_COARSE_LOCATION:
                hasAllPermissionGranted(grantResults);
                break;
        }
    }
    /**
     * Returns false at the first denied entry and true otherwise, including for an empty array,
     * which the platform delivers when the request is interrupted.
     */
    private boolean hasAllPermissionGranted(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }







    /*******************************************蓝牙**********************************************/

    private void InitBluetooth(){
        // The helper is initialised and given the handler before the service bind begins.
        Bluetooth.InitBluetooth();
        Bluetooth.SetHandler(handler);
        System.out.println("---------绑定服务--------\n");
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        // BIND_AUTO_CREATE creates the BLE service if it is not running; mServiceConnection then
        // passes its binder to Bluetooth.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        try {

            SharedPreferences read = getSharedPreferences("xk",Context.MODE_PRIVATE + Context.MODE_WORLD_READABLE);

            // Reads the last saved device address and name; a saved address is only logged here.
            String bluetoothaddress=read.getString("bluetoothaddress","");
           String bluetoothname=read.getString("bluetoothname","");
            if(bluetoothaddress!=""&&bluetoothaddress!=null){
                System.out.println("---------自动连接--------"+bluetoothaddress);
            }
        }catch (Exception ex){}

    }
    /**
     * The action strings must match the ones the service broadcasts; only these four actions reach
     * mGattUpdateReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter
                .addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction((
                "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
        ));
        intentFilter.addAction((
                "com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
        ));

        return intentFilter;
    }
    /**
     * Broadcasts arrive on the main thread, so icons and the page are updated directly.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {



            final String action = intent.getAction();
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED"
                    .equals(action)) {
                // Keeps the static flag, the helper's state and the two icons in step, then closes
                // the scan screen if one is open.
                mConnected = true;
                Bluetooth.setConnected(true);
                imgConnect.setVisibility(View.GONE);
                imgConnected.setVisibility(View.VISIBLE);
                webMain.loadUrl("javascript:BluetoothConnected();");
                System.out.println("______main连接成功_____");
                if (ScanActivity.instance != null) {
                    ScanActivity.instance.finish();
                }

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
                    .equals(action)) {
                mConnected = false;
                Bluetooth.setConnected(false);
                imgConnected.setVisibility(View.GONE);
                imgConnect.setVisibility(View.VISIBLE);
                webMain.loadUrl("javascript:BluetoothDisconnect();");
                System.out.println("______main连接失败_____");

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {

                System.out.println("______ACTION_GATT_SERVICES_DISCOVERED_____");
                // After services are discovered, the helper sets up its read service.
                Bluetooth.setReadService();
            } else if ("com.example.bluetooth.le.ACTION_FOUND"
                    .equals(action)) {

                System.out.println("______ACTION_FOUND_____");
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
                    .equals(action)) {
                // The payload comes from the service's static EXTRA_DATA field, not from the
                // intent's extras.
                String sData=BluetoothLeService.EXTRA_DATA;
                System.out.println("bluedata:" + sData);
                try{
                    // A non-empty DATA_FLAG is passed with the data to Bluetooth.SetFlag and then
                    // cleared, so each flag is applied to a single packet; any exception here is
                    // swallowed so the page still receives the data below.
                    String sFlag= BluetoothLeService.DATA_FLAG;
                    if(sFlag.equals("")||sData.substring(0,1)=="AA") {

                    }else{
                        System.out.println("read:" + sFlag +":"+ sData);
                        Bluetooth.SetFlag(MainActivity.this,sFlag,sData);
                        BluetoothLeService.DATA_FLAG="";

                    }
                }catch (Exception ex){}

                Bluetooth.SetBluetooth_Ver(sData);
                // JSONObject.quote yields a double-quoted, escaped literal, so data containing
                // quotes or backslashes cannot break the javascript: call.
                webMain.loadUrl("javascript:ReadBluetoothDataRet(" + JSONObject.quote(sData) + ");");
            }
        }
    };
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
    /**********************************重力感应******************************************************************/
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(isSensorOpen==true){
            int sensorType = event.sensor.getType();
            //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
            float[] values = event.values;
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                // Forwards only when some axis magnitude exceeds iSensorMax. With a threshold of
                // 12, a phone at rest reading about (0.2, 9.8, 0.5) sends nothing, while a shake
                // with x = -14.3 sends all three values to Sensorxzy.
                if(Math.abs(values[0])>iSensorMax||Math.abs(values[1])>iSensorMax||Math.abs(values[2])>iSensorMax){
                    System.out.println("sensor x ============ values[0] = " + values[0]);
                    System.out.println("sensor y============ values[1] = " + values[1]);
                    System.out.println("sensor z============ values[2] = " + values[2]);
                    webMain.loadUrl("javascript:Sensorxzy("+values[0]+","+values[1]+","+values[2]+");");
                }

            }
        }
    }
    /**********************************侧边栏******************************************************************/
    private DrawerLayout mDrawerLayout;

    /**
     * Unlocks the left drawer as it opens it, so it can also be swiped closed.
     */
    public void OpenLeftMenu(View v){

        mDrawerLayout.openDrawer(Gravity.LEFT);
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
    }
    public void BackMenu(View v){
        // The buttons are set from the URL shown before going back, not from the page that going
        // back reaches.
        String url=webMain.getUrl();
        ShowButton(url);
        if (webMain.canGoBack()){
            webMain.goBack();
        }

    }


    public void MenuClick(int iMenuIndex){
        System.out.println("menucick:"+iMenuIndex);

    }
    public void MenuClick1(){
        System.out.println("MenuClick1");

    }


    private void initEvents() {

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerStateChanged(int newState)
            {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                // slideOffset runs from 0 (closed) to 1 (open), and only a drawer tagged "LEFT" is
                // animated. At 0.5: scale 0.5, menu scaled to 0.85 with alpha 0.8, content shifted
                // by half the menu width. At 1: menu at full size and opaque, content pushed by
                // the full menu width.
                View mContent = mDrawerLayout.getChildAt(0);
                View mMenu = drawerView;
                float scale = 1 - slideOffset;
                float rightScale = 0.8f + scale * 0.2f;
                if (drawerView.getTag().equals("LEFT"))
                {

                    float leftScale = 1 - 0.3f * scale;

                    ViewHelper.setScaleX(mMenu, leftScale);
                    ViewHelper.setScaleY(mMenu, leftScale);
                    ViewHelper.setAlpha(mMenu, 0.6f + 0.4f * (1 - scale));
                    ViewHelper.setTranslationX(mContent,
                            mMenu.getMeasuredWidth() * (1 - scale));
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent,
                            0);
                    mContent.invalidate();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {

            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                // Closing any drawer re-locks the right one, as initView does at start.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,Gravity.RIGHT);
            }
        });
    }
    private void initView()
    {
        System.out.println("initview");
        mDrawerLayout = (DrawerLayout) findViewById(R.id.id_drawerLayout);
        // The right drawer is locked closed from the start; only the left one is opened, by
        // OpenLeftMenu.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,Gravity.RIGHT);
    }

    /**************************************更新****************************************************/
    private void chekversion(String url,String version){
        // Wraps the server's version string and download URL in ApplicationVersion and hands them
        // to UpdateManager.checkUpdateInfo.
        UpdateManager mUpdateManagers = new UpdateManager(MainActivity.this, false);
        // 获取新版本信息
        ApplicationVersion versions = new ApplicationVersion();
        versions.setVersion(version);
        versions.setUrl(url);
        System.out.println(url+"__________________________146");
        mUpdateManagers.checkUpdateInfo(versions, "MainActivity");
    }
    private void ShowButton(String sUrl){
        System.out.println( "url:"+sUrl);
        // Only an exact match on index.htm shows the menu button and title bar; every other URL,
        // including one with a query, shows the back button instead.
        if(sUrl.equals("file:///android_asset/index.htm")){
            btnMenu.setVisibility(View.VISIBLE);
            btnBackMenu.setVisibility(View.GONE);
            pnlTitle.setVisibility(View.VISIBLE);
        }else{
            btnMenu.setVisibility(View.GONE);
            btnBackMenu.setVisibility(View.VISIBLE);
            pnlTitle.setVisibility(View.GONE);


        }
    }



    /**
     * _serverManager is started in onCreate and stopped in onDestroy.
     */
    private ServerManager _serverManager=new ServerManager();
    private ClientManager _clientManager=new ClientManager();

    private static final int EVENT_ERROR = 11;
    private void InitSpeech(){
        // Binds the recognizer to VoiceRecognitionService with this activity as its listener and
        // adds the hidden popup over the content. Any failure is swallowed, leaving
        // speechRecognizer or speechTips null when StartSpeech runs.
        try{
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this, new ComponentName(this, VoiceRecognitionService.class));
            speechRecognizer.setRecognitionListener(this);
            speechTips = View.inflate(this, R.layout.bd_asr_popup_speech, null);
            speechWave = speechTips.findViewById(R.id.wave);
            speechTips.setVisibility(View.GONE);
            addContentView(speechTips, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    FrameLayout.LayoutParams.FILL_PARENT));
        }catch (Exception ex){}

    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // tag key under which the wave's original height is kept
        Integer defaultHeight = (Integer) speechWave
                .getTag(0xFF00AA01);
        // The original height is cached on the first call, so each later scale starts from it and
        // not from the previous scaled height.
        if (defaultHeight == null) {
            defaultHeight = speechWave.getLayoutParams().height;
            speechWave.setTag(0xFF00AA01, defaultHeight);
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) speechWave
                .getLayoutParams();
        // Height follows volume but never drops below the wave's width. With an original height of
        // 200 px, rmsdB 5 gives 10 px, raised to a 24 px width; rmsdB 50 gives 100 px.
        layoutParams.height = (int) (defaultHeight * rmsdB * 0.01);
        layoutParams.height = Math.max(layoutParams.height,
                speechWave.getMeasuredWidth());
        speechWave.setLayoutParams(layoutParams);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {
        StringBuilder sb = new StringBuilder();
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                sb.append("音频问题");
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                sb.append("没有语音输入");
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                sb.append("其它客户端错\ufffd?");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                sb.append("权限不足");
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                sb.append("网络问题");
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                sb.append("没有匹配的识别结\ufffd?");
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                sb.append("引擎\ufffd?");
                break;
            case SpeechRecognizer.ERROR_SERVER:
                sb.append("服务端错\ufffd?");
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                sb.append("连接超时");
                break;
        }
        sb.append(":" + error);

    }

    @Override
    public void onResults(Bundle results) {
        long end2finish = System.currentTimeMillis() - speechEndTime;
        ArrayList<String> nbest = results
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String json_res = results.getString("origin_result");
        if (end2finish < 60 * 1000) {
            String reco_time = "(waited " + end2finish + "ms)";
        }
        // Only the top candidate is sent to the page, quoted as a JS string literal; an empty
        // result list would make get(0) throw.
        System.out.println("语音识别果："+nbest.get(0));
        webMain.loadUrl("javascript:SpeechResult("+JSONObject.quote(nbest.get(0))+");");

    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        final ArrayList<String> nbest = partialResults
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (!nbest.isEmpty()) {

            nbest.size();
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        switch (eventType) {

            case EVENT_ERROR:
                String reason = params.get("reason") + "";

                break;
        }
    }
    public boolean StartSpeech(){
        speechTips.setVisibility(View.VISIBLE);
        // Cancels any session in progress before starting, since the recognizer runs one session
        // at a time.
        speechRecognizer.cancel();
        Intent intent = new Intent();
        bindParams(intent);
        // Set after bindParams, so touch mode overrides any vad value stored in preferences.
        intent.putExtra("vad", "touch");
        speechRecognizer.startListening(intent);
        return true;
    }
    public boolean EndSpeech(){

        // stopListening ends capture but still lets the result for what was heard arrive through
        // onResults; the popup is hidden at once.
        speechRecognizer.stopListening();
        speechTips.setVisibility(View.GONE);
        return true;

    }
    /**
     * Each stored string setting keeps only the text before its first comma, then is trimmed, so
     * "16000,extra" becomes "16000"; an empty result is skipped. sample and prop are parsed as
     * integers, so a non-numeric stored value throws NumberFormatException out of StartSpeech.
     */
    public void bindParams(Intent intent) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        // Prompt sounds are on by default when the preference is absent.
        if (sp.getBoolean("tips_sound", true)) {
            intent.putExtra("sound_start",
                    R.raw.bdspeech_recognition_start);
            intent.putExtra("sound_end",
                    R.raw.bdspeech_speech_end);
            intent.putExtra("sound_success",
                    R.raw.bdspeech_recognition_success);
            intent.putExtra("sound_error",
                    R.raw.bdspeech_recognition_error);
            intent.putExtra("sound_cancel",
                    R.raw.bdspeech_recognition_cancel);
        }
        if (sp.contains("infile")) {
            String tmp = sp.getString("infile", "").replaceAll(",.*", "")
                    .trim();
            intent.putExtra("infile", tmp);
        }
        if (sp.getBoolean("outfile", false)) {
            intent.putExtra("outfile",
                    "sdcard/outfile.pcm");
        }
        if (sp.contains("sample")) {
            String tmp = sp.getString("sample", "").replaceAll(",.*", "")
                    .trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("sample", Integer.parseInt(tmp));
            }
        }
        if (sp.contains("language")) {
            String tmp = sp.getString("language", "").replaceAll(",.*", "")
                    .trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("language", tmp);
            }
        }
        if (sp.contains("nlu")) {
            String tmp = sp.getString("nlu", "").replaceAll(",.*", "")
                    .trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("nlu", tmp);
            }
        }

        if (sp.contains("vad")) {
            String tmp = sp.getString("vad", "").replaceAll(",.*", "")
                    .trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("vad", tmp);
            }
        }
        String prop = null;
        if (sp.contains("prop")) {
            String tmp = sp.getString("prop", "").replaceAll(",.*", "")
                    .trim();
            if (null != tmp && !"".equals(tmp)) {
                intent.putExtra("prop", Integer.parseInt(tmp));
                prop = tmp;
            }
        }

        intent.putExtra("asr-base-file-path", "/sdcard/easr/s_1");
        intent.putExtra("license-file-path", "/sdcard/easr/license-tmp-20150530.txt");
        // prop values 10060 and 20000 each add a language-model path; any other value adds none.
        if (null != prop) {
            int propInt = Integer.parseInt(prop);
            if (propInt == 10060) {
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_Navi");
            } else if (propInt == 20000) {
                intent.putExtra("lm-res-file-path", "/sdcard/easr/s_2_InputMethod");
            }
        }

        intent.putExtra("slot-data", buildTestSlotData());
    }
    private static String buildTestSlotData() {
        JSONObject slotData = new JSONObject();
        JSONArray name = new JSONArray().put("王五").put("赵六");
        JSONArray song = new JSONArray().put("七里\ufffd?").put("发如\ufffd?");
        JSONArray artist = new JSONArray().put("周杰\ufffd?").put("李世\ufffd?");
        JSONArray app = new JSONArray().put("手机百度").put("百度地图");
        JSONArray usercommand = new JSONArray().put("关灯").put("\ufffd?\ufffd?");
        return slotData.toString();
    }
    /****************************************新版本********************************************************/
    private void showUpdateDialog() {
        // The dialog's progress bar becomes mProgress, which handler message 1 updates and message
        // 2 dismisses; the transfer starts right after the dialog is shown and reports to this
        // handler.
        System.out.println("showUpdateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.public_update);
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        builder.setView(v);
        // 取消更新
        builder.setNegativeButton(R.string.public_cancal,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 设置取消状态，清空待发送的命令以停止更新
                        dialog.dismiss();
                        interceptFlag = true;
                        Bluetooth.InitCmd();
                    }
                });
        updateDialog = builder.create();
        updateDialog.show();
        // 下载文件
        Bluetooth.UpdateXL(this,handler);


    }

}
