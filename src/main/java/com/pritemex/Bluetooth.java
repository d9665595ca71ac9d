/*
 * Keeps one shared, static link to a BluetoothLeService and turns comma-separated hex command
 * strings into timed GATT writes. WriteBluetoothXL pushes a batch onto a stack, and runWait waits
 * until no batch is sending. It then rebuilds arryCmd through InitCmd and AddCmd_XL and starts
 * runnable, which writes one command per tick through GetByte and the service and reports progress
 * to updateHandler. ConnectBluetooth must supply the service before reads or writes. setConnected
 * schedules version and serial queries, and SetFlag and SetBluetooth_Ver store their replies.
 * WriteBluetoothXLEx and UpdateXL refill the same queue directly, without the stack or busy flag.
 */
package com.pritemex;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.pritemex.bluetooth.BluetoothLeService;
import com.pritemex.center.Encode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Stack;
import java.util.UUID;

public class Bluetooth {
	private static BluetoothAdapter blueadapter;
	private static BluetoothLeService mBluetoothLeService;
	private static BluetoothGattService myreadMnotyGattService;
	private static BluetoothGattCharacteristic myreadCharacteristic;
	private static Handler handler;
	private static boolean mConnected=false;
	private static boolean mConnecting=false;
	private static String mFlag="";
	private static String LastBlueAddress="";
	private static String Bluetooth_address="";
	private static String Bluetooth_name="";
	private static String Bluetooth_type="";
	private static String Bluetooth_ver="";
	private static String ErrMsg="";
	/**
	 * Hex command queue that runnable walks, with intCurCmd as its cursor.
	 */
	private static ArrayList<String> arryCmd=new ArrayList<String>();
	private static ArrayList<String> arryData=new ArrayList<String>();
	private static ArrayList<String> arryIsXL=new ArrayList<String>();
	/**
	 * Pending batches, pushed and popped together with misXLStack; being a stack, the most
	 * recently queued batch is sent first.
	 */
	private static Stack<String> mDataStack=new Stack<String>();
	private static Stack<Boolean> misXLStack=new Stack<Boolean>();
	private static int  intCurCmd=0;
	private static int  intCurData=0;
	private static Handler myhandler=new Handler();
	private static String  sCurCmd="";
	private static Handler updateHandler = null;
	/**
	 * Set by runWait before a batch starts and cleared by runnable after its last command; runWait
	 * keeps polling while it is true.
	 */
	private static Boolean isSendXLing=false;
	
	public static void read(){
		System.out.println("blueread");
    	mBluetoothLeService.ReadData();
	}
	
	public static void setReadService() {
		System.out.println("setReadService");
		myreadMnotyGattService=mBluetoothLeService.getSupportedGattServices(UUID.fromString("00001523-1212-efde-1523-785feabcd123"));
		myreadCharacteristic=myreadMnotyGattService.getCharacteristic(UUID.fromString("00001524-1212-efde-1523-785feabcd123"));
		mBluetoothLeService.setCharacteristicNotification(myreadCharacteristic, true);
	}
	
	public static void SetErrMsg(String sErrMsg) {
		ErrMsg=sErrMsg;
	}
	
	public static String GetErrMsg() {
		return ErrMsg;
	}
	
	public static void SetHandler(Handler ahandler) {
		handler=ahandler;
	}

	/**
	 * The prefix is checked only when the name is longer than 10 characters. Anything else,
	 * including a null name, leaves the type "xk".
	 */
	public static void SetBluetooth_name(String name) {
		Bluetooth_name=name;
		Bluetooth_type="xk";
		
		try {
			// The length test guarantees the 11 characters substring needs; e.g. "pritemex-m-7"
			// gives "m".
			if (name.length()>10) {
				if (name.substring(0,11).equals("pritemex-c-")) {
					Bluetooth_type="car";
				} else if (name.substring(0,11).equals("pritemex-m-")) {
					Bluetooth_type="m";
				} else if (name.substring(0,11).equals("pritemex-s-")) {
					Bluetooth_type="s";
				} 
			} 
		} catch (Exception e){
			
		}
	}

	public static void SetBluetooth_address(String address) {
		System.out.println("setaddress:"+address);
		Bluetooth_address=address;
		mBluetoothLeService.connect(address);
	}

	public static String  GetBluetooth_address() {
		return Bluetooth_address;
	}
	
	public static String  GetBluetooth_Ver() {
		return Bluetooth_ver;
	}
	
	public static void SetBluetooth_Ver(String sData) {
		try {
			// LastBlueAddress is updated before parsing, so only the first non-empty reply per
			// device address is examined, even if it does not parse.
			if (!sData.equals("")&&(!LastBlueAddress.equals(Bluetooth_address))) {
				LastBlueAddress=Bluetooth_address;
				
				if (!GetBluetooth_type().equals("xk")) {
					String[] slData=sData.split(" ");
					if (slData.length>=9) {
						// A reply such as "AA 09 00 01 02 03 04 05 06" (at least 9 tokens) stores
						// token 7, here "05".
						if (slData[0].equals("AA")&&slData[1].equals("09")&&slData[2].equals("00")) {
							Bluetooth_ver=slData[7];
							System.out.println("bluever:"+Bluetooth_ver);
							return;
						}
					} 
					
				}
			}
		} catch (Exception e){

		}
	}
	
	public static String  GetBluetooth_type() {
		// Before any name is set the type is still its initial empty literal, so it reads as
		// "car".
		if (Bluetooth_type=="") {Bluetooth_type="car";}
		return Bluetooth_type;
	}
	

	/**
	 * All state is static, so every instance shares one connection and queue.
	 */
	public Bluetooth(){
		InitBluetooth();
	}
	
	public void Pause() {
		
	}
	
	public void Destroy(){
		mBluetoothLeService=null;
	}
	
	public static void InitCmd(){
		intCurCmd=0;
		arryCmd.clear();
	}
	
	public static void AddCmd(String sCmd){
		arryCmd.add(sCmd);
	}
	/**
	 * Empty strings are dropped, and the [FOR] entry itself is never queued: with [A,B] queued,
	 * "[FOR][2]" appends A,B,A,B, and a count of zero or less becomes 1.
	 */
	public static void AddCmd_XL(String sCmd,Boolean isXL){
		if (sCmd.length()!=0) {
			int iIndex=sCmd.indexOf("[FOR]");
			if (iIndex>=0) {
				// "[FOR][n]" repeats all commands queued so far n more times
				String sCS=sCmd.substring(iIndex+5);
				if (sCS=="") {
					sCS="1";
				}
				int iCS=Encode.StrToInt(sCS.replace("[","").replace("]", ""));
				if (iCS<=0){iCS=1;}
				int iSize=arryCmd.size();
				int i;
				System.out.print("cs:"+String.valueOf(iCS));
				System.out.print("size:"+String.valueOf(iSize));
				for (i=0;i<iCS;i++) {
					for (int j=0;j<iSize;j++) {
						arryCmd.add(arryCmd.get(j));
					}
				}
			} else {
				if (!sCmd.startsWith("61AA")&&isXL&&(!sCmd.equals("6000"))) {
					int iLen=sCmd.length();
					iLen=iLen/2+2;
					String sLen=Encode.IntToHex(iLen);
				} 
				arryCmd.add(sCmd);
			} 
		} 
	}
	public static void DoCmd_XL(Boolean isXL){
		DoCmd();
	}
	/**
	 * Restarts from the first command; myhandler runs the sends on the looper of the thread that
	 * loaded this class.
	 */
	public static void DoCmd(){
		intCurCmd=0;
		myhandler.postDelayed(runnable, 2);
	}
	/**
	 * One write per run, then 200 ms of delay after a command starting with "6F" and 40 ms after
	 * any other. Progress is cursor/size*100, e.g. 3 of 12 gives 25 (what=1), and what=2 follows
	 * the last command. An empty queue sends nothing and goes straight to what=2.
	 */
	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {	
			String sCmd="";
			if (intCurCmd<arryCmd.size()) {
				sCmd=arryCmd.get(intCurCmd);
				WriteBluetoothData(sCmd);
			}
			intCurCmd++;
			if (intCurCmd<arryCmd.size()) {
				if (!sCmd.startsWith("6F")) {
					myhandler.postDelayed(this, 40);
				} else{ 
					myhandler.postDelayed(this, 200);
				}
				if ((updateHandler!=null)) {
					int progress=(int)((float)intCurCmd/arryCmd.size()*100);
					Message msg=new Message();
					msg.what=1;
					msg.obj=progress;
					updateHandler.sendMessage(msg);
				}
			} else {
				if ((updateHandler!=null)) {
					updateHandler.sendEmptyMessage(2);
				}
				isSendXLing=false;
			}
		}
	};
	
	/**
	 * Polls every 20 ms while a batch is sending, and claims the flag before building the next
	 * batch.
	 */
	private static Runnable runWait = new Runnable() {
		@Override
		public void run() {	
			if (isSendXLing) {
				myhandler.postDelayed(this, 20);
			} else {
				isSendXLing=true;
				Boolean isXL=true;
				if (mDataStack.size()>0) {
					String sData=mDataStack.pop();
					isXL=misXLStack.pop();
					String[] slData=sData.split(",");
					InitCmd();
					for (int i=0;i<slData.length;i++) {
						AddCmd_XL(slData[i],isXL);
					}
					DoCmd_XL(isXL);
				}
			}
		}
	};

	public static void WriteBluetoothXL(String sData){
		WriteBluetoothXL(sData,true);
	}
	
	/**
	 * Each call posts runWait once, so each queued batch gets its own run.
	 */
	public static void WriteBluetoothXL(String sData,Boolean isXL){
		mDataStack.push(sData);
		misXLStack.push(isXL);
		myhandler.postDelayed(runWait, 2);
	}

	/**
	 * Replaces arryCmd and starts sending at once; a null sData is swallowed by the catch.
	 */
	public static void WriteBluetoothXLEx(String sData,Boolean isXL){
			try {
				String[] slData=sData.split(",");
				InitCmd();
				for (int i=0;i<slData.length;i++) {
					AddCmd_XL(slData[i],isXL);
				}
				DoCmd_XL(isXL);
			} catch (Exception e) {
				
			}
	}
	
	/**
	 * A null binder keeps the existing service. A failed initialize returns before connecting, and
	 * a connect is attempted only if an address is set.
	 */
	public static void ConnectBluetooth(IBinder service){
		if(service!=null)
		{
			mBluetoothLeService=((BluetoothLeService.LocalBinder)service).getService();
			if(!mBluetoothLeService.initialize())
			{
				System.out.println("_____not init_____");
			 	return;
			}
		}
		System.out.println("______blueconnect_____");
		System.out.println("______address:"+GetBluetooth_address()+"_____");
		if ((GetBluetooth_address()!="")&&(mBluetoothLeService!=null)) {
			if (GetBluetooth_address()!="") {
				System.out.println("______blueconnect2_____");
				mBluetoothLeService.connect(GetBluetooth_address());
			}
		}
	}
	
	public static void disConnectBluetooth(){
		mBluetoothLeService.disconnect();
	}
	
	protected void Resume(){
		System.out.println("__bluethooth____resume_____");
	}
	
	/**
	 * The default adapter is null on devices without Bluetooth.
	 */
	public static void InitBluetooth(){
		blueadapter=BluetoothAdapter.getDefaultAdapter();
		if(blueadapter!=null)
		{
			if(!blueadapter.isEnabled())
			{
				Intent it=new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
			}
		}

		System.out.println("---------绑定服务--------\n");
	}
	
	/**
	 * new Handler() needs a Looper on the calling thread. After 1 s it reads (for any type other
	 * than "xk") and queries "cx_ver", then after 2.2 s it queries "cx_sn", 1.2 s later.
	 */
	public static void setConnected(boolean aConnected) {
		mConnected=aConnected;
		new Handler().postDelayed(new Runnable(){ public void run()   
		{ 
			if (!GetBluetooth_type().equals("xk")) {
				read();
			}
			WriteBluetoothFlag("C010","cx_ver");
		} }, 1000);
		
        new Handler().postDelayed(new Runnable(){ public void run()   
        { 
        	WriteBluetoothFlag("C0FF","cx_sn");
        } }, 2200);
	}
	
	public static boolean isConnected() {
		return mConnected;
	}

	public static boolean isConnecting() {
		return mConnecting;
	}

	public static void SetConnecting(Boolean isConnecting) {
		mConnecting=isConnecting;
	}
	
	/**
	 * Stores the reply via SysCS under "sn_" or "ver_" plus the device name and always returns "".
	 * For a version, "AA 09 00 12 34" becomes "AA09001234", so "1234" is stored; the length check
	 * runs before spaces are removed.
	 */
	public static String SetFlag(Activity mContext,String sFlag,String sData) {
		System.out.println("blue.setflag:"+sFlag+",data:"+sData);
		String reg="";
		mFlag=sFlag;

		if (mFlag.equals("cx_sn")) {
			String s=sData.replace(" ","");
			SysCS.SetXTCS(mContext,"sn_"+Bluetooth_name,s);
		} if ((mFlag.equals("cx_ver"))) {
			if (sData.equals("")||sData.length()<6) {
				return reg;
			}
			String s=sData.replace(" ","");
			String sVer=s.substring(s.length()-4,s.length());
			SysCS.SetXTCS(mContext,"ver_"+Bluetooth_name,sVer);
		}
		
		return reg;
	}
	
	/**
	 * Each asset line is split on commas into commands and sent with progress reported to
	 * aHandler. Read errors are printed and the asset is closed.
	 */
	public static void UpdateXL(Activity mContext, Handler aHandler) {
		InputStream myInput=null;
		try {
			AssetManager assetManager = mContext.getResources().getAssets(); 
		    myInput = assetManager.open("updatexl.txt");
		    InputStreamReader reader=new InputStreamReader(myInput);
		    BufferedReader breader=new BufferedReader(reader);
		    String str=null;
		    // updateHandler stays set afterwards, so later batches also report progress to it.
		    updateHandler=aHandler;
		    InitCmd();
		    // All lines are merged into one queue before any is sent.
		    while((str=breader.readLine())!=null)
		    {
		    	System.out.println(str+"\n");
		    	String[] slData=str.split(",");
				for (int i=0;i<slData.length;i++) {
					AddCmd_XL(slData[i],false);
				}
		    }
		    myInput.close();
		    DoCmd_XL(false);
		    
		} catch (Exception e){
			e.printStackTrace();
			try { if (myInput!=null) myInput.close(); } catch (Exception ex) {}
		}
	}
	

	/**
	 * Returns true once queued, not once sent. Hex longer than 32 characters is cut into
	 * 32-character chunks, each prefixed with Encode.IntToHex(i+65): 70 characters give 3 chunks
	 * of 32, 32 and 6. A closing "4001" command ends every batch.
	 */
	public static boolean TTSPlay(String sTTS){
		try {
			if (!isConnected()) {
				SetErrMsg("蓝牙未连接");
				return false;
			}
			System.out.println("startTTS\n");
			String sData=Encode.StringToHex(sTTS);
			System.out.println("TTS:"+sTTS+":"+sData+"\n");
			int iLen=sData.length();
			int iSec=0;
			String sCmd="";
			if (iLen>32) {
				iSec=iLen/32;
				if (iLen%32>0) {iSec++;}
				for (int i=0;i<iSec;i++) {
					String sHead=Encode.IntToHex(i+65);
					String sDataEx;
					if (i==iSec-1) {
						sDataEx=sData.substring(i*32);
					} else {
						sDataEx=sData.substring(i*32,i*32+32);
					}
					System.out.println("TTS_Data:"+sHead+":"+sDataEx+"\n");
					sCurCmd=sHead+sDataEx;
					sCmd=sCmd+sCurCmd+",";
				}
			} else {
				sCmd="41"+sData+",";
			}
			
			WriteBluetoothXL(sCmd+"4001");
			return true;
		} catch (Exception e){
			return false;
		}
	}
	
	public static boolean WriteBluetoothFlag(String sData,String sFlag) {
		boolean reg=false;
		try {
			// An empty string counts as success without writing. A missing service or non-hex
			// input lands in the catch and returns false.
			if (sData!=""&&sData.length()!=0) {
				System.out.println("WriteBluetoothFlag:"+sData+",flag:"+sFlag);
				byte[] bb=GetByte(sData);
				reg=mBluetoothLeService.writeData(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, bb,sFlag);
			} else {
				reg=true;
			}
		} catch (Exception e) {
			
		}
		return reg;
	}
	
	public static boolean WriteBluetoothData(String sData) {
		boolean reg=false;
		try {
			if (sData!=""&&sData.length()!=0) {
				byte[] bb=GetByte(sData);
				// The same as WriteBluetoothFlag but without a flag, and runnable ignores the
				// result.
				reg=mBluetoothLeService.writeData(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, bb);
			} else {
				reg=true;
			}
		} catch (Exception e) {
			
		}
		return reg;
	}
	
	/**
	 * Each pair of hex digits becomes one byte, so "0AFF" gives {0x0A, -1}. An odd final character
	 * is dropped, and non-hex text throws NumberFormatException, which both callers catch.
	 */
	private static byte[] GetByte(String sData) {
		System.out.println("___1___data:"+sData+"__\n");
		int iLen=sData.length();
		iLen=iLen/2;
		System.out.println("___2__len:"+iLen+"\n");
		byte[] bb=new byte[iLen];
		for (int i=0;i<iLen;i++) {
			int iByte=Integer.parseInt(sData.substring(i*2,i*2+2),16);
			bb[i]=(byte)iByte;
		} 
		System.out.println("__4_data:"+sData+"\n");
		return bb;
	}

}
