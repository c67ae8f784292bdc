/*
 * Lets the user pick a photo, stamp one line of text on it and save the stamped copy. The picker
 * hands a URI to importPhoto, which decodes a bounded bitmap on a worker thread and stores it as
 * photo. Each text or colour change and each successful import calls render, which rebuilds result
 * from photo. save writes whatever result holds on another worker thread and picks the storage
 * route by Android version. photo, text and color are the shared state; result is derived from
 * them and never edited in place.
 */
package com.belnofen.my_ai.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belnofen.my_ai.R;
import com.belnofen.my_ai.dialog.AppDialog;
import com.belnofen.my_ai.ui.AppPageStyle;
import com.belnofen.my_ai.ui.ToolEditorial;
import com.belnofen.my_ai.utils.FileUtil;
import com.belnofen.my_ai.utils.SaveBitmapUtils;

/** Imports a photo, draws the user's text on it in the chosen colour and saves the result. */
public class SysImageWatermarkActivity extends AppCompatActivity {
    /**
     * Each picked URI goes to importPhoto.
     */
    private final ToolPhotoPicker picker = new ToolPhotoPicker(this, this::importPhoto);
    private final ToolFeedback feedback = new ToolFeedback(this);
    private View root;
    private ImageView preview;
    private Bitmap photo, result;
    private String text;
    /**
     * Starts as white; text gets its default from a string resource in onCreate.
     */
    private int color = Color.WHITE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views
        // take it.
        setTheme(R.style.Theme_PhotoEditorial);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_watermark);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.tool_watermark_title);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        AppPageStyle.setup(this, toolbar);

        text = getString(R.string.tool_watermark_default_text);
        root = findViewById(android.R.id.content);
        preview = findViewById(R.id.watermark_preview);
        ToolEditorial.bindImport(root, R.drawable.tool_watermark_art, R.string.tool_watermark_import_title,
                R.string.tool_watermark_import_hint, v -> picker.open());
        // Both dialogs store the new value and re-render; before a photo is imported, render
        // returns early and the values wait for the first render.
        findViewById(R.id.watermark_text).setOnClickListener(v ->
                WatermarkDialog.showText(this, text, value -> { text = value; render(); }));
        findViewById(R.id.watermark_color).setOnClickListener(v ->
                WatermarkDialog.showColor(this, color, (dialog, picked, all) -> { color = picked; render(); }));
        findViewById(R.id.watermark_save).setOnClickListener(v -> save());
    }

    private void importPhoto(Uri uri) {
        ToolEditorial.setImportState(root, false, true);
        // Copying and decoding read storage, so they run off the main thread.
        new Thread(() -> {
            // The decode is asked for at most 1024 by 1024, which keeps the preview and each
            // redraw copy small; a null result means the copy or decode failed.
            Bitmap bitmap = FileUtil.decodeSampleBitmapFromPath(
                    FileUtil.convertUriToFilePath(getApplicationContext(), uri), 1024, 1024);
            runOnUiThread(() -> {
                ToolEditorial.setImportState(root, true, false);
                if (bitmap == null) {
                    feedback.status(getText(R.string.tool_watermark_import_failed), AppDialog.Status.ERROR, 1500);
                    return;
                }
                photo = bitmap;
                ToolEditorial.setImportActionLabel(root, R.string.tool_watermark_import_again);
                // The action buttons appear only after a successful import, so save cannot be
                // reached before result exists.
                findViewById(R.id.watermark_actions).setVisibility(View.VISIBLE);
                render();
            });
        }).start();
    }

    private void render() {
        if (photo == null) return;
        // Each render draws on a fresh copy of the untouched photo, so changing the text replaces
        // the old stamp instead of stacking a second one on it.
        result = drawWatermark(photo, text, color);
        preview.setImageBitmap(result);
    }

    private void save() {
        // Read once into a local, so the worker saves the bitmap shown at tap time even if a later
        // render replaces result.
        Bitmap bitmap = result;
        if (bitmap == null) return;
        feedback.loading(getText(R.string.tool_watermark_saving), false);
        new Thread(() -> {
            SaveBitmapUtils saveBitmapUtils = new SaveBitmapUtils();
            // The millisecond timestamp keeps names from repeating across saves.
            String name = System.currentTimeMillis() + "_watermark";
            // Android 10 (Q) and later use saveQUp, older versions saveQNext.
            boolean saved = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? saveBitmapUtils.saveQUp(bitmap, getApplicationContext(), name)
                    : saveBitmapUtils.saveQNext(bitmap, getApplicationContext(), name);
            feedback.status(getText(saved ? R.string.tool_watermark_saved : R.string.tool_watermark_save_failed),
                    saved ? AppDialog.Status.SUCCESS : AppDialog.Status.ERROR, 1500);
        }).start();
    }

    /** A copy of the photo with the text at its bottom right, a tenth of the shorter side high. */
    private static Bitmap drawWatermark(Bitmap source, String text, int color) {
        // Canvas needs a mutable bitmap, so a mutable ARGB_8888 copy is drawn on and the source
        // stays unchanged.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // Example: a 1200 × 800 photo gives 80 px text and a 40 px margin, so the right-aligned
        // baseline ends at (1160, 760).
        paint.setTextSize(Math.min(copy.getWidth(), copy.getHeight()) / 10f);
        paint.setTextAlign(Paint.Align.RIGHT);
        float margin = paint.getTextSize() / 2;
        new Canvas(copy).drawText(text, copy.getWidth() - margin, copy.getHeight() - margin, paint);
        return copy;
    }
}
