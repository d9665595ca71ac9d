/*
 * Holds process-wide session state and configuration in static fields. The backend client writes
 * the token and user name here and reads them back before each request. The key and value
 * constants name SharedPreferences entries and endpoints. The one shared instance exists to carry
 * the progress-dialog methods, which all use the same static dialog reference.
 */
package com.pritemex.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

/**
 * 系统数据处理中心
 */
public class Ant_SystemCenter {
	/**
	 * Session fields start as empty strings rather than null, so callers can test their length
	 * directly; the request methods treat a token shorter than five characters as missing.
	 */
	private static String user_name="";
private static String str_token="";
private static String user_id="";
private static String AuthStatus = "";
private static String CompanyName = "";
	
public static String getCompanyName() {
	return CompanyName;
}
public static void setCompanyName(String companyName) {
	CompanyName = companyName;
}
public static String getAuthStatus() {
	return AuthStatus;
}
public static void setAuthStatus(String authStatus) {
	AuthStatus = authStatus;
}
	//系统信息存放
public static final String APP_NAME = "ANT_FANGKUAIMAO";
public static final String SYS_JPUSHKEY = "0";
public static final String SYS_JPUSHKEY_TYPE = "0";
public static final String SYS_JPUSHVALUES = "AND_JPUSH";
public static final String SYS_JPUSHVALUES_PUSHTYPE = "AND_JPUSHTYPE";

private static Ant_SystemCenter system=new Ant_SystemCenter();

public static final String CITY_NAME_QUERTKEY = "AND_CITY_NAME_QUERTKEY";
public static final String CITY_NAME_QUERTVAULE = "199";
public static final String SYSvariable = "AND_variable";
public static final String SYSvvauee = "1";
public static final String JOBLIST_CHAT_KEY = "AND_CHAT_QUERTKEY";
public static final String JOBLIST_CHAT_VALUE = "0";
public static final String SQUARECAT = "AND_SQUARECAT";
public static final String ACTIVATION = "http://api.botservice.example/";
public static final String URL_ICON = "1";
public static final String USERICONIMGURL = "AND_URL";
public static final String USERICONIVAUE = "1";
public static final String ACTIVATION_URL = "http://api.botservice.example/";
/**
 * Endpoint for every request the client sends; the JVM system property pritemex.api overrides it,
 * and otherwise the default is used.
 */
public static final String GETTOKEN = System.getProperty("pritemex.api", "http://api.botservice.example/");
public static final String USER_NAME = "1";

public static Ant_SystemCenter getSystem() {
	return system;
}
public static void setSystem(Ant_SystemCenter systemCenter) {
	system = systemCenter;
}
public static void SetUset_name(String name) {
	user_name = name;
}
public static String GetUset_name() {
	return user_name;

}

public static void SetUset_id(String id) {
	user_id = id;
}
public static String GetUset_id() {
	return user_id;

}

public static void SetToken(String token) {
	str_token = token;
}
public static String Get_Token() {
	return str_token;

}
public static ProgressDialog waittingProgressDialog ;
/**
 * Each call builds a new dialog and replaces the static reference, so cancelProgressDialog can
 * only cancel the most recently shown dialog. The message argument replaces the placeholder text
 * set just before it.
 */
public  void showProgressDialog(Context contet ,String message){
	
	 waittingProgressDialog = new ProgressDialog(contet);
	 waittingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	 waittingProgressDialog.setMessage("Waiting");
     waittingProgressDialog.setIndeterminate(false);
	 waittingProgressDialog.setMessage(message);
     waittingProgressDialog.show();
	
}
public void cancelProgressDialog(){
	if(waittingProgressDialog!=null) waittingProgressDialog.cancel();
}

public static Handler handler;

}
