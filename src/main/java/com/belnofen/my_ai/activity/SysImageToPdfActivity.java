/*
 * Collects image paths from the system picker and converts them into one PDF. Picked URIs are
 * resolved to file paths and appended without duplicates to selectedImagePaths. That same list
 * object is handed to the grid adapter, so each change here is followed by an adapter notify call
 * and updateUI. The convert button starts a worker thread that converts a snapshot of the list.
 * isConverting is set before that thread and cleared on the UI thread; while it is set, the button
 * is hidden and a second run is refused. Tips share one dialog field, and finishShow closes them
 * after a delay.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.ImagePreviewAdapter;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.ImageToPdfUtils;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 图片转PDF功能页面
 */
public class SysImageToPdfActivity extends AppCompatActivity {

    private static final String TAG = "SysImageToPdfActivity";
    /**
     * Used by both picker launches in selectImages; onActivityResult handles only results carrying
     * it.
     */
    private static final int REQ_SELECT_IMAGES = 101;

    // UI组件
    private LinearLayout selectImagesLayout;
    private CardView addMoreImagesCard;
    private RecyclerView imagesRecyclerView;
    private TextView selectedCountText;
    private LinearLayout actionButtonsLayout;
    private TextView convertToPdfButton;
    private TextView selectImagesText;

    // 数据
    private List<String> selectedImagePaths;
    /**
     * Created in initData over selectedImagePaths, with removeImage as its remove callback.
     */
    private ImagePreviewAdapter imagePreviewAdapter;
    /**
     * Its gravity switches to fill vertically once at least one image is selected.
     */
    private LinearLayout select_layout;

    // 提示框
    private QMUITipDialog qmuiTipDialog = null;

    // 转换状态
    private boolean isConverting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sys_image_to_pdf);

        // 沉浸式状态栏
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("添加水印");

        setSupportActionBar(toolbar);

        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // setupToolbar runs next and replaces this title and this listener with a string-resource
        // title and a listener that calls finish().
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        initViews();
        setupToolbar();
        setupClickListeners();
        initData();
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        selectImagesLayout = findViewById(R.id.select_images_layout);
        actionButtonsLayout = findViewById(R.id.action_buttons_layout);
        selectImagesText = findViewById(R.id.select_images_text);
        selectedCountText = findViewById(R.id.selected_count_text);
        imagesRecyclerView = findViewById(R.id.images_recycler_view);
        addMoreImagesCard = findViewById(R.id.add_more_images_card);
        convertToPdfButton = findViewById(R.id.btn_save);
        select_layout = findViewById(R.id.select_layout);
    }

    /**
     * Runs after onCreate's own toolbar setup, so its title and finish() listener are the ones
     * that stay in effect.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.image_to_pdf));
        }
        toolbar.setNavigationOnClickListener(v -> finish());
    }

    /**
     * 设置点击监听器
     */
    private void setupClickListeners() {
        // 选择图片按钮
        selectImagesLayout.setOnClickListener(v -> selectImages());

        // 添加更多图片
        addMoreImagesCard.setOnClickListener(v -> selectImages());

        // 转换为PDF
        convertToPdfButton.setOnClickListener(v -> convertToPdf());
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Created before the support check so the list is never null, even when the check fails.
        selectedImagePaths = new ArrayList<>();

        // 检查PDF转换支持
        if (!ImageToPdfUtils.isPdfConversionSupported()) {
            // When the check fails, the method returns before the layout manager and adapter are
            // set, leaving imagePreviewAdapter null.
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, "当前系统版本不支持PDF转换功能");
            finishShow(3000);
            return;
        }

        // 设置RecyclerView
        imagesRecyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 2));
        // The adapter gets the live list and reports removals by position through removeImage.
        imagePreviewAdapter = new ImagePreviewAdapter(selectedImagePaths, this::removeImage);
        imagesRecyclerView.setAdapter(imagePreviewAdapter);
    }

    /**
     * 选择图片
     */
    private void selectImages() {
        // On Android 13 (API 33) and later the photo picker allows up to 10 images per pick. Older
        // versions open a chooser for any image type, but only when
        // JurisdictionUtils.photoPermissions returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "API版本 >>> 33以上");
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 10);
            startActivityForResult(intent, REQ_SELECT_IMAGES);
        } else {
            if (JurisdictionUtils.photoPermissions(this)) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Lets the chosen app return several items as ClipData, which onActivityResult
                // checks before the single getData URI.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "选择图片"), REQ_SELECT_IMAGES);
            }
        }
    }

    /**
     * 移除单张图片
     */
    private void removeImage(int position) {
        // Positions outside the list are ignored. For example, with three paths, a position of 3
        // or -1 changes nothing.
        if (position >= 0 && position < selectedImagePaths.size()) {
            selectedImagePaths.remove(position);
            // notifyItemRemoved updates just that row. updateUI then refreshes the count and
            // returns to the picker view when the list becomes empty.
            imagePreviewAdapter.notifyItemRemoved(position);
            updateUI();
        }
    }

    /**
     * 转换为PDF
     */
    private void convertToPdf() {
        // The empty check comes first, so an empty list shows its own tip even during a
        // conversion.
        if (selectedImagePaths.isEmpty()) {
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL, getString(R.string.no_images_selected));
            finishShow(2000);
            return;
        }

        // A second tap during a conversion only shows a short loading tip and starts no new
        // thread.
        if (isConverting) {
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_LOADING, "正在转换中，请稍候...");
            finishShow(1500);
            return;
        }

        // 开始转换
        isConverting = true;
        // The flag is set and the button hidden on the UI thread before the worker starts, so a
        // quick second tap already sees isConverting as true.
        updateConvertButton();

        new Thread(() -> {
            showTipDialog(QMUITipDialog.Builder.ICON_TYPE_NOTHING, getString(R.string.converting_to_pdf));

            try {
                // The PDF name comes from ImageToPdfUtils; this activity does not choose the
                // output folder.
                String pdfFileName = ImageToPdfUtils.getRecommendedPdfFileName();
                // Converts a copy, so adding or removing images meanwhile does not touch the list
                // being read.
                boolean success = ImageToPdfUtils.convertImagesToPdf(
                        getApplicationContext(),
                        new ArrayList<>(selectedImagePaths),
                        pdfFileName
                );

                // The flag is cleared and the button restored on the UI thread, which is also
                // where isConverting is read.
                runOnUiThread(() -> {
                    isConverting = false;
                    updateConvertButton();

                    if (success) {
                        showTipDialog(QMUITipDialog.Builder.ICON_TYPE_SUCCESS,
                                "PDF转换成功！已保存到Downloads/艾跳跳文件夹");
                        finishShow(2000);
                    } else {
                        showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL,
                                getString(R.string.pdf_convert_failed));
                        finishShow(2000);
                    }
                });
            } catch (Exception e) {
                // Covers exceptions from naming or converting; the flag is cleared here too, so
                // the button comes back after a failure.
                Log.e(TAG, "PDF转换失败", e);
                runOnUiThread(() -> {
                    isConverting = false;
                    updateConvertButton();
                    showTipDialog(QMUITipDialog.Builder.ICON_TYPE_FAIL,
                            getString(R.string.pdf_convert_failed));
                    finishShow(2000);
                });
            }
        }).start();
    }

    /**
     * 更新转换按钮状态
     */
    private void updateConvertButton() {
        // Disabled and hidden together while a conversion runs, then enabled and shown again
        // afterwards.
        if (isConverting) {
            convertToPdfButton.setEnabled(false);
            convertToPdfButton.setVisibility(View.GONE);
        } else {
            convertToPdfButton.setEnabled(true);
            convertToPdfButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新UI显示
     */
    private void updateUI() {
        // Switches between the empty picker view and the grid view according to the list size
        // alone.
        if (selectedImagePaths.isEmpty()) {
            // 显示选择按钮，隐藏其他内容
            selectImagesLayout.setVisibility(View.VISIBLE);
            imagesRecyclerView.setVisibility(View.GONE);
            actionButtonsLayout.setVisibility(View.GONE);
            selectedCountText.setVisibility(View.GONE);
        } else {
            // 显示已选图片信息
            selectImagesLayout.setVisibility(View.GONE);
            // Set only in this non-empty branch and not restored when the list empties again.
            select_layout.setGravity(Gravity.FILL_VERTICAL);
            imagesRecyclerView.setVisibility(View.VISIBLE);
            actionButtonsLayout.setVisibility(View.VISIBLE);
            selectedCountText.setVisibility(View.VISIBLE);
            // The count fills the string resource's placeholder; for example, two paths give that
            // text with 2.
            selectedCountText.setText(getString(R.string.selected_images, selectedImagePaths.size()));

            // 显示转换按钮；转换进行中时保持隐藏
            updateConvertButton();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQ_SELECT_IMAGES) {
                try {
                    // Several picked items arrive as ClipData; a single item may arrive only as
                    // getData, handled by the next branch.
                    if (data.getClipData() != null) {
                        // 多选图片
                        int count = data.getClipData().getItemCount();
                        for (int i = 0; i < count; i++) {
                            String imagePath = FileUtil.convertUriToFilePath(
                                    getApplicationContext(),
                                    data.getClipData().getItemAt(i).getUri()
                            );
                            // Null paths are skipped, and duplicates are compared by resolved
                            // path, so picking the same image twice keeps a single entry.
                            if (imagePath != null && !selectedImagePaths.contains(imagePath)) {
                                selectedImagePaths.add(imagePath);
                            }
                        }
                    } else if (data.getData() != null) {
                        // 单选图片
                        String imagePath = FileUtil.convertUriToFilePath(
                                getApplicationContext(),
                                data.getData()
                        );
                        if (imagePath != null && !selectedImagePaths.contains(imagePath)) {
                            selectedImagePaths.add(imagePath);
                        }
                    }

                    // A full refresh is used because any number of items may have been appended in
                    // one pick.
                    imagePreviewAdapter.notifyDataSetChanged();
                    updateUI();
                    Log.i(TAG, "已选择 " + selectedImagePaths.size() + " 张图片");

                } catch (Exception e) {
                    Log.e(TAG, "处理选择的图片失败", e);
                    // Paths appended before the exception stay in the list.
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
     */
    private void showTipDialog(int iconType, String content) {
        // Posted to the UI thread so the conversion worker can call it; the previous tip is
        // dismissed first, so at most one tip is visible.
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
     */
    private void finishShow(int time) {
        // Closes the tip current at this call, not a newer one shown during the delay.
        QMUITipDialog tip = qmuiTipDialog;
        // Sleeps off the UI thread, then posts the dismissal back to it; nothing is dismissed if
        // no tip existed when this was called.
        new Thread(() -> {
            try {
                Thread.sleep(time);
                if (tip != null) {
                    runOnUiThread(tip::dismiss);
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
        // Dismisses the last tip so it does not outlive the activity.
        if (qmuiTipDialog != null) {
            qmuiTipDialog.dismiss();
        }
    }
}
