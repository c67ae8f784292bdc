/*
 * Reads the installed app's version from the package manager and compares it with a latest version
 * string. It can then show an UpdateDialog for a download URL, or start DownloadService with that
 * URL. The only mutable state is updateDialog: showUpdateDialog sets it, and cancelUpdate or
 * cleanup dismiss it and clear it.
 */
package com.belnofen.my_ai.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.dialog.UpdateDialog;
import com.belnofen.my_ai.service.DownloadService;

import java.math.BigInteger;
import java.util.regex.Pattern;

/**
 * 软件更新管理器。
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    /**
     * Accepts only digit groups joined by single dots, such as "1.2.10", so splitting on dots
     * always yields numeric parts; "1.2-beta", "" and "1..2" are rejected.
     */
    private static final Pattern VERSION = Pattern.compile("[0-9]+(?:\\.[0-9]+)*");

    private final Context context;
    private UpdateDialog updateDialog;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public String getCurrentVersion() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取版本信息失败: " + e.getMessage());
            // Falls back to "1.0.0" when the own package cannot be found, so callers always get a
            // comparable string.
            return "1.0.0";
        }
    }

    public long getCurrentVersionCode() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The long version code is read on API 28 and later; older versions use the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取版本号失败: " + e.getMessage());
            return 1L;
        }
    }

    public boolean needUpdate(String latestVersion) {
        return isNewerVersion(getCurrentVersion(), latestVersion);
    }

    /**
     * Returns true only when latest is strictly greater; null, overlong or non-matching input
     * returns false, meaning no update. Missing parts count as zero, so "1.2" against "1.2.0"
     * gives false, while "1.9" against "1.10" gives true because 10 > 9.
     */
    static boolean isNewerVersion(String currentVersion, String latestVersion) {
        if (currentVersion == null || latestVersion == null) {
            return false;
        }
        String current = currentVersion.trim();
        String latest = latestVersion.trim();
        // The 128-character cap bounds the parsing work.
        if (current.length() > 128 || latest.length() > 128
                || !VERSION.matcher(current).matches()
                || !VERSION.matcher(latest).matches()) {
            return false;
        }
        String[] currentParts = current.split("\\.");
        String[] latestParts = latest.split("\\.");
        int max = Math.max(currentParts.length, latestParts.length);
        for (int i = 0; i < max; i++) {
            // BigInteger keeps long digit runs from overflowing, and "007" compares as 7.
            BigInteger currentPart = i < currentParts.length ? new BigInteger(currentParts[i]) : BigInteger.ZERO;
            BigInteger latestPart = i < latestParts.length ? new BigInteger(latestParts[i]) : BigInteger.ZERO;
            int cmp = latestPart.compareTo(currentPart);
            if (cmp != 0) {
                return cmp > 0;
            }
        }
        // Every part is equal, so the versions are the same.
        return false;
    }

    public void showUpdateDialog(String fileUrl, String description) {
        // The URL is checked before any dialog is built, and an invalid link only shows a toast.
        if (!UpdateDialog.isSupportedDownloadUrl(fileUrl)) {
            Toast.makeText(context, R.string.home_dialog_download_link_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // A second call while a dialog is visible does nothing.
        if (updateDialog != null && updateDialog.isShowing()) {
            return;
        }
        try {
            updateDialog = new UpdateDialog(context, fileUrl, description);
            updateDialog.show();
        } catch (Exception e) {
            Log.e(TAG, "显示更新弹窗失败: " + e.getMessage());
            Toast.makeText(context, R.string.home_dialog_download_start_failed, Toast.LENGTH_SHORT).show();
        }
    }

    public void startBackgroundDownload(String fileUrl) {
        // Only null or empty is rejected here, not the UpdateDialog URL check.
        if (fileUrl == null || fileUrl.isEmpty()) {
            Toast.makeText(context, "下载链接无效", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("fileUrl", fileUrl);
            context.startService(intent);
            Toast.makeText(context, "开始后台下载", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e(TAG, "启动后台下载失败: " + e.getMessage());
            Toast.makeText(context, "启动下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void cancelUpdate() {
        if (updateDialog != null) {
            // Clearing the field lets the next showUpdateDialog build a fresh dialog.
            updateDialog.dismiss();
            updateDialog = null;
        }
    }

    public void cleanup() {
        cancelUpdate();
    }
}
