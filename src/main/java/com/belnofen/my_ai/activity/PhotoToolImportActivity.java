/*
 * Abstract base page whose subclass picks the mode through editorCoordinate. onCreate uses that
 * mode to choose the layout, texts and sample images for clothing, quality or size, and wires both
 * buttons to the system image picker. A picked URI goes to BackgroundImportModel, and its LiveData
 * drives renderImport. renderImport toggles the buttons and progress bar, shows a toast on
 * failure, or sends a prepared result to ApplyActivity and finishes. picking and autoOpenPicker
 * survive recreation through instance state. In resize mode the picker opens once on its own, and
 * cancelling it closes the page.
 */
package com.belnofen.my_ai.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.preview.ApplyActivity;
import com.belnofen.my_ai.preview.PhotoEditorModel;
import com.belnofen.my_ai.ui.AppPageStyle;

/** Shared media picker for the dedicated Size and Clothing creation pages. */
public abstract class PhotoToolImportActivity extends AppCompatActivity {
    private static final String PICKING_STATE = "photo_tool_picker_open";
    private static final String AUTO_OPEN_STATE = "photo_tool_auto_open_picker";

    private BackgroundImportModel importer;
    private boolean picking;
    private boolean autoOpenPicker;
    /**
     * Registered as a field initializer, so registration happens before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> photoPicker = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(), uri -> {
                // Cleared first so the renderImport call below re-enables the buttons.
                picking = false;
                if (uri != null) importer.importPhoto(uri);
                else if (editorCoordinate() == PhotoEditorModel.MODE_RESIZE) {
                    // Cancelling the picker on the size page closes it.
                    finish();
                } else {
                    renderImport(importer.state().getValue());
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so that views inflated afterwards use it.
        setTheme(R.style.Theme_PhotoEditorial);
        super.onCreate(savedInstanceState);
        boolean clothing = editorCoordinate() == PhotoEditorModel.TAB_CLOTHING;
        boolean quality = editorCoordinate() == PhotoEditorModel.TAB_QUALITY;
        // Quality mode has no layout of its own; it uses the size layout and swaps in only its
        // strings.
        setContentView(clothing
                ? R.layout.activity_sys_clothing_add
                : R.layout.activity_sys_size_update);
        // Restored so buttons stay disabled if the page is recreated while the picker is still
        // showing.
        picking = savedInstanceState != null && savedInstanceState.getBoolean(PICKING_STATE);
        // Only resize mode opens the picker automatically: always on a fresh start, and after
        // recreation only if it had not fired yet.
        autoOpenPicker = editorCoordinate() == PhotoEditorModel.MODE_RESIZE
                && (savedInstanceState == null || savedInstanceState.getBoolean(AUTO_OPEN_STATE));

        importer = new ViewModelProvider(this).get(BackgroundImportModel.class);
        BackgroundImportModel.State current = importer.state().getValue();
        // Any outcome already in the model means the picker result has been delivered, so a
        // restored picking flag would wrongly keep the buttons disabled.
        if (current != null && (current.importing || current.path != null || current.error)) {
            // A result is already in flight or pending, so the picker is no longer open.
            picking = false;
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(clothing
                ? R.string.import_page_clothing_toolbar
                : quality ? R.string.import_page_quality_toolbar : R.string.import_page_size_toolbar);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        AppPageStyle.setup(this, toolbar);

        ((TextView) findViewById(R.id.background_headline)).setText(clothing
                ? R.string.import_page_clothing_title : quality ? R.string.import_page_quality_title : R.string.import_page_size_title);
        ((TextView) findViewById(R.id.background_subtitle)).setText(clothing
                ? R.string.import_page_clothing_subtitle : quality ? R.string.import_page_quality_subtitle : R.string.import_page_size_subtitle);
        ((TextView) findViewById(R.id.photo_tool_step_two)).setText(clothing
                ? R.string.photo_tool_step_clothing : quality ? R.string.photo_tool_step_quality : R.string.photo_tool_step_size);
        ((TextView) findViewById(R.id.photo_tool_footer)).setText(clothing
                ? R.string.import_page_clothing_tip : quality ? R.string.import_page_quality_tip : R.string.import_page_size_tip);

        loadStepImage(R.id.photo_tool_album_preview, R.drawable.home_illustration_album);
        // Clothing mode shows the suit portrait in the export step; the other modes show the shirt
        // portrait.
        loadStepImage(R.id.photo_tool_export_portrait, clothing
                ? R.drawable.size_portrait_woman_suit : R.drawable.size_portrait_woman_shirt);
        if (clothing) {
            findViewById(R.id.photo_tool_size_preview).setVisibility(View.GONE);
            findViewById(R.id.photo_tool_clothing_preview).setVisibility(View.VISIBLE);
            loadStepImage(R.id.photo_tool_clothing_original, R.drawable.size_portrait_woman_shirt);
            loadStepImage(R.id.photo_tool_clothing_result, R.drawable.size_portrait_woman_suit);
        } else {
            loadStepImage(R.id.photo_tool_size_portrait, R.drawable.size_portrait_woman_shirt);
        }
        Glide.with(this)
                .load(R.drawable.size_portrait_woman_shirt)
                .override(dp(180), dp(220))
                .centerCrop()
                .dontAnimate()
                .into((ImageView) findViewById(R.id.background_upload_art));

        View.OnClickListener selector = v -> selectPhoto();
        findViewById(R.id.BackgroundSelectImage).setOnClickListener(selector);
        findViewById(R.id.background_album_button).setOnClickListener(selector);
        // LiveData delivers its latest value when the observer becomes active, so a result that
        // finished during recreation is rendered here.
        importer.state().observe(this, this::renderImport);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The picker is opened automatically once, after the page has resumed.
        if (autoOpenPicker) {
            // Reset before selectPhoto so the automatic open happens once, even if selectPhoto
            // returns early.
            autoOpenPicker = false;
            selectPhoto();
        }
    }

    private void loadStepImage(int id, int res) {
        Glide.with(this).load(res).dontAnimate().into((ImageView) findViewById(id));
    }

    private void selectPhoto() {
        // Blocks a second launch while the picker is open, an import runs or the page is closing.
        if (picking || importer.isImporting() || isFinishing() || isDestroyed()) return;
        picking = true;
        // Rendered before launching so both buttons are disabled while the picker is up.
        renderImport(importer.state().getValue());
        try {
            photoPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } catch (ActivityNotFoundException | SecurityException failure) {
            // If the picker cannot start, the flag and buttons are restored and a toast is shown.
            picking = false;
            renderImport(importer.state().getValue());
            Toast.makeText(this, R.string.home_editorial_import_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void renderImport(BackgroundImportModel.State state) {
        if (state == null || isFinishing() || isDestroyed()) return;
        // Buttons work only when no import is running and no picker is open; disabled buttons are
        // dimmed to 60% opacity.
        boolean enabled = !state.importing && !picking;
        for (int id : new int[]{R.id.BackgroundSelectImage, R.id.background_album_button}) {
            View action = findViewById(id);
            action.setEnabled(enabled);
            action.setAlpha(enabled ? 1f : .6f);
        }
        findViewById(R.id.background_import_progress).setVisibility(
                state.importing ? View.VISIBLE : View.GONE);
        if (state.error) {
            // Taking the error resets the model to idle, so the toast is not shown again after
            // recreation.
            importer.takeResult();
            Toast.makeText(this, R.string.background_editorial_import_failed, Toast.LENGTH_LONG).show();
        } else if (state.path != null) {
            // Ownership of the file moves to this page. A null or path-less result means it was
            // already taken, and nothing is started.
            BackgroundImportModel.State prepared = importer.takeResult();
            if (prepared == null || prepared.path == null) return;
            // Resize mode passes the rotation-corrected original size, and other modes pass the
            // capped layout size. A 6000x4000 photo gives 6000x4000 in resize mode and 4898x3265
            // otherwise.
            boolean originalCoordinate = editorCoordinate() == PhotoEditorModel.MODE_RESIZE;
            Intent intent = new Intent(this, ApplyActivity.class);
            intent.putExtra("bitmap", prepared.path);
            intent.putExtra("width",
                    originalCoordinate ? prepared.originalWidth : prepared.width);
            intent.putExtra("height",
                    originalCoordinate ? prepared.originalHeight : prepared.height);
            intent.putExtra("name", getString(originalCoordinate
                    ? R.string.editor_resize_original
                    : R.string.background_editorial_photo_name));
            intent.putExtra("coordinate", editorCoordinate());
            if (originalCoordinate) {
                intent.putExtra("editor_resize_requires_size", true);
            }
            startActivity(intent);
            // Finishing keeps Back from the editor from returning to this import page.
            finish();
        }
    }

    /**
     * Compared with the PhotoEditorModel constants to choose the mode, and also passed to
     * ApplyActivity as the coordinate extra.
     */
    protected abstract int editorCoordinate();

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PICKING_STATE, picking);
        outState.putBoolean(AUTO_OPEN_STATE, autoOpenPicker);
        super.onSaveInstanceState(outState);
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding; at a density of 2.75, 180 dp becomes 495 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
