/*
 * Downloads one file over HTTP on a background thread while a modal dialog shows progress. For zip
 * files it then extracts the archive into the same folder and, when built with app details,
 * records the app in the local soft table. Either constructor fixes the target path and
 * immediately shows the dialog, which starts the thread. The thread posts DOWN_UPDATE after each
 * read and DOWN_OVER at end of stream to mHandler, which updates the bar, extracts, writes the
 * database row and finally posts 1001 to the caller's handler if one was given. The dialog's
 * cancel button sets interceptFlag, which stops the loop without posting DOWN_OVER.
 */
package com.pritemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pritemex.db.DatabaseContext;
import com.pritemex.db.SQLiteHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownManager {


	private final String TAG = DownManager.class.getSimpleName();
	private Activity mContext;//上下文环境


	private String updateMsg = "有最新的软件包哦，亲快下载吧~";

	private Dialog downloadDialog;

	private Dialog noticeDialog;

	private static final int DOWN_UPDATE = 1;

	private static final int DOWN_OVER = 2;

	private String DownUrl = "";
	private String sAppID;
	private String sUserID;
	private String sTitle;
	private String sUrl;
	private String sIcon;
	private String sType;
	private String sFlag;
	private String sModel;
	private String sVer;
	private String sOS;
	private int AppID;

	private ProgressBar mProgress;

	private String savePath_Root;
	private String savePath;
	private String saveFileName;

	private Handler myhandler;
	
	private boolean mShowTip;

	
	/**
	 * Joins a fixed root by plain concatenation, so sPath must end with a separator: sPath "img/"
	 * and FileName "a.zip" give /sdcard/pritemex/img/a.zip. A child activity is swapped for its
	 * parent so the dialog belongs to the top-level window, and the download has already started
	 * when this returns.
	 */
	public DownManager(Activity context, String DownUrl, String FileName, String sPath, boolean boShowTip) {

		if (context.getParent() != null) {
			mContext = context.getParent();
		} else {
			mContext = context;
		}

		mShowTip = boShowTip;
		this.DownUrl = DownUrl;
		savePath_Root = "/sdcard/pritemex/";
		savePath = savePath_Root + sPath;
		saveFileName = savePath + FileName;
		showDownloadDialog();
	}
	
	/**
	 * Targets external storage /pritemex/app/<sAppID>/<sAppID>.zip, so appid 12 gives
	 * .../pritemex/app/12/12.zip. The app fields are kept for UpdateDb, and a non-null sAppID is
	 * what makes DOWN_OVER write the database row.
	 */
	public DownManager(Activity context, Handler thishandler, String sUserID, String sAppID, String sTitle, String sUrl, String sIcon, String sType, String sFlag, String sVer, String sModel, String sOS) {

		if (context.getParent() != null) {
			mContext = context.getParent();
		} else {
			mContext = context;
		}

		myhandler = thishandler;

		this.sUserID = sUserID;
		this.sAppID = sAppID;
		this.sTitle = sTitle;
		this.sUrl = sUrl;
		this.sIcon = sIcon;
		this.sType = sType;
		this.sFlag = sFlag;
		this.sModel = sModel;
		this.sVer = sVer;
		this.sOS = sOS;

		DownUrl = sUrl;
		savePath_Root = Environment.getExternalStorageDirectory().getPath() + "/pritemex/";
		savePath = savePath_Root + "app/" + sAppID + "/";
		saveFileName = savePath + sAppID + ".zip";
		showDownloadDialog();
	}
	
	/**
	 * Notifies the caller with what code 1001 after extraction and any database write. It does
	 * nothing for the first constructor, which sets no handler.
	 */
	private void SendMsgToMain(){
		if(myhandler!=null){
			Message msg=new Message();
			msg.what=1001;
			myhandler.sendMessage(msg);
		}
	}

	/**
	 * mProgress is assigned before the thread starts, so progress messages always find it set.
	 * Cancel only dismisses the dialog and raises interceptFlag; the thread notices it after its
	 * next write, so one more buffer may still be saved.
	 */
	private void showDownloadDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("下载");
		final LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(R.layout.progress, null);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		builder.setView(v);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				interceptFlag = true;
			}
		});
		downloadDialog = builder.create();
		downloadDialog.show();
		downloadFile();

	}

	/**
	 * File.mkdir creates a single level, so the three levels are made parent first. The app/
	 * folder is made even when savePath from the first constructor lies elsewhere.
	 */
	private void CreateDir() {
		File file = new File(savePath_Root);
		if (!file.exists()) {
			System.out.println(savePath_Root + " not found");
			file.mkdir();
		}

		File file2 = new File(savePath_Root + "app/");
		if (!file2.exists()) {
			System.out.println(savePath_Root + "app/" + " not found");
			file2.mkdir();
		}

		File file3 = new File(savePath);
		if (!file3.exists()) {
			System.out.println(savePath + " not found");
			file3.mkdir();
		}

	}

	private void downloadFile() {
		// Network I/O runs off the main thread, which Android rejects for network calls.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * The extension check is case-sensitive, so only names ending in lowercase zip are extracted,
	 * into savePath beside the archive. Extraction errors are printed and swallowed, and the
	 * handler still goes on to UpdateDb.
	 */
	private void UnZipFile() {
		System.out.println("UnZipFile");
		String sExt=GetFileExt(saveFileName);
		if(!sExt.equals("zip")){
			return;
		}
		
		System.out.println("UnZipFile2");
		// 是否存在文件
		File apkfile = new File(saveFileName);
		if (apkfile.exists()) {
			System.out.println("UnZipFil8e3");
			try {
				upZipFile(apkfile, savePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private String GetFileExt(String sFileName){
		System.out.println("getfileext:"+sFileName);
		// Takes everything after the last dot: "a.b.zip" gives "zip". With no dot, lastIndexOf is
		// -1, so the whole name is returned.
		String sRet=sFileName.substring(sFileName.lastIndexOf(".")+1); 
		System.out.println("getfileext_ret:"+sRet);
		
		return sRet;
	}

	/**
	 * Walks all entries in archive order with a 1024-byte buffer, silently skipping entries that
	 * resolve outside folderPath. folderPath must end with a separator because entry names are
	 * appended directly. Returns 0 whenever it finishes without an exception.
	 */
	public int upZipFile(File zipFile, String folderPath) throws ZipException,
			IOException {
		System.out.println("UnZipFile:" + folderPath);
		ZipFile zfile = new ZipFile(zipFile);
		Enumeration zList = zfile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		while (zList.hasMoreElements()) {
			ze = (ZipEntry) zList.nextElement();
			if (ze.isDirectory()) {
				System.out.println("upZipFile,ze.getName() = " + ze.getName());
				String dirstr = folderPath + ze.getName();
				// Re-decodes the directory name's ISO-8859-1 bytes as GB2312 before creating it;
				// file entry names are not converted.
				dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");
				System.out.println("upZipFile,str = " + dirstr);
				File f = new File(dirstr);
				if (!isInsideFolder(folderPath, f)) {
					continue;
				}
				// mkdir makes only the last level; nested file paths get their parents from
				// getRealFileName instead.
				f.mkdir();
				continue;
			}
			System.out.println("upZipFile,ze.getName() = " + ze.getName());
			// Checked before the output file is opened, so a rejected entry leaves nothing on
			// disk.
			if (!isInsideFolder(folderPath, new File(folderPath, ze.getName()))) {
				continue;
			}
			OutputStream os = new BufferedOutputStream(new FileOutputStream(
					getRealFileName(folderPath, ze.getName())));
			InputStream is = new BufferedInputStream(zfile.getInputStream(ze));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}
			is.close();
			os.close();

		}
		zfile.close();
		System.out.println("upZipFile,finishssssssssssssssssssss");
		return 0;
	}

	/**
	 * Canonical paths resolve .. and symbolic links before comparing. With base /s/app/12, an
	 * entry ../../x resolves to /s/x and fails. The appended separator also keeps /s/app/123 from
	 * passing a prefix match against /s/app/12.
	 */
	private static boolean isInsideFolder(String folderPath, File target) throws IOException {
		String basePath = new File(folderPath).getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath)
				|| targetPath.startsWith(basePath + File.separator);
	}

	/**
	 * Splits the entry on / and creates each parent under baseDir, which must end with a
	 * separator. For example, baseDir .../12/ and res/img/a.png create .../12/res/ and
	 * .../12/res/img/, then return a.png inside the latter. A name with no / maps straight into
	 * baseDir.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		String lastDir = baseDir;
		File ret;
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				lastDir = lastDir + dirs[i] + "/";
				File dir = new File(lastDir);
				if (!dir.exists()) {
					dir.mkdirs();
					System.out.println("getRealFileName,create dir = " + lastDir + "/"
							+ dirs[i]);
				}
			}
			ret = new File(lastDir, dirs[dirs.length - 1]);
			System.out.println("upZipFile,2ret = " + ret);
			return ret;
		} else {
			ret = new File(baseDir, absFileName);
		}
		return ret;
	}

	/**
	 * Points url and icon at index.htm and icon.png inside the extraction folder. It then inserts
	 * or updates the soft row keyed by appid and userid, depending on whether the select finds
	 * one.
	 */
	private void UpdateDb() {
		System.out.println("UpdateDb");
		
		sUrl = savePath+"index.htm";
		sIcon = savePath+"icon.png";
		
		DatabaseContext dbContext = new DatabaseContext(mContext);
		SQLiteHelper helper = new SQLiteHelper(dbContext);
		String sSql = "select id from soft where appid=? and userid=?";
		System.out.println("GetAppList_json:" + sSql);
		Cursor cursor = helper.getReadableDatabase().rawQuery(sSql, new String[] { sAppID, sUserID });

		if (!cursor.moveToFirst()) {
			// Numbered parameters bind to the array by position: ?1 appid, ?2 title, ?3 url, ?4
			// icon, ?5 user id, ?6 type, ?7 flag, ?8 ver, ?9 model, ?10 os. This lets one array
			// serve both statements.
			sSql = "insert into soft(userid, appid, title, url, icon, type, flag, ver, model, os) values(?5, ?1, ?2, ?3, ?4, ?6, ?7, ?8, ?9, ?10)";
		} else {
			sSql = "update soft set  title=?2, url=?3, icon=?4, type=?6, flag=?7 ,ver=?8,model=?9,os=?10 where appid=?1 and userid=?5";
		}
		// The cursor is closed before the write goes through the same helper.
		cursor.close();

		System.out.println("insert_sql:" + sSql);

		String userid = "0";
		if (sFlag.equals("1")) {
			userid = "-1";
		} else {
			userid = sUserID;
		}

		System.out.println("GetAppList_json:" + sSql);
		helper.ExcuteSql(sSql, new Object[] { sAppID, sTitle, sUrl, sIcon,  sUserID, sType, sFlag, sVer, sModel, sOS });

	}

	/**
	 * The no-argument Handler binds to the looper of the constructing thread, so UI updates,
	 * extraction and the database write all run there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.cancel();
				UnZipFile();
				// Only the second constructor sets sAppID, so plain file downloads skip the
				// database.
				if (sAppID != null) {
					UpdateDb();
				}
				SendMsgToMain();
				break;
			default:
				break;
			}

		};
	};

	/**
	 * Percentage written by the download thread and read when DOWN_UPDATE is handled.
	 */
	private int progress;

	private Thread downLoadThread;

	/**
	 * Set by the cancel button on the UI thread and polled by the download loop after each write.
	 */
	private boolean interceptFlag = false;

	private Runnable mdownApkRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				System.out.println("DownUrl2:" + DownUrl);
				URL url = new URL(DownUrl);

				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				System.out.println("savepath:" + savePath);
				// Folders are created only after the connection and input stream open, so a
				// request that fails earlier leaves no folders.
				CreateDir();

				String apkFile = saveFileName;
				System.out.println("apkFile:" + apkFile);
				File ApkFile = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(ApkFile);
				System.out.println("createfile:");
				int count = 0;
				byte buf[] = new byte[1024];

				do {
					int numread = is.read(buf);
					count += numread;
					// Progress is count / length * 100, so 512 of 2048 bytes gives 25.
					progress = (int) (((float) count / length) * 100);
					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);
					// A read of 0 or -1 ends the download and posts DOWN_OVER. Leaving through
					// interceptFlag instead posts nothing, so a cancelled download is neither
					// extracted nor recorded.
					if (numread <= 0) {
						// 下载完成
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);// 点击取消就停止下载.

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	};

}
