/*
 * Visa sizes, kept in visa.db through VisaDBHelper.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;

/** 签证证件 */
public class VisaDao extends CertificateDao {
    public VisaDao(Context context) {
        super(new VisaDBHelper(context));
    }
}
