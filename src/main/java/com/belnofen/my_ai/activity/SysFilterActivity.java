/*
 * Lets the user pick a photo, corrects its EXIF orientation, rejects any image that is not taller
 * than it is wide, previews it with a preset color filter chosen from a horizontal list, and saves
 * the shown result as a JPEG in the device gallery. Control runs from selectPhoto to
 * onActivityResult, which stores the decoded image in originalBitmap. applyFilter always renders
 * from that unchanged bitmap using currentFilter, so switching filters never stacks effects.
 * Saving asks the editor for a bitmap, then writes it through MediaStore on Android Q and later,
 * or straight to a file on older versions. The loading, success and dismiss helpers share the one
 * tipDialog field, and each changes it on the UI thread.
 */
package com.belnofen.my_ai.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.EnhanceApplication;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.FilterAdapter;
import com.belnofen.my_ai.entity.Filter;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.FilterUtils;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Objects;

/**
 * 系统滤镜图片编辑器
 * 使用系统API实现滤镜效果，提供丰富的滤镜选择
 */
public class SysFilterActivity extends AppCompatActivity {
    private static final String TAG = "SysFilterActivity";
    /**
     * Links the picker started in selectPhoto to the branch in onActivityResult; results carrying
     * any other request code are ignored there.
     */
    private static final int REQ_FILTER_IMAGE = 301;

    private TextView saveButton;
    private PhotoEditor photoEditor;
    private PhotoEditorView photoEditorView;
    private LinearLayout selectImageText;
    private LinearLayout filterPanel;
    private RecyclerView filterRecyclerView;
    /**
     * One intent is reused for every pick below API 33; its data and type are set again before
     * each launch.
     */
    private Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * JPEG quality passed to Bitmap.compress in both save paths; 100 is the top of the 0 to 100
     * range.
     */
    private int quality = 100;
    /**
     * Only one tip dialog is tracked at a time; the show helpers dismiss whatever is held here
     * before replacing it.
     */
    private QMUITipDialog tipDialog;

    // 滤镜相关
    private Bitmap originalBitmap;
    /**
     * Preset list shared with the adapter; initData takes index 0 as the default filter.
     */
    private ArrayList<Filter> filters;
    private FilterAdapter filterAdapter;
    /**
     * Read by applyFilter; starts as the first preset and is replaced when a list item is clicked.
     */
    private Filter currentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_filter_editor);

        ((EnhanceApplication) getApplicationContext()).activities.add(this);

        // 设置沉浸式状态栏
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("滤镜效果");
        setSupportActionBar(toolbar);
        // requireNonNull fails at once if the toolbar did not become the action bar; the next line
        // relies on it being set.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Order matters: setupRecyclerView gives the adapter the filters list that initData
        // builds, so initData must run first.
        initViews();
        initData();
        setupRecyclerView();
    }

    private void initViews() {
        selectImageText = findViewById(R.id.selectImageText);
        photoEditorView = findViewById(R.id.photo_editor_view);
        filterPanel = findViewById(R.id.filter_panel);
        saveButton = findViewById(R.id.btn_save);
        filterRecyclerView = findViewById(R.id.filter_recyclerview);

        // The editor wraps photoEditorView, and saving reads the view's rendered content through
        // saveAsBitmap, so the saved image is whatever applyFilter last displayed.
        photoEditor = new PhotoEditor.Builder(this, photoEditorView)
                .setPinchTextScalable(true)
                .build();

        selectImageText.setOnClickListener(v -> selectPhoto());
        saveButton.setOnClickListener(v -> saveImage());
    }

    private void initData() {
        // 初始化滤镜，默认使用第一个
        filters = FilterUtils.createPresetFilters();
        // Precondition: createPresetFilters must return at least one filter, or get(0) throws
        // during onCreate.
        currentFilter = filters.get(0);
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        filterRecyclerView.setLayoutManager(linearLayoutManager);

        filterAdapter = new FilterAdapter(filters, this);
        filterRecyclerView.setAdapter(filterAdapter);

        // 设置滤镜点击监听器
        filterAdapter.setOnFilterClickListener((filter, position) -> {
            // currentFilter is set before applyFilter reads it, and the highlight moves only after
            // rendering.
            currentFilter = filter;
            applyFilter();
            filterAdapter.setSelectedPosition(position);
        });
    }

    private void selectPhoto() {
        Log.i(TAG, "选择图片");
        // From API 33 the system photo picker is used with no permission check; older versions
        // check storage permission first, and if it is refused they show a toast and do not
        // launch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "API版本 >>> 33以上");
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(intent, REQ_FILTER_IMAGE);
        } else {
            Log.i(TAG, "API版本 >>> 33以下");
            if (JurisdictionUtils.photoPermissions(this)) {
                imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(imageIntent, REQ_FILTER_IMAGE);
            } else {
                Toast.makeText(this, "需要存储权限来选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or null data only logs, so the screen stays as it was.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQ_FILTER_IMAGE) {
                // The editor UI is shown before decoding, so both failure branches below must hide
                // it again and bring back the select prompt.
                selectImageText.setVisibility(View.GONE);
                photoEditorView.setVisibility(View.VISIBLE);
                filterPanel.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);

                // The content URI is turned into a file path because both the downsampled decode
                // and ExifInterface work from a path.
                String filePath = FileUtil.convertUriToFilePath(getApplicationContext(), data.getData());

                // 加载并处理图片
                originalBitmap = loadAndProcessImage(filePath);

                // Null means decoding failed, including in the fallback decode inside
                // loadAndProcessImage.
                if (originalBitmap != null) {
                    // 验证是否为竖向图片
                    if (!isPortraitImage(originalBitmap)) {
                        // The check runs after orientation correction. A photo stored as 4000x3000
                        // with a 90 degree EXIF tag becomes 3000x4000 and passes. A 1000x1000
                        // image is refused because the test is strict.
                        Toast.makeText(this, "请选择竖向图片进行滤镜处理", Toast.LENGTH_LONG).show();
                        // 重置UI状态
                        selectImageText.setVisibility(View.VISIBLE);
                        photoEditorView.setVisibility(View.GONE);
                        filterPanel.setVisibility(View.GONE);
                        saveButton.setVisibility(View.GONE);
                        return;
                    }

                    // The unfiltered image is shown first; applyFilter below replaces it at once
                    // with the current filter's output, which is the original for a type 0 filter.
                    photoEditorView.getSource().setImageBitmap(originalBitmap);
                    photoEditorView.getSource().setAdjustViewBounds(true);

                    // 设置原图到适配器
                    filterAdapter.setOriginalBitmap(originalBitmap);

                    // 应用当前滤镜
                    applyFilter();

                    Log.i(TAG, "图片加载成功，尺寸: " + originalBitmap.getWidth() + "x" + originalBitmap.getHeight());
                    Toast.makeText(this, "图片加载成功，点击下方滤镜进行编辑", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
                    // 重置UI状态
                    selectImageText.setVisibility(View.VISIBLE);
                    photoEditorView.setVisibility(View.GONE);
                    filterPanel.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                }
            }
        } else {
            Log.i(TAG, "onActivityResult: 未选择图片");
        }
    }

    /**
     * 应用滤镜
     */
    private void applyFilter() {
        // Nothing happens until an image is loaded. The isRecycled check also covers calls after
        // onDestroy has recycled the bitmap.
        if (originalBitmap == null || originalBitmap.isRecycled() || currentFilter == null) {
            return;
        }

        try {
            Bitmap filteredBitmap;

            // Type 0 means no filter: a mutable ARGB_8888 copy is shown, so the view is never
            // given originalBitmap itself. Every other type goes through the filter's color
            // matrix.
            if (currentFilter.getType() == 0) {
                // 原图
                filteredBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            } else {
                filteredBitmap = FilterUtils.applyFilter(originalBitmap, currentFilter.getColorMatrix());
            }

            // Each call builds a new bitmap from the untouched original, so choosing filter A and
            // then filter B shows only B, not A plus B.
            photoEditorView.getSource().setImageBitmap(filteredBitmap);
            Log.i(TAG, "应用滤镜: " + currentFilter.getName());

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "滤镜处理失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加载并处理图片（包括EXIF方向校正）
     */
    private Bitmap loadAndProcessImage(String filePath) {
        try {
            // 使用FileUtil加载图片（带下采样优化）
            Bitmap originalBitmap = FileUtil.decodeSampleBitmapFromPath(filePath, 2048, 2048);
            if (originalBitmap == null) {
                return null;
            }

            // 读取EXIF方向信息
            ExifInterface exif = new ExifInterface(filePath);
            // A photo with no orientation tag reads as ORIENTATION_NORMAL, reaches the default
            // branch and is returned unchanged.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // 创建变换矩阵
            Matrix matrix = new Matrix();

            // Only the three rotations and the two single-axis flips build a matrix. Transpose,
            // transverse, undefined or any other value return the decoded bitmap as it is. For
            // example, ROTATE_90 turns a 2000x1500 decode into 1500x2000.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    // setScale replaces the identity matrix; -1 on x mirrors left to right, and -1
                    // on y in the next case mirrors top to bottom.
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1);
                    break;
                default:
                    // 不需要变换
                    return originalBitmap;
            }

            // 应用变换
            Bitmap rotatedBitmap = Bitmap.createBitmap(
                    originalBitmap, 0, 0,
                    originalBitmap.getWidth(), originalBitmap.getHeight(),
                    matrix, true);

            // createBitmap may hand back the source itself. The source is recycled only when a new
            // bitmap was made, so the returned one stays usable.
            if (rotatedBitmap != originalBitmap) {
                originalBitmap.recycle();
            }

            return rotatedBitmap;

        } catch (Exception e) {
            Log.e(TAG, "处理图片失败", e);
            // If anything above throws, for example when ExifInterface cannot read the path, this
            // falls back to a plain downsampled decode with no orientation correction.
            return FileUtil.decodeSampleBitmapFromPath(filePath, 2048, 2048);
        }
    }

    /**
     * 验证图片是否为竖向（高度大于宽度）
     */
    private boolean isPortraitImage(Bitmap bitmap) {
        return bitmap.getHeight() > bitmap.getWidth();
    }

    private void saveImage() {
        // Guards against saving before an image is loaded or after the bitmap was recycled.
        if (originalBitmap == null || originalBitmap.isRecycled()) {
            Toast.makeText(this, "没有图片可保存", Toast.LENGTH_SHORT).show();
            return;
        }
        // The dialog is shown before the save, which finishes in a callback; every outcome path
        // there dismisses it.
        showLoadingDialog("正在保存...");
        // This catch covers only exceptions thrown while starting the save. Failures inside the
        // callback are handled by the save methods.
        try {
            saveSingleFilteredImage();
        } catch (Exception e) {
            e.printStackTrace();
            dismissTipDialog();
            Toast.makeText(this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 保存单个滤镜图片
     */
    private void saveSingleFilteredImage() {
        photoEditor.saveAsBitmap(new OnSaveBitmap() {
            @Override
            public void onBitmapReady(Bitmap bitmap) {
                if (bitmap == null) {
                    // UI work is wrapped in runOnUiThread so it runs on the main thread whichever
                    // thread delivers the callback.
                    runOnUiThread(() -> {
                        dismissTipDialog();
                        Toast.makeText(SysFilterActivity.this, "生成图片失败", Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                // The millisecond timestamp keeps names apart between saves, as in
                // 123456789_filter. The older-version path adds .jpg itself.
                String fileName = System.currentTimeMillis() + "_filter";

                // Android Q and later insert through MediaStore with a relative path; earlier
                // versions write a file under external storage and ask the media scanner to index
                // it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveSingleImageQUp(bitmap, fileName);
                } else {
                    saveSingleImageQNext(bitmap, fileName);
                }
            }
        });
    }

    /**
     * Android Q以上保存图片
     */
    private void saveSingleImageQUp(Bitmap bitmap, String fileName) {
        // RELATIVE_PATH places the image in a fixed subfolder under DCIM; the display name has no
        // extension, so the MIME type below sets the file type.
        String mFilePath = Environment.DIRECTORY_DCIM + File.separator + "艾跳跳";
        Log.i(TAG, "文件夹目录 >>> " + mFilePath);

        ContentValues values = new ContentValues();
        Uri imageUrl = null;
        OutputStream fos = null;

        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.RELATIVE_PATH, mFilePath);

        ContentResolver resolver = getContentResolver();
        try {
            // The gallery row is created before any bytes are written. If writing then fails, the
            // catch deletes that row so no empty entry is left.
            imageUrl = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            fos = resolver.openOutputStream(imageUrl);
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            fos.close();

            Log.i(TAG, "图片保存成功: " + fileName);
            runOnUiThread(() -> {
                dismissTipDialog();
                showSuccessDialog("图片保存成功");
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (imageUrl != null) {
                resolver.delete(imageUrl, null, null);
            }
            runOnUiThread(() -> {
                dismissTipDialog();
                Toast.makeText(SysFilterActivity.this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        } finally {
            // Runs on both success and failure so the stream is closed even when compress or flush
            // throws.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Android Q以下保存图片
     */
    private void saveSingleImageQNext(Bitmap bitmap, String fileName) {
        // The folder sits at the root of external storage; mkdirs also creates any missing parent
        // folders.
        String mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "艾跳跳";

        File appDir = new File(mFilePath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        // The .jpg extension is added here because this path has no MIME type to carry it.
        File file = new File(mFilePath, fileName + ".jpg");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file.getAbsoluteFile());
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            Log.i(TAG, "保存文件: " + file.getPath());

            // 发送广播，让系统知道文件已更新
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.parse("file://" + file.getAbsolutePath())));

            Log.i(TAG, "存储大小: " + file.length());
            fos.flush();
            fos.close();

            runOnUiThread(() -> {
                dismissTipDialog();
                showSuccessDialog("图片保存成功");
            });
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                dismissTipDialog();
                Toast.makeText(SysFilterActivity.this, "保存失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * 显示加载对话框
     */
    private void showLoadingDialog(String message) {
        // Posting to the UI thread lets this be called from any thread; an earlier dialog is
        // dismissed first so two are never open at once.
        runOnUiThread(() -> {
            if (tipDialog != null) {
                tipDialog.dismiss();
            }
            tipDialog = new QMUITipDialog.Builder(SysFilterActivity.this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(message)
                    .create();
            tipDialog.show();
        });
    }

    /**
     * 显示成功对话框
     */
    private void showSuccessDialog(String message) {
        runOnUiThread(() -> {
            if (tipDialog != null) {
                tipDialog.dismiss();
            }
            tipDialog = new QMUITipDialog.Builder(SysFilterActivity.this)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                    .setTipWord(message)
                    .create();
            tipDialog.show();

            // A background thread waits 2000 ms and then dismisses on the UI thread. It closes
            // whatever dialog is current at that moment, not only this success dialog.
            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                    runOnUiThread(SysFilterActivity.this::dismissTipDialog);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }).start();
        });
    }

    /**
     * 关闭对话框
     */
    private void dismissTipDialog() {
        // The field is set to null after dismissing, so later calls find nothing and do nothing.
        runOnUiThread(() -> {
            if (tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled to free its pixel memory; afterwards the isRecycled guards in
        // applyFilter and saveImage make them return early.
        super.onDestroy();

        // 清理资源
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }

        // The open dialog is dismissed so it does not outlive the activity's window.
        if (tipDialog != null) {
            tipDialog.dismiss();
        }

        ((EnhanceApplication) getApplication()).activities.remove(this);
    }
}
