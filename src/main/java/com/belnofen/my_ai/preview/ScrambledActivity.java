/*
 * Shows one remote image below a toolbar whose navigation icon goes back. onCreate takes the
 * address from the launching intent's "url" extra, or keeps the default field when the extra is
 * absent. It then starts a worker thread that calls getURLimage and posts the bitmap, possibly
 * null, to the handle handler as a what 0 message; handleMessage sets it on scrambled_img on the
 * main thread. The activity adds itself to the application's activities list on creation and
 * removes itself in onDestroy.
 */
package com.belnofen.my_ai.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnofen.my_ai.EnhanceApplication;
import com.belnofen.my_ai.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class ScrambledActivity extends AppCompatActivity {
    private ImageView scrambled_img;
    /**
     * Default address, used only when the intent carries no "url" extra; onCreate overwrites it
     * before the worker thread reads it.
     */
    private String url = "https://pic8.58cdn.com.cn/nowater/webim/big/n_v27ba521e288504637b7340de4a1dd54fe.jpg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scrambled);
        //设置沉浸式
        ((EnhanceApplication) getApplicationContext()).activities.add(this);
        View decorView = getWindow().getDecorView();
        // Requests dark status-bar icons, for use over a light status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        //准备Toolbar工具栏
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("问题反馈");
        setSupportActionBar(toolbar);
        //获取SupportActionBar
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        String getUrl = getIntent().getStringExtra("url");
        Log.i("获取到的URL", "onCreate: " + getUrl);
        if (getUrl == null) {
            Log.i("TAG", "输出图片 " + url);
        } else {
            url = getUrl;
        }
        //加载图片
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Replaces the main thread's StrictMode policy with one that permits every operation, so
        // no thread-policy violation is reported from it.
        StrictMode.setThreadPolicy(policy);
        initialized();
        // The download runs off the main thread, so a slow server cannot freeze the screen.
        new Thread(() -> {
            Bitmap bitmap = getURLimage(url);
            Message msg = new Message();
            //设置标识
            msg.what = 0;
            //把图片赋值
            msg.obj = bitmap;
            // The view is updated through the handler queue on the main thread. A null bitmap
            // clears the view.
            handle.sendMessage(msg);
        }).start();
    }

    private void initialized() {
        scrambled_img = findViewById(R.id.scrambled_img);
    }

    /**
     * Built while the activity is constructed, without an explicit Looper, so it binds to the main
     * thread's looper and handleMessage runs there; messages other than what 0 are ignored.
     */
    private final Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Bitmap bitmap = (Bitmap) msg.obj;
                scrambled_img.setImageBitmap(bitmap);
            }

        }
    };

    /**
     * Returns null on any failure, such as a bad URL, connect or read timeout (6000 ms), HTTP
     * error or undecodable data. Exceptions are only printed.
     */
    public Bitmap getURLimage(String url) {
        Bitmap bmp = null;
        HttpURLConnection conn = null;
        try {
            URL urlNet = new URL(url);
            conn = (HttpURLConnection) urlNet
                    .openConnection();
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            try (InputStream is = conn.getInputStream()) {
                bmp = BitmapFactory.decodeStream(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // conn stays null when the URL or openConnection call threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return bmp;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((EnhanceApplication) getApplicationContext()).activities.remove(this);
    }

}
