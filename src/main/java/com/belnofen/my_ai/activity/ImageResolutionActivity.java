/*
 * Lets the user pick an image, shows a downsampled preview with its original size, and saves a
 * full-resolution copy rescaled to a chosen width and height. onCreate sets up the toolbar, views,
 * preset grid and listeners in that order. A picker result flows through onActivityResult,
 * handleSelectedImage and loadImage, which fills the size fields. The width watcher, height
 * watcher, preset taps and loadImage all end in updateNewInfo, which stores targetWidth and
 * targetHeight. processImage reads only those two fields, decodes the original file again on a
 * worker thread and writes the scaled bitmap through SaveBitmapUtils.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.ResolutionPresetAdapter;
import com.belnofen.my_ai.model.ResolutionPreset;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.SaveBitmapUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageResolutionActivity extends AppCompatActivity {
    
    private static final String TAG = "ImageResolutionActivity";
    /**
     * Used by both picker branches in openImagePicker and checked again in onActivityResult, so
     * results for any other request are ignored.
     */
    private static final int PHOTO_PICKER_REQUEST_CODE = 100;
    
    // UI组件
    private LinearLayout selectImageLayout;
    private ImageView previewImageView;
    private TextView originalInfoText;
    private TextView newInfoText;
    private EditText widthEditText;
    private EditText heightEditText;
    private RecyclerView presetRecyclerView;
    private TextView processButton;
    private LinearLayout controlPanel;
    private LinearLayout selectImage;
    private ScrollView scrollView;
    
    // 数据
    private Bitmap originalBitmap;
    /**
     * Set by loadImage; updateOriginalInfo, updateNewInfo and processImage read it to get the byte
     * size and the full-resolution pixels.
     */
    private String currentImagePath;
    /**
     * Full pixel dimensions from the bounds-only decode, not the sampled preview's, so size
     * estimates and the default fields reflect the real image.
     */
    private int originalWidth;
    private int originalHeight;
    /**
     * Zero until an image is loaded, and whichever updateNewInfo call ran last decides both
     * values; processImage refuses to run while either is zero or negative.
     */
    private int targetWidth; // 存储用户设置的目标宽度
    private int targetHeight; // 存储用户设置的目标高度
    /**
     * Original width divided by height, used by the watchers to derive one side from the other;
     * for example 4000x3000 gives 1.333, so a width of 1920 yields a height of 1440.
     */
    private float aspectRatio = 1.0f;
    /**
     * The adapter holds this same list, so setupPresets fills it after initViews and then
     * notifies; selectPreset flips the selected flags on these objects in place.
     */
    private List<ResolutionPreset> presets = new ArrayList<>();
    private ResolutionPresetAdapter presetAdapter;
    /**
     * Reused for every pick below API 33; its data and type are set just before each launch.
     */
    private Intent imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
    
    // 进度对话框
    private QMUITipDialog progressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_resolution);
        
        // 设置沉浸式状态栏
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();
        
        // Order matters: setupPresets calls notifyDataSetChanged on the adapter that initViews
        // creates, so running it first would hit a null adapter.
        setupToolbar();
        initViews();
        setupPresets();
        setupEventListeners();
    }
    
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("修改分辨率");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
    
    private void initViews() {
        selectImageLayout = findViewById(R.id.visibleLinearLayout);
        previewImageView = findViewById(R.id.previewImageView);
        originalInfoText = findViewById(R.id.originalInfoText);
        newInfoText = findViewById(R.id.newInfoText);
        widthEditText = findViewById(R.id.widthEditText);
        heightEditText = findViewById(R.id.heightEditText);
        presetRecyclerView = findViewById(R.id.presetRecyclerView);
        processButton = findViewById(R.id.btn_save);
        controlPanel = findViewById(R.id.controlPanel);
        selectImage = findViewById(R.id.selectImage);
        scrollView = findViewById(R.id.scrollView);
        
        // 初始状态：显示上传布局，隐藏编辑区域
        selectImageLayout.setVisibility(View.VISIBLE);
        // The editing area and save button stay hidden until loadImage decodes a preview, so
        // processImage cannot be reached before an image exists.
        scrollView.setVisibility(View.GONE);
        processButton.setVisibility(View.GONE);
        
        // 设置RecyclerView
        presetRecyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // Taps on a preset card come back through selectPreset.
        presetAdapter = new ResolutionPresetAdapter(presets);
        presetAdapter.setOnPresetSelectedListener(this::selectPreset);
        presetRecyclerView.setAdapter(presetAdapter);
    }
    
    private void setupPresets() {
        presets.add(new ResolutionPreset("HD", 1280, 720, "16:9"));
        presets.add(new ResolutionPreset("Full HD", 1920, 1080, "16:9"));
        presets.add(new ResolutionPreset("2K", 2560, 1440, "16:9"));
        presets.add(new ResolutionPreset("4K", 3840, 2160, "16:9"));
        presets.add(new ResolutionPreset("正方形", 1080, 1080, "1:1"));
        presets.add(new ResolutionPreset("竖屏", 1080, 1920, "9:16"));
        presets.add(new ResolutionPreset("证件照", 295, 413, "3:4"));
        // The zero sizes never reach the targets, because selectPreset returns before filling
        // anything when this name is tapped.
        presets.add(new ResolutionPreset("自定义", 0, 0, ""));
        
        presetAdapter.notifyDataSetChanged();
    }
    
    private void setupEventListeners() {
        selectImage.setOnClickListener(v -> {
            openImagePicker();
        });
        
        processButton.setOnClickListener(v -> {
            processImage();
        });
        
        // 监听宽度输入变化，自动计算比例
        widthEditText.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            
            @Override
            public void afterTextChanged(android.text.Editable s) {
                // Runs only once a preview exists and the text is non-empty; text that is not a
                // number, or is too large for an int, throws NumberFormatException and is dropped,
                // leaving the targets unchanged.
                if (maintainAspectRatio && originalBitmap != null && !s.toString().isEmpty()) {
                    try {
                        int width = Integer.parseInt(s.toString());
                        // Example: an aspect of 1.333 and a width of 1000 give round(750.0) = 750.
                        int height = Math.round(width / aspectRatio);
                        // 临时移除高度监听器，避免循环调用
                        heightEditText.removeTextChangedListener(heightTextWatcher);
                        heightEditText.setText(String.valueOf(height));
                        // 重新添加高度监听器
                        heightEditText.addTextChangedListener(heightTextWatcher);
                        // This last call stores the typed width and the derived height as the
                        // targets, so they match what both fields show.
                        updateNewInfo(width, height);
                    } catch (NumberFormatException e) {
                        // 忽略无效输入
                    }
                }
            }
        });
        
        // 监听高度输入变化，自动计算比例
        heightEditText.addTextChangedListener(heightTextWatcher);
    }
    
    // 高度监听器
    private final android.text.TextWatcher heightTextWatcher = new android.text.TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        
        @Override
        public void afterTextChanged(android.text.Editable s) {
            // Same guards as the width watcher; because it never writes the width field, typing a
            // height stores a derived targetWidth that the width field does not display.
            if (maintainAspectRatio && originalBitmap != null && !s.toString().isEmpty()) {
                try {
                    int height = Integer.parseInt(s.toString());
                    // Example: an aspect of 1.5 and a height of 400 give a width of round(600.0) =
                    // 600.
                    int width = Math.round(height * aspectRatio);
                    // 不自动设置宽度，只更新显示
                    updateNewInfo(width, height);
                } catch (NumberFormatException e) {
                    // 忽略无效输入
                }
            }
        }
    };
    
    /**
     * Read by both watchers; it is private and never reassigned, so aspect locking is always on.
     */
    private boolean maintainAspectRatio = true;
    
    private void openImagePicker() {
        // API 33 and above uses the system photo picker with no permission check; older versions
        // launch only when photoPermissions returns true, otherwise the tap does nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(intent, PHOTO_PICKER_REQUEST_CODE);
        }else {
            if (JurisdictionUtils.photoPermissions(this)){
                imagePickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(imagePickerIntent, PHOTO_PICKER_REQUEST_CODE);
            }
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Any non-OK result ends here; the layout reset applies only to this screen's picker
        // request.
        if (resultCode != RESULT_OK) {
            // 用户取消选择图片，保持在选择图片页面
            if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
                // 确保显示上传布局，隐藏编辑区域
                selectImageLayout.setVisibility(View.VISIBLE); // 确保上传布局可见
                selectImage.setVisibility(View.VISIBLE); // 确保上传按钮可见
                scrollView.setVisibility(View.GONE); // 确保编辑区域隐藏
            }
            return;
        }
        
        if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
            handleSelectedImage(data);
        }
    }
    
    private void handleSelectedImage(Intent data) {
        // If the URI cannot be turned into a file path, nothing further happens and the screen
        // stays on the upload layout without a message.
        Uri selectedImage = data.getData();
        
        // 将图片URI转换为文件路径
        String imagePath = FileUtil.convertUriToFilePath(getApplicationContext(), selectedImage);
        
        if (imagePath != null) {
            loadImage(imagePath);
        }
    }
    
    private void loadImage(String imagePath) {
        try {
            currentImagePath = imagePath;
            
            // 加载原始图片
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels, so even
            // very large files cost little here.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            
            originalWidth = options.outWidth;
            originalHeight = options.outHeight;
            aspectRatio = (float) originalWidth / originalHeight;
            
            // 计算预览用的采样率（不影响后续处理）
            options.inJustDecodeBounds = false;
            // The same options object is reused with bounds-only decoding turned off, so this call
            // decodes real pixels at the sampled size.
            options.inSampleSize = calculatePreviewSampleSize(options);
            originalBitmap = BitmapFactory.decodeFile(imagePath, options);
            
            // A null decode leaves every view unchanged and shows no message.
            if (originalBitmap != null) {
                previewImageView.setImageBitmap(originalBitmap);
                
                // 确保上传布局隐藏，显示编辑布局
                selectImageLayout.setVisibility(View.GONE); // 确保上传布局隐藏
                selectImage.setVisibility(View.GONE); // 确保上传按钮也隐藏
                scrollView.setVisibility(View.VISIBLE); // 显示编辑区域（包含控制面板）
                previewImageView.setVisibility(View.VISIBLE); // 显示预览图片
                controlPanel.setVisibility(View.VISIBLE); // 显示控制面板
                processButton.setVisibility(View.VISIBLE); // 显示底部按钮
                
                // 更新信息
                updateOriginalInfo();
                
                // 设置默认尺寸（原图尺寸）
                widthEditText.setText(String.valueOf(originalWidth));
                heightEditText.setText(String.valueOf(originalHeight));
                // Called last so the targets end as the exact original size, whatever the watchers
                // stored while the fields were being set.
                updateNewInfo(originalWidth, originalHeight);
            }
        } catch (Exception e) {
            Log.e(TAG, "加载图片失败", e);
            Toast.makeText(this, "加载图片失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Returns the largest power of two that keeps both halved sides at or above 800. Example:
     * 4000x3000 halves to 2000x1500; at sample 1 both pass, so it doubles to 2; at 2 the height
     * gives 750, below 800, so 2 is returned and the preview decodes at 2000x1500. Images of 800
     * or less on both sides keep 1.
     */
    private int calculatePreviewSampleSize(BitmapFactory.Options options) {
        // 预览用的采样率，不影响后续处理
        int sampleSize = 1;
        int maxSize = 800; // 预览图片最大尺寸
        
        if (options.outHeight > maxSize || options.outWidth > maxSize) {
            final int halfHeight = options.outHeight / 2;
            final int halfWidth = options.outWidth / 2;
            
            while ((halfHeight / sampleSize) >= maxSize && (halfWidth / sampleSize) >= maxSize) {
                sampleSize *= 2;
            }
        }
        
        return sampleSize;
    }
    
    private void updateOriginalInfo() {
        String sizeStr = formatFileSize(getFileSize(currentImagePath));
        originalInfoText.setText(String.format("原始: %dx%d (%s)", 
            originalWidth, originalHeight, sizeStr));
    }
    
    private void updateNewInfo(int width, int height) {
        // 保存用户设置的目标尺寸
        targetWidth = width;
        targetHeight = height;
        
        // 估算新文件大小（简化计算）
        long originalSize = getFileSize(currentImagePath);
        // Scales the original byte count by the ratio of pixel counts. Example: a 2 MB file at
        // 4000x3000 resized to 2000x1500 has a quarter of the pixels, giving 524288 bytes, shown
        // as 512.0KB.
        long estimatedSize = (long)(originalSize * ((double)(width * height) / (originalWidth * originalHeight)));
        String sizeStr = formatFileSize(estimatedSize);
        
        newInfoText.setText(String.format("新的: %dx%d (%s)", width, height, sizeStr));
    }
    
    private void selectPreset(ResolutionPreset preset) {
        // Matched by name, so tapping the custom card neither fills the fields nor changes which
        // card is marked.
        if ("自定义".equals(preset.getName())) {
            // 自定义选项，不自动填充
            return;
        }
        
        // These setText calls fire both watchers, which store aspect-derived sizes; the
        // updateNewInfo call that follows restores the preset's exact width and height as the
        // targets, so the output can have a different aspect ratio from the original.
        widthEditText.setText(String.valueOf(preset.getWidth()));
        heightEditText.setText(String.valueOf(preset.getHeight()));
        updateNewInfo(preset.getWidth(), preset.getHeight());
        
        // 更新选中状态
        for (int i = 0; i < presets.size(); i++) {
            // Compared by reference: only the tapped instance is marked and every other one is
            // cleared.
            presets.get(i).setSelected(presets.get(i) == preset);
        }
        presetAdapter.notifyDataSetChanged();
    }
    
    private void processImage() {
        // Typing 0 stores zero targets, and that is rejected here along with the state before any
        // image is loaded.
        if (originalBitmap == null || targetWidth <= 0 || targetHeight <= 0) {
            Toast.makeText(this, "请先选择图片并设置分辨率", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 显示进度对话框
        showProgressDialog("正在处理图片...");
        
        // Decoding and scaling the full-size image run off the UI thread; every change to dialogs
        // goes back through runOnUiThread.
        new Thread(() -> {
            try {
                // 直接加载原始图片
                Bitmap originalBitmap = BitmapFactory.decodeFile(currentImagePath);
                if (originalBitmap == null) {
                    runOnUiThread(() -> {
                        dismissProgressDialog();
                        showErrorDialog("加载原图失败");
                    });
                    return;
                }
                
                // 使用用户设置的尺寸进行缩放
                Bitmap resizedBitmap = Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
                
                // 保存处理后的图片
                SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();
                // Example: a 1920x1080 target gives the current milliseconds followed by
                // _resized_1920x1080.
                String fileName = System.currentTimeMillis() + "_resized_" + targetWidth + "x" + targetHeight;
                
                // API 29 and above saves through saveQUp, older versions through saveQNext.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBitmapUtils.saveQUp(resizedBitmap, getApplicationContext(), fileName);
                } else {
                    saveBitmapUtils.saveQNext(resizedBitmap, getApplicationContext(), fileName);
                }
                
                // 回收资源
                originalBitmap.recycle();
                resizedBitmap.recycle();
                
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    showSuccessDialog("分辨率修改完成");
                });
            } catch (Exception e) {
                Log.e(TAG, "处理图片失败", e);
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    showErrorDialog("处理图片失败");
                });
            }
        }).start();
    }
    
    /**
     * Returns 0 for a missing file, and an exception such as the one a null path causes is turned
     * into 0 as well.
     */
    private long getFileSize(String filePath) {
        try {
            File file = new File(filePath);
            return file.length();
        } catch (Exception e) {
            return 0;
        }
    }
    
    /**
     * Uses 1024-based units: 1023 stays 1023B, 1536 becomes 1.5KB and 3145728 becomes 3.0MB.
     */
    private String formatFileSize(long size) {
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.1fKB", size / 1024.0);
        } else {
            return String.format("%.1fMB", size / (1024.0 * 1024.0));
        }
    }
    
    private void showProgressDialog(String message) {
        progressDialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord(message)
            .create();
        progressDialog.show();
    }
    
    private void dismissProgressDialog() {
        // The null check covers a call made before any progress dialog was created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    private void showSuccessDialog(String message) {
        // The save thread may finish after the screen is gone; a dialog then has no window.
        if (isFinishing() || isDestroyed()) return;
        QMUITipDialog dialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
            .setTipWord(message)
            .create();
        dialog.show();
        
        // 2秒后自动消失
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }, 2000);
    }
    
    private void showErrorDialog(String message) {
        // Same guard as the success dialog.
        if (isFinishing() || isDestroyed()) return;
        QMUITipDialog dialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
            .setTipWord(message)
            .create();
        dialog.show();
        
        // 2秒后自动消失
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }, 2000);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees only the sampled preview; processImage recycles its own full-size bitmaps.
        if (originalBitmap != null && !originalBitmap.isRecycled()) {
            originalBitmap.recycle();
        }
    }
}
