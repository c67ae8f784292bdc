/*
 * SQLite helper for common.db, whose Certificate table keys rows by Title and stores W, H, WASH_W
 * and WASH_H as integers; CertificateSync opens it for 常用尺寸. The package-private constructor gives
 * another file name the same schema.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 常用尺寸证件存储类
 * Certificate
 *
 */
public class CommonDBHelper extends SQLiteOpenHelper {

    static final String TABLE_NAME = "Certificate";
    private static final String DB_NAME = "common.db";//数据库名称
    private static final int DB_VERSION = 1;//数据库版本号

    public CommonDBHelper(Context context) {
        this(context, DB_NAME);
    }

    /** The same table in another category's database. */
    CommonDBHelper(Context context, String dbName) {
        super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Certificate (Title TEXT primary key, W INTEGER,H INTEGER,WASH_W INTEGER,WASH_H INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Called when DB_VERSION rises: it drops the table with all its rows and recreates it
        // empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


}
