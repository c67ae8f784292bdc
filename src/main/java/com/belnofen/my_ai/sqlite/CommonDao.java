/*
 * Common-size DAO over CommonDBHelper's database, using only the inherited methods.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;

/** 常用尺寸 */
public class CommonDao extends CertificateDao {
    public CommonDao(Context context) {
        super(new CommonDBHelper(context));
    }
}
