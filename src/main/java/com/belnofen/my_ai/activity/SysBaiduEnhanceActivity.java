/*
 * Lets the user pick a gallery image, sends it to BaiduImageEnhanceServlet.enhanceImageClarity,
 * shows the enhanced result and lets them save it. The path runs from the picker to
 * onActivityResult, which resolves a file path, then to processImageEnhancement, which shows a
 * loading dialog and checks the file, then to compressAndEnhance, which shrinks the file with
 * Luban and enforces a 4 MB limit. The Base64 reply comes back through a callback that posts a
 * Message to a main-looper Handler, which decodes it and swaps the placeholder for the image and
 * save button. All dialogs share the qmuiTipDialog field, which each showTipDialog call replaces
 * and which later steps and finishShow's timer dismiss.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.http.BaiduImageEnhanceServlet;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.SaveBitmapUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class SysBaiduEnhanceActivity extends AppCompatActivity {

    private static final String TAG = "SysBaiduEnhanceActivity";

    /**
     * Reused for every pick below API 33; its data and type are set again on each click before
     * launch.
     */
    private Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);


    /**
     * Created at the end of onCreate; each message carries the Base64 result, or null on failure,
     * in msg.obj.
     */
    private Handler handler;
    /**
     * Matched in onActivityResult to recognise this screen's picker result.
     */
    private final int PHOTO_PICKER_REQUEST_CODE = 100;
    private LinearLayout selectEnhanceImg, selectImage;
    private ImageView viewImage;
    /**
     * Always refers to the most recently created dialog, because showTipDialog overwrites it, so
     * every dismiss acts on that one; null until the first showTipDialog call.
     */
    private QMUITipDialog qmuiTipDialog = null;
    private TextView saveButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_baidu_enhance);

        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("图片清晰度增强");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });
        //注册控件
        initViews();
        //设置监听
        setupClickListeners();

        // 使用 Looper.getMainLooper() 来确保 Handler 绑定到主线程
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // 更新 UI
                String base64Result = (String) msg.obj;
                // Closes the loading dialog opened in processImageEnhancement before the outcome
                // dialog replaces the field.
                qmuiTipDialog.dismiss();

                if (base64Result != null) {
                    // The reply is decoded with Base64.DEFAULT into image bytes, and BitmapFactory
                    // turns those bytes into the bitmap that is displayed.
                    byte[] bytes = Base64.decode(base64Result, Base64.DEFAULT);
                    viewImage.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    selectEnhanceImg.setVisibility(View.GONE);
                    viewImage.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                    showTipDialog(2, "图片增强完成");
                    // The success dialog closes after 2000 ms and the failure dialog after 3000
                    // ms.
                    finishShow(2000);
                } else {
                    showTipDialog(3, "图片增强失败");
                    finishShow(3000);
                }

            }
        };

    }


    private void initViews() {
        selectEnhanceImg = findViewById(R.id.select_enhance_img);
        selectImage = findViewById(R.id.selectImage);
        viewImage = findViewById(R.id.viewImage);
        saveButton = findViewById(R.id.btn_save);
    }

    private void setupClickListeners() {

        selectImage.setOnClickListener(view -> {

            // On API 33 and above, the system photo picker is launched without a permission check;
            // below that, nothing opens unless JurisdictionUtils.photoPermissions returns true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                //33及以上
                Log.i(TAG, "API版本 >>> 33以上");
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
            } else {
                //小于33
                Log.i(TAG, "API版本 >>> 33以下");
                if (JurisdictionUtils.photoPermissions(this)) {
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pickIntent, PHOTO_PICKER_REQUEST_CODE);
                }
            }
        });

        // Saving runs on a new thread and reads the bitmap back from viewImage, which the handler
        // set with setImageBitmap; the name is the current time in milliseconds plus "_enhanced",
        // so each save gets a new name.
        saveButton.setOnClickListener(view -> new Thread(() -> {
            SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveBitmapUtils.saveQUp(((BitmapDrawable) viewImage.getDrawable()).getBitmap(), getApplicationContext(), System.currentTimeMillis() + "_enhanced");
            } else {
                saveBitmapUtils.saveQNext(((BitmapDrawable) viewImage.getDrawable()).getBitmap(), getApplicationContext(), System.currentTimeMillis() + "_enhanced");
            }
            // This can be called from the worker thread because showTipDialog posts its work to
            // the UI thread.
            showTipDialog(2, "图片保存成功");
            finishShow(3000);
        }).start());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here before data is read, so no dialog is shown.
        if (resultCode != RESULT_OK) {
            Log.i(TAG, "onActivityResult: 未选择图片");
            return;
        }
        if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
            // The content Uri is turned into a file path by FileUtil; a null path ends in a toast
            // in processImageEnhancement.
            Uri imageUri = data.getData();
            String imagePath = FileUtil.convertUriToFilePath(this.getApplicationContext(), imageUri);
            processImageEnhancement(imagePath);
        }
    }


    /**
     * Shows the loading dialog first; because this runs on the UI thread, runOnUiThread runs at
     * once, so qmuiTipDialog is already set when the missing-file branch dismisses it.
     */
    private void processImageEnhancement(String imagePath) {
        if (imagePath != null) {
            showTipDialog(0, "正在增强图片清晰度...");
            Log.i(TAG, "处理图片路径: " + imagePath);
            File imageFile = new File(imagePath);
            if (imageFile.exists() && imageFile.isFile()) {
                compressAndEnhance(imagePath);
            } else {
                qmuiTipDialog.dismiss();
                showTipDialog(3, "图片文件不存在");
                finishShow(3000);
            }
        } else {
            Toast.makeText(this, "图片路径为空", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Luban's ignoreBy(1024) leaves files of 1024 KB or less uncompressed, and the filter keeps
     * empty paths and .gif files out of compression; the outcome arrives through the listener
     * after launch().
     */
    private void compressAndEnhance(String imagePath) {
        try {
            Luban.with(this)
                    .load(imagePath)
                    .ignoreBy(1024)
                    .filter(path ->
                            !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif")))
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            Log.d(TAG, "开始压缩图片");
                        }

                        @Override
                        public void onSuccess(File file) {
                            Log.i(TAG, "压缩后文件大小: " + file.length());

                            // 4 * 1024 * 1024 = 4,194,304 bytes; a compressed file of 5,000,000
                            // bytes takes the else branch and is never sent.
                            long maxSize = 4 * 1024 * 1024; // 4MB
                            if (file.length() <= maxSize) {
                                BaiduImageEnhanceServlet.enhanceImageClarity(
                                        file.getAbsolutePath(),
                                        base64Image -> {
                                            // Wrapping the callback's result in a Message for the
                                            // main-looper handler moves the UI updates onto the
                                            // main thread, whatever thread the callback runs on.
                                            Message message = new Message();
                                            message.obj = base64Image;
                                            handler.sendMessage(message);
                                        }
                                );
                            } else {
                                // Dismisses the loading dialog before the size error replaces it.
                                qmuiTipDialog.dismiss();
                                showTipDialog(3, "图片过大，请选择较小的图片");
                                finishShow(3000);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "图片压缩失败", e);
                            qmuiTipDialog.dismiss();
                            showTipDialog(3, "图片处理失败");
                            finishShow(3000);
                        }
                    }).launch();
        } catch (Exception e) {
            Log.e(TAG, "压缩图片异常", e);
            qmuiTipDialog.dismiss();
            showTipDialog(3, "图片处理异常");
            finishShow(3000);
        }
    }


    /**
     * 对话框
     */
    private void showTipDialog(int type, String msg) {
        // Types 0 and 1 both build a loading dialog that ignores Back, type 2 passes the number 2
        // itself as the icon type, and type 3 uses the fail icon; the dialog is stored in
        // qmuiTipDialog and shown.
        runOnUiThread(() -> {
            switch (type) {
                case 0:
                case 1:
                    qmuiTipDialog = new QMUITipDialog.Builder(this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord(msg)
                            .create();
                    qmuiTipDialog.setOnKeyListener((dialog, keyCode, event) -> {
                        // Returning true for Back on ACTION_UP consumes the key, so the user
                        // cannot close the loading dialog while the request is running.
                        return keyCode == KeyEvent.KEYCODE_BACK &&
                                event.getAction() == KeyEvent.ACTION_UP;
                    });
                    break;
                case 2:
                    qmuiTipDialog = new QMUITipDialog.Builder(this)
                            .setIconType(type)
                            .setTipWord(msg)
                            .create();
                    break;
                case 3:
                    qmuiTipDialog = new QMUITipDialog.Builder(this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                            .setTipWord(msg)
                            .create();
                    break;
            }
            qmuiTipDialog.show();
        });
    }


    /**
     * Sleeps on a new thread and then, on the UI thread, dismisses whichever dialog qmuiTipDialog
     * holds at that moment; the null and isShowing checks skip it when no dialog is showing.
     */
    private void finishShow(int times) {
        new Thread(() -> {
            try {
                Thread.sleep(times);
                runOnUiThread(() -> {
                    if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
                        qmuiTipDialog.dismiss();
                    }
                });
            } catch (InterruptedException e) {
                Log.e(TAG, "延时关闭对话框异常", e);
            }
        }).start();
    }
}
