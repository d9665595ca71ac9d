/*
 * Bridges a WebView's JavaScript to native features: its @JavascriptInterface methods show toasts
 * and dialogs, start activities, pass calls on to the Bluetooth and SysCS helpers, and read or
 * write the user_programe and soft tables through SQLiteHelper. Some actions are not done here;
 * they are posted as Message codes (201, 301, 401, 402, 901, 902, 1002, 1201) to the Handler given
 * to the constructor, and that Handler's owner carries them out. Each database method opens its
 * own SQLiteHelper and closes the cursor and the helper before it returns. Ids go through
 * sqlNumber and text through sqlText before they are joined into SQL. The list methods build JSON
 * arrays by hand.
 */
package com.pritemex.center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.pritemex.Bluetooth;
import com.pritemex.ScanActivity;
import com.pritemex.DjscActivity;
import com.pritemex.DownManager;
import com.pritemex.QrcodeActivity;
import com.pritemex.R;
import com.pritemex.SysCS;
import com.pritemex.data.Util;
import com.pritemex.db.DatabaseContext;
import com.pritemex.db.SQLiteHelper;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MyObject {
	/**
	 * Context for toasts, dialogs, database access, package lookups and activity starts, so nearly
	 * every method needs it to be non-null.
	 */
	private Activity myActivity = null;
	/**
	 * Receives the Message codes posted by the sensor, speech, update, orientation and back
	 * methods; with a null handler those methods throw NullPointerException.
	 */
	private Handler  myhandler  = null;
	private Application myapplication = null;

	   private static final int REQUEST_UI =1 ;
	   private static final long SCAN_PERIOD = 10000;
	   private boolean mScanning=false;
	   
	   public MyObject(Activity myactivity,Handler myhand,Application myapp){
		   myActivity=myactivity;
		   myhandler=myhand;
		   myapplication=myapp;
		   System.out.println("___bindserver_____");
	   }
	   
		@JavascriptInterface
		public void showToast(String toast){ 
			Toast.makeText(myActivity, toast, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface
		public void ShowMsg(String sMsg){
			new AlertDialog.Builder(myActivity)
	        .setTitle(R.string.public_tip)
	        .setMessage(sMsg)
	        .setPositiveButton(R.string.public_ok, null)
	        .show();		
		}
		
		@JavascriptInterface
		public void ConfirmMsg(String sMsg){
			// Neither button has a listener, so the user's choice is never sent back to
			// JavaScript; the method returns as soon as the dialog is shown.
			new AlertDialog.Builder(myActivity)
	        .setTitle(R.string.public_tip)
	        .setMessage(sMsg)
	        .setPositiveButton(R.string.public_ok, null)
	        .setNegativeButton(R.string.public_cancal, null)
	        .show();		
		}		
	
		@JavascriptInterface
		public static String GetResult(String sMsg){
			// Prefixes the argument, so "x" becomes "aax".
			return "aa"+sMsg;
		}	

		/** 弹出窗体 */
		 @JavascriptInterface
		public void PopWindow(String sWebUrl){	
			 // Drops any live link before ScanActivity opens, so scanning always starts
			 // disconnected.
			 if(Bluetooth.isConnected()){
				 Bluetooth.disConnectBluetooth();
			 }
			 myActivity.startActivity(new Intent(myActivity, ScanActivity.class));	
		}

		
		/** 主动连接蓝牙*/
		@JavascriptInterface
		public boolean ConnectBluetooth(){	
			// Returns true only when a link already exists; startActivity returns at once, so the
			// check on the following lines reads the state right after launch, not after the scan
			// screen finishes.
			Boolean boRet=false;
			boRet=Bluetooth.isConnected();
			if(!boRet){
				// The connecting flag blocks a second ScanActivity while one attempt is in
				// progress; such calls return false.
				if(!Bluetooth.isConnecting()){
					Bluetooth.SetConnecting(true);
					myActivity.startActivity(new Intent(myActivity, ScanActivity.class));
					boRet=Bluetooth.isConnected();
				}
			}
			return boRet;
		}
		
		//用户计划
		@JavascriptInterface
		public boolean UserPro_Set(String sUserID,String sID,String sTitle,String sData){
			System.out.println("UserPro_Set:"+sID);
			DatabaseContext dbContext = new DatabaseContext(myActivity);
			SQLiteHelper xkdb = new SQLiteHelper(dbContext);			
			String sSql="";			
			// Looks up the id to choose between insert and update; sqlNumber throws
			// IllegalArgumentException for a non-numeric id ("12" passes, "12;x" throws) before
			// any SQL runs.
			sSql="select id from user_programe where id="+sqlNumber(sID);
			Cursor cc = xkdb.QuerySql(sSql);	
			Object[] myobject;
			if (!cc.moveToFirst()){
				// Title and data are bound as parameters; idate and lastupdate both get the local
				// time now.
				sSql="insert into user_programe(id, userid, title, idate, lastupdate,data) values("+
						sqlNumber(sID)+","+sqlNumber(sUserID)+",?,datetime('now','localtime'),datetime('now','localtime'),?)";					
				myobject = new Object[]{sTitle, sData};
			}else{
				// An existing row only has its data replaced; title, userid, idate and lastupdate
				// keep their old values, and true is returned without checking the write.
				sSql="update user_programe set data=? where id="+sqlNumber(sID);
				myobject = new Object[]{sData};
			}
			xkdb.ExcuteSql(sSql,myobject);
			System.out.println("SetXTCS_sql:"+sSql);
			cc.close();
			xkdb.close();
			return true;
		}
		
		@JavascriptInterface
		public String UserPro_Get(String sUserID, String sID){
			System.out.println("UserPro_Get:"+sID);
			String sRet="";
			DatabaseContext dbContext = new DatabaseContext(myActivity);
			SQLiteHelper xkdb = new SQLiteHelper(dbContext);			
			String sSql="";			
			// Matches a row owned by the user, a shared row (userid 0), or id 0, and returns the
			// data of the first match, or "" when none matches.
			sSql="select * from user_programe where (userid="+sqlNumber(sUserID) +"  or userid=0 or id=0)"
							+" and id="+sqlNumber(sID);
			System.out.println("UserPro_Get:"+sSql);
			Cursor cc = xkdb.QuerySql(sSql);	
			if (cc.moveToFirst()){
				sRet=cc.getString(cc.getColumnIndex("data"));
			}
			cc.close();
			xkdb.close();
			return sRet;
		}
		
		
		@JavascriptInterface
		public int UserPro_MaxID(String sUserID){
			System.out.println("UserPro_MaxID:"+sUserID);
			DatabaseContext dbContext = new DatabaseContext(myActivity);
			SQLiteHelper xkdb = new SQLiteHelper(dbContext);			
			String sSql="";			
			// The next id is counted over the whole table across all users; an empty table gives
			// ifnull(null,0)+1 = 1. sUserID is only logged.
			sSql="select ifnull(max(id),0)+1 as maxid from user_programe";
			System.out.println("UserPro_Get:"+sSql);
			int iID=1;
			Cursor cc = xkdb.QuerySql(sSql);	
			if (cc.moveToFirst()){
				iID=cc.getInt(cc.getColumnIndex("maxid"));
			}
			cc.close();
			xkdb.close();
			return iID;
		}
		
		@JavascriptInterface
		public String UserPro_List(String sUserID){
			System.out.println("UserPro_List:"+sUserID);
			DatabaseContext dbContext = new DatabaseContext(myActivity);
			SQLiteHelper xkdb = new SQLiteHelper(dbContext);			
			String sSql="";			
			// Includes the user's own rows and shared rows, newest idate first.
			sSql="select * from user_programe where (userid="+sqlNumber(sUserID)+"  or userid=0) order by idate desc";
			System.out.println("UserPro_List:"+sSql);
			Cursor cc = xkdb.QuerySql(sSql);
			String sJson="[";
			while(cc.moveToNext()){
				int iID=cc.getInt(cc.getColumnIndex("id"));
				String sTitle=cc.getString(cc.getColumnIndex("title"));				
				// Reference comparison: on the first row sJson is still the literal "[" so no
				// comma is added; every concatenation makes a new object, so later rows get one.
				if(sJson!="["){
					sJson=sJson+",";
				}
				// For id 3 and title Plan this yields {"id":3,"title":"Plan"}; JSONObject.quote
				// adds the quotes, escapes special characters, and turns a null title into "".
				String sMB="{\"%1$s\":%2$d,\"%3$s\":%4$s}";
				sJson=sJson+String.format(sMB, "id",iID,"title",JSONObject.quote(sTitle));
			}
			cc.close();
			xkdb.close();
			sJson=sJson+"]";
			System.out.println("UserPro_List_json:"+sJson);
			return sJson;
		}
		
		@JavascriptInterface
		public String GetSoftVer(){
			System.out.println("getsoftver");	
			return Util.getVersionName(myActivity);
		}
		
		@JavascriptInterface
		public String GetSoftName(){
			System.out.println("getsoftname");	
			return Util.getAppName(myActivity);
		}		
		
		//获取系统语言
		@JavascriptInterface
		public String GetSysLang(){		
			System.out.println("GetSysLang");
			// Gives the underscore form, e.g. "en_US" or "zh_CN".
			String locale = Locale.getDefault().toString();
			return locale;
		}
		
		/** 语音播报*/
		@JavascriptInterface
		public boolean TTSPlay(String sTTS){
			return Bluetooth.TTSPlay(sTTS);
		}
			
		/** 向蓝牙发送数据*/
		@JavascriptInterface
		public boolean WriteBluetoothData(String sData){
			return Bluetooth.WriteBluetoothData(sData);
		}
			
		/** 读取蓝牙数据*/
		@JavascriptInterface
		public void ReadBluetoothData(){	
			System.out.println("ReadBluetoothData");
			Bluetooth.read();
		}
		
		/**打开姿态传感器*/
		@JavascriptInterface
		public void OpenSensor(int iMax){
			System.out.println("OpenSensor:"+iMax);
			Message msg=new Message();
			msg.what=401;
			// iMax travels boxed as an Integer in obj for the handler's 401 case.
			msg.obj=iMax;
			myhandler.sendMessage(msg);
		}	
		
		/**关闭姿态传感器*/
		@JavascriptInterface
		public void CloseSensor(){
			System.out.println("CloseSensor");
			Message msg=new Message();
			msg.what=402;
			myhandler.sendMessage(msg);
		}
		
		/**从JS接收到蓝牙XL数据*/
		@JavascriptInterface
		public boolean WriteBluetoothXL(String sData){
			System.out.println("接收数据xl："+sData);
			// Only the empty string is rejected here; null passes on to
			// Bluetooth.WriteBluetoothXL.
			if("".equals(sData)){
				return false;
			}else{
				Bluetooth.WriteBluetoothXL(sData);
				return true;
			}
		}
		
		/**从JS接收到蓝牙XL数据*/
		@JavascriptInterface
		public boolean WriteBluetoothXL2(String sData){
			System.out.println("接收数据xl2："+sData);
			if("".equals(sData)){
				return false;
			}else{
				// Same as WriteBluetoothXL but passes false as the extra argument to the Bluetooth
				// helper.
				Bluetooth.WriteBluetoothXL(sData,false);
				return true;
			}
		}
		
		/**语音识别*/
		@JavascriptInterface
		public boolean StartSpeech(){
			System.out.println("startspeech");
			Message msg=new Message();
			msg.what=901;
			myhandler.sendMessage(msg);
			return true;
		}
			
		/**语音识别结束*/
		@JavascriptInterface
		public boolean EndSpeech(){
			System.out.println("EndSpeech");
			Message msg=new Message();
			msg.what=902;
			myhandler.sendMessage(msg);
			return true;
		}
		
		
		/**软件更新检查*/
		@JavascriptInterface
		public boolean CheckVersion(){
			System.out.println("EndSpeech");
			Message msg=new Message();
			// Code 201 asks the handler to run the update check; true only means the message was
			// posted.
			msg.what=201;
			myhandler.sendMessage(msg);
			return true;
		}		
		
		/**检测UI*/
		@JavascriptInterface
		public boolean CheckSNVer(){
			System.out.println("CheckSNVer");
			Message msg=new Message();
			msg.what=1002;
			myhandler.sendMessage(msg);
			return true;
		}	
		
		
		@JavascriptInterface
		public boolean setRequestedOrientation(){
			System.out.println("setRequestedOrientation");
			Message msg=new Message();
			// No orientation is passed, so the handler's 301 case decides which orientation to
			// apply.
			msg.what=301;
			myhandler.sendMessage(msg);
			return true;
		}
		
		/**读取系统参数*/
		@JavascriptInterface
		public String GetXTCS(String sCSMC){		
			return SysCS.GetXTCS(myActivity, sCSMC);
		}
		
		/**取得蓝牙版本*/
		@JavascriptInterface
		public String GetBluetoothVer(){		
			return Bluetooth.GetBluetooth_Ver();
		}	
		
		/**取得蓝牙硬件类型  */
		@JavascriptInterface
		public String GetBluetoothType(){		
			String sRet=Bluetooth.GetBluetooth_type();
			System.out.println("GetBluetoothType:"+sRet);
			return sRet;
		}	
		
		/** 设置系统参数 */
		@JavascriptInterface
		public void SetXTCS(String sCSMC,String sZFCS){	
			SysCS.SetXTCS(myActivity, sCSMC, sZFCS);			
		}
				
		@JavascriptInterface
		public String GetAppList(String sUserID){	
			DatabaseContext dbContext = new DatabaseContext(myActivity);
			SQLiteHelper xkdb = new SQLiteHelper(dbContext);			
			String sSql="";			
			// Keeps the user's rows plus shared rows with flag 1, for an os that is empty, the
			// text 'null' or android.
			sSql="select * from soft where (userid="+sqlNumber(sUserID)+" "+
				" or (userid=0 and flag=1)) and (os='' or os='null' or os='android') ";
			// Model must be unset or equal the connected hardware type; sqlText doubles quotes
			// (O'X becomes O''X), and a null type becomes the text null, which matches rows stored
			// as 'null'.
			sSql=sSql+" and (model='null' or model='' or model='"+sqlText(Bluetooth.GetBluetooth_type())+"')";
			// Rows with this one fixed title are always left out of the list.
			sSql=sSql+" and title<>'画线模式'";
			sSql=sSql+" order by id";			
			System.out.println("GetAppList_sql:"+sSql);
			Cursor cc = xkdb.QuerySql(sSql);			
			String sJson="[";			
			while(cc.moveToNext()){
				int iAppID=cc.getInt(cc.getColumnIndex("appid"));
				String sTitle=cc.getString(cc.getColumnIndex("title"));				
				String sUrl=cc.getString(cc.getColumnIndex("url"));
				String sIcon=cc.getString(cc.getColumnIndex("icon"));
				int iType=cc.getInt(cc.getColumnIndex("type"));
				int iFlag=cc.getInt(cc.getColumnIndex("flag"));
				String sVer=cc.getString(cc.getColumnIndex("ver"));
				String os=cc.getString(cc.getColumnIndex("os"));
				String model=cc.getString(cc.getColumnIndex("model"));
			 
				if(sJson!="["){
					sJson=sJson+",";
				}
				System.out.println("查询结果---->>"+iAppID+"---"+sTitle);
				// Nine key/value pairs; appid, type and flag are written as bare numbers and all
				// other fields as quoted strings.
				String sMB="{\"%1$s\":%2$d,\"%3$s\":%4$s,\"%5$s\":%6$s,\"%7$s\":%8$s,\"%9$s\":%10$d,\"%11$s\":%12$d,\"%13$s\":%14$s,\"%15$s\":%16$s,\"%17$s\":%18$s}";
				sJson=sJson+String.format(sMB, "appid",iAppID,"title",JSONObject.quote(sTitle),"url",JSONObject.quote(sUrl),"icon",JSONObject.quote(sIcon),
						"type",iType,"flag",iFlag,"ver",JSONObject.quote(sVer),"os",JSONObject.quote(os),"model",JSONObject.quote(model));
			}
			cc.close();
			xkdb.close();
			sJson=sJson+"]";
			System.out.println("GetAppList_json:"+sJson);
			return sJson;
		}
	
		/*---------------------------后台业务-----------------------------------*/
		/**取得机器序列号*/
		@JavascriptInterface
		public String GetSN(){
			String sRet=Util.GetSN(myActivity);
			System.out.println("GetSN:"+sRet);
			return sRet;
		}	
		
		/**取得智转机序列号*/
		@JavascriptInterface
		public String GetXKSN(){
			// Returns the same value as GetSN.
			String sRet=Util.GetSN(myActivity);
			System.out.println("GetXKSN:"+sRet);
			return sRet;
		}	
		//取得系统型号
		@JavascriptInterface
		public String GetOSModel(){
			String sRet=Build.MODEL;
			System.out.println("GetOSModel:"+sRet);
			return sRet;
		}	
		//取得系统版本号
		@JavascriptInterface
		public String GetOSVer(){
			// For example "android 11".
			String sRet="android "+Build.VERSION.RELEASE;
			System.out.println("GetOSVer:"+sRet);
			return sRet;
		}			
		//取得当前IP
		@JavascriptInterface
		public String GetIP(){
			String sRet=Util.GetIpAddress();
			System.out.println("GetIP:"+sRet);
			return sRet;
		}	
		/**下载App*/
		@JavascriptInterface
		public void DownApp(String sUserID, String sAppID, String sTitle,String sUrl,String sIcon,String sType,String sFlag
				, String sVer, String sModel,String sOS){
			 // DownManager's constructor starts the download with the given fields and the
			 // handler; the instance is not kept here.
			 new DownManager(myActivity, myhandler, sUserID, sAppID, sTitle, sUrl, sIcon, sType, sFlag, sVer, sModel, sOS);
		}
		
		
		/**返回*/		
		@JavascriptInterface
		public void goBack(){
			Message msg=new Message();
			msg.what=1201;
			myhandler.sendMessage(msg);
		}
		
		@JavascriptInterface
		public void PopDjsc(String sType,String s3dpic){
			// Reads the parameter named "JMBU-" plus the type and uses "1" when it is empty; sType
			// itself is passed to DjscActivity under the key "sJson".
			String sBz=SysCS.GetXTCS(myActivity, "JMBU-"+sType);
	    	if(sBz.equals("")){
	    		sBz="1";
	    	}
			
			Intent intent=new Intent(myActivity,DjscActivity.class);
			intent.putExtra("sJson", sType);
			intent.putExtra("s3dpic", s3dpic);
			intent.putExtra("sSCBZ", sBz);
			myActivity.startActivity(intent);
		}
		
		/**码兔app*/
		@JavascriptInterface
		public void PopQrcode(String sType,String sPackName){
		
			 // Launches the named app when it is installed, otherwise opens QrcodeActivity;
			 // openPackage's result is not used, so a failed launch opens nothing.
			 if(checkPackInfo(sPackName)){
		        	openPackage(myActivity, sPackName);
		        }else{
		        	
		        	Intent intent=new Intent(myActivity,QrcodeActivity.class);			
		        	myActivity.startActivity(intent);
		        }
		}
		
		private static String sqlNumber(String sValue){
			// Trims the input; null becomes "" and fails the check. " 42 " gives "42", "-1.5"
			// passes, "1e3" throws, and the exception goes back to the JavaScript caller.
			String s = (sValue == null) ? "" : sValue.trim();
			if(!s.matches("-?\\d+(\\.\\d+)?")){
				throw new IllegalArgumentException("not a number: " + sValue);
			}
			return s;
		}
		
		private static String sqlText(String sValue){
			// Doubling single quotes keeps the value inside a quoted SQL literal; null gives the
			// bare word null.
			return (sValue == null) ? "null" : sValue.replace("'", "''");
		}
		
		//检查App是否安装
		private boolean checkPackInfo(String packname) {
	         PackageInfo packageInfo = null;
		     try {
		          // getPackageInfo throws NameNotFoundException for a package that is not
		          // installed; the catch leaves packageInfo null, so the result is false.
		          packageInfo = myActivity.getPackageManager().getPackageInfo(packname, 0);
		 } catch (PackageManager.NameNotFoundException e) {
		      e.printStackTrace();
		 }
		     if(packageInfo == null){
		           return false;
			}else{
				  return true;
			}
	     }
		
		
		//启动App
		 private boolean openPackage(Context context, String packageName) {
		        // Needs both a context for the package and a launcher intent, else returns false.
		        Context pkgContext = getPackageContext(context, packageName);
		        Intent intent = getAppOpenIntentByPackageName(context, packageName);
		        if (pkgContext != null && intent != null) {
		            pkgContext.startActivity(intent);
		            return true;
		        }
		        return false;
		    }
		    private Context getPackageContext(Context context, String packageName) {
		        Context pkgContext = null;
		        // The app's own package reuses the given context; any other package is created
		        // with CONTEXT_INCLUDE_CODE and CONTEXT_IGNORE_SECURITY and yields null when not
		        // found.
		        if (context.getPackageName().equals(packageName)) {
		            pkgContext = context;
		        } else {
		            try {
		                pkgContext = context.createPackageContext(packageName,Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		            } catch (PackageManager.NameNotFoundException e) {
		                e.printStackTrace();
		            }
		        }
		        return pkgContext;
		    }
		    private Intent getAppOpenIntentByPackageName(Context context, String packageName) {
		        String mainAct = null;
		        PackageManager pkgMag = context.getPackageManager();
		        Intent intent = new Intent(Intent.ACTION_MAIN);
		        intent.addCategory(Intent.CATEGORY_LAUNCHER);
		        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
		        // context such as the package context used in openPackage.
		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		        List<ResolveInfo> list = pkgMag.queryIntentActivities(intent,PackageManager.GET_ACTIVITIES);
		        // Scans all launcher activities and keeps the first one belonging to the package.
		        for (int i = 0; i < list.size(); i++) {
		            ResolveInfo info = list.get(i);
		            if (info.activityInfo.packageName.equals(packageName)) {
		                mainAct = info.activityInfo.name;
		                break;
		            }
		        }
		        // A package with no launcher activity gets no intent.
		        if (TextUtils.isEmpty(mainAct)) {
		            return null;
		        }
		        intent.setComponent(new ComponentName(packageName, mainAct));
		        return intent;
		    }
	
}
