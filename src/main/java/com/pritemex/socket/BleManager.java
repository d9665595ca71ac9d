/*
 * Links web socket requests to Bluetooth. scanLeDevice runs a timed LE scan, remembers each device
 * it finds by address and sends each one as a didDiscoverPeripheral JSON-RPC notification to the
 * connection that asked. connectLeDevice takes one of those remembered devices, stops the scan and
 * stores the device's name and address in the app's Bluetooth settings. Disconnect, write and read
 * pass straight to the Bluetooth class.
 */
package com.pritemex.socket;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.pritemex.Bluetooth;
import com.pritemex.SysCS;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;

/**
 * The device side of the bridge: scans, connects, writes and reads through the app's Bluetooth.
 */
public class BleManager {
    /**
     * In milliseconds: a scan stops after ten seconds unless a connect stops it sooner.
     */
    private static final long SCAN_PERIOD = 10000;//蓝牙扫描时间

    private Activity myActivity;
    private ServerManager _serverManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Main-looper handler that runs stopScan once the delay has passed.
     */
    private Handler mHandler=new Handler(Looper.getMainLooper());
    //扫描结果发给发起扫描的连接
    private WebSocket scanConn=null;
    //扫描到的设备，按地址
    private Map<String, BluetoothDevice> mLeDevices=Collections.synchronizedMap(new HashMap<String, BluetoothDevice>());

    public BleManager(Activity activity, ServerManager serverManager){
        myActivity=activity;
        _serverManager=serverManager;
        BluetoothManager bluetoothManager=(BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter=bluetoothManager.getAdapter();
    }

    //扫描蓝牙设备，SCAN_PERIOD后停止
    public void scanLeDevice(WebSocket conn){
        scanConn=conn;
        if(mBluetoothAdapter==null){
            return;
        }
        // Removing any pending stop first means a repeated scan request restarts the ten-second
        // window instead of being cut short by an earlier timer.
        mHandler.removeCallbacks(stopScan);
        mHandler.postDelayed(stopScan, SCAN_PERIOD);
        mBluetoothAdapter.startLeScan(mLeScanCallback);
    }

    private Runnable stopScan=new Runnable() {
        @Override
        public void run() {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback=new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // A device seen again replaces its earlier entry; the map is synchronized so
            // connectLeDevice can read it while scan callbacks add to it.
            mLeDevices.put(device.getAddress(), device);

            // new JSONObject(true) keeps insertion order, so the fields are sent as peripheralId,
            // name, rssi, and the message as jsonrpc, method, params.
            JSONObject parame=new JSONObject(true);
            parame.put("peripheralId", device.getAddress());
            parame.put("name", device.getName());
            parame.put("rssi", rssi);
            JSONObject msg=new JSONObject(true);
            msg.put("jsonrpc", "2.0");
            msg.put("method", "didDiscoverPeripheral");
            msg.put("params", parame);

            //发送消息给APP（发送给特定的连接）
            _serverManager.SendMessageToUser(scanConn, msg.toJSONString());
        }
    };

    //连接扫描到的设备，返回蓝牙名称，设备未知时返回""
    public String connectLeDevice(String peripheralId){
        // Only devices found by a scan of this instance can be connected; an unknown id returns ""
        // and leaves the scan running.
        BluetoothDevice device=mLeDevices.get(peripheralId);
        if(device==null){
            return "";
        }
        //已选定设备，停止扫描
        mHandler.removeCallbacks(stopScan);
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        String sName=device.getName();
        // A null name is stored as it is, while the return value turns null into "".
        Bluetooth.SetBluetooth_name(sName);
        Bluetooth.SetBluetooth_address(device.getAddress());
        SysCS.SetXTCS(myActivity, "bluetoothname", sName);
        SysCS.SetXTCS(myActivity, "bluetoothaddress", device.getAddress());
        return sName==null ? "" : sName;
    }

    public void disconnectLeDevice(){
        Bluetooth.disConnectBluetooth();
    }

    public void writeLeDevice(String sData){
        Bluetooth.WriteBluetoothData(sData);
    }

    public void readLeDevice(){
        Bluetooth.read();
    }
}
