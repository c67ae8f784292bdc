/*
 * Student-ID sizes, kept in student.db through StudentDBHelper.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;

/** 学生证件 */
public class StudentDao extends CertificateDao {
    public StudentDao(Context context) {
        super(new StudentDBHelper(context));
    }
}
