/*
 * Lets the user pick a document photo, sends it for text recognition, shows the parsed result and
 * can write that result out as a PDF. A pick goes through selectDocument and onActivityResult into
 * handleImageSelection, which previews the image and calls performDocumentAnalysis. Luban
 * compression then hands a file to processCompressedImage, which Base64-encodes it and starts the
 * request. The request callback posts the raw JSON to a main-looper Handler, which parses it into
 * analysisResult, fills resultTextView and reveals the save button. saveResultAsPdf converts the
 * displayed text on a worker thread, and one shared QMUITipDialog field carries every tip.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.alibaba.fastjson.JSON;
import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.entity.DocAnalysisResult;
import com.belnofen.my_ai.entity.WordsResult;
import com.belnofen.my_ai.http.DocAnalysisHttpServlet;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.ImageUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.utils.TextToPdfUtils;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;
import java.io.FileInputStream;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * 办公文档识别界面
 * 功能：选择图片文档，使用OCR识别文档内容,支持将识别结果转换为PDF文档并保存
 * 
 * 功能流程：
 * 1. 用户选择文档图片 -> 2.自动开始识别 -> 3.显示识别结果  -> 4.保存PDF -> 5.保存到指定文件夹
 */
public class SysDocAnalysisActivity extends AppCompatActivity {

    private static final String TAG = "SysDocAnalysisActivity";
    /**
     * Request code matched in onRequestPermissionsResult; a grant for it reruns selectDocument.
     */
    private static final int PHOTO_PERMISSION_REQUEST = 200;//相册访问权限请求码

    // UI 组件
    private LinearLayout selectDocLayout;     // 文档选择区布局
    private TextView selectDocText;           // "选择图片"文字
    private ImageView docImageView;           // 显示选中的图片
    private ScrollView resultScrollView;      // 结果显示区域
    private TextView resultTextView;          // 识别结果文本
    private CardView savePdfCardView;         // 保存PDF按钮卡片
    
    // 状态管理
    private Handler handler;
    /**
     * Set by handleImageSelection and cleared by resetToInitialState; performDocumentAnalysis
     * refuses to run while it is empty, and the Luban error path reloads the original image from
     * it.
     */
    private String docPath;                   // 文档路径
    /**
     * Holds the bytes actually sent for recognition: the compressed file, or the original when
     * compression fails; overwritten on each analysis.
     */
    private String originalBase64;            // 原始图片Base64
    /**
     * Non-null only after a successful parse in the handler; saveResultAsPdf uses it as the gate
     * for saving.
     */
    private DocAnalysisResult analysisResult; // 文档识别结果
    /**
     * Shared by showTipDialog, stopShow, the handler and onDestroy; each of them acts on whichever
     * dialog the field holds at that moment.
     */
    private QMUITipDialog qmuiTipDialog = null; // 加载提示框
    
    // 请求码
    public final int REQ_CD_IMAGE = 101;      // 选择图片请求码
    /**
     * onActivityResult routes this code to handlePdfSelection, which only shows a toast.
     */
    public final int REQ_CD_PDF = 102;        // 选择PDF请求码
    
    // Intent 对象
    private Intent imageIntent = new Intent(Intent.ACTION_GET_CONTENT); // 图片选择Intent

    /**
     * Activity 创建回调
     * 
     * 初始化流程：
     * 1. 设置沉浸式状态栏
     * 2. 初始化工具栏
     * 3. 初始化UI组件
     * 4. 初始化消息处理器
     * 5. 设置事件监听器
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_doc_analysis);
        
        setupImmersiveMode();   // 沉浸式设计
        setupToolbar();         // 标题栏
        // initView must run before initListener, because the listeners are attached to the views
        // it looks up; initHandler must run before any recognition result can be posted.
        initView();             // 初始化UI组件
        initHandler();          // 初始化消息处理器
        initListener();         // 设置事件监听
    }
    
    /**
     * 设置沉浸式状态栏
     * 
     * 功能：
     * - 适配系统窗口
     * - 自适应深色模式
     */
    private void setupImmersiveMode() {
        // Runs before setupToolbar; fitsSystemWindows(true) keeps the layout content out from
        // under the status and navigation bars.
        ImmersionBar.with(this)
                .fitsSystemWindows(true)                        // 适配系统窗口
                .statusBarColor(R.color.appbarColor)            // 状态栏颜色
                .navigationBarColor(R.color.backgroundColor)    // 导航栏颜色
                .autoDarkModeEnable(true)                       // 自动适配深色模式
                .navigationBarDarkIcon(true)                    // 导航栏图标颜色
                .init();
    }
    
    /**
     * 设置工具栏
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("办公文档识别");
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // layout toolbar; the navigation listener below sends the back arrow to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }
    
    /**
     * 初始化UI组件
     */
    private void initView() {
        selectDocLayout = findViewById(R.id.select_doc_layout);
        selectDocText = findViewById(R.id.select_doc_text);
        docImageView = findViewById(R.id.doc_image_view);
        resultScrollView = findViewById(R.id.result_scroll_view);
        resultTextView = findViewById(R.id.result_text_view);
        savePdfCardView = findViewById(R.id.save_pdf_card_view);
        
        // 初始状态下隐藏不必要的组件
        docImageView.setVisibility(View.GONE);
        resultScrollView.setVisibility(View.GONE);
        // The save button only becomes visible after a successful parse in the handler, so it
        // cannot be pressed before a result exists.
        savePdfCardView.setVisibility(View.GONE);
    }
    
    /**
     * 初始化消息处理器
     */
    private void initHandler() {
        // Bound to the main looper so the recognition callback, on whatever thread it runs,
        // reaches the UI through sendMessage; msg.obj carries the raw JSON string or null.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                // Closes the loading tip opened in processCompressedImage before a success or
                // failure tip replaces it.
                qmuiTipDialog.dismiss();
                String result = (String) msg.obj;
                // A null string is reported as a recognition failure; a non-null string that fails
                // to parse or display falls to the catch and gets its own failure tip.
                if (result != null) {
                    try {
                        // 解析识别结果
                        analysisResult = JSON.parseObject(result, DocAnalysisResult.class);
                        // 显示结果
                        displayResult(analysisResult);
                        // 显示保存PDF按钮
                        savePdfCardView.setVisibility(View.VISIBLE);
                        // 显示成功提示
                        showTipDialog(1, "识别完成");
                        // The success tip closes after 2 seconds, while the failure tips below
                        // stay for 3 seconds.
                        stopShow(2000);
                    } catch (Exception e) {
                        // 解析失败时提示错误
                        Log.e(TAG, "解析识别结果失败: " + e.getMessage());
                        showTipDialog(3, "解析结果失败");
                        stopShow(3000);
                    }
                } else {
                    // 识别失败处理
                    showTipDialog(3, "识别失败");
                    stopShow(3000);
                }
            }
        };
    }
    
    /**
     * 设置事件监听器
     */
    private void initListener() {
        // 选择文档按钮点击事件
        selectDocLayout.setOnClickListener(v -> {
            selectDocument();
        });
        
        // 保存PDF按钮点击事件
        savePdfCardView.setOnClickListener(v -> {
            saveResultAsPdf();
        });
    }
    
    /**
     * 选择文档
     */
    private void selectDocument() {
        Log.i(TAG, "选择文档图片");
        
        // 如果已有图片，重置为初始状态
        if (docImageView.getVisibility() == View.VISIBLE) {
            // Picking again after an earlier image clears the preview, the save button and
            // analysisResult first, so the old result cannot be saved for the new image.
            resetToInitialState();
        }
        
        // TIRAMISU is API 33; the system photo picker used there needs no runtime storage
        // permission, so this branch makes no permission check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 及以上使用新的 Photo Picker API
            Log.i(TAG, "API版本 >>> 33以上");
            Intent photoPickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(photoPickerIntent, REQ_CD_IMAGE);
        } else {
            // Android 12 及以下使用传统方式
            Log.i(TAG, "API版本 >>> 33以下");
            // 检查权限
            if (JurisdictionUtils.photoPermissions(this)) {
                // 已授权，使用相册访问方式
                imageIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // imageIntent is a reused field; setDataAndType replaces its data and type on each
                // call before launch.
                startActivityForResult(imageIntent, REQ_CD_IMAGE);
            } else {
                // 没有权限，返回提示
                Toast.makeText(SysDocAnalysisActivity.this, "需要存储权限来选择图片", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 重置为初始状态
     */
    private void resetToInitialState() {
        // 隐藏图片和结果区域，显示选择区域
        selectDocLayout.setVisibility(View.VISIBLE);
        docImageView.setVisibility(View.GONE);
        resultScrollView.setVisibility(View.GONE);
        savePdfCardView.setVisibility(View.GONE);
        // 重置状态
        selectDocText.setText(R.string.selectimage);
        // With both fields cleared, saveResultAsPdf and performDocumentAnalysis refuse to run
        // until a new image is picked and recognized.
        analysisResult = null;
        docPath = null;
    }
    
    /**
     * 执行文档识别
     */
    private void performDocumentAnalysis() {
        // Guards direct calls; handleImageSelection only calls this once docPath is non-empty.
        if (TextUtils.isEmpty(docPath)) {
            Toast.makeText(this, "请先选择文档", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Any exception while building or launching the Luban job, including a null external files
        // directory, lands in the catch below and only a toast is shown.
        try {
            // 使用Luban工具对图片进行压缩
            Luban.with(this)
                    .load(docPath)
                    .ignoreBy(100)  // 小于100KB的图片不压缩
                    .setTargetDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath())
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {
                            Log.i(TAG, "开始压缩图片");
                        }
                        
                        @Override
                        public void onSuccess(File file) {
                            Log.i(TAG, "图片压缩成功: " + file.getAbsolutePath());
                            // Success hands over the compressed copy in the app's Pictures
                            // directory; the error path below passes the original docPath instead,
                            // so recognition starts either way.
                            processCompressedImage(file);
                        }
                        
                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "图片压缩失败: " + e.getMessage());
                            // 压缩失败时使用原图
                            processCompressedImage(new File(docPath));
                        }
                    }).launch();
        } catch (Exception e) {
            Log.e(TAG, "处理文档异常: " + e.getMessage());
            Toast.makeText(this, "处理文档失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 处理压缩后的图片
     */
    private void processCompressedImage(File imageFile) {
        // Reads the whole file into memory, encodes it and starts recognition under a loading tip
        // that the handler closes when the response arrives.
        try {
            // 读取图片文件
            FileInputStream fis = new FileInputStream(imageFile);
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();
            
            // 将图片转换为Base64字符串
            originalBase64 = ImageUtil.toBase64(bytes);
            
            // 开始识别
            showTipDialog(0, "正在识别文档...");
            performDocumentAnalysisSimple();
            
        } catch (Exception e) {
            Log.e(TAG, "处理压缩图片异常: " + e.getMessage());
            // If the failure came after the loading tip was shown, that tip is closed before the
            // failure tip appears.
            if (qmuiTipDialog != null) {
                qmuiTipDialog.dismiss();
            }
            showTipDialog(3, "处理图片失败");
            stopShow(3000);
        }
    }
    
    /**
     * 执行简单文档识别
     */
    private void performDocumentAnalysisSimple() {
        // The callback only forwards: it wraps the response, possibly null, in a Message for the
        // main-looper handler, which does all parsing and UI work.
        DocAnalysisHttpServlet.analyzeDocumentSimple(originalBase64, result -> {
            Log.i(TAG, "识别结果: " + result);
            Message msg = new Message();
            msg.obj = result;
            handler.sendMessage(msg);
        });
    }
    
    /**
     * 显示识别结果
     */
    private void displayResult(DocAnalysisResult result) {
        // A null result only sets the placeholder text; resultScrollView is not made visible on
        // this path.
        if (result == null) {
            resultTextView.setText("识别结果为空");
            return;
        }
        
        StringBuilder displayText = new StringBuilder();
        displayText.append("=== 识别结果 ===\n\n");
        
        // 文字识别结果
        if (result.getResults() != null && !result.getResults().isEmpty()) {
            displayText.append("文字内容:\n");
            // Numbering uses the list index, not a running count, so entries without words leave
            // gaps: with three entries and no words at index 1, the lines read "1." and "3.".
            for (int i = 0; i < result.getResults().size(); i++) {
                WordsResult wordsResult = result.getResults().get(i);
                if (wordsResult.getWords() != null && wordsResult.getWords().getWord() != null) {
                    displayText.append(i + 1).append(". ").append(wordsResult.getWords().getWord()).append("\n");
                }
            }
            displayText.append("\n");
        }
        
        // 识别统计信息
        if (result.getResults_num() != null) {
            // The line count is printed even when it is zero, unlike the table and seal counts
            // below, which need a positive value.
            displayText.append("识别到 ").append(result.getResults_num()).append(" 行文字\n");
        }
        
        if (result.getTable_num() != null && result.getTable_num() > 0) {
            displayText.append("识别到 ").append(result.getTable_num()).append(" 个表格\n");
        }
        
        if (result.getSeal_recog_num() != null && result.getSeal_recog_num() > 0) {
            displayText.append("识别到 ").append(result.getSeal_recog_num()).append(" 个印章\n");
        }
        
        // This string is also exactly what saveResultAsPdf later writes into the PDF.
        resultTextView.setText(displayText.toString());
        resultScrollView.setVisibility(View.VISIBLE);
    }
    
    /**
     * 将识别结果保存为PDF
     */
    private void saveResultAsPdf() {
        // analysisResult is only checked for presence; the PDF content itself is taken from
        // resultTextView.
        if (analysisResult == null) {
            Toast.makeText(this, "没有识别结果可保存", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查PDF转换支持
        if (!TextToPdfUtils.isPdfConversionSupported()) {
            Toast.makeText(this, "当前系统版本不支持PDF转换", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The conversion runs on a new thread, and every dialog change after it goes back through
        // runOnUiThread, since the tip dialog belongs to the UI.
        try {
            // 显示保存中提示
            showTipDialog(0, "正在生成PDF...");
            
            // 在后台线程中执行PDF转换
            new Thread(() -> {
                try {
                    // 生成PDF文件名
                    String fileName = TextToPdfUtils.getRecommendedPdfFileName();
                    // 获取要转换的文本内容
                    String textContent = resultTextView.getText().toString();
                    // 执行转换
                    boolean success = TextToPdfUtils.convertTextToPdf(getApplicationContext(), textContent, fileName);
                    
                    // The loading tip is closed only if it is still showing, then a success or
                    // failure tip is chosen from the boolean the converter returned.
                    runOnUiThread(() -> {
                        if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
                            qmuiTipDialog.dismiss();
                        }
                        if (success) {
                            showTipDialog(1, "PDF已保存到Downloads/艾跳跳文件夹");
                            stopShow(3000);
                        } else {
                            showTipDialog(3, "PDF保存失败");
                            stopShow(3000);
                        }
                    });
                } catch (Exception e) {
                    // Exceptions from naming or converting are caught inside the thread; the outer
                    // catch only covers creating the thread and showing the loading tip.
                    Log.e(TAG, "PDF转换失败: " + e.getMessage());
                    runOnUiThread(() -> {
                        if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
                            qmuiTipDialog.dismiss();
                        }
                        showTipDialog(3, "PDF转换失败");
                        stopShow(3000);
                    });
                }
            }).start();
            
        } catch (Exception e) {
            Log.e(TAG, "保存PDF失败: " + e.getMessage());
            if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
                qmuiTipDialog.dismiss();
            }
            Toast.makeText(this, "保存PDF失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 活动结果回调处理
     * 
     * 功能：处理从相册返回的结果
     * 
     * 处理流程：
     * 1. 检查结果状态和返回数据
     * 2. 根据请求码处理不同类型的文件
     * 
     * @param requestCode 请求码，用于区分不同的请求
     * @param resultCode 结果码
     * @param data 返回的数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 只处理成功的结果
        if (resultCode == RESULT_OK && data != null) {
            // Reached only for RESULT_OK with non-null data; cancelled picks and other request
            // codes are dropped without a message.
            if (requestCode == REQ_CD_IMAGE) {
                // 处理图片选择
                handleImageSelection(data);
            } else if (requestCode == REQ_CD_PDF) {
                // 处理PDF选择
                handlePdfSelection(data);
            }
        }
    }
    
    /**
     * 处理图片选择
     */
    private void handleImageSelection(Intent data) {
        try {
            // 获取图片路径
            docPath = FileUtil.convertUriToFilePath(getApplicationContext(), data.getData());
            
            // An empty path means the content URI could not be mapped to a file; only a toast is
            // shown and recognition does not start.
            if (!TextUtils.isEmpty(docPath)) {
                // 使用工具类加载图片
                Bitmap bitmap = FileUtil.decodeSampleBitmapFromPath(docPath, 1024, 1024);
                
                // The 1024x1024 sampled bitmap is only the preview; recognition reads the file at
                // docPath from disk, so the request does not depend on this sampling.
                if (bitmap != null) {
                    // 隐藏选择区域，显示图片
                    selectDocLayout.setVisibility(View.GONE);
                    docImageView.setImageBitmap(bitmap);
                    docImageView.setVisibility(View.VISIBLE);
                    
                    // 自动开始识别
                    performDocumentAnalysis();
                } else {
                    Toast.makeText(SysDocAnalysisActivity.this, "无法加载图片", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(SysDocAnalysisActivity.this, "获取文件路径失败", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "处理图片选择异常: " + e.getMessage());
            Toast.makeText(SysDocAnalysisActivity.this, "处理图片失败", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 处理PDF选择
     */
    private void handlePdfSelection(Intent data) {
        // PDF处理功能暂未实现，提示用户
        Toast.makeText(SysDocAnalysisActivity.this, "PDF识别功能开发中", Toast.LENGTH_SHORT).show();
    }
    
    /**
     * 显示提示框
     * 
     * @param tipType 提示类型（0 加载中、1 成功、3 错误）
     * @param message 提示消息
     */
    private void showTipDialog(int tipType, String message) {
        // Any visible tip is dismissed first, so this method keeps at most one of its dialogs on
        // screen.
        if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
            qmuiTipDialog.dismiss();
        }
        
        // Codes 0, 1 and 3 map to loading, success and fail icons; with any other code no new
        // dialog is built and the field keeps its earlier dialog.
        switch (tipType) {
            case 1:
                qmuiTipDialog = new QMUITipDialog.Builder(this)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_SUCCESS)
                        .setTipWord(message)
                        .create();
                break;
            case 0:
                qmuiTipDialog = new QMUITipDialog.Builder(this)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                        .setTipWord(message)
                        .create();
                break;
            case 3:
                qmuiTipDialog = new QMUITipDialog.Builder(this)
                        .setIconType(QMUITipDialog.Builder.ICON_TYPE_FAIL)
                        .setTipWord(message)
                        .create();
                break;
        }
        
        if (qmuiTipDialog != null) {
            qmuiTipDialog.show();
        }
    }
    
    /**
     * 延迟隐藏提示框
     */
    private void stopShow(int time) {
        // Each call makes its own main-looper Handler; the delayed check reads qmuiTipDialog when
        // it fires, so if a newer tip has replaced the one shown, the newer one is dismissed.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
                qmuiTipDialog.dismiss();
            }
        }, time);
    }
    
    /**
     * 权限请求结果回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only PHOTO_PERMISSION_REQUEST is handled; on a grant the pick flow restarts through
        // selectDocument, which checks the permission again.
        if (requestCode == PHOTO_PERMISSION_REQUEST) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，重新尝试选择文档
                selectDocument();
            } else {
                // 权限被拒绝，提示用户不授予权限将无法使用该功能
                Toast.makeText(SysDocAnalysisActivity.this, "需要存储权限才能选择文档", Toast.LENGTH_LONG).show();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        // Closes any tip still on screen, such as a loading dialog whose recognition or PDF result
        // has not yet arrived.
        super.onDestroy();
        // 关闭提示框
        if (qmuiTipDialog != null && qmuiTipDialog.isShowing()) {
            qmuiTipDialog.dismiss();
        }
    }
}
