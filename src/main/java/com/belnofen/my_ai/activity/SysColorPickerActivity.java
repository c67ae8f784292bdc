/*
 * Lets the user pick an image and then reads the colour of the pixel under their finger, showing
 * it as a swatch and as HEX, RGB, ARGB, HSV and HSL text that can be copied with a tap. onCreate
 * wires every listener; selectPhoto launches a picker, and onActivityResult decodes the chosen
 * file into the shared bitmap field and fades the image and colour panel in. Each touch down or
 * move maps the touch point through the inverse of the ImageView's image matrix to a bitmap pixel,
 * then refreshes the text panel, crosshair and magnifier. Touches do nothing until bitmap is set,
 * and a long press toggles the shared locked flag, which freezes those updates.
 */
package com.belnofen.my_ai.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.gyf.immersionbar.ImmersionBar;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.JurisdictionUtils;
import com.belnofen.my_ai.view.CrosshairOverlay;

import java.util.Locale;
import java.util.Objects;

public class SysColorPickerActivity extends AppCompatActivity {

    // ====== UI ======
    private ImageView imageView, magnifierView;
    private View colorSwatch;
    private LinearLayout panel,selectImage;

    private TextView tvHex, tvRgb, tvArgb, tvHsv, tvHsl;
    private android.os.Vibrator vibrator;
    
    // 动画组件
    private CrosshairOverlay crosshairOverlay;

    // 选择图片
    private Intent  image = new Intent(Intent.ACTION_GET_CONTENT);
    /**
     * Request code shared by both picker launches in selectPhoto and the single case handled in
     * onActivityResult.
     */
    private static final int REQ_CD_IMAGE = 201;
    private static final String TAG = SysColorPickerActivity.class.getSimpleName();
    /**
     * Null until an image has been picked; the touch listener and the magnifier code both bail out
     * while it is null.
     */
    private Bitmap bitmap;

    // 交互状态
    private boolean locked = false;           // 长按后固定当前点位
    // ====== 生命周期 ======
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_color_picker);
        // Colours the status and navigation bars and keeps the content laid out below the system
        // bars.
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .statusBarColor(R.color.appbarColor)
                .navigationBarColor(R.color.backgroundColor)
                .autoDarkModeEnable(true)
                .navigationBarDarkIcon(true)
                .init();

        // 添加工具栏标题和返回按钮
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("图片取色");
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here
        // and requireNonNull passes.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toolbar's back arrow takes the same path as the system back action.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        selectImage = findViewById(R.id.ColorSelectImage);
        imageView = findViewById(R.id.ColorImageView);
        panel = findViewById(R.id.panel_color);
        colorSwatch = findViewById(R.id.colorSwatch);
        tvHex = findViewById(R.id.tvHex);
        tvRgb = findViewById(R.id.tvRgb);
        tvArgb = findViewById(R.id.tvArgb);
        tvHsv = findViewById(R.id.tvHsv);
        tvHsl = findViewById(R.id.tvHsl);
        
        // 初始化动画组件
        magnifierView = findViewById(R.id.magnifierView);
        crosshairOverlay = findViewById(R.id.crosshair);

        // 初始化震动服务
        vibrator = (android.os.Vibrator) getSystemService(android.content.Context.VIBRATOR_SERVICE);

        // ---- 选择图片点击 ----
        selectImage.setOnClickListener(v -> {
            performHapticFeedback();
            selectPhoto();
        });

        // ---- 复制按钮点击功能 ----
        tvHex.setOnClickListener(v -> {
            performHapticFeedback();
            copyToClipboard(tvHex.getText().toString(), "HEX颜色值");
        });
        
        tvRgb.setOnClickListener(v -> {
            performHapticFeedback();
            copyToClipboard(tvRgb.getText().toString(), "RGB颜色值");
        });
        
        tvArgb.setOnClickListener(v -> {
            performHapticFeedback();
            copyToClipboard(tvArgb.getText().toString(), "ARGB颜色值");
        });
        
        tvHsv.setOnClickListener(v -> {
            performHapticFeedback();
            copyToClipboard(tvHsv.getText().toString(), "HSV颜色值");
        });
        
        tvHsl.setOnClickListener(v -> {
            performHapticFeedback();
            copyToClipboard(tvHsl.getText().toString(), "HSL颜色值");
        });

        // ---- 取色 ----
        imageView.setOnTouchListener((v, e) -> {
            // Returning false before an image is loaded lets the event pass on untouched.
            if (bitmap == null) return false;

            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // While locked, the shown colour and crosshair stay put.
                    if (locked) return false; // 锁定时忽略移动
                    // Touches in the empty margins around a fitted image still give a colour,
                    // because pickColorFromImageView clamps to the nearest edge pixel.
                    int color = pickColorFromImageView(imageView, bitmap, e.getX(), e.getY());
                    updateColorInfo(color);
                    // 更新十字线和放大镜位置
                    updateCrosshairAndMagnifier(e.getX(), e.getY(), color);
            }
            // Every event also reaches the view's own handling, which detects the long press.
            return false;
        });

        // 长按锁定/解锁
        imageView.setOnLongClickListener(v -> {
            performHapticFeedback();
            // The long press fires while the finger is still down, after the initial DOWN has
            // already updated the colour, so locking freezes whatever colour was under the finger
            // at that moment.
            locked = !locked;
            // 显示锁定状态Toast
            String message = locked ? "🔒 已锁定当前颜色" : "🔓 已解除锁定";
            showStyledToast(message, locked);
            return true;
        });
    }
    private void selectPhoto() {
        // On API 33 and above the system photo picker is used; below that the stored GET_CONTENT
        // intent is sent only when JurisdictionUtils.photoPermissions returns true, and otherwise
        // no picker is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Log.i(TAG, "API版本 >>> 33以上");
            Intent image = new Intent(MediaStore.ACTION_PICK_IMAGES);
            startActivityForResult(image, REQ_CD_IMAGE);
        } else {
            Log.i(TAG, "API版本 >>> 33以下");
            if (JurisdictionUtils.photoPermissions(this)) {
                // Reuses the image field rather than the local of the same name in the other
                // branch; setting the type restricts the chooser to images.
                image.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                startActivityForResult(image, REQ_CD_IMAGE);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null result only logs, so any previously loaded bitmap and its
        // displayed state stay as they were.
        if (resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQ_CD_IMAGE:
                    // 开始优雅的动画过渡
                    selectImage.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction(() -> {
                            // Runs only after the 300 ms fade of the select button, while the
                            // bitmap below is decoded and set synchronously in the meantime.
                            selectImage.setVisibility(View.GONE);
                            imageView.setVisibility(View.VISIBLE);
                            panel.setVisibility(View.VISIBLE);
                            
                            // 图片显示动画
                            imageView.setAlpha(0f);
                            panel.setAlpha(0f);
                            imageView.animate().alpha(1f).setDuration(500);
                            panel.animate().alpha(1f).setDuration(500).setStartDelay(200);
                        });
                    
                    // 加载采样后的图片
                    bitmap = FileUtil.decodeSampleBitmapFromPath(
                            FileUtil.convertUriToFilePath(getApplicationContext(), data.getData()), 2048, 2048);
                    // The decoded bitmap is requested within 2048 by 2048 bounds, so bitmap
                    // coordinates can differ from the source file's.
                    imageView.setImageBitmap(bitmap);
                    
                    // 显示成功提示
                    showStyledToast("📸 图片加载成功，开始取色吧！", false);
                    break;
            }
        } else {
            Log.i(TAG, "onActivityResult: 未选择图片");
        }
    }
    
    // ========== 动画相关方法 ==========
    
    /**
     * 更新十字线和放大镜的位置
     */
    private void updateCrosshairAndMagnifier(float screenX, float screenY, int color) {
        // 显示十字线覆盖层
        if (crosshairOverlay.getVisibility() != View.VISIBLE) {
            // The first accepted touch reveals both the crosshair and the magnifier; they are not
            // hidden again here.
            crosshairOverlay.setVisibility(View.VISIBLE);
            magnifierView.setVisibility(View.VISIBLE);
        }
        
        // 更新十字线位置
        crosshairOverlay.updatePosition(screenX, screenY);
        
        // 更新放大镜内容和位置
        if (bitmap == null) return;
        
        // 获取ImageView在屏幕中的位置
        int[] imageViewLocation = new int[2];
        imageView.getLocationOnScreen(imageViewLocation);
        
        // 转换屏幕坐标到Bitmap坐标
        Matrix inv = new Matrix();
        // Same inverse mapping as pickColorFromImageView, so the magnifier centres on the pixel
        // that was sampled.
        imageView.getImageMatrix().invert(inv);
        float[] pt = new float[]{screenX, screenY};
        inv.mapPoints(pt);
        
        int centerX = Math.round(pt[0]);
        int centerY = Math.round(pt[1]);
        
        // 创建放大镜（取真实像素，周围80x80）
        final int radius = 40; // 80x80块
        // Clips an 80 by 80 window to the bitmap; for example centre (10, 500) on a 1000 by 800
        // bitmap gives left 0, top 460, right 50, bottom 540, a 50 by 80 patch that scaling then
        // stretches.
        int left = Math.max(0, centerX - radius);
        int top = Math.max(0, centerY - radius);
        int right = Math.min(bitmap.getWidth(), centerX + radius);
        int bottom = Math.min(bitmap.getHeight(), centerY + radius);
        
        // The floor of 1 keeps createBitmap from getting a zero or negative size; if the window
        // still falls outside the bitmap, createBitmap throws and the catch leaves the previous
        // magnifier image.
        int width = Math.max(1, right - left);
        int height = Math.max(1, bottom - top);
        
        try {
            // 创建局部像素块
            Bitmap patch = Bitmap.createBitmap(bitmap, left, top, width, height);
            
            // 放大并设置
            int magnifierWidth = 120;
            // Only a positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT are
            // negative constants, so those fall back to 120 px.
            if (magnifierView.getLayoutParams().width > 0) {
                magnifierWidth = magnifierView.getLayoutParams().width;
            }
            int magnifierHeight = 120;
            if (magnifierView.getLayoutParams().height > 0) {
                magnifierHeight = magnifierView.getLayoutParams().height;
            }
            
            // Filtering is on, so the enlarged pixels are smoothed rather than shown as hard
            // blocks.
            Bitmap scaled = Bitmap.createScaledBitmap(patch, magnifierWidth, magnifierHeight, true);
            magnifierView.setImageBitmap(scaled);
        } catch (Exception ignored) {}
        
        // 计算放大镜位置（避开手指）
        int[] containerLocation = new int[2];
        View container = findViewById(R.id.imageContainer);
        container.getLocationOnScreen(containerLocation);
        
        // The magnifier sits 40 px right and below the finger, flipping to the left or above past
        // the container's midpoint; for example x 700 in a 1000 px container with a 120 px
        // magnifier gives 700 - 120 - 40 = 540.
        float magnifierX = screenX + 40; // 右侧偏移
        float magnifierY = screenY + 40; // 下方偏移
        
        // 边界检测
        if (screenX > container.getWidth() / 2) {
            magnifierX = screenX - magnifierView.getWidth() - 40; // 改为左侧
        }
        if (screenY > container.getHeight() / 2) {
            magnifierY = screenY - magnifierView.getHeight() - 40; // 改为上方
        }
        
        // 设置放大镜位置（相对于容器）
        magnifierView.setX(Math.max(10, Math.min(container.getWidth() - magnifierView.getWidth() - 10, magnifierX)));
        magnifierView.setY(Math.max(10, Math.min(container.getHeight() - magnifierView.getHeight() - 10, magnifierY)));
    }
    
    // ========== 颜色计算相关方法 ==========

    // ====== 颜色派生 ======
    private void updateColorInfo(int color) {
        colorSwatch.setBackgroundColor(color);

        // Masking drops the alpha byte, so 0x80FF8000 prints as #FF8000; alpha appears only in the
        // ARGB line.
        String hex = String.format("#%06X", (0xFFFFFF & color));
        tvHex.setText(hex);

        tvRgb.setText(String.format("RGB: %d, %d, %d",
                android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color)));

        tvArgb.setText(String.format("ARGB: %d, %d, %d, %d",
                android.graphics.Color.alpha(color),
                android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color)));

        // HSV转换
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(color, hsv);
        // colorToHSV yields hue in degrees and saturation and value in 0..1, hence the scaling to
        // percent.
        tvHsv.setText(String.format(Locale.getDefault(),"HSV: %.0f°, %.0f%%, %.0f%%", hsv[0], hsv[1]*100f, hsv[2]*100f));

        // HSL转换
        float[] hsl = rgbToHsl(android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color));
        tvHsl.setText(String.format(Locale.getDefault(),"HSL: %.0f°, %.0f%%, %.0f%%", hsl[0], hsl[1]*100f, hsl[2]*100f));
    }

    // RGB 转 HSL
    private float[] rgbToHsl(int r, int g, int b) {
        // Channels are normalised to 0..1; for (255, 128, 0) max is 1 and min 0, so l is 0.5, s is
        // 1 and h is about 0.502 times 60, roughly 30 degrees.
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float h = 0, s, l = (max + min) / 2f;
        
        // Equal channels mean a grey, where hue and saturation are undefined and set to 0.
        if (max == min) {
            h = s = 0; // 无色彩时
        } else {
            float d = max - min;
            // Saturation divides by the distance from the nearer lightness extreme, so it stays
            // within 0..1 on both halves.
            s = l > 0.5f ? d / (2f - max - min) : d / (max + min);
            if (max == rf) {
                // Adding 6 when green is below blue wraps a negative sector into the 300 to 360
                // degree range.
                h = (gf - bf) / d + (gf < bf ? 6 : 0);
            } else if (max == gf) {
                h = (bf - rf) / d + 2;
            } else {
                h = (rf - gf) / d + 4;
            }
            h *= 60f;
        }
        return new float[]{h, s, l};
    }

    // RGB 转 CMYK
    private float[] rgbToCmyk(int r, int g, int b) {
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float k = 1f - Math.max(rf, Math.max(gf, bf));
        // Pure black would make 1 - k zero in the divisions below, so it returns 100 % key
        // directly; for (255, 128, 0), k is 0, giving C 0, M about 49.8, Y 100.
        if (k == 1f) return new float[]{0, 0, 0, 100f};
        float c = (1f - rf - k) / (1f - k);
        float m = (1f - gf - k) / (1f - k);
        float y = (1f - bf - k) / (1f - k);
        return new float[]{c*100f, m*100f, y*100f, k*100f};
    }

    // RGB 转 LAB
    private float[] rgbToLab(int r, int g, int b) {
        // 先转XYZ，再转LAB（以D65白点）
        float rf = r / 255f, gf = g / 255f, bf = b / 255f;
        float x = 0.4124f * rf + 0.3576f * gf + 0.1805f * bf;
        float y = 0.2126f * rf + 0.7152f * gf + 0.0722f * bf;
        float z = 0.0193f * rf + 0.1192f * gf + 0.9505f * bf;

        float l = 116f * y - 16f;
        float a = 500f * (x - y);
        float b2 = 200f * (y - z);
        
        // 限制范围到合理区间
        l = Math.max(0, Math.min(100, l));
        a = Math.max(-128, Math.min(127, a));
        b2 = Math.max(-128, Math.min(127, b2));
        
        return new float[]{l, a, b2};
    }


    // ====== 工具方法 ======
    /**
     * 坐标映射：ImageView -> Bitmap（考虑 FIT_CENTER 先）
     */
    private int pickColorFromImageView(ImageView iv, Bitmap bmp, float touchX, float touchY) {
        // If the image matrix cannot be inverted, invert returns false and inv stays the identity,
        // so the raw touch point is used.
        Matrix inv = new Matrix();
        iv.getImageMatrix().invert(inv);
        float[] pt = new float[]{touchX, touchY};
        inv.mapPoints(pt);
        int bx = Math.round(pt[0]);
        int by = Math.round(pt[1]);

        // Clamping maps any out-of-range point to the nearest edge pixel, e.g. (-12.3, 1050.7) on
        // a 1000 by 800 bitmap becomes (0, 799).
        if (bx < 0) bx = 0;
        if (by < 0) by = 0;
        if (bx >= bmp.getWidth()) bx = bmp.getWidth() - 1;
        if (by >= bmp.getHeight()) by = bmp.getHeight() - 1;

        try {
            return bmp.getPixel(bx, by);
        } catch (Exception e) {
            // Any read failure yields 0, which the panel shows as fully transparent black.
            return 0;
        }
    }

    /**
     * 复制到剪贴板
     */
    private void copyToClipboard(String text, String colorType) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and no toast appears.
        if (clipboard != null) {
            android.content.ClipData clip = android.content.ClipData.newPlainText("color", text);
            clipboard.setPrimaryClip(clip);
            // 显示富有创意的复制提示
            showStyledToast("📋 已复制" + colorType + ": " + text, false);
        }
    }
    
    /**
     * 提供触觉反馈
     */
    private void performHapticFeedback() {
        try {
            // 检查设备是否支持震动
            if (vibrator != null && vibrator.hasVibrator()) {
                // A single 50 ms pulse at the device's default strength.
                vibrator.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } catch (SecurityException e) {
            // 没有震动权限，忽略此功能
            Log.w(TAG, "No vibrate permission, haptic feedback disabled");
        } catch (Exception e) {
            // 其他异常也忽略
            Log.w(TAG, "Haptic feedback failed: " + e.getMessage());
        }
    }
    
    /**
     * 显示有创意的Toast提示
     */
    private void showStyledToast(String message, boolean longDuration) {
        // Only the lock toggle passes a value that can be true, making its toast the only long
        // one.
        Toast.makeText(this, message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
