/*
 * Talks to the app's web service over HTTP POST: getToKen fetches an access token and stores it
 * through SysConfig, and getversion fetches version data using that token. Callers get results
 * only as Handler messages: 200 or 100 from getToKen, and 88 with the payload or 89 with an error
 * text from getversion. getversion first fetches a token through afterToken when the stored one is
 * shorter than five characters, and refreshes it and calls itself again on code 40013 or 40058. A
 * network failure is retried after five seconds, bounded by a failure counter shared by both
 * requests.
 */
package com.pritemex.center;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 服务端http公共接口管理
 * Class Name: ApiHttp
 * Description： 服务端Http管理
 */
public class ApiHttp {

	private static ApiHttp service = null;
	/**
	 * Replaced on every getInstance call, so getToKen passes the most recent caller's Context to
	 * SysConfig.getVersionName.
	 */
	private static Context context;
	/**
	 * Shared by getToKen and getversion and reset by any successful response; a failure retries
	 * only while the value before incrementing is 0, 1 or 2, so the fourth failure in a row is
	 * reported to the handler.
	 */
	private final AtomicInteger failure = new AtomicInteger();
	/**
	 * Counts token refreshes caused by codes 40013/40058 in getversion; other handled answers
	 * reset it to 0.
	 */
	private final AtomicInteger tokenError = new AtomicInteger();
	public static ApiHttp getInstance(Context c ) {
		context = c;

		if (service == null) {
			synchronized (ApiHttp.class) {
				service = new ApiHttp();

			}
		}

		return service;
	}

	// 获取token接口
	public void getToKen(final Handler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The same random sn is sent as a field and hashed into crc, so crc always covers exactly
		// the sn that is sent.
		String str_sn = SysConfig.getRandomNumber();
		RequestParams params = new RequestParams();
		params.put("method", "gettoken");
		params.put("appid", SysConfig.getModel());
		params.put("os", "android");
		params.put("sn", str_sn);
		params.put("crc", SysConfig.getMD5token(SysConfig.getModel(), "android", str_sn));
		params.put("ver", SysConfig.getVersionName(context));

		System.out.println("http://localhost:8401/web/?method=gettoken"+"&appid="+SysConfig.getModel().trim()+"&os="+"android"+"&sn="+str_sn+"&crc="+SysConfig.getMD5token(SysConfig.getModel(), "android", str_sn)+"&ver="+SysConfig.getVersionName(context)+" _______________________________获取token_______-url");
		client.post("http://localhost:8401/web/",params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);

				// The retry runs on a new thread, so the five-second wait does not block the
				// thread that delivered the failure.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000L);
							if(failure.getAndIncrement()<3){
								getToKen(handler);
							}else{
								handler.sendEmptyMessage(100);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				failure.set(0);
				try {
					// the response carries the token, so only its size is logged
					System.out.println((content == null ? 0 : content.length())+"_____________获取Token");
					JSONObject jsonObject = new JSONObject(content);
					String error = jsonObject.optString("ErrorCode");
					// optString yields an empty string when ErrorCode is absent, so such a
					// response goes to the 100 branch instead of throwing.
					if(error.equals("40000")){
						JSONObject JsonObj = jsonObject.getJSONObject("Obj");
						SysConfig.SetToken(JsonObj.optString("Token"));
						handler.sendEmptyMessage(200);
					}else{
						handler.sendEmptyMessage(100);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(100);
				}
			}
		});
	}

	// 先取新token, 取到后再执行request; 取不到时把what发给handler
	private void afterToken(final Handler handler, final int what, final Runnable request) {
		// Built on the main looper, so the token result is handled on the UI thread even when
		// afterToken is called from a retry thread.
		getToKen(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The length check matches getversion's under-five threshold, so a success with a
				// too-short token is reported as failure instead of starting another token fetch.
				if(msg.what == 200 && SysConfig.Get_Token().length() >= 5){
					request.run();
				}else{
					handler.sendMessage(handler.obtainMessage(what, "获取token失败"));
				}
			}
		});
	}

	public void getversion(final Handler handler) {
		// Re-enters getversion with the same handler after a token refresh, so the request is
		// rebuilt with the new token.
		final Runnable again = new Runnable() {
			public void run() {
				getversion(handler);
			}
		};
		if(SysConfig.Get_Token().length()<5){
			afterToken(handler, 89, again);
			return;
		}

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("method", "getversion");
		params.put("token", SysConfig.Get_Token());
		params.put("appid", SysConfig.getModel().trim());
		System.out.println("http://localhost:8401/web/?method=getversion"+"&token=***"+"&appid="+SysConfig.getModel().trim()+" ___________________________获取系统版本_______-url");
		client.post("http://localhost:8401/web/",params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(5000L);
							if(failure.getAndIncrement()<3){
								getversion(handler);
							}else{
								handler.sendMessage(handler.obtainMessage(89, "网络连接失败"));
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				failure.set(0);
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(content);
					System.out.println(content+"____________________________获取系统版本________");
					String code = jsonObject.optString("ErrorCode");
					Message msg = new Message();
					if(code.equals("40000")){
						tokenError.set(0);
						msg.what = 88;
						msg.obj = jsonObject.getString("Obj");
					}else if((code.equals("40013") || code.equals("40058")) && tokenError.getAndIncrement()<3){
						afterToken(handler, 89, again);
						return;
					}else if(code.equals("40015")){

					}else{
						tokenError.set(0);
						msg.what = 89;
						msg.obj = jsonObject.getString("ErrorMsg");
					}
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					// A missing Obj or ErrorMsg field also ends here, sending the exception text
					// as message 89.
					handler.sendMessage(handler.obtainMessage(89, e.toString()));
				}
			}
		});
	}

}
