/*
 * Downloads the file named by the fileUrl extra on a new worker thread for each start. It writes
 * the file into the app's external Downloads folder, named after the URL's last path segment. Each
 * worker stops the service for its own start id once its download ends or throws an IO or runtime
 * exception, and such failures are only logged.
 */
package com.belnofen.my_ai.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载更新包：读取 "fileUrl"，在工作线程中保存到应用的下载目录，完成后停止服务。
 */
public class DownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null URL, which new URL rejects with an exception that the worker
        // catches and logs.
        String fileUrl = intent == null ? null : intent.getStringExtra("fileUrl");
        new Thread(() -> {
            try {
                download(fileUrl);
            } catch (IOException | RuntimeException e) {
                Log.e("DownloadService", "后台下载失败: " + fileUrl, e);
            }
            // stopSelf with a start id stops the service only if no later start has arrived, so an
            // early finish does not end a later download.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void download(String fileUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fileUrl).openConnection();
        // The connection may take up to 15 s to open, and a read may wait up to 30 s for data.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器响应错误 " + connection.getResponseCode());
            }
            // For example, a URL ending in /download/update.apk is saved as update.apk, and an
            // existing file with that name is overwritten.
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                    Uri.parse(fileUrl).getLastPathSegment());
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    output.write(buffer, 0, read);
                }
            }
            Log.i("DownloadService", "下载完成: " + file);
        } finally {
            // The connection is released in finally, so it is closed even when the response is not
            // 200.
            connection.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
