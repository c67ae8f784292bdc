package com.belnofen.my_ai.sqlite;

import android.content.Context;

/**
 * 签证证件存储类：与 CommonDBHelper 同一张 Certificate 表，存在 visa.db
 */
public class VisaDBHelper extends CommonDBHelper {

    public VisaDBHelper(Context context) {
        super(context, "visa.db");
    }
}
