package com.belnofen.my_ai.sqlite;

import android.content.Context;

/**
 * 学生证件存储类：与 CommonDBHelper 同一张 Certificate 表，存在 student.db
 */
public class StudentDBHelper extends CommonDBHelper {

    public StudentDBHelper(Context context) {
        super(context, "student.db");
    }
}
