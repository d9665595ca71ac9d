/*
 * Compares the server's offered version with the installed one and, when it is newer, asks the
 * user, downloads the package on a background thread and opens it in the installer.
 * checkUpdateInfo stores the URL and opens the notice dialog. Its OK button opens the progress
 * dialog, which starts mdownApkRunnable. The worker thread only writes progress and saveFileName
 * and posts messages. mHandler runs on the main looper, so the bar update, the dialog dismissal
 * and the installer launch all happen on the main thread. Cancel sets interceptFlag, which ends
 * the read loop and keeps DOWN_OVER from being sent.
 */
package com.pritemex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pritemex.data.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 软件更新: offers the server's version when it is newer than the installed one, downloads it with
 * a progress bar into the pritemex folder and hands it to the package installer.
 */
public class UpdateManager {

	/**
	 * This and the two codes below are the what values that the download thread posts to mHandler:
	 * progress, finished and failed.
	 */
	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private static final int DOWN_FAIL = 3;

	private Context mContext;

	/**
	 * When true, a check that finds no newer version still tells the user with a toast; when
	 * false, that case stays silent.
	 */
	private boolean mShowTip;

	private String apkUrl = "";

	private String saveFileName;

	private Dialog downloadDialog;

	private ProgressBar mProgress;

	/**
	 * Percent downloaded, 0 to 100, written by the download thread and read by mHandler when
	 * DOWN_UPDATE arrives.
	 */
	private int progress;

	/* 是否取消下载 */
	private boolean interceptFlag = false;

	public UpdateManager(Context context, boolean showTip) {
		mContext = context;
		mShowTip = showTip;
	}

	/** 检查更新: from names the screen that asks */
	public void checkUpdateInfo(ApplicationVersion version, String from) {
		String installed = Util.getVersionName(mContext);
		System.out.println(from + " update check: " + version.getVersion() + " / " + installed);
		// A null installed name is compared as empty, so any offered version with a nonzero
		// segment counts as newer.
		if (isNewer(version.getVersion(), installed == null ? "" : installed)) {
			apkUrl = version.getUrl();
			showNoticeDialog(version.getVersion());
		} else if (mShowTip) {
			Toast.makeText(mContext, "已是最新版本", Toast.LENGTH_SHORT).show();
		}
	}

	/** 逐段比较版本号, 如 1.10 比 1.9 新 */
	private static boolean isNewer(String offered, String installed) {
		// Segments compare as numbers and a missing segment counts as 0: 1.10 against 1.9 compares
		// 10 with 9 and is newer, while 1.2 against 1.2.0 matches in every segment and is not
		// newer.
		String[] a = offered.trim().split("\\.");
		String[] b = installed.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? toInt(a[i]) : 0;
			int y = i < b.length ? toInt(b[i]) : 0;
			if (x != y) {
				return x > y;
			}
		}
		// Equal in every segment means not newer, so the same version opens no dialog.
		return false;
	}

	private static int toInt(String s) {
		try {
			// Non-digits are stripped first, so "3b" reads as 3; a segment with no digits, or one
			// too large for an int, fails to parse and counts as 0.
			return Integer.parseInt(s.replaceAll("\\D", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showNoticeDialog(String version) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.public_update);
		builder.setMessage("有新版本 " + version + ", 是否下载更新?");
		builder.setPositiveButton(R.string.public_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		});
		builder.setNegativeButton(R.string.public_cancal, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.public_update);
		View v = LayoutInflater.from(mContext).inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.public_cancal, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		// The download starts only after downloadDialog exists, because the handler dismisses it
		// when the download ends or fails.
		new Thread(mdownApkRunnable).start();
	}

	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				installApk();
				break;
			case DOWN_FAIL:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
				conn.connect();
				// getContentLength returns -1 when the server sends no length; then no progress is
				// posted and the bar does not move.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File dir = new File(Environment.getExternalStorageDirectory(), "pritemex");
				dir.mkdirs();
				// The file name is the URL's last path segment, so .../app-2.1.apk saves as
				// app-2.1.apk; a URL that ends in / falls back to pritemex.apk.
				String name = apkUrl.substring(apkUrl.lastIndexOf('/') + 1);
				saveFileName = new File(dir, name.length() > 0 ? name : "pritemex.apk").getPath();
				FileOutputStream fos = new FileOutputStream(saveFileName);
				int count = 0;
				byte buf[] = new byte[1024];
				int numread;
				// 点击取消就停止下载
				while (!interceptFlag && (numread = is.read(buf)) > 0) {
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// count * 100L uses long arithmetic so that large files cannot overflow an
						// int: 512000 of 1024000 bytes gives 50.
						progress = (int) (count * 100L / length);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				// A cancelled download sends no message, because Cancel has already dismissed the
				// dialog; the partial file stays on disk.
				if (!interceptFlag) {
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Every IOException, including a malformed URL or a file that cannot be created,
				// ends in DOWN_FAIL and the failure toast.
				mHandler.sendEmptyMessage(DOWN_FAIL);
			}
		}
	};

	/** 安装下载的包 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(saveFileName)), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start even when mContext is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
