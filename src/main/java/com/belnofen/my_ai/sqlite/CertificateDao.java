/*
 * Base of the per-category DAOs: each subclass passes in its own helper, and both methods use the
 * Certificate table's column layout, the same one CertificateSync.values fills.
 */
package com.belnofen.my_ai.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belnofen.my_ai.entity.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * 读写某个分类数据库的 Certificate 表；每次操作后关闭数据库。
 */
public abstract class CertificateDao {
    private final SQLiteOpenHelper helper;

    CertificateDao(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** 按写入顺序返回全部规格。 */
    public List<Resource> getAll() {
        List<Resource> list = new ArrayList<>();
        // Resources close in reverse order, so the cursor is closed before the helper. The helper
        // reopens its database on the next call.
        try (SQLiteOpenHelper h = helper;
             Cursor c = h.getReadableDatabase().query(CommonDBHelper.TABLE_NAME,
                     new String[]{"Title", "W", "H", "WASH_W", "WASH_H"}, null, null, null, null, "rowid")) {
            while (c.moveToNext()) {
                // Column indexes follow the projection: Title, W, H, WASH_W, WASH_H.
                list.add(new Resource(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3), c.getInt(4)));
            }
        }
        return list;
    }

    /** 标题已存在时不写入（Title 为主键）。 */
    void insert(Resource r) {
        try (SQLiteOpenHelper h = helper) {
            h.getWritableDatabase().insert(CommonDBHelper.TABLE_NAME, null, CertificateSync.values(r));
        }
    }
}
