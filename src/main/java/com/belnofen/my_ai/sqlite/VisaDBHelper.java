package com.belnofen.my_ai.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 签证证件存储类
 * Certificate
 *
 */
public class VisaDBHelper extends SQLiteOpenHelper {

    /**
     * Holds the 签证证件 category written by CertificateSync.
     */
    static final String TABLE_NAME = "Certificate";
    private static final String DB_NAME = "visa.db";//数据库名称
    private static final int DB_VERSION = 1;//数据库版本号

    public VisaDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists Certificate (Title TEXT primary key, W INTEGER,H INTEGER,WASH_W INTEGER,WASH_H INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }


}
