/*
 * Converts one picked image to JPG, PNG or WEBP and saves the result. A tap on the select area
 * launches the system picker. onActivityResult then resolves the returned URI to a file path,
 * checks it with ImageFormatUtils.isSupportedFormat, decodes a bitmap into originalBitmap and
 * reveals the preview and the format panel. A format tap stores selectedFormat and highlights its
 * card, and the save button runs the save on a worker thread that reads both fields. All tip
 * dialogs go through one field, so each new tip replaces the previous one.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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
import androidx.cardview.widget.CardView;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.ImageFormatUtils;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.SaveBitmapUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.Objects;

/**
 * 系统图片格式选择页
 */
public class SysImageFormatActivity extends AppCompatActivity {
    private static final String TAG = "SysImageFormatActivity";
    /**
     * Request code used by both picker launches in selectImage; onActivityResult only processes
     * results that carry it.
     */
    public final int REQ_CD_IMAGE = 101;

    /**
     * Kept as a field and reused across picks; selectImage sets its data and type each time before
     * starting it.
     */
    private Intent pickIntent = new Intent(Intent.ACTION_PICK);

    private LinearLayout selectImageLayout;
    private LinearLayout formatSelectionLayout;
    private ImageView imagePreview;
    private TextView saveButton;
    private CardView formatJpg, formatPng, formatWebp;
    private TextView selectedFormatText;
    private TextView selectImageText;

    private String originalImagePath;
    /**
     * Set only after a successful decode in onActivityResult; selectFormat and convertAndSaveImage
     * both test it for null, and onDestroy recycles it.
     */
    private Bitmap originalBitmap;
    /**
     * Null until a format card is tapped; convertAndSaveImage refuses to run while it is null.
     */
    private ImageFormatUtils.ImageFormat selectedFormat;

    /**
     * Holds the tip currently on screen; showTipDialog replaces it, while finishShow and onDestroy
     * dismiss it.
     */
    private QMUITipDialog qmuiTipDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sys_image_format);

        // 沉浸式状态栏
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("文件转换");

        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setupToolbar runs after this and installs its own title and a navigation listener that
        // calls finish(), replacing the ones set here.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // 初始化视图
        initViews();

        // 设置工具栏
        setupToolbar();

        // 设置点击监听器
        setupClickListeners();
    }

    private void initViews() {
        // 初始化视图组件
        selectImageLayout = findViewById(R.id.selectImageText); // 这里复用现有布局
        // Stays hidden until an image has loaded, so format cards inside it are reachable only
        // after that.
        formatSelectionLayout = findViewById(R.id.format_panel);
        imagePreview = findViewById(R.id.image_preview);
        saveButton = findViewById(R.id.btn_save);
        formatJpg = findViewById(R.id.format_jpg);
        formatPng = findViewById(R.id.format_png);
        formatWebp = findViewById(R.id.format_webp);
        selectedFormatText = findViewById(R.id.selected_format_text);
    }

    /**
     * Because it runs after onCreate's toolbar setup, its string-resource title and finish()
     * listener are the ones that remain in effect.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.image_format_convert));
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    private void setupClickListeners() {
        // 选择图片点击事件
        selectImageLayout.setOnClickListener(v -> selectImage());

        // 格式选择点击事件
        formatJpg.setOnClickListener(v -> selectFormat(ImageFormatUtils.ImageFormat.JPG));
        formatPng.setOnClickListener(v -> selectFormat(ImageFormatUtils.ImageFormat.PNG));
        formatWebp.setOnClickListener(v -> selectFormat(ImageFormatUtils.ImageFormat.WEBP));

        // 保存按钮点击事件
        saveButton.setOnClickListener(v -> convertAndSaveImage());
    }

    /**
     * On Android 13 (API 33) and later this uses the system photo picker with no permission check.
     * Older versions open the media store image list only when JurisdictionUtils.photoPermissions
     * returns true; otherwise nothing is launched.
     */
    private void selectImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "API版本 >>> 33以上");
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(intent, REQ_CD_IMAGE);
        } else {
            if (JurisdictionUtils.photoPermissions(this)) {
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(pickIntent, REQ_CD_IMAGE);
            }
        }
    }

    /**
     * Only one card stays highlighted because all three are reset to the default color before the
     * chosen one is tinted. The save button is revealed only when a bitmap is already loaded.
     */
    private void selectFormat(ImageFormatUtils.ImageFormat format) {
        selectedFormat = format;

        // 重置所有按钮颜色
        resetFormatButtonColors();

        // 高亮选中的按钮
        CardView selectedButton = null;

        switch (format) {
            case JPG:
                selectedButton = formatJpg;
                selectedFormatText.setText("JPG");
                break;
            case PNG:
                selectedButton = formatPng;
                selectedFormatText.setText("PNG");
                break;
            case WEBP:
                selectedButton = formatWebp;
                selectedFormatText.setText("WEBP");
                break;
        }

        if (selectedButton != null) {
            selectedButton.setCardBackgroundColor(getResources().getColor(R.color.hui, null));
        }

        // 显示保存按钮
        if (originalBitmap != null) {
            saveButton.setVisibility(View.VISIBLE);
        }
    }

    private void resetFormatButtonColors() {
        int defaultColor = getResources().getColor(R.color.fabColor, null);
        formatJpg.setCardBackgroundColor(defaultColor);
        formatPng.setCardBackgroundColor(defaultColor);
        formatWebp.setCardBackgroundColor(defaultColor);
    }

    /**
     * This null check runs on the UI thread before the worker starts; the worker then reads
     * originalBitmap and selectedFormat directly.
     */
    private void convertAndSaveImage() {
        if (originalBitmap == null || selectedFormat == null) {
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, "请先选择图片和目标格式");
            return;
        }

        new Thread(() -> {
            // showTipDialog posts to the UI thread, so it may be called from this worker; the
            // success or failure tip posted later replaces this one.
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_NOTHING, getString(R.string.converting));

            try {
                // Current time in milliseconds plus a fixed suffix, so saves made in different
                // milliseconds get different names.
                String fileName = System.currentTimeMillis() + "_converted";

                SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();

                // Android 10 (API 29) and later take saveQUpWithFormat, older versions
                // saveQNextWithFormat; both get quality 90 and the chosen format.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBitmapUtils.saveQUpWithFormat(originalBitmap, getApplicationContext(), fileName, selectedFormat, 90);
                } else {
                    saveBitmapUtils.saveQNextWithFormat(originalBitmap, getApplicationContext(), fileName, selectedFormat, 90);
                }

                showTipDialog(QMUITipDialog.Builder.ICON_TYPE_SUCCESS, getString(R.string.format_convert_success));

            } catch (Exception e) {
                Log.e(TAG, "转换失败", e);
                showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, getString(R.string.format_convert_failed));
            }

            // Reached after either outcome, so the result tip closes about three seconds later.
            finishShow(3000);
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or null data goes to the log branch and leaves the loaded image and
        // format unchanged.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQ_CD_IMAGE) {
                try {
                    originalImagePath = FileUtil.convertUriToFilePath(getApplicationContext(), data.getData());

                    // 检查图片格式是否支持
                    if (!ImageFormatUtils.isSupportedFormat(originalImagePath)) {
                        showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, "不支持的图片格式");
                        finishShow(2000);
                        return;
                    }

                    // 加载图片
                    originalBitmap = FileUtil.decodeSampleBitmapFromPath(originalImagePath, 1024, 1024);

                    if (originalBitmap != null) {
                        // 隐藏选择按钮，显示预览
                        selectImageLayout.setVisibility(View.GONE);
                        imagePreview.setVisibility(View.VISIBLE);
                        imagePreview.setImageBitmap(originalBitmap);
                        formatSelectionLayout.setVisibility(View.VISIBLE);

                        Log.i(TAG, "图片加载成功: " + originalImagePath);

                    } else {
                        showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, "图片加载失败");
                        finishShow(2000);
                    }

                } catch (Exception e) {
                    Log.e(TAG, "处理图片失败", e);
                    showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, "图片处理失败");
                    finishShow(2000);
                }
            }
        } else {
            Log.i(TAG, "onActivityResult: 未选择图片");
        }
    }

    /**
     * 显示提示框
     *
     * @param iconType 提示框类型 0：无图标  1：加载中  2：成功  3：失败
     * @param content  提示文字
     */
    private void showTipDialog(int iconType, String content) {
        // Dialog work is posted to the UI thread so worker threads can call this, and the previous
        // tip is dismissed first so at most one is shown.
        runOnUiThread(() -> {
            if (qmuiTipDialog != null) {
                qmuiTipDialog.dismiss();
            }
            qmuiTipDialog = new QMUITipDialog.Builder(this)
                    .setIconType(iconType)
                    .setTipWord(content)
                    .create();
            qmuiTipDialog.show();
        });
    }

    /**
     * 关闭提示框
     *
     * @param time 延时关闭时间
     */
    private void finishShow(int time) {
        // After the delay this dismisses whatever tip the field holds at that moment, which may be
        // a newer tip than the one shown when it was called.
        new Thread(() -> {
            try {
                Thread.sleep(time);
                if (qmuiTipDialog != null) {
                    runOnUiThread(() -> qmuiTipDialog.dismiss());
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity at once and consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理资源
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
        if (qmuiTipDialog != null) {
            qmuiTipDialog.dismiss();
        }
    }
}
