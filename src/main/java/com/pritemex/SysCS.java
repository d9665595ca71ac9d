/*
 * Stores string settings in the xtcs table as pairs of a csmc key and a zfcs value, opening a new
 * SQLiteHelper on each call and closing it before returning.
 */
package com.pritemex;

import android.app.Activity;
import android.database.Cursor;

import com.pritemex.db.DatabaseContext;
import com.pritemex.db.SQLiteHelper;

public class SysCS {
	public static String GetXTCS(Activity myActivity,String sCSMC) {		
		DatabaseContext dbContext = new DatabaseContext(myActivity);
		SQLiteHelper helper = new SQLiteHelper(dbContext);
		String sResult = "";
		// 单引号转义，防止SQL注入
		String sSql = "select zfcs from xtcs where csmc='" + String.valueOf(sCSMC).replace("'", "''") + "'";				
		Cursor cursor = helper.QuerySql(sSql);
		// A key with no row yields the empty string.
		if(!cursor.moveToFirst()){
			cursor.close();
			helper.close();
			return sResult;
		}
		sResult = cursor.getString(0);
		System.out.println("GetXTCS"+ "_sql:" + sSql);
		System.out.println("value:"+sResult);
		cursor.close();
		helper.close();
		return sResult;
	}	
	
	public static void SetXTCS(Activity myActivity,String sCSMC,String sZFCS) {		
		DatabaseContext dbContext = new DatabaseContext(myActivity);
		SQLiteHelper helper = new SQLiteHelper(dbContext);

		// 单引号转义，防止SQL注入
		String sKey = String.valueOf(sCSMC).replace("'", "''");
		String sValue = String.valueOf(sZFCS).replace("'", "''");
		String sSql = "select zfcs from xtcs where csmc='" + sKey + "'";				
		Cursor cursor = helper.QuerySql(sSql);

		// Each call makes one write: an insert when the key has no row yet, otherwise an update of
		// the existing value.
		if(!cursor.moveToFirst()){
			sSql ="insert into xtcs(csmc, zfcs) values('%s','%s')";
			sSql=String.format(sSql, sKey,sValue);
		}else{			
			sSql ="update xtcs set zfcs='%s' where csmc='%s'";				
			sSql=String.format(sSql, sValue,sKey);
		}
		cursor.close();
		helper.ExcuteSql(sSql);
		System.out.println("SetXTCS" + "_sql:" + sSql);
		helper.close();
	}	
}
