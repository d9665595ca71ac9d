/*
 * Sends method-named POST requests to one endpoint: gettoken fetches a session token, and getchat,
 * setchat and getversion send that token and report results to the caller's Handler as message
 * codes. Each request method first checks the token stored in Ant_SystemCenter. If it is missing,
 * afterToken fetches one and then reruns the same request through a Runnable. Network failures are
 * retried on a background thread after a sleep, and token-error replies trigger a token refresh.
 * Two counters on the instance, shared by all methods, limit both kinds of retry.
 */
package com.pritemex.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.pritemex.center.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

public class EDriveClientManagerImpl implements IEDriveClientManager {
	/**
	 * service is created once and returned on later calls, while context is overwritten on every
	 * call. getToKen therefore reads the version name and preferences through the latest caller's
	 * context.
	 */
	private static IEDriveClientManager service = null;
	private String TAG = EDriveClientManagerImpl.class.getSimpleName();
	private static Context context;
	/**
	 * failure counts consecutive network failures across all request methods, and any successful
	 * HTTP response resets it. tokenError counts consecutive token-error replies and is reset by a
	 * success or by an unrecognised error code.
	 */
	private final AtomicInteger failure = new AtomicInteger();
	private final AtomicInteger tokenError = new AtomicInteger();

	/**
	 * 单例方法
	 */
	public static IEDriveClientManager getInstance(Context c) {
		context = c;
		if (service == null) {
			synchronized (EDriveClientManagerImpl.class) {
				service = new EDriveClientManagerImpl();
			}

		}
		return service;
	}

	public void getToKen(final Handler handler) {
		AsyncHttpClient client = new AsyncHttpClient();
		// The serial is drawn once so that the same value goes into both sn and the crc input.
		String str_sn = Util.getRandomNumber();
		RequestParams params = new RequestParams();
		params.put("method", "gettoken");
		params.put("appid", Util.getModel());
		params.put("os", "android");
		params.put("sn", str_sn);

		params.put("crc", Util.getMD5token(Util.getModel(), "android", str_sn));

		params.put("ver", Util.getVersionName(context));
		System.out
				.println(Ant_SystemCenter.GETTOKEN + "?method=gettoken" + "&appid="
						+ Util.getModel().trim() + "&os=android&sn=" + str_sn
						+ "&crc="
						+ Util.getMD5token(Util.getModel(), "android", str_sn)
						+ "&ver=" + Util.getVersionName(context)
						+ " _______________________________获取token_______-url");
		client.post(Ant_SystemCenter.GETTOKEN, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(5000);
									// getAndIncrement returns the old count, so counts 0, 1 and 2
									// retry, and the fourth consecutive failure, which sees 3,
									// reports 100. The counter then stays above 3 until some
									// request succeeds, so later failures report after the delay
									// without retrying.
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
							// the response carries the token, so it is not printed
							System.out.println("_____________Token");
							JSONObject jsonObject = new JSONObject(content);
							// Only ErrorCode 40000 yields a token, read from Obj.Token; any other
							// code, or a body that cannot be parsed, reports 100 to the handler.
							if (jsonObject.optString("ErrorCode").equals(
									"40000")) {
								Ant_SystemCenter.SetToken(jsonObject
										.getJSONObject("Obj").optString("Token"));
								handler.sendEmptyMessage(200);
								// MainActivity.preferences is a static field that may not be set
								// yet, so it is opened here under APP_NAME in private mode.
								if(MainActivity.preferences==null){
									MainActivity.preferences = context.getSharedPreferences(Ant_SystemCenter.APP_NAME,Context.MODE_PRIVATE);						//权限
								}
								String who = MainActivity.preferences
										.getString(Ant_SystemCenter.SQUARECAT, "1");
								System.out.println(who+"_____________________99");
								// The stored SQUARECAT value defaults to "1". Only a value longer
								// than six characters is parsed as a JSON object, whose name field
								// becomes the session user name; a malformed one is only logged.
								if(who.length()>6){
									JSONObject jSONObject;
									try {
										jSONObject = new JSONObject(who);
										Ant_SystemCenter.SetUset_name(jSONObject
												.getString("name"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									
									}
								
							} else {
								handler.sendEmptyMessage(100);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							handler.sendEmptyMessage(100);
						}
					}

				});
	}

	/** 先取新token, 取到后再执行request; 取不到时把what发给handler */
	private void afterToken(final Handler handler, final int what, final Runnable request) {
		// The Handler is bound to the main looper, so handleMessage and the rerun request both
		// execute on the main thread. The rerun needs a 200 code and a token of at least five
		// characters; otherwise the caller's code what is sent with a text obj.
		getToKen(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 200 && Ant_SystemCenter.Get_Token().length() >= 5) {
					request.run();
				} else {
					handler.sendMessage(handler.obtainMessage(what, "获取token失败"));
				}
			}
		});
	}

	public void getchatresult(final String chatStr, final Handler handler) {
		final Runnable again = new Runnable() {
			public void run() {
				getchatresult(chatStr, handler);
			}
		};
		// A token shorter than five characters, including the initial empty string, counts as
		// absent. The call returns after handing again to afterToken, so the request is sent only
		// once a token is stored.
		if (Ant_SystemCenter.Get_Token().length()<5) {
			afterToken(handler, 2, again);
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		Util.getRandomNumber();
		RequestParams params = new RequestParams();
		params.put("method", "getchat");
		params.put("token", Ant_SystemCenter.Get_Token());

		params.put("appid", Util.getModel().trim());

		params.put("chatstr", chatStr);
		System.out
				.println(Ant_SystemCenter.GETTOKEN + "?method=getchat" + "&token="
						+ "***" + "&appid="
						+ Util.getModel().trim() + "&chatstr=" + chatStr
						+ " _______________________________\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd________-url");
		client.post(Ant_SystemCenter.GETTOKEN, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						failure.set(0);
						try {
							System.out.println(content
									+ "_____________________\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
							JSONObject jsonObject = new JSONObject(content);
							// 40000成功 40013,token错误
							String code = jsonObject.optString("ErrorCode");
							// The handler receives 1 with the Obj string on success and 2 on
							// failure. On 40015 the Message is still sent, with its default what
							// of 0 and no obj.
							Message msg = new Message();
							if (code.equals("40000")) {
								tokenError.set(0);
								msg.what = 1;
								msg.obj = jsonObject.getString("Obj");

							} else if ((code.equals("40013")
									|| code.equals("40058")) && tokenError.getAndIncrement() < 3) {
									// Codes 40013 and 40058 refresh the token and rerun the whole
									// call up to three times in a row. The fourth sees tokenError
									// at 3, falls through to the last branch and reports 2.
									afterToken(handler, 2, again);
									return;
							} else if (code.equals("40015")) {
								 
							}else{
								tokenError.set(0);
								msg.what = 2;
							}
							handler.sendMessage(msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
							handler.sendEmptyMessage(2);
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						System.out.println("_____________\u02a7\ufffd\ufffd:" + content);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Waits one second on a new thread before retrying. Because
									// the failure counter is shared with getToKen and the other
									// requests, failures in one method use up retries for another.
									Thread.sleep(1000);
									if(failure.getAndIncrement()<3){
										getchatresult(chatStr, handler);
									}else{
										handler.sendEmptyMessage(2);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

				});
	}

	/**
	 * Follows the same flow and codes as getchatresult, with the answer sent as an extra
	 * parameter.
	 */
	public void setchatresult(final String chatStr,final String answerStr, final Handler handler) {
		final Runnable again = new Runnable() {
			public void run() {
				setchatresult(chatStr, answerStr, handler);
			}
		};
		if (Ant_SystemCenter.Get_Token().length()<5) {
			afterToken(handler, 2, again);
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		Util.getRandomNumber();
		RequestParams params = new RequestParams();
		params.put("method", "setchat");
		params.put("token", Ant_SystemCenter.Get_Token());
		params.put("appid", Util.getModel().trim());
		params.put("chatstr", chatStr);
		params.put("answer", answerStr);
		System.out
				.println(Ant_SystemCenter.GETTOKEN + "?method=setchat" + "&token="
						+ "***" + "&appid="
						+ Util.getModel().trim() + "&chatstr=" + chatStr
						+ " _______________________________\ufffd\ufffd\u0221\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd________-url");
		client.post(Ant_SystemCenter.GETTOKEN, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);
						failure.set(0);
						try {
							System.out.println(content
									+ "_____________________\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
							JSONObject jsonObject = new JSONObject(content);
							// 40000成功 40013,token错误
							String code = jsonObject.optString("ErrorCode");
							Message msg = new Message();
							if (code.equals("40000")) {
								tokenError.set(0);
								msg.what = 1;
								msg.obj = jsonObject.getString("Obj");

							} else if ((code.equals("40013")
									|| code.equals("40058")) && tokenError.getAndIncrement() < 3) {
									afterToken(handler, 2, again);
									return;
							} else if (code.equals("40015")) {
								 
							}else{
								tokenError.set(0);
								msg.what = 2;
							}
							handler.sendMessage(msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
							handler.sendEmptyMessage(2);
						}

					}

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						System.out.println("_____________\u02a7\ufffd\ufffd:" + content);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									if(failure.getAndIncrement()<3){
										setchatresult(chatStr, answerStr, handler);
									}else{
										handler.sendEmptyMessage(2);
									}
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}).start();
					}

				});
	}

	/**
	 * Reports 88 with the Obj string on success. It reports 89 with a text obj when no token can
	 * be obtained, retries run out, the reply carries another error code, or the body cannot be
	 * parsed.
	 */
	public void getversion(final Handler handler) {
		final Runnable again = new Runnable() {
			public void run() {
				getversion(handler);
			}
		};
		if (Ant_SystemCenter.Get_Token().length()<5){
			afterToken(handler, 89, again);
			return;
		}
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		params.put("method", "getversion");
		params.put("token", Ant_SystemCenter.Get_Token());
		params.put("appid", Util.getModel().trim());
		client.post(Ant_SystemCenter.GETTOKEN, params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									// Version lookups wait five seconds between network retries,
									// unlike the one-second wait of the chat calls.
									Thread.sleep(5000);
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
						try {
							JSONObject jsonObject = new JSONObject(content);
							
							System.out.println(content
									+ "____________________________\ufffd\ufffd\u0221\u03f5\u0373\ufffd\u6c7e________");
							// 40000成功 40013,token错误
							String code = jsonObject.optString("ErrorCode");
							Message msg = new Message();
							if (code.equals("40000")) {
								tokenError.set(0);
								msg.what = 88;
								msg.obj = jsonObject.getString("Obj");

							} else if (code.equals("40013") && tokenError.getAndIncrement() < 3) {
								// Only 40013 triggers a token refresh here. 40058 and 40015 reach
								// empty branches, so the handler gets a Message with what 0 and no
								// obj.
								afterToken(handler, 89, again);
								return;
							} else if (code.equals("40015")) {
							} else if (code.equals("40058")) {

							} else {
								tokenError.set(0);
								msg.what = 89;
								// If the ErrorMsg field is absent, getString throws, and the catch
								// reports the exception text under 89 instead.
								msg.obj =jsonObject.getString("ErrorMsg"); 
							}
							handler.sendMessage(msg);
						} catch (JSONException e1) {
							e1.printStackTrace();
							handler.sendMessage(handler.obtainMessage(89, e1.toString()));
						}

					}

				});
	}
}
