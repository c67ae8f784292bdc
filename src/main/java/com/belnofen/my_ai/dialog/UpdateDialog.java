/*
 * Downloads an APK from a URL inside a dialog that the user cannot dismiss, shows byte progress,
 * and hands the saved file to the system installer. The constructor creates the DownloadTask, and
 * onCreate starts it once the views are bound. On a background thread the task streams the
 * response body into a MediaStore Downloads entry on Android 10 and up, or into a file in the
 * public Downloads folder on older versions, and keeps the resulting content URI in its uri field.
 * onPostExecute acts on the returned string: the DOWNLOAD marker installs, the CANCEL marker
 * closes the dialog, and any other string is shown as the error. The button cancels the task and
 * deletes the partial file.
 */
package com.belnofen.my_ai.dialog;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.belnofen.my_ai.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class UpdateDialog extends Dialog
{
    private ProgressBar update_progressBar;
    private TextView progressText;
    private Context mContext;
    private String url;
    private String description;
    private boolean isCancelled = false;
    private DownloadTask downloadTask;
    private OutputStream output = null;

    /**
     * Sentinel results compared with equals in onPostExecute; any other string returned by
     * doInBackground is treated as an error message for the user.
     */
    private static final String DOWNLOAD = "Downloaded";
    private static final String CANCEL = "下载取消";

    /**
     * The task is created here so it exists before onCreate runs execute; description stays null
     * with this constructor and is formatted into the title in initViews.
     */
    public UpdateDialog(Context context, String strURL)
    {
        super(context);

        downloadTask = new DownloadTask();

        mContext = context;
        url = strURL;
    }

    public UpdateDialog(Context context, String strURL, String description)
    {
        this(context, strURL);
        this.description = description;
    }

    /** Only an absolute https address with a host is downloaded; anything else is refused. */
    public static boolean isSupportedDownloadUrl(String fileUrl)
    {
        try
        {
            URI uri = new URI(fileUrl);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (URISyntaxException | NullPointerException e)
        {
            return false;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_update);

        initViews();
        // Back press and outside taps are disabled, so the confirm button's cancel path is the
        // only way the user closes the dialog mid-download.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        try
        {
            // An AsyncTask instance runs only once; a second execute throws IllegalStateException,
            // which is caught here and reported through showError.
            downloadTask.execute(url);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e("TAG", "启动下载失败: " + e.getMessage());
            showError("启动下载失败");
        }
    }

    private void initViews()
    {
        update_progressBar = findViewById(R.id.update_progressBar);
        progressText = findViewById(R.id.progress_text);
        TextView title = findViewById(R.id.update_title);
        title.setText(mContext.getString(R.string.home_dialog_update_downloading, description));

        Button btn = findViewById(R.id.update_btn_confirm);
        btn.setOnClickListener(v ->
        {
            // Cancelling before dismissing stops the read loop and removes any partially written
            // file.
            downloadTask.cancelDownload();
            dismiss();
        });
    }

    private void showError(String message)
    {
        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    /**
     * Takes the URL as input, publishes progress as (percent, bytes read, total), and returns a
     * result string that onPostExecute matches against the two markers.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String>
    {
        /**
         * Content URI of the written APK, set on the worker thread during download and read later
         * by installApk and by both cleanup paths.
         */
        Uri uri = null;
        /**
         * volatile because cancelDownload writes it on the UI thread while the read loop polls it
         * on the worker thread.
         */
        private volatile boolean isCancelled = false;

        @Override
        protected String doInBackground(String... params)
        {
            String downloadUrl = params[0];
            Log.i("TAG", "开始下载: " + downloadUrl);

            HttpURLConnection connection = null;
            OutputStream output = null;
            InputStream input = null;

            try
            {
                URL url = new URL(downloadUrl);
                connection = (HttpURLConnection) url.openConnection();
                // 15 s to connect and 30 s per read; a timeout surfaces as an IOException and
                // becomes the network error message.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setRequestMethod("GET");
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    return "下载失败：服务器响应错误 " + responseCode;
                }

                int fileLength = connection.getContentLength();
                // getContentLength returns -1 when the length is unknown, so such responses are
                // rejected before any file is created.
                if (fileLength <= 0)
                {
                    return "下载失败：无法获取文件大小";
                }

                input = connection.getInputStream();

                // 使用新的API创建输出流
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // Writing through MediaStore needs no file path; RELATIVE_PATH places the
                    // entry under Downloads, and the returned URI is what installApk later opens.
                    ContentValues values = new ContentValues();
                    final String fileName = "艾跳跳.apk";
                    values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

                    ContentResolver resolver = mContext.getContentResolver();
                    uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null)
                    {
                        return "下载失败：无法创建文件";
                    }
                    output = resolver.openOutputStream(uri);
                } else
                {
                    // Android 10 以下直接写入公共下载目录
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The mkdirs result is not checked; if the folder cannot be made, the
                    // FileOutputStream below throws and the IOException branch reports it.
                    if (!downloadDir.exists())
                    {
                        downloadDir.mkdirs();
                    }

                    final String fileName = "艾跳跳.apk";
                    File file = new File(downloadDir, fileName);
                    // Any earlier copy with the same fixed name is removed before writing.
                    if (file.exists())
                    {
                        file.delete();
                    }

                    output = new FileOutputStream(file);
                    // Android 7 and up refuse file:// URIs in intents, so the installer gets a
                    // content URI that it is granted to read.
                    uri = FileProvider.getUriForFile(mContext, "com.belnofen.my_ai.fileprovider",
                            file);
                }

                if (output == null)
                {
                    return "下载失败：无法创建输出流";
                }

                byte[] buffer = new byte[4096];
                int totalBytesRead = 0;
                int bytesRead;
                long lastUpdateTime = 0;

                // The flag is checked once per 4 KB read, so a cancel stops writing after at most
                // one more chunk.
                while (!isCancelled)
                {
                    bytesRead = input.read(buffer);
                    if (bytesRead == -1)
                    {
                        break;
                    }

                    totalBytesRead += bytesRead;
                    output.write(buffer, 0, bytesRead);

                    long currentTime = System.currentTimeMillis();
                    // Progress is published only when more than 100 ms have passed since the last
                    // update. Example: 512000 of 2048000 bytes gives 512000*100/2048000 = 25. The
                    // long multiply keeps 30,000,000 * 100 = 3e9 from overflowing an int.
                    if (currentTime - lastUpdateTime > 100)
                    {
                        if (fileLength > 0)
                        {
                            int progress = (int) (totalBytesRead * 100L / fileLength);
                            publishProgress(progress, totalBytesRead, fileLength);
                        }
                        lastUpdateTime = currentTime;
                    }
                }

                if (!isCancelled)
                {
                    if (fileLength > 0)
                    {
                        // A final 100% is sent because the throttle may have skipped the last
                        // chunks.
                        publishProgress(100, totalBytesRead, fileLength);
                    }
                    return DOWNLOAD;
                } else
                {
                    return CANCEL;
                }

            } catch (MalformedURLException e)
            {
                Log.e("TAG", "URL格式错误: " + e.getMessage());
                return "下载失败：URL格式错误";
            } catch (IOException e)
            {
                // This message contains the network keyword that onPostExecute checks before
                // choosing showBrowserDownloadOption.
                Log.e("TAG", "网络连接异常: " + e.getMessage());
                return "下载失败：网络连接异常，请检查网络";
            } catch (SecurityException e)
            {
                Log.e("TAG", "权限不足: " + e.getMessage());
                return "下载失败：存储权限不足";
            } catch (Exception e)
            {
                Log.e("TAG", "下载异常: " + e.getMessage());
                return "下载失败：" + e.getMessage();
            } finally
            {
                try
                {
                    // Closing output flushes the file before installApk opens it; if one close
                    // throws, the later closes are skipped and the error is only logged.
                    if (output != null) output.close();
                    if (input != null) input.close();
                    if (connection != null) connection.disconnect();
                } catch (IOException e)
                {
                    Log.e("TAG", "关闭资源异常: " + e.getMessage());
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            int progress = values[0];
            update_progressBar.setProgress(progress);

            // 显示下载进度信息
            if (values.length >= 3)
            {
                // Values arrive as (percent, bytesRead, total); for example 25, 512000, 2048000 is
                // shown as 25% (500.0 KB/2.0 MB).
                int downloaded = values[1];
                int total = values[2];
                String progressInfo = String.format("下载进度: %d%% (%s/%s)",
                        progress,
                        formatFileSize(downloaded),
                        formatFileSize(total));

                if (progressText != null)
                {
                    progressText.setText(progressInfo);
                }
            }
        }

        private String formatFileSize(long size)
        {
            // Binary units: 1536 becomes 1.5 KB, 3145728 becomes 3.0 MB.
            if (size < 1024) return size + " B";
            if (size < 1024 * 1024) return String.format("%.1f KB", size / 1024.0);
            return String.format("%.1f MB", size / (1024.0 * 1024.0));
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            // DOWNLOAD leads to the installer and CANCEL only closes the dialog; every other
            // result is an error text from doInBackground.
            if (DOWNLOAD.equals(s))
            {
                Toast.makeText(mContext, "下载完成，准备安装", Toast.LENGTH_SHORT).show();
                dismiss();
                installApk();
            } else if (CANCEL.equals(s))
            {
                Toast.makeText(mContext, "下载已取消", Toast.LENGTH_SHORT).show();
                dismiss();
            } else
            {
                Log.e("TAG", "下载失败: " + s);
                Toast.makeText(mContext, s, Toast.LENGTH_LONG).show();
                // A failed download leaves no partial entry in Downloads.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    mContext.getContentResolver().delete(uri, null, null);
                }

                // 网络问题时额外提示检查网络
                if (s.contains("网络") || s.contains("连接"))
                {
                    showBrowserDownloadOption();
                } else
                {
                    dismiss();
                }
            }
        }

        private void installApk()
        {
            try
            {
                if (uri == null)
                {
                    Toast.makeText(mContext, "安装失败：文件路径无效", Toast.LENGTH_SHORT).show();
                    return;
                }

                // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start the installer, and the
                // read grant lets the installer open the content URI.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Log.i("TAG", "启动安装: " + uri.toString());
                mContext.startActivity(intent);
            } catch (Exception e)
            {
                Log.e("TAG", "启动安装失败: " + e.getMessage());
                Toast.makeText(mContext, "启动安装失败", Toast.LENGTH_SHORT).show();
            }
        }

        private void showBrowserDownloadOption()
        {
            Toast.makeText(mContext, "网络异常，请稍后重试或检查网络连接", Toast.LENGTH_LONG).show();
            dismiss();
        }

        public void cancelDownload()
        {
            // The flag ends the read loop; cancel(true) also interrupts the worker thread.
            isCancelled = true;
            cancel(true);

            // 清理已创建的文件
            try
            {
                // Below Android 10 the file is located again by its fixed name rather than through
                // uri, which there holds a FileProvider URI.
                if (uri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    mContext.getContentResolver().delete(uri, null, null);
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    File file = new File(downloadDir, "艾跳跳.apk");
                    if (file.exists())
                    {
                        file.delete();
                    }
                }
            } catch (Exception e)
            {
                Log.e("TAG", "清理文件失败: " + e.getMessage());
            }
        }
    }
}
