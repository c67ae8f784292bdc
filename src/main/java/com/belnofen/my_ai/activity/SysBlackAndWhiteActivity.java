/*
 * Lets the user pick a gallery image, converts it to grayscale, displays it and saves it to the
 * gallery. onActivityResult resolves the chosen Uri to a path, decodes a downsampled bitmap
 * through FileUtil.decodeSampleBitmapFromPath and passes it to convertGreyImg. It stores the
 * result in the bitmap field, which the save button writes out on a worker thread with saveQUp or
 * saveQNext depending on the API level. Dialogs share the qmuiTipDialog field; showTipDialog
 * replaces it and finishShow closes it after a delay.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.SaveBitmapUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

public class SysBlackAndWhiteActivity extends AppCompatActivity {

    private ImageView imageView;
    private LinearLayout blackLinear, blackText;
    private TextView save;
    /**
     * Holds the grayscale result of the latest pick; stays null until an image has been processed,
     * and the save handler checks this.
     */
    private Bitmap bitmap;
    private QMUITipDialog qmuiTipDialog = null;
    /**
     * Matched in onActivityResult to recognise this screen's picker result.
     */
    public final int REQ_CD_IMAGE = 101;
    /**
     * An ACTION_PICK intent reused for picks below API 33; its data and type are set again on each
     * click.
     */
    private Intent pickIntent = new Intent(Intent.ACTION_PICK);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_black);

        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("图片黑白");
        setSupportActionBar(toolbar);
        // 显示返回按钮 允许点击
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // 优雅 返回
        toolbar.setNavigationOnClickListener(v -> {
            onBackPressed();
        });


        imageView = findViewById(R.id.tp);
        blackLinear = findViewById(R.id.sys_black_linear);
        blackText = findViewById(R.id.sys_black_text);
        save = findViewById(R.id.save);
        blackText.setOnClickListener(v -> {
            // API 33 and above uses the system photo picker without a permission check; below
            // that, nothing opens unless photoPermissions returns true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                //33及以上
                Log.i("TAG", "API版本 >>> 33以上");
                Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
                startActivityForResult(intent, REQ_CD_IMAGE);
            } else {
                //小于33
                if (JurisdictionUtils.photoPermissions(SysBlackAndWhiteActivity.this)) {
                    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pickIntent, REQ_CD_IMAGE);
                }
            }
        });

        // 保存图片至相册，Android Q 适配
        save.setOnClickListener(v -> {
            // 尚无处理后的图片
            if (bitmap == null) {
                // No image has been processed yet, so this shows a fail-icon dialog and writes no
                // file.
                showTipDialog(3, "图片保存成功");
            } else {
                new Thread(() -> {
                    SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        // The file name is just the current time in milliseconds, so each save
                        // gets a new name.
                        saveBitmapUtils.saveQUp(bitmap, getApplicationContext(), System.currentTimeMillis() + "");
                        showTipDialog(2, "图片保存成功");
                    } else {
                        saveBitmapUtils.saveQNext(bitmap, getApplicationContext(), System.currentTimeMillis() + "");
                        showTipDialog(2, "图片保存成功");
                    }
                    // Closes the save dialog 3000 ms after it is shown.
                    finishShow(3000);
                }).start();
            }
        });
    }


    /**
     * 对话框延时关闭
     *
     * @param times 毫秒
     */
    private void finishShow(int times) {
        // After the delay, dismisses whichever dialog qmuiTipDialog holds at that moment, which
        // may be newer than the one that started the timer.
        new Thread(() -> {
            try {
                Thread.sleep(times);
                qmuiTipDialog.dismiss();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }


    /**
     * 对话框
     */
    private void showTipDialog(int type, String msg) {
        // Types 0 and 1 build a loading dialog that consumes Back on ACTION_UP, type 2 passes the
        // number 2 as the icon type, and type 3 uses the fail icon; the new dialog replaces
        // qmuiTipDialog and is shown.
        runOnUiThread(() -> {
            switch (type) {
                case 0:
                case 1:
                    qmuiTipDialog = new QMUITipDialog.Builder(this)
                            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                            .setTipWord(msg)
                            .create();
                    qmuiTipDialog.setOnKeyListener((dialog, keyCode, event) -> {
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns here before data is read.
        if (resultCode != RESULT_OK) {
            Log.i("TAG", "onActivityResult: 未选择图片 >>>>>");
            return;
        }
        // Only REQ_CD_IMAGE is handled; any other request code does nothing.
        switch (requestCode) {
            case REQ_CD_IMAGE:
                Uri uri = data.getData();
                String path = FileUtil.convertUriToFilePath(getApplicationContext(), uri);
                // Decodes with sampling toward a 1024×1024 target, which keeps the width*height
                // pixel array in convertGreyImg small.
                Bitmap initBitmap = FileUtil.decodeSampleBitmapFromPath(path, 1024, 1024);
                bitmap = convertGreyImg(initBitmap);
                imageView.setImageBitmap(bitmap);
                blackLinear.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                save.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * 图片黑白处理
     */
    public static Bitmap convertGreyImg(Bitmap bm) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] pixels = new int[width * height];
        bm.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int index = width * i + j;
                // Masks and shifts each ARGB int to get the red, green and blue bytes; the alpha
                // byte is not read.
                int r = (pixels[index] & 0xff0000) >> 16;
                int g = (pixels[index] & 0xff00) >> 8;

                int b = (pixels[index] & 0xff);

                // The weights sum to 1.0, so gray stays within 0..255; for example r=200, g=100,
                // b=50 gives 60 + 59 + 5.5 = 124.5, which the cast truncates to 124.
                double value = 0.3 * r + 0.59 * g + 0.11 * b;
                int gray = (int) value;

                // Puts the same gray in R, G and B with full alpha, so 124 becomes 0xff7c7c7c; any
                // transparency in the source is dropped.
                pixels[index] = (0xff000000 | (gray << 16) | (gray << 8) | gray);
            }
        }
        // Writes into a new, mutable bitmap, so the conversion does not depend on whether bm is
        // mutable.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return bitmap;
    }
}
