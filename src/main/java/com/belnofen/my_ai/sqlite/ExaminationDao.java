/*
 * Exam-document sizes, read through CertificateDao from ExaminationDBHelper's database.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;

/** 考试证件 */
public class ExaminationDao extends CertificateDao {
    public ExaminationDao(Context context) {
        super(new ExaminationDBHelper(context));
    }
}
