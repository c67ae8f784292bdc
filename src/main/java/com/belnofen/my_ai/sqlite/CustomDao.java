/*
 * User-defined sizes. Of these DAOs, it is the one that exposes the package-private insert
 * publicly, through inserData.
 */
package com.belnofen.my_ai.sqlite;

import android.content.Context;

import com.belnofen.my_ai.entity.Resource;

/** 用户自定义尺寸 */
public class CustomDao extends CertificateDao {
    public CustomDao(Context context) {
        super(new CustomDBHelper(context));
    }

    public void inserData(Resource resource) {
        insert(resource);
    }
}
