/*
 * Contract for the backend client: token fetch, chat lookup, answer saving and version lookup,
 * each reporting through a Handler.
 */
package com.pritemex.data;

import android.os.Handler;

public interface IEDriveClientManager {
	void getToKen(Handler handler);
	//话题查询
	void getchatresult(final String chatStr, final Handler handler);
	//设置新话题答案
	void setchatresult(final String chatStr, final String answerStr, final Handler handler);
	void getversion(Handler handler);
	
}
