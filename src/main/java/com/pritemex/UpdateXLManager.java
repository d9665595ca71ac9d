/*
 * Shows a cancellable progress dialog as soon as the object is constructed, and reads the asset
 * updatexl.txt line by line on a background thread, posting progress to a Handler on the
 * constructing thread. When reading ends without cancellation, the handler closes the dialog and
 * writes a soft row if sAppID is set. It then sends message 1001 to myhandler if one is present.
 * The Cancel button sets interceptFlag, which the reader checks before each line, so a cancelled
 * run sends no completion message.
 */
package com.pritemex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import com.pritemex.db.DatabaseContext;
import com.pritemex.db.SQLiteHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UpdateXLManager {
	/**
	 * The parent activity when this one is embedded in another; it hosts the dialog and supplies
	 * the assets and the database context.
	 */
	private Activity mContext;
	
	private String savePath;
	private String savePath_Root;
	private String saveFileName;
	
	private String sAppID;
	private String sUserID;
	private String sTitle;
	private String sUrl;
	private String sIcon;
	private String sType;
	private String sFlag;
	private String sVer;
	private String sModel;
	private String sOS;	
	
	private ProgressBar mProgress;
	
	private static final int DOWN_UPDATE = 1;
	
	private static final int DOWN_OVER = 2;
	
    private int AppID;
	private boolean mShowTip = false;
	/**
	 * Receiver of the completion message 1001; nothing is sent while it is null.
	 */
	private Handler myhandler;
	/* 下载进度Dialog */
	private Dialog downloadDialog;
	private String DownUrl = "";
	private Dialog noticeDialog;
	private final String TAG = UpdateXLManager.class.getSimpleName();
	private String updateMsg = "有最新的软件包哦，亲快下载吧~";
	private int progress;
	private Thread downLoadThread;
	/* 是否取消更新 */
	private boolean interceptFlag = false;
	
	
	public UpdateXLManager(Activity context) {		
		if(context.getParent()!=null){
			mContext=context.getParent();
		}else{
			mContext=context;
		}
		
		// The dialog appears and reading starts as soon as the object is built, so it must be
		// constructed on the main thread.
		showDownloadDialog();
	}
	private void SendMsgToMain(){
		if(myhandler!=null){
			Message message=new Message();
			message.what=1001;			
			myhandler.sendMessage(message);
		}
	}
	/**
	 * Created by a field initializer before the constructor body runs; a no-argument Handler binds
	 * to the current thread's Looper, so the worker's messages are handled on the constructing
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 正在下载
			case DOWN_UPDATE:
				mProgress.setProgress(progress);
				break;
			// 下载结束
			case DOWN_OVER:
				// The dialog is closed and the soft row, when there is an app to record, is written
				// before the caller is notified, so the receiver sees the updated row.
				downloadDialog.cancel();
				if(sAppID!=null){
					UpdateDb();
				}
				SendMsgToMain();
				break;
			default:
				break;
			}
		};
	};
	
	/** 显示下载进度对话框并开始下载 */
	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("更新小卡");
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
		// 开始下载
		downloadFile();
	}

	/** 下载文件线程 */
	private void downloadFile() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}
	/** 逐行读取assets中的更新文件并更新进度 */
	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {			
				try {					
					InputStream myInput = mContext.getResources().getAssets().open("updatexl.txt");					
					InputStreamReader inputStreamReader = new InputStreamReader(myInput);									
					BufferedReader reader = new BufferedReader(inputStreamReader);					
					String line;					
					int iCount=0;
					while (!interceptFlag && (line = reader.readLine())!=null)
					{
						System.out.println(line+"\n");
						iCount++;
						// Progress equals the line count, e.g. the 50th line gives 50 divided by
						// 100, times 100, which is 50.
						progress = (int) (((float) iCount / 100) *100);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
				
				myInput.close();										
				// A cancelled read sends no DOWN_OVER, so neither the database write nor message
				// 1001 follows.
				if(!interceptFlag){
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private void UpdateDb(){
		System.out.println("UpdateDb");	
		// The url and the icon are both paths under savePath.
		sUrl=savePath+"index.htm";

		sIcon=savePath+"icon.png";	
		DatabaseContext dbContext = new DatabaseContext(mContext);
		SQLiteHelper helper = new SQLiteHelper(dbContext);
        String sSql="";
		//判断是否存在
		sSql = "select id from soft where appid="+sAppID+" and userid="+sUserID;
		System.out.println("GetAppList" + "_json:" + sSql);		
		Cursor  cursor = helper.QuerySql(sSql);
		if(!cursor.moveToFirst())
		{
			// The argument order in the format call below fixes the indexes: 1 appid, 2 title, 3
			// url, 4 icon, 5 userid, 6 type, 7 flag, 8 ver, 9 model, 10 os. Numeric columns are
			// unquoted and text columns sit in double quotes.
			sSql ="insert into soft(userid, appid, title, url, icon, type, flag, ver, model, os) values(%5$s, %1$s,\"%2$s\",\"%3$s\",\"%4$s\",%6$s, %7$s, \"%8$s\", \"%9$s\", \"%10$s\")";
		}else{
			sSql ="update soft set  title=\"%2$s\", url=\"%3$s\", icon=\"%4$s\", type=%6$s, flag=%7$s ,ver=\"%8$s\",model=\"%9$s\",os=\"%10$s\" where appid=%1$s and userid=%5$s";				
		}
		cursor.close();
		// With flag "1" the row is written for user 0; any other flag writes it for sUserID.
		String sUserid = "0";
		if(!sFlag.equals("1"))
		{
			sUserid=sUserID;
		}
		sSql = String.format(sSql,sAppID,sTitle,sUrl,sIcon,sUserid,sType,sFlag,sVer,sModel,sOS);
		System.out.println("GetAppList" + "_json:" + sSql);
		helper.ExcuteSql(sSql);
		helper.close();
	}
}
