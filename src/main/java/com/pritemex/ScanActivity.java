/*
 * Runs a timed BLE scan every time the screen resumes, and lists the matching devices through an
 * inner adapter that reads the activity's own mLeDevices list. Scan results move onto the UI
 * thread, are filtered by name and are then appended. A Handler timeout ends each scan and
 * switches to a not-found state when nothing was listed. The retry button and a long-press on the
 * confirm button start a new scan, and onPause stops scanning and empties the list. Tapping a row
 * stops scanning, marks every row as connecting and records the chosen device.
 */
package com.pritemex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritemex.center.SysConfig;

import java.util.ArrayList;

/**
 * Dialog-style screen that scans for BLE devices whose name starts with "pritemex" and stores the one
 * the user taps. The selected name and address go to Bluetooth, to the "xk" preferences and to the
 * xtcs table.
 */
@SuppressLint("NewApi")
public class ScanActivity extends Activity implements View.OnClickListener{   
	private LeDeviceListAdapter mLeDeviceListAdapter;
	ProgressBar proger;
	 Button btn_sure;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Carries only the delayed runnable that ends a scan, which is why scanLeDevice can drop
     * everything queued on it.
     */
    private Handler mHandler;
    /**
     * Created in init and shared with LeDeviceListAdapter, which indexes it directly, so list rows
     * and click positions both come from this list.
     */
    private ArrayList<BluetoothDevice> mLeDevices;
    private ListView list_view;
    private TextView text_title;
    /**
     * Name of the latest scan result handled, so that a result repeating the name just before it
     * is skipped; it is reset to empty when each scan starts.
     */
    private String LastDeviceName="";
    /**
     * Static handle to the most recently created instance, set in onCreate.
     */
    public static Activity instance = null;
    private static final int REQUEST_ENABLE_BT = 1;//蓝牙请求码
    private static final long SCAN_PERIOD = 10000;//蓝牙扫描时间
    
    
	@SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The lang value stored in xtcs is handed to SysConfig.ChangLanguage before any layout is
        // inflated.
        SysConfig.ChangLanguage(this, SysCS.GetXTCS(this, "lang"));
        // Must run before setContentView, because requestWindowFeature throws once content has
        // been added.
        setFullscreen();
        instance = this;
        System.out.println("scan_create1");
        setContentView(R.layout.home_dialog_layou);//添加布局文件
        System.out.println("scan_create2");
        // 判断手机是否支持蓝牙4.0接口
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "设备不支持蓝牙4.0", Toast.LENGTH_SHORT).show();
            finish();
        }
        System.out.println("scan_create3");
        // Created on the main thread, so the scan timeout runnable posted to it also runs there
        // and may touch views.
        mHandler = new Handler();//用于后面查看是否扫描超时
        // 初始化蓝牙
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = bluetoothManager.getAdapter();

        // 蓝牙未开启时请求开启
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        }
        System.out.println("scan_create4");
        // Built before the adapter check because it depends only on the layout inflater; init then
        // attaches it to the list view.
        mLeDeviceListAdapter=new LeDeviceListAdapter();//创建listview组件的匹配器
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "蓝牙不支持!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        System.out.println("scan_create5");
		init();
		System.out.println("scan_create6");
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus gain, because the system clears the hide-navigation flag when
		// the user touches the screen.
		if(hasFocus){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION 
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |View.SYSTEM_UI_FLAG_FULLSCREEN); //hide navigation bar and status bar
		}
	}
	/**
	 * Calls requestWindowFeature, so it is only valid before setContentView, which is why onCreate
	 * calls it first.
	 */
	public void setFullscreen(){
		requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏			
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); //去掉信息栏		
		if(SysConfig.GetApiVersion()>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //hide navigation bar
		}
	
	    // On KitKat and later this second call replaces the flags set above, adding sticky
	    // immersive mode to the hidden navigation bar.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	    }
	}
	
	/**
	 * Must follow setContentView and the adapter's creation; it also creates mLeDevices, which the
	 * adapter reads from then on.
	 */
	private void init(){
		System.out.println("scan_init1");
		mLeDevices = new ArrayList<BluetoothDevice>();
		System.out.println("scan_init2");
        btn_sure = (Button) findViewById(R.id.home_gialog_card);
        proger=(ProgressBar) findViewById(R.id.refreshable_list_progress);
        text_title=(TextView) findViewById(R.id.home_dialog_text_title);
        list_view=(ListView) findViewById(R.id.home_dialog_listview);
        // Ends the screen when the layout has no list view, since the adapter and click handling
        // below need it.
        if(list_view==null){
            Toast.makeText(this, "list_view不支持!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        System.out.println("scan_init3");
        list_view.setAdapter(mLeDeviceListAdapter);
        System.out.println("scan_init31");
        // An empty ColorDrawable is transparent, so pressed rows show no highlight.
        list_view.setSelector(new ColorDrawable());//设置点击时的颜色为透明
        System.out.println("scan_init4");
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        @Override
	        public void onItemClick(AdapterView<?> parent, View view, int position,
	                long id) {
	        	System.out.println("itemclick");
	        	// ProgreeVisible is one value for the whole adapter, so this redraw turns every
	        	// row, not only the tapped one, into a spinner with the connecting text.
	        	mLeDeviceListAdapter.SetProgress(View.VISIBLE);
	        	mLeDeviceListAdapter.notifyDataSetChanged();	        
	            // Stopping first keeps new results from being added while the chosen device is
	            // saved.
	            scanLeDevice(false);
	            // The click position indexes mLeDevices, the same list the row was drawn from.
	            final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
	            if (device == null) return;
	            System.out.println("scan_init5");
	            System.out.println("setname");
	            Bluetooth.SetBluetooth_name(device.getName());
	            Bluetooth.SetBluetooth_address(device.getAddress());
	            // The choice is saved in both the "xk" preferences and the xtcs table; a failure
	            // here is only printed, and SetConnecting(false) below still runs.
	            try{
		            SharedPreferences pref = getSharedPreferences("xk",Context.MODE_PRIVATE);     
		    		SharedPreferences.Editor editor = pref.edit();  
		    		editor.putString("bluetoothaddress", device.getAddress());  
		    		editor.putString("bluetoothname", device.getName());  
		    		// commit writes synchronously on the UI thread and returns once the
		    		// preferences are stored.
		    		editor.commit();  
		    		SysCS.SetXTCS(ScanActivity.this, "bluetoothname", device.getName());
		    		SysCS.SetXTCS(ScanActivity.this, "bluetoothaddress", device.getAddress());
	            }catch(Exception ex){
	            	ex.printStackTrace();
	            }
	            System.out.println("name:"+device.getName()+",address:"+device.getAddress());
	            Bluetooth.SetConnecting(false);
	        }
	    });
        findViewById(R.id.home_dialog_dimess).
        setOnClickListener(this);
        findViewById(R.id.home_gialog_restart).
        setOnClickListener(this);
		System.out.println("scan_init6");
		// Long-pressing the confirm button empties the list and scans again; returning true
		// consumes the press.
		btn_sure.setOnLongClickListener(new View.OnLongClickListener()
		{
		
			@Override
			public boolean onLongClick(View v)
			{
				mLeDeviceListAdapter.clear();
				scanLeDevice(true);
				System.out.println("btnsure长按了");
				return true;
			}});

	}
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.home_dialog_dimess:
			Bluetooth.SetConnecting(false);
			finish();
			break;
		case R.id.home_gialog_restart:
			// Retry shows the spinner and empties the list so that stale devices vanish before the
			// rescan.
			proger.setVisibility(View.VISIBLE);
			mLeDeviceListAdapter.clear();
			scanLeDevice(true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before scanning so the screen does not keep devices from an earlier session;
		// clear also refreshes the list view.
		mLeDeviceListAdapter.clear();
		// 开始扫描蓝牙设备
		scanLeDevice(true);
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Scanning stops before the list is emptied when the screen leaves the foreground.
		scanLeDevice(false);
		mLeDeviceListAdapter.clear();
	}
	/**
	 * enable=true starts a scan and schedules a stop after SCAN_PERIOD (10000 ms, i.e. 10 s).
	 * enable=false stops it at once. Either way a stop still pending from an earlier scan is dropped.
	 */
	private void scanLeDevice(final boolean enable) {
		mHandler.removeCallbacksAndMessages(null);
		if (enable) {
			// Scanning state: the spinner and the title with the scanning text show, while the
			// confirm button and home_linear_layout are hidden.
			proger.setVisibility(View.VISIBLE);
			btn_sure.setVisibility(View.GONE);
			findViewById(R.id.home_linear_layout).setVisibility(View.GONE);
			
			text_title.setVisibility(View.VISIBLE);
			text_title.setText(R.string.scan_scaning);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The not-found state appears only when no device was listed; otherwise the
					// list stays as it is, and either way the scan is stopped. The not-found state
					// ends with the confirm button visible, so it can be long-pressed to rescan.
					if(mLeDevices.size()<=0){
						System.out.println("______结束了_____");
						findViewById(R.id.home_linear_layout).setVisibility(View.VISIBLE);
						btn_sure.setVisibility(View.GONE);
						
						text_title.setText(R.string.scan_noFound);
						proger.setVisibility(View.GONE);
						btn_sure.setVisibility(View.VISIBLE);
					}
					scanLeDevice(false);
				}
			}, SCAN_PERIOD);

			System.out.println("______开始搜索_____");
			mScanning = true;
			// Reset so that the first result of this scan is not skipped for repeating the last
			// name of the previous scan.
			LastDeviceName="";
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			System.out.println("______停止搜索_____");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		invalidateOptionsMenu();
		
	}
	/**
	 * Reads the activity's mLeDevices directly instead of keeping its own copy. addDevice does not
	 * notify the list view itself; clear does.
	 */
	private class LeDeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		/**
		 * One visibility shared by all rows; it stays GONE until a row is tapped.
		 */
		private int ProgreeVisible=View.GONE;
		public LeDeviceListAdapter() {
			super();
			mInflator = ScanActivity.this.getLayoutInflater();
		}

		/**
		 * contains relies on BluetoothDevice.equals, which compares hardware addresses, so a
		 * device is stored once; true means it was new, and the caller must then call
		 * notifyDataSetChanged.
		 */
		public boolean addDevice(BluetoothDevice device) {
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);				
				return true;	
			}
			return false;
			
		}

		public BluetoothDevice getDevice(int position) {
			// ArrayList.get throws IndexOutOfBoundsException for a position outside the list.
			return mLeDevices.get(position);
		}
		
		public void SetProgress(int iVisible){
			this.ProgreeVisible=iVisible;
		}
		
		public void clear() {
			mLeDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			System.out.println("getview");			
			
			BluetoothDevice device = mLeDevices.get(i);
			String deviceName = device.getName();
			ViewHolder viewHolder;
			
			// A recycled row keeps its child views in a ViewHolder tag, so findViewById runs only
			// when a row is inflated.
			if (view == null) {
				view = mInflator.inflate(R.layout.listitem_device, null);
				viewHolder = new ViewHolder();				
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.deviceProgree = (ProgressBar) view.findViewById(R.id.list_progress);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)view.getTag();
			}
			System.out.println(deviceName+"_______deviceName_");
			// A device with a null or empty name is shown as "pritemex".
			if (deviceName != null && deviceName.length() > 0){
				viewHolder.deviceName.setText(deviceName);
			}
			else{
				viewHolder.deviceName.setText("pritemex");	
			}				
			viewHolder.deviceAddress.setText(device.getAddress());					
			viewHolder.deviceProgree.setVisibility(ProgreeVisible);
			// While connecting, each drawn row hides its address and replaces the name with the
			// connecting text.
			if(ProgreeVisible==View.VISIBLE){
				viewHolder.deviceAddress.setVisibility(View.GONE);
				viewHolder.deviceName.setText(R.string.scan_linking);
			}
			return view;
		}
	}
	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback =
	new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord
	    		) {
	        // The callback may arrive off the main thread, so the list and views are only touched
	        // inside runOnUiThread.
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	System.out.println("runcount_1:"+mLeDeviceListAdapter.getCount());
	            	try{
	            		String sName = device.getName();
	            		// Only a result whose name differs from the one just before it is
	            		// processed; e.g. A, A, B handles A once and B once, while A, B, A handles
	            		// all three.
	            		if(!sName.equals(LastDeviceName))
	            		{
	            			LastDeviceName = sName;
	            			System.out.println("run:"+sName);           			
	            			// Only names whose first eight characters are "pritemex" pass. For
	            			// example, "pritemex01" is kept, while "xkbo" fails the length check.
	            			if (sName==null||sName.length()<8||!sName.substring(0, 8).equals("pritemex")) return;
	            			// The first matching device hides the spinner and the confirm button.
	            			btn_sure.setVisibility(View.GONE);	
	            			proger.setVisibility(View.GONE);
	            			// Invisible rather than gone, so the title keeps its space in the layout.
	            			text_title.setVisibility(View.INVISIBLE);	            		
		            		// The list view is refreshed only when the device was not already
		            		// listed.
		            		if(mLeDeviceListAdapter.addDevice(device)){
		            			mLeDeviceListAdapter.notifyDataSetChanged();
		            		}  			
	            		}
	            	}catch(Exception ex){
	            		
	            	}
	            }
	        });
	    }
	};
	
	
	/**
	 * Holds the three child views of one row, so getView can refill a recycled row without
	 * searching it again.
	 */
	static class ViewHolder {
		TextView deviceName;
		TextView deviceAddress;
		ProgressBar deviceProgree;
	}   
}
