/*
 * Lets the user pick gallery images, lay them out on a PuzzleCanvasView with a chosen template,
 * set border width and background colour, and save the result as an image. The selectedImages list
 * is shared by the image adapter and the canvas. Each add or remove changes the list, notifies the
 * adapter, pushes the list to the canvas, and then calls checkPuzzleCompletion to show or hide the
 * save button. Picker results pass from onActivityResult through handleSelectedImages to
 * addImageToList, and the first image added switches the screen from the intro layout to the
 * editing scroll view. Saving renders the canvas on a worker thread and returns to the main thread
 * for the result dialogs.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.adapter.PuzzleImageAdapter;
import com.belnofen.my_ai.adapter.PuzzleTemplateAdapter;
import com.belnofen.my_ai.model.PuzzleImage;
import com.belnofen.my_ai.model.PuzzleTemplate;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.SaveBitmapUtils;
import com.belnofen.my_ai.view.PuzzleCanvasView;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.util.ArrayList;
import java.util.List;

public class ImagePuzzleActivity extends AppCompatActivity {
    private static final String TAG = "ImagePuzzleActivity";
    /**
     * Both picker paths use this request code, so onActivityResult handles them the same way.
     */
    private static final int PHOTO_PICKER_REQUEST_CODE = 100;
    
    private RecyclerView selectedImagesRecyclerView;
    private RecyclerView templateRecyclerView;
    private PuzzleCanvasView puzzleCanvas;
    private Button addImageBtn;

    private TextView saveBtn;
    private LinearLayout controlPanel;

    private SeekBar borderWidthSeekBar;
    private TextView borderWidthText;
    private View colorPicker;
    private LinearLayout selectImage;
    private LinearLayout originalInfoLayout;
    private ScrollView scrollView;
    
    private PuzzleImageAdapter imageAdapter;
    private PuzzleTemplateAdapter templateAdapter;
    
    /**
     * The image adapter holds this same list, so its positions are the positions removeImage
     * receives.
     */
    private List<PuzzleImage> selectedImages = new ArrayList<>();
    /**
     * Filled once by initTemplates; the adapter shares the list, so selection flags set on its
     * items appear after notifyDataSetChanged.
     */
    private List<PuzzleTemplate> templates = new ArrayList<>();
    /**
     * Stays null until a template is tapped; while it is null, saving is refused and the save
     * button stays hidden.
     */
    private PuzzleTemplate currentTemplate;
    
    private QMUITipDialog progressDialog;
    /**
     * Created once and reused by the pre-API-33 branch of openImagePicker, which sets its data,
     * type and multi-select extra again on each open.
     */
    private Intent imagePickerIntent;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_puzzle);
        
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();
        
        imagePickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        setupToolbar();
        // initViews must run before the setup calls that use the found views, and initTemplates
        // runs last because it notifies templateAdapter, which setupRecyclerViews creates.
        initViews();
        setupRecyclerViews();
        setupEventListeners();
        initTemplates();
    }
    
    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("图片拼图");
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar here only because setSupportActionBar was called
        // with it just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        selectedImagesRecyclerView = findViewById(R.id.selectedImagesRecyclerView);
        templateRecyclerView = findViewById(R.id.templateRecyclerView);
        puzzleCanvas = findViewById(R.id.puzzleCanvas);
        addImageBtn = findViewById(R.id.addImageBtn);
        saveBtn = findViewById(R.id.btn_save);
        controlPanel = findViewById(R.id.controlPanel);
        borderWidthSeekBar = findViewById(R.id.borderWidthSeekBar);
        borderWidthText = findViewById(R.id.borderWidthText);
        colorPicker = findViewById(R.id.colorPicker);

        selectImage = findViewById(R.id.selectImage);
        originalInfoLayout = findViewById(R.id.originalInfoLayout);
        scrollView = findViewById(R.id.scrollView);
        // Starting state: the intro panel is shown, while the editor and save button stay hidden
        // until an image is added and a template is chosen.
        originalInfoLayout.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        saveBtn.setVisibility(View.GONE);
    }
    
    /**
     * 设置RecyclerView
     */
    private void setupRecyclerViews() {
        // 图片列表
        selectedImagesRecyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 4));
        imageAdapter = new PuzzleImageAdapter(selectedImages);
        // The adapter reports delete taps as list positions, which go straight to removeImage.
        imageAdapter.setOnImageDeleteListener(this::removeImage);
        selectedImagesRecyclerView.setAdapter(imageAdapter);
        
        // 模板列表
        templateRecyclerView.setLayoutManager(new androidx.recyclerview.widget.GridLayoutManager(this, 3));
        templateAdapter = new PuzzleTemplateAdapter(templates);
        // Template taps go to selectTemplate, which records the choice and updates the highlight.
        templateAdapter.setOnTemplateSelectedListener(this::selectTemplate);
        templateRecyclerView.setAdapter(templateAdapter);
    }
    
    /**
     * 设置事件监听器
     */
    private void setupEventListeners() {
        // 选择图片
        selectImage.setOnClickListener(v -> openImagePicker());

        // 添加图片
        addImageBtn.setOnClickListener(v -> openImagePicker());
        
        // 保存拼图
        saveBtn.setOnClickListener(v -> savePuzzle());
        
        // 边框宽度调节
        borderWidthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are applied, and the width is the raw progress value; for
                // example, progress 12 shows "12px" and sets a border width of 12.
                if (fromUser) {
                    borderWidthText.setText(progress + "px");
                    puzzleCanvas.setBorderWidth(progress);
                }
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        // 背景颜色选择
        colorPicker.setOnClickListener(v -> showColorPickerDialog());

    }
    
    /**
     * 初始化模板数据
     */
    private void initTemplates() {
        // 添加默认模板（第二个参数为模板类型）
        templates.add(new PuzzleTemplate("2x2网格", 1, 2, 2));
        templates.add(new PuzzleTemplate("3x3网格", 1, 3, 3));
        templates.add(new PuzzleTemplate("4x4网格", 1, 4, 4));
        // For the grid templates, the last two numbers match the size in the name, e.g. 3, 3 for
        // the 3x3 grid; the other template types pass 0, 0.
        templates.add(new PuzzleTemplate("经典拼图", 2, 0, 0));
        templates.add(new PuzzleTemplate("心形拼图", 3, 0, 0));
        templates.add(new PuzzleTemplate("圆形拼图", 4, 0, 0));
        templates.add(new PuzzleTemplate("自由拼图", 5, 0, 0));
        
        // Needed because the list was filled after it was given to the adapter.
        templateAdapter.notifyDataSetChanged();
    }
    
    /**
     * 打开图片选择器
     */
    private void openImagePicker() {
        // 使用现代图片选择器
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and above the system photo picker is used, with no permission check on
            // this branch, and it allows up to 20 images per request.
            Intent pickIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            int maxImages = 20;
            pickIntent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxImages);
            startActivityForResult(pickIntent, PHOTO_PICKER_REQUEST_CODE);
        } else {
            // Below API 33 the picker opens only when photoPermissions returns true; otherwise the
            // tap does nothing here.
            if (JurisdictionUtils.photoPermissions(this)) {
                // 传统方式进行多选
                imagePickerIntent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                imagePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(imagePickerIntent, PHOTO_PICKER_REQUEST_CODE);
            }
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // On cancel or failure, the intro screen is restored only when no image has been added
        // yet, so existing images keep the editor visible.
        if (resultCode != RESULT_OK) {
            if (requestCode == PHOTO_PICKER_REQUEST_CODE && selectedImages.isEmpty()) {
                originalInfoLayout.setVisibility(View.VISIBLE);
                selectImage.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
            }
            return;
        }
        
        if (requestCode == PHOTO_PICKER_REQUEST_CODE) {
            handleSelectedImages(data);
        }
    }
    
    /**
     * 处理选择的图片
     */
    private void handleSelectedImages(Intent data) {
        // A multi-select result arrives as ClipData and each item is added in order, while a
        // single pick arrives only as the data URI; if both are null, nothing is added.
        if (data.getClipData() != null) {
            // 多选处理
            int count = data.getClipData().getItemCount();
            for (int i = 0; i < count; i++) {
                Uri imageUri = data.getClipData().getItemAt(i).getUri();
                addImageToList(imageUri);
            }
        } else if (data.getData() != null) {
            // 单选处理
            Uri imageUri = data.getData();
            addImageToList(imageUri);
        }
    }
    
    /**
     * 将Uri转换为文件路径并添加到图片列表
     */
    private void addImageToList(Uri imageUri) {
        try {
            // A URI that converts to a null path is skipped silently. An exception is logged and
            // shown as a toast, and because this runs per URI, the rest of a batch is still tried.
            String imagePath = FileUtil.convertUriToFilePath(getApplicationContext(), imageUri);
            if (imagePath != null) {
                PuzzleImage puzzleImage = new PuzzleImage(imagePath, imageUri);
                selectedImages.add(puzzleImage);
                // The insert is reported at the new last index; for example, adding a third image
                // notifies position 2.
                imageAdapter.notifyItemInserted(selectedImages.size() - 1);
                puzzleCanvas.updateImages(selectedImages);
                // A size of exactly 1 means this add took the list from empty to non-empty, so the
                // screen switches once and later adds leave visibility alone.
                if (selectedImages.size() == 1) {
                    // 第一次添加图片时，切换到编辑界面
                    originalInfoLayout.setVisibility(View.GONE);
                    selectImage.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    controlPanel.setVisibility(View.VISIBLE);
                }
                checkPuzzleCompletion();
            }
        } catch (Exception e) {
            Log.e(TAG, "添加图片失败", e);
            Toast.makeText(ImagePuzzleActivity.this, "添加图片失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 删除图片
     */
    private void removeImage(int position) {
        // Positions outside the list are ignored and nothing changes.
        if (position >= 0 && position < selectedImages.size()) {
            selectedImages.remove(position);
            imageAdapter.notifyItemRemoved(position);
            puzzleCanvas.updateImages(selectedImages);
            
            // Removing the last image returns to the intro screen and hides the control panel;
            // checkPuzzleCompletion then hides the save button as well.
            if (selectedImages.isEmpty()) {
                originalInfoLayout.setVisibility(View.VISIBLE);
                selectImage.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                controlPanel.setVisibility(View.GONE);
            }
            checkPuzzleCompletion();
        }
    }
    
    /**
     * 选择模板
     */
    private void selectTemplate(PuzzleTemplate template) {
        currentTemplate = template;
        // The template is set before the images are pushed, so the canvas lays out the current
        // images with the new template.
        puzzleCanvas.setTemplate(template);
        puzzleCanvas.updateImages(selectedImages);
        
        // 更新模板选择状态
        for (PuzzleTemplate t : templates) {
            // Compared by reference, so only the tapped template is marked; the full refresh also
            // clears the previous highlight.
            t.setSelected(t == template);
        }
        templateAdapter.notifyDataSetChanged();
        
        checkPuzzleCompletion();
    }
    
    /**
     * 显示颜色选择对话框
     */
    private void showColorPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择背景颜色");
        
        // The two arrays run in parallel, and which indexes both; for example, tapping the third
        // entry applies Color.GRAY to the canvas and the picker swatch.
        String[] colors = {"白色", "黑色", "灰色", "红色", "绿色", "蓝色"};
        int[] colorValues = {Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};
        
        builder.setItems(colors, (dialog, which) -> {
            puzzleCanvas.setBackgroundColor(colorValues[which]);
            colorPicker.setBackgroundColor(colorValues[which]);
        });
        
        builder.show();
    }
    

    
    /**
     * 检查拼图是否完成
     */
    private void checkPuzzleCompletion() {
        // Called after every add, remove and template change, so the save button follows the
        // current state.
        boolean canSave = isPuzzleComplete();
        if (canSave) {
            saveBtn.setVisibility(View.VISIBLE);
        } else {
            saveBtn.setVisibility(View.GONE);
        }
    }
    
    /**
     * 判断拼图是否完成
     */
    private boolean isPuzzleComplete() {
        // Complete means at least one image and a chosen template; the number of images is not
        // compared with the template's layout.
        if (selectedImages.isEmpty() || currentTemplate == null) {
            return false;
        }
        
        return true;
    }
    
    /**
     * 保存拼图
     */
    private void savePuzzle() {
        // Repeats the conditions of isPuzzleComplete, but gives a specific toast for each missing
        // piece.
        if (selectedImages.isEmpty()) {
            Toast.makeText(this, "请先添加图片", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (currentTemplate == null) {
            Toast.makeText(this, "请先选择模板", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The dialog is shown on the main thread before the work starts, and both the success and
        // failure branches dismiss it.
        showProgressDialog("正在保存拼图...");
        
        new Thread(() -> {
            try {
                // The bitmap is produced by the canvas on this worker thread, not on the main
                // thread.
                Bitmap resultBitmap = puzzleCanvas.generatePuzzleBitmap();

                SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();
                // API 29 and above uses saveQUp, and older versions use saveQNext; the name is the
                // current millisecond time plus "_puzzle", e.g. 1234 gives "1234_puzzle".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBitmapUtils.saveQUp(resultBitmap, getApplicationContext(), System.currentTimeMillis() + "_puzzle");
                } else {
                    saveBitmapUtils.saveQNext(resultBitmap, getApplicationContext(), System.currentTimeMillis() + "_puzzle");
                }

                // Dialogs are shown and dismissed on the main thread, so the result is posted back
                // with runOnUiThread.
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    showSuccessDialog("拼图保存成功");
                });
                
            } catch (Exception e) {
                // Any exception from rendering or saving ends here, and the error dialog replaces
                // the progress dialog.
                Log.e(TAG, "保存拼图失败", e);
                runOnUiThread(() -> {
                    dismissProgressDialog();
                    showErrorDialog("保存拼图失败");
                });
            }
        }).start();
    }
    
    /**
     * 显示进度对话框
     */
    private void showProgressDialog(String title) {
        // Each call builds a new dialog and overwrites the field, so dismissProgressDialog closes
        // only the most recently created one.
        progressDialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
            .setTipWord(title)
            .create();
        progressDialog.show();
    }
    
    /**
     * 隐藏进度对话框
     */
    private void dismissProgressDialog() {
        // The null check covers a dismiss call made before any progress dialog was shown.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * 显示成功提示
     */
    private void showSuccessDialog(String message) {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
            .setTipWord(message)
            .create();
        tipDialog.show();
        
        // Closes the tip after 2000 ms, and the isShowing check skips a dialog that is already
        // closed.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }, 2000);
    }
    
    /**
     * 显示错误提示
     */
    private void showErrorDialog(String message) {
        QMUITipDialog tipDialog = new QMUITipDialog.Builder(this)
            .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
            .setTipWord(message)
            .create();
        tipDialog.show();
        
        // Uses the same 2000 ms auto-close as the success tip, but shows the fail icon.
        new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
            if (tipDialog.isShowing()) {
                tipDialog.dismiss();
            }
        }, 2000);
    }
}
