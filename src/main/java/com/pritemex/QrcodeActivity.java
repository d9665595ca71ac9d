package com.pritemex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Opened by myObject.PopQrcode when the app to open is not installed: shows a note, and the button
 * closes it.
 */
public class QrcodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);
	}

	public void onBtnClick(View v) {
		finish();
	}
}
