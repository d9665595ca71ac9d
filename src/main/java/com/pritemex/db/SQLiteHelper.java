/*
 * Manages the app's local SQLite database: it creates the soft table of menu entries, the xtcs
 * table of named string settings and the user_programe table, then seeds eleven default soft rows.
 * New databases go through onCreate. Older ones go through onUpgrade, which adds what each earlier
 * version lacked. AddDefaultData checks each row by id before inserting, so it can run on any
 * create or upgrade path. QuerySql and ExcuteSql run raw SQL text supplied by callers.
 */
package com.pritemex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 4;  //每次数据库升降版本，都加1
    private static final String DATABASE_NAME = "pritemex";
    private static final String TABLE_NAME = "soft";
    private static final String TABLE_NAME_XTCS = "xtcs";

    /**
     * Passing DATABASE_VERSION makes the framework call onCreate for a missing database and
     * onUpgrade when the stored version is lower.
     */
    public SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        System.out.println("db_onCreate");
        // This soft schema already holds ver, model and os, the columns onUpgrade adds to version
        // 1 databases, so both paths end with the same columns.
        String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" +
                "id INTEGER PRIMARY KEY, userid int, appid int,  title VARCHAR(50), type int, flag int, icon VARCHAR(250), url varchar(250),ver varchar(30), model varchar(30), os varchar(30))" ;
        sqLiteDatabase.execSQL(DATABASE_CREATE);

        //系统参数表
        DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME_XTCS + "(" +
                "id INTEGER PRIMARY KEY autoincrement, csmc VARCHAR(50), zfcs varchar(250))";
        sqLiteDatabase.execSQL(DATABASE_CREATE);

        //个人资料表
        DATABASE_CREATE = "CREATE TABLE user_programe(" +
                "id INTEGER PRIMARY KEY, userid int, title VARCHAR(50), idate DATETIME, lastupdate DATETIME, data text )";
        sqLiteDatabase.execSQL(DATABASE_CREATE);

        // Seeding comes last because the inserts need the soft table created just above.
        AddDefaultData(sqLiteDatabase);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        //如果是版本1，则添加ver、model、os字段
        if(oldVersion<2){
            System.out.println("db_onupdate:"+oldVersion);
            // SQLite adds one column per ALTER TABLE, so each column gets its own statement.
            String DATABASE_CREATE = "alter table soft add ver varchar(30)" ;
            sqLiteDatabase.execSQL(DATABASE_CREATE);
            DATABASE_CREATE = "alter table soft add model varchar(30)" ;
            sqLiteDatabase.execSQL(DATABASE_CREATE);
            DATABASE_CREATE = "alter table soft add os varchar(30)" ;
            sqLiteDatabase.execSQL(DATABASE_CREATE);

            // Seeding must follow the ALTERs because the insert statements name ver, model and os.
            AddDefaultData(sqLiteDatabase);
        }

        // These checks are not else-branches, so an old database runs every later step in turn.
        // From version 1 it adds columns, seeds, creates user_programe and seeds again, and the
        // existence checks keep the second pass from duplicating rows it finds by id.
        if(oldVersion<3){
            System.out.println("db_onupdate:"+oldVersion);
            String DATABASE_CREATE = "CREATE TABLE user_programe(" +
                    "id INTEGER PRIMARY KEY, userid int, title VARCHAR(50), idate DATETIME, lastupdate DATETIME, data text )";
            sqLiteDatabase.execSQL(DATABASE_CREATE);
        }

        if(oldVersion<4){
            AddDefaultData(sqLiteDatabase);
        }
    }

    /**
     * Each block inserts one default row only when isExistsSoft finds no row with that id. The
     * inserts leave id to SQLite, which for an INTEGER PRIMARY KEY takes one more than the largest
     * existing id. On an empty table the rows therefore get ids 1 to 11, matching their appid
     * values and the ids the checks look for.
     */
    private void AddDefaultData(SQLiteDatabase sqLiteDatabase){
        String sql="";
        if(!isExistsSoft(sqLiteDatabase,1)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,1,'运动模式',0,1,'img/menu/01.png','model_zy.htm?ori=landscape','1.0','','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,2)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,2,'百变小卡',0,1,'img/menu/02.png','model_zy2.htm','1.0','xk','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,3)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,3,'声音达人',0,1,'img/menu/03.png','model_zy3.htm','1.0','xk','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,4)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,4,'画线模式',0,1,'img/menu/04.png','model_line.htm?ori=landscape','1.0','','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,5)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,5,'编程模式',0,1,'img/menu/05.png','model_bc.htm?ori=landscape','1.0','','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,6)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,6,'娱乐互动',0,1,'img/menu/06.png','model_hd.htm','1.0','xk','')";
            sqLiteDatabase.execSQL(sql);
        }
        if(!isExistsSoft(sqLiteDatabase,7)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,7,'语音对讲',0,1,'img/menu/07.png','speech.htm','1.0','xk','android')";
            sqLiteDatabase.execSQL(sql);
        }
        if(!isExistsSoft(sqLiteDatabase,8)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,8,'摇一摇',0,1,'img/menu/08.png','model_yy.htm','1.0','','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,9)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,9,'每月课程',0,1,'img/menu/09.png','kc_mg.htm','1.0','xk','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,10)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,10,'极品飞车',0,1,'img/menu/10.png','game/drive.html?ori=landscape','1.0','','')";
            sqLiteDatabase.execSQL(sql);
        }

        if(!isExistsSoft(sqLiteDatabase,11)){
            sql="insert into "+TABLE_NAME+"(userid, appid, title,type,flag,icon,url,ver,model,os) values(0,11,'神奇的灯光',0,1,'img/menu/11.png','kc/light.html?ori=landscape','1.0','m','')";
            sqLiteDatabase.execSQL(sql);
        }
    }

    private boolean isExistsSoft(SQLiteDatabase sqLiteDatabase, int id){
        String sSql="select id from soft where id="+id;
        return IsExists(sqLiteDatabase,sSql);
    }

    /**
     * moveToFirst returns false for an empty result, so any row at all counts as existing. The
     * cursor is closed before returning.
     */
    private boolean IsExists(SQLiteDatabase db, String sql){
        Cursor cur = db.rawQuery(sql,new String[]{});
        boolean reg = cur.moveToFirst();
        cur.close();
        return reg;
    }

    /**
     * The returned Cursor stays open and belongs to the caller, who must close it.
     */
    public Cursor QuerySql(String sSql){
        SQLiteDatabase db = getReadableDatabase();
        return db.rawQuery(sSql, new String[]{});
    }
    public void ExcuteSql(String sSql){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sSql);
    }
    /**
     * Args fill the ? placeholders in sSql in order.
     */
    public void ExcuteSql(String sSql,Object[] Args){
        SQLiteDatabase db = getReadableDatabase();
        db.execSQL(sSql,Args);
    }
}
