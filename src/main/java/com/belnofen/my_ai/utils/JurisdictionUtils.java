package com.belnofen.my_ai.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class JurisdictionUtils {
    /** The request code that the screens' onRequestPermissionsResult listens for. */
    public static final int PHOTO_REQUEST_CODE = 200;

    private JurisdictionUtils() {
    }

    /** True when the app may read images; otherwise asks for it and returns false. */
    public static boolean photoPermissions(Activity activity) {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) return true;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, PHOTO_REQUEST_CODE);
        return false;
    }
}
