/*
 * Runs a photo editing screen by reading its state from a PhotoEditorModel ViewModel and redrawing
 * whenever the model's updates LiveData fires. onCreate wires the fixed buttons to model calls and
 * passes the launch extras and saved state to model.configure. It then sets up one of three
 * layouts: the tabbed full editor, a single-tool screen, or the resize screen. Each update runs
 * renderUi, which refreshes the canvas, status text, waiting panel, tab selection and tool
 * controls, and finally the consent, export and saved dialogs according to the model's phase.
 * Export destination pickers hand the chosen Uri back to the model, and the clothing strip's
 * scroll offset survives recreation through the saved-instance Bundle.
 */
package com.belnofen.my_ai.preview;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.activity.SysWebActivity;
import com.belnofen.my_ai.dialog.AppDialog;
import com.belnofen.my_ai.entity.Resource;
import com.belnofen.my_ai.model.SizeCatalog;
import com.belnofen.my_ai.utils.PhotoExporter;
import com.belnofen.my_ai.view.ClothingThumbnailView;
import com.belnofen.my_ai.view.PhotoCanvasView;
import com.belnofen.my_ai.view.QualityRulerView;

import java.util.List;

public class ApplyActivity extends AppCompatActivity {
    /**
     * Bundle key for the clothing strip's horizontal scroll offset. onSaveInstanceState writes it
     * and onCreate reads it back.
     */
    private static final String CLOTHING_SCROLL_X = "editor_clothing_scroll_x";
    /*
     * Model tool value for each tab position: background, clothing, quality.
     */
    private static final int[] TOOLS = {
            PhotoEditorModel.TAB_BACKGROUND,
            PhotoEditorModel.TAB_CLOTHING,
            PhotoEditorModel.TAB_QUALITY
    };
    /**
     * View ids of the three quick-size buttons. Button i is filled from entry i of
     * SizeCatalog.quickResizeSizes(), so that list must hold at least this many entries.
     */
    private static final int[] RESIZE_PRESET_IDS = {
            R.id.editor_resize_one_inch,
            R.id.editor_resize_two_inch,
            R.id.editor_resize_small_two_inch
    };
    /**
     * Obtained through ViewModelProvider, so the same model outlives configuration changes while
     * the views and dialogs here are rebuilt.
     */
    private PhotoEditorModel model;
    private PhotoCanvasView canvas;
    private FrameLayout controls;
    private View waitingPanel;
    private TabLayout tabs;
    private HorizontalScrollView clothingScroll;
    private SeekBar qualitySlider;
    private TextView qualityValue;
    private TextView qualitySize;
    /**
     * Each dialog field also marks whether that dialog is showing. updateDialogs creates a dialog
     * only while its field is null, and the dismiss helpers set the field back to null.
     */
    private AlertDialog savedDialog;
    private AlertDialog consentDialog;
    private PhotoExportSheet exportSheet;
    /**
     * Card 0 is the "none" card, and card i+1 shows garment template i.
     */
    private ClothingCard[] clothingCards;
    /**
     * Keeps showPreviewWait from being posted more than once while a render is pending.
     */
    private boolean previewWaitScheduled;
    /**
     * Scroll offset still waiting to be applied to the clothing strip after its first layout. Zero
     * means nothing is pending.
     */
    private int restoredClothingScrollX;
    /**
     * Set only in resize mode by bindResizeControls. updateResizeControls indexes it in step with
     * RESIZE_PRESET_IDS.
     */
    private List<Resource> resizePresets;

    /**
     * updateWaitingPanel posts this after a short delay so that brief renders don't flash the
     * panel. It checks the conditions again when it runs, because the model may have moved on and
     * the Activity may be finishing or destroyed.
     */
    private final Runnable showPreviewWait = () -> {
        previewWaitScheduled = false;
        if (model != null
                && !isFinishing()
                && !isDestroyed()
                && model.phase() == PhotoEditorModel.Phase.READY
                && !model.ready()
                && !model.preparingBackground()) {
            showWaitingPanel(R.string.editor_wait_render_title, R.string.editor_wait_render_hint, false, false);
        }
    };
    /**
     * Garment index the cards were last bound for, starting at -1. clothingControls compares
     * against it so the strip scrolls only when the selection changes.
     */
    private int boundClothingIndex = -1;
    /*
     * Result launchers are registered up front, before the Activity starts.
     */
    private final ActivityResultLauncher<String> createPhoto = registerForActivityResult(
            new ActivityResultContracts.CreateDocument("image/jpeg"),
            uri -> model.onDestinationSelected(uri, false));

    /**
     * Opens a folder picker for exports with several photos. The tree Uri, or null when the user
     * backs out, goes to the model with true, the same flag savePhotos passes for multi-photo
     * exports.
     */
    private final ActivityResultLauncher<Uri> selectExportFolder = registerForActivityResult(
            new ActivityResultContracts.OpenDocumentTree(),
            uri -> model.onDestinationSelected(uri, true));

    /**
     * The theme is set before super.onCreate so the inflated layout uses it. The model is
     * configured from the launch extras (an empty Bundle when there are none) and any saved state
     * before the title and layout mode are chosen, because both read the model's coordinate.
     * Observing updates comes last, so renderUi first runs after every view and listener below is
     * bound.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_PhotoEditorial);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);
        // Clearing the translucent flag lets the status bar color set next take effect. The light
        // flags make the system bar icons dark against the paper color.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int paper = getColor(R.color.editorial_paper);
        getWindow().setStatusBarColor(paper);
        getWindow().setNavigationBarColor(paper);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        model = new ViewModelProvider(this).get(PhotoEditorModel.class);
        // Zero when there is no saved state, which means there is no scroll offset to restore.
        restoredClothingScrollX = savedInstanceState == null
                ? 0 : savedInstanceState.getInt(CLOTHING_SCROLL_X);
        canvas = findViewById(R.id.iv_input_image);
        controls = findViewById(R.id.editor_controls);
        // The layout's fixed height becomes the minimum height. buildControls can then return to
        // it after the quality tab switches the panel to wrap its content.
        controls.setMinimumHeight(controls.getLayoutParams().height);
        waitingPanel = findViewById(R.id.editor_status_panel);
        tabs = findViewById(R.id.tab_picture);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        toolbar.setNavigationContentDescription(R.string.editor_back);
        // Save only starts an export when the model allows it. renderUi also disables the button
        // from the same check.
        findViewById(R.id.save).setOnClickListener(view -> {
            if (model.canExport()) {
                model.prepareExport(true, null);
            }
        });
        findViewById(R.id.editor_retry).setOnClickListener(view -> model.start());
        findViewById(R.id.editor_original).setOnClickListener(view -> model.useOriginal());
        findViewById(R.id.editor_cancel_background).setOnClickListener(view -> model.cancelBackground());
        findViewById(R.id.editor_undo).setOnClickListener(view -> model.undo());
        findViewById(R.id.editor_redo).setOnClickListener(view -> model.redo());
        Bundle arguments = getIntent().getExtras();
        model.configure(arguments == null ? new Bundle() : arguments, savedInstanceState);
        toolbar.setTitle(editorTitle());
        // The full editor shows the three tool tabs. Otherwise the screen is tied to one tool, and
        // the tab strip and its divider are hidden.
        if (model.isFullEditor()) {
            bindTabs();
        } else {
            tabs.setVisibility(View.GONE);
            findViewById(R.id.editor_tab_divider).setVisibility(View.GONE);
        }
        // Resize mode replaces the tool panel with the size preset panel and has no undo or redo.
        // The compact tools scroller drops its weight so it only takes the height of its content.
        if (model.coordinate() == PhotoEditorModel.MODE_RESIZE) {
            controls.setVisibility(View.GONE);
            bindResizeControls();
            findViewById(R.id.editor_undo).setVisibility(View.GONE);
            findViewById(R.id.editor_redo).setVisibility(View.GONE);
            View toolsScroll = findViewById(R.id.editor_compact_tools_scroll);
            if (toolsScroll != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolsScroll.getLayoutParams();
                params.height = WRAP_CONTENT;
                params.weight = 0f;
                toolsScroll.setLayoutParams(params);
            }
        }
        model.updates().observe(this, value -> renderUi());
    }

    /**
     * Maps the model's coordinate to the toolbar title, and any other value gets the generic
     * editor title. Switch labels must be distinct constants, so the resize mode and the three tab
     * values never share a value.
     */
    private int editorTitle() {
        switch (model.coordinate()) {
            case PhotoEditorModel.TAB_BACKGROUND:
                return R.string.editor_background_title;
            case PhotoEditorModel.MODE_RESIZE:
                return R.string.home_editorial_size;
            case PhotoEditorModel.TAB_CLOTHING:
                return R.string.editor_clothing_title;
            case PhotoEditorModel.TAB_QUALITY:
                return R.string.editor_quality_title;
            default:
                return R.string.editor_title;
        }
    }

    /**
     * Builds one custom tab per tool, with the label and icon arrays indexed alongside TOOLS so
     * tab i selects TOOLS[i]. Tabs are added unselected and the listener is attached afterwards,
     * so building the strip sends nothing to the model; renderUi later selects the model's tab.
     */
    private void bindTabs() {
        int[] labels = {
                R.string.editor_background,
                R.string.editor_clothing,
                R.string.editor_quality
        };
        int[] icons = {
                R.drawable.editor_refined_drop,
                R.drawable.editor_refined_shirt,
                R.drawable.editor_refined_sparkle
        };
        for (int i = 0; i < labels.length; i++) {
            View item = getLayoutInflater().inflate(R.layout.editor_refined_tab, tabs, false);
            ((ImageView) item.findViewById(R.id.editor_tab_icon)).setImageResource(icons[i]);
            ((TextView) item.findViewById(R.id.editor_tab_label)).setText(labels[i]);
            tabs.addTab(tabs.newTab().setText(labels[i])
                    .setContentDescription(getString(labels[i])).setCustomView(item), false);
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Only a change of selection reaches the model, and reselecting the current tab
                // does nothing. Selections made by renderUi also pass through here with the tab
                // the model already holds.
                model.selectTab(TOOLS[tab.getPosition()]);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Resize-mode setup: the preset buttons, a fragment result listener for the full size picker,
     * and the button that opens that picker.
     */
    private void bindResizeControls() {
        View panel = findViewById(R.id.editor_resize_controls);
        panel.setVisibility(View.VISIBLE);
        resizePresets = SizeCatalog.quickResizeSizes();
        for (int i = 0; i < RESIZE_PRESET_IDS.length; i++) {
            // Each click lambda captures its own size, so a button always applies the preset
            // written on it.
            Resource size = resizePresets.get(i);
            TextView preset = findViewById(RESIZE_PRESET_IDS[i]);
            preset.setText(SizeCatalog.displayTitle(size));
            preset.setOnClickListener(view -> selectResizeSize(size));
        }
        FragmentManager fragments = getSupportFragmentManager();
        // Registered with this Activity as lifecycle owner, so a picker result is delivered once
        // the Activity is started, including after recreation. A null selection is ignored.
        fragments.setFragmentResultListener("resize_size_result", this, (key, result) -> {
            Resource selected = ResizeSizePicker.selectedSize(result);
            if (selected != null) {
                selectResizeSize(selected);
            }
        });
        findViewById(R.id.editor_resize_picker).setOnClickListener(view -> {
            // The picker is not opened when the model won't accept a size, or when state is
            // already saved, since showNow would throw then. It is also not opened when a picker
            // with this tag is already showing, so a double tap cannot stack two pickers.
            if (!model.canSelectResizeSize()
                    || fragments.isStateSaved()
                    || fragments.findFragmentByTag("resize_size_picker") != null) {
                return;
            }
            new ResizeSizePicker().showNow(fragments, "resize_size_picker");
        });
    }

    /**
     * The model returns false for a size it rejects. In that case the user only sees a short toast
     * and nothing else changes.
     */
    private void selectResizeSize(Resource size) {
        if (!model.selectResizeSize(size)) {
            Toast.makeText(this, R.string.editor_invalid_size, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs from renderUi in resize mode. All presets follow canSelectResizeSize for enabling, and
     * each one is marked selected when the model says it matches the current size.
     */
    private void updateResizeControls() {
        boolean enabled = model.canSelectResizeSize();
        setActionEnabled(R.id.editor_resize_picker, enabled);
        for (int i = 0; i < RESIZE_PRESET_IDS.length; i++) {
            setActionEnabled(RESIZE_PRESET_IDS[i], enabled);
            findViewById(RESIZE_PRESET_IDS[i]).setSelected(
                    model.matchesResizeSize(resizePresets.get(i)));
        }
    }

    /**
     * Single refresh path for every model update. It returns early for a finishing or destroyed
     * Activity, whose views and dialogs may already be gone.
     */
    private void renderUi() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        PhotoEditorModel.Phase phase = model.phase();
        boolean exportable = model.canExport();
        findViewById(R.id.save).setEnabled(exportable);
        showCanvas();
        setActionEnabled(R.id.editor_undo, model.canUndo());
        setActionEnabled(R.id.editor_redo, model.canRedo());
        ((TextView) findViewById(R.id.editor_specification)).setText(model.name());
        TextView preview = findViewById(R.id.editor_preview_state);
        boolean loading = phase == PhotoEditorModel.Phase.LOADING;
        boolean loadError = phase == PhotoEditorModel.Phase.ERROR;
        // READY while ready() is false means the photo is loaded but the current preview is still
        // being produced.
        boolean processing = phase == PhotoEditorModel.Phase.READY && !model.ready();
        boolean available = !loading && !loadError && !processing && model.preview() != null;
        // Priority order is load error, loading, processing, then the tool status when a preview
        // exists, and otherwise unavailable. For example, phase READY with ready() false gives
        // editor_preview_busy whether or not a preview exists.
        int state = loadError ? R.string.editor_wait_preview_error
                : loading ? R.string.editor_wait_preview_processing
                : processing ? R.string.editor_preview_busy
                : available ? editingStatus()
                : R.string.editor_preview_unavailable;
        // The text is set only when it differs, so repeated renders with the same status leave the
        // view alone.
        if (!TextUtils.equals(preview.getText(), getText(state))) {
            preview.setText(state);
        }
        // The check icon appears only for the plain ready status, and 0 clears it for every other
        // status.
        preview.setCompoundDrawablesRelativeWithIntrinsicBounds(
                state == R.string.editor_preview_ready ? R.drawable.editor_refined_check : 0, 0, 0, 0);
        updateWaitingPanel();
        // Moves the tab strip to the model's tab. In a single-tool screen the strip has no tabs,
        // so the loop never runs, and the position check avoids reselecting the current tab.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (TOOLS[i] == model.tab() && tabs.getSelectedTabPosition() != i) {
                tabs.selectTab(tabs.getTabAt(i));
                break;
            }
        }
        // Resize mode has no tool panel, so only the preset buttons are refreshed.
        if (model.coordinate() == PhotoEditorModel.MODE_RESIZE) {
            updateResizeControls();
        } else {
            buildControls();
        }
        // Dialogs are updated last, after the main views reflect the current phase.
        updateDialogs();
    }

    /**
     * Status text for a usable preview. Background preparation and a missing resize size come
     * before the tab messages. On the clothing tab, no garment gives the ready text and a chosen
     * garment gives the positioning feedback.
     */
    private int editingStatus() {
        if (model.preparingBackground()) {
            return R.string.editor_background_pending;
        }
        if (model.resizeRequiresSize()) {
            return R.string.editor_resize_select_hint;
        }
        switch (model.tab()) {
            case PhotoEditorModel.TAB_BACKGROUND:
                return model.hasAppliedBackground() ? R.string.editor_preview_ready : R.string.editor_background_original;
            case PhotoEditorModel.TAB_CLOTHING:
                return model.garment() == null ? R.string.editor_preview_ready : R.string.editor_clothing_position_feedback;
            case PhotoEditorModel.TAB_QUALITY:
                return R.string.editor_quality_export_feedback;
            default:
                return R.string.editor_preview_ready;
        }
    }

    /**
     * Maps the model's byte estimate to text. A positive count is formatted in short human units
     * and placed into the file-size template.
     */
    private CharSequence qualitySizeStatus() {
        long bytes = model.qualitySizeBytes();
        if (bytes == 0L) {
            return getText(R.string.editor_quality_size_calculating);
        }
        if (bytes < 0L) {
            /*
             * 0 means the size is still being calculated; a negative value
             * means it is unknown.
             */
            return getText(R.string.editor_quality_size_unavailable);
        }
        return getString(R.string.editor_quality_file_size,
                Formatter.formatShortFileSize(this, bytes));
    }

    /**
     * Disabled actions stay in place at 35% opacity instead of being hidden, so the bar keeps its
     * layout.
     */
    private void setActionEnabled(int id, boolean enabled) {
        View action = findViewById(id);
        action.setEnabled(enabled);
        action.setAlpha(enabled ? 1f : .35f);
    }

    /**
     * The clothing can be dragged only in the full editor or on the clothing-only screen, and
     * otherwise a null mover is passed. The canvas takes input only in READY with no background
     * consent pending.
     */
    private void showCanvas() {
        boolean movable = model.isFullEditor() || model.coordinate() == PhotoEditorModel.TAB_CLOTHING;
        canvas.show(model.preview(), model.width(), model.height(), model.garment(),
                model.clothing(), movable ? model::moveClothing : null);
        canvas.setEnabled(model.phase() == PhotoEditorModel.Phase.READY && !model.awaitingBackgroundConsent());
    }

    /**
     * A pending render whose panel is not yet visible is deferred by 180 ms rather than shown at
     * once. Every other outcome first cancels that deferred show, so a stale post can't reveal the
     * panel later. For example, if the preview becomes ready within 180 ms, the next render
     * removes the callback and hides the panel without it ever appearing.
     */
    private void updateWaitingPanel() {
        PhotoEditorModel.Phase phase = model.phase();
        boolean matting = model.preparingBackground();
        boolean readyWithoutPreview = phase == PhotoEditorModel.Phase.READY && !model.ready();
        // Once the panel is already visible, a pending render skips the delay and is refreshed
        // directly in the branch further down.
        if (readyWithoutPreview && !matting && waitingPanel.getVisibility() != View.VISIBLE) {
            if (!previewWaitScheduled) {
                previewWaitScheduled = true;
                waitingPanel.postDelayed(showPreviewWait, 180L);
            }
            return;
        }
        waitingPanel.removeCallbacks(showPreviewWait);
        previewWaitScheduled = false;
        // Background preparation takes precedence over the other states and is the only case with
        // a cancel button. The hint depends on whether the model reports the detecting stage.
        if (matting) {
            int title = model.backgroundStatus();
            showWaitingPanel(title, title == R.string.editor_detecting
                    ? R.string.editor_wait_detect_hint : R.string.editor_wait_matting_hint, false, true);
        } else if (phase == PhotoEditorModel.Phase.LOADING) {
            showWaitingPanel(R.string.editor_loading, R.string.editor_wait_read_hint, false, false);
        } else if (phase == PhotoEditorModel.Phase.ERROR) {
            // Errors show the retry action instead of a spinner, plus the use-original action when
            // the model allows it.
            showWaitingPanel(R.string.editor_wait_error_title, model.error(), true, false);
        } else if (readyWithoutPreview) {
            showWaitingPanel(R.string.editor_wait_render_title, R.string.editor_wait_render_hint, false, false);
        } else {
            waitingPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The spinner and the error icon are shown one at a time, and the retry and use-original
     * actions appear only for errors. cancelable controls the background cancel button.
     */
    private void showWaitingPanel(int title, int hint, boolean error, boolean cancelable) {
        ((TextView) findViewById(R.id.editor_status)).setText(title);
        ((TextView) findViewById(R.id.editor_status_hint)).setText(hint);
        findViewById(R.id.editor_progress).setVisibility(error ? View.GONE : View.VISIBLE);
        findViewById(R.id.editor_status_icon).setVisibility(error ? View.VISIBLE : View.GONE);
        findViewById(R.id.editor_retry).setVisibility(error ? View.VISIBLE : View.GONE);
        findViewById(R.id.editor_original).setVisibility(error && model.canUseOriginal() ? View.VISIBLE : View.GONE);
        findViewById(R.id.editor_cancel_background).setVisibility(cancelable ? View.VISIBLE : View.GONE);
        waitingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Refreshes the tool panel and dims it while the model isn't ready. The quality tab wraps its
     * content, and the other tools use the fixed minimum height taken in onCreate. Clothing keeps
     * one persistent strip, background controls are rebuilt on every render, and quality controls
     * are patched in place while they stay attached.
     */
    private void buildControls() {
        controls.setAlpha(model.ready() ? 1f : .5f);
        boolean quality = model.tab() == PhotoEditorModel.TAB_QUALITY;
        int desiredHeight = quality ? WRAP_CONTENT : controls.getMinimumHeight();
        ViewGroup.LayoutParams layout = controls.getLayoutParams();
        if (layout.height != desiredHeight) {
            layout.height = desiredHeight;
            controls.setLayoutParams(layout);
        }
        if (model.tab() == PhotoEditorModel.TAB_CLOTHING) {
            clothingControls();
            return;
        }
        // Quality views are reused only when they were built and are still in the hierarchy.
        // Otherwise the panel is cleared and the references are dropped so they never point at
        // detached views.
        boolean qualityReady = quality && qualitySlider != null && qualitySlider.getParent() != null;
        if (!qualityReady) {
            controls.removeAllViews();
            qualitySlider = null;
            qualityValue = null;
            qualitySize = null;
        }
        if (model.tab() == PhotoEditorModel.TAB_BACKGROUND) {
            backgroundControls();
        } else if (qualityReady) {
            // setProgress here reports fromUser as false, which the slider listener ignores, so
            // syncing the display never sends the value back to the model. Each text is written
            // only when it changes.
            int desiredQuality = model.displayedQuality();
            if (qualitySlider.getProgress() != desiredQuality) {
                qualitySlider.setProgress(desiredQuality);
            }
            String value = getString(R.string.editor_quality_percent, desiredQuality);
            if (!TextUtils.equals(qualityValue.getText(), value)) {
                qualityValue.setText(value);
            }
            CharSequence sizeText = qualitySizeStatus();
            if (!TextUtils.equals(qualitySize.getText(), sizeText)) {
                qualitySize.setText(sizeText);
            }
            qualitySlider.setEnabled(model.ready());
        } else {
            qualityControls();
        }
    }

    /**
     * Adds a centered, horizontally scrolling row that fills the controls area, and returns the
     * row for the caller to fill.
     */
    private LinearLayout horizontalControls() {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setFillViewport(true);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);
        row.setPadding(dp(4), dp(8), dp(4), dp(8));
        scroll.addView(row, new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        controls.addView(scroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return row;
    }

    /**
     * Swatch row with four fixed colors and a fifth custom entry. Its items stay disabled while
     * the model is busy or preparing a background, and the whole row is dimmed during preparation.
     */
    private void backgroundControls() {
        if (model.backgroundError() != 0) {
            backgroundErrorControls();
            return;
        }
        LinearLayout row = horizontalControls();
        boolean enabled = model.ready() && !model.preparingBackground();
        if (model.preparingBackground()) {
            row.setAlpha(.5f);
        }
        // The last entry is model.color(), so the custom chip always shows the current color.
        int[] colors = {0xff438edb, 0xffffffff, 0xfff20000, 0xff70a1db, model.color()};
        int[] labels = {R.string.editor_blue, R.string.editor_white, R.string.editor_red,
                R.string.editor_light_blue, R.string.editor_custom};
        boolean presetSelected = false;
        // presetSelected is true when the current color equals any of the four fixed colors. A
        // color of 0xffffffff matches index 1, so white gets the check and custom stays unmarked.
        // Any other color marks the custom chip, and nothing is marked before a background has
        // been applied.
        for (int i = 0; i < 4; i++) {
            presetSelected |= model.color() == colors[i];
        }
        for (int i = 0; i < colors.length; i++) {
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            TextView chip = text("", 20);
            boolean selected = model.hasAppliedBackground() && (i < 4
                    ? model.color() == colors[i] : !presetSelected);
            chip.setBackground(swatchShape(colors[i], selected));
            if (selected) {
                chip.setText("✓");
                // The white chip at index 1 gets a blue check so it stays visible, and the other
                // chips get a white one.
                chip.setTextColor(i == 1 ? getColor(R.color.editorial_blue) : Color.WHITE);
            }
            chip.setGravity(Gravity.CENTER);
            item.addView(chip, new LinearLayout.LayoutParams(dp(46), dp(46)));
            TextView label = text(getString(labels[i]), 12);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
            labelParams.topMargin = dp(8);
            item.addView(label, labelParams);
            item.setContentDescription(getString(labels[i]));
            item.setSelected(selected);
            item.setEnabled(enabled);
            item.setClickable(true);
            item.setFocusable(true);
            int index = i;
            // Readiness is checked again at click time, because the row was built from an earlier
            // render.
            item.setOnClickListener(view -> {
                if (model.ready() && !model.preparingBackground()) {
                    if (index < 4) {
                        model.selectColor(colors[index]);
                    } else {
                        showCustomColorPicker();
                    }
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(dp(66), MATCH_PARENT));
        }
    }

    /**
     * Custom color dialog that starts from the current color. The picked value is OR-ed with
     * 0xff000000 to force full opacity before it reaches the model; for example, 0x80336699
     * becomes 0xff336699.
     */
    private void showCustomColorPicker() {
        ColorPickerDialogBuilder.with(
                        AppDialog.context(this), R.style.ThemeOverlay_AppDialog)
                .setTitle(R.string.editor_custom_color)
                .initialColor(model.color())
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setPositiveButton(R.string.confirm, (dialog, color, colors) -> model.selectColor(0xff000000 | color))
                .setNegativeButton(R.string.cancel, null)
                .build()
                .show();
    }

    /**
     * Shown instead of the swatches when the model reports a nonzero background error, which is
     * used as a string resource id. Retry asks the model to run the background again, and the
     * other action passes the dismissal to the model.
     */
    private void backgroundErrorControls() {
        LinearLayout column = column();
        column.setGravity(Gravity.CENTER);
        TextView message = text(getString(model.backgroundError()), 13);
        message.setId(R.id.editor_background_status);
        message.setGravity(Gravity.CENTER);
        // The polite live region lets accessibility services announce the error text when it
        // appears or changes.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        column.addView(message, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        TextView retry = backgroundAction(R.string.editor_background_retry, view -> model.retryBackground());
        retry.setId(R.id.editor_background_action);
        actions.addView(retry);
        TextView choose = backgroundAction(R.string.editor_background_choose_color,
                view -> model.dismissBackgroundError());
        LinearLayout.LayoutParams handSelectParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        handSelectParams.setMarginStart(dp(8));
        actions.addView(choose, handSelectParams);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        actionsParams.topMargin = dp(4);
        column.addView(actions, actionsParams);
        controls.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Outlined text button with a 48dp minimum height as its touch target.
     */
    private TextView backgroundAction(int label, View.OnClickListener action) {
        TextView button = text(getString(label), 14);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(48));
        button.setPadding(dp(14), 0, dp(14), 0);
        button.setBackgroundResource(R.drawable.photo_editorial_outline_button);
        button.setFocusable(true);
        button.setOnClickListener(action);
        return button;
    }

    /**
     * The strip is built once and reused on later renders. When it isn't attached, whatever tool
     * was in the panel is cleared (the quality references included) before the strip is added
     * back.
     */
    private void clothingControls() {
        if (clothingScroll == null) {
            createClothingControls();
        }
        boolean attached = clothingScroll.getParent() == controls;
        if (!attached) {
            controls.removeAllViews();
            qualitySlider = null;
            qualityValue = null;
            qualitySize = null;
            controls.addView(clothingScroll, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        int selected = model.garmentIndex();
        for (ClothingCard card : clothingCards) {
            card.bind(card.index == selected);
        }
        /*
         * Bring a newly selected card into view; card 0 is the "none" entry.
         */
        if (attached && selected >= 0 && selected != boundClothingIndex) {
            // selected + 1 skips the none card, so garment 2 is card 3. Passing true scrolls the
            // strip to the card immediately, without animation; a selection of -1 never scrolls.
            View card = clothingCards[selected + 1];
            card.requestRectangleOnScreen(
                    new Rect(0, 0, card.getWidth(), card.getHeight()), true);
        }
        // Recorded even when no scroll happened, so a later render with the same selection leaves
        // the strip where the user put it.
        boundClothingIndex = selected;
    }

    /**
     * Creates the strip and all its cards once, with one card per garment template plus the none
     * card.
     */
    private void createClothingControls() {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setId(R.id.editor_clothing_scroll);
        /*
         * The scroll position is saved and restored by the Activity itself.
         */
        scroll.setSaveEnabled(false);
        scroll.setHorizontalScrollBarEnabled(true);
        scroll.setScrollbarFadingEnabled(false);
        scroll.setScrollBarSize(dp(2));
        scroll.setFillViewport(true);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(1), 0, dp(1), 0);
        scroll.addView(row, new ViewGroup.LayoutParams(WRAP_CONTENT, MATCH_PARENT));
        clothingScroll = scroll;
        clothingCards = new ClothingCard[ClothingTemplate.count() + 1];
        clothingCards[0] = new ClothingCard(-1, R.id.editor_clothing_none, R.string.editor_remove_clothing);
        for (int index = 0; index < ClothingTemplate.count(); index++) {
            ClothingTemplate template = ClothingTemplate.at(index);
            clothingCards[index + 1] = new ClothingCard(index, template.viewId, template.labelId);
        }
        for (ClothingCard card : clothingCards) {
            // Each card is 72dp wide with weight 1. Together with fillViewport this lets the cards
            // share any spare width when they don't fill the strip.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(72), dp(84), 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            row.addView(card, params);
        }
        // A listener is added only when a nonzero offset was restored.
        if (restoredClothingScrollX > 0) {
            /*
             * Apply the saved scroll position once, after the first layout.
             */
            scroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right,
                                           int bottom, int oldLeft, int oldTop,
                                           int oldRight, int oldBottom) {
                    // The listener removes itself first, so the restore runs exactly once.
                    // Clearing the pending value afterwards lets onSaveInstanceState read the live
                    // scroll offset.
                    scroll.removeOnLayoutChangeListener(this);
                    scroll.scrollTo(restoredClothingScrollX, 0);
                    restoredClothingScrollX = 0;
                }
            });
        }
    }

    /**
     * One selectable card in the clothing strip. Index -1 is the none card, which shows a fixed
     * icon instead of a garment thumbnail, and a click passes the card's index to
     * model.selectGarment, -1 included.
     */
    private final class ClothingCard extends LinearLayout {
        final int index;
        private final ClothingThumbnailView thumbnail;
        private final ImageView check;
        private final TextView label;

        ClothingCard(int index, int id, int text) {
            super(ApplyActivity.this);
            this.index = index;
            setId(id);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            setPadding(dp(5), dp(6), dp(5), dp(6));
            setBackgroundResource(R.drawable.editor_clothing_card_bg);
            FrameLayout imageHost = new FrameLayout(getContext());
            /*
             * The card's own description and selection state speak for its children.
             */
            imageHost.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            // Only garment cards get a thumbnail. The none card leaves the field null, which bind
            // checks before use.
            if (index < 0) {
                thumbnail = null;
                ImageView none = new ImageView(getContext());
                none.setImageResource(R.drawable.editor_clothing_none);
                imageHost.addView(none, new FrameLayout.LayoutParams(dp(28), dp(28), Gravity.CENTER));
            } else {
                thumbnail = new ClothingThumbnailView(getContext());
                thumbnail.setId(R.id.editor_clothing_thumbnail);
                imageHost.addView(thumbnail, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            }
            // Check badge in the top end corner, hidden until bind marks the card selected.
            check = new ImageView(getContext());
            check.setImageResource(R.drawable.editor_clothing_selected);
            imageHost.addView(check, new FrameLayout.LayoutParams(dp(13), dp(13), Gravity.END | Gravity.TOP));
            addView(imageHost, new LinearLayout.LayoutParams(MATCH_PARENT, dp(42)));
            String name = getString(text);
            label = text(name, 12);
            label.setGravity(Gravity.CENTER);
            label.setIncludeFontPadding(false);
            label.setMaxLines(1);
            label.setEllipsize(TextUtils.TruncateAt.END);
            // Hidden from accessibility because the card's content description already carries the
            // same name.
            label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(18));
            labelParams.topMargin = dp(4);
            addView(label, labelParams);
            setContentDescription(name);
            setFocusable(true);
            setOnClickListener(view -> model.selectGarment(index));
        }

        /**
         * Called on every clothing render. It refreshes the selection mark, the enabled state from
         * the model's readiness, the label color and, for garment cards, the thumbnail from the
         * model's garment at this index.
         */
        void bind(boolean selected) {
            setSelected(selected);
            setEnabled(model.ready());
            check.setVisibility(selected ? View.VISIBLE : View.GONE);
            label.setTextColor(getColor(selected ? R.color.editor_refined_accent : R.color.editorial_ink));
            if (thumbnail != null) {
                thumbnail.setGarment(model.garment(index));
            }
        }
    }

    /**
     * Builds the quality panel: a header with the heading, the file-size status and a percent
     * badge, then the ruler slider. The slider, percent and size views are kept in fields so
     * buildControls can patch them on later renders.
     */
    private void qualityControls() {
        LinearLayout container = column();
        container.setBackgroundResource(R.drawable.tool_editorial_canvas);
        container.setPadding(dp(10), dp(6), dp(10), dp(3));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout label = column();
        TextView heading = text(getString(R.string.editor_quality_heading), 17);
        heading.setTypeface(getResources().getFont(R.font.app_page_serif));
        heading.setIncludeFontPadding(false);
        label.addView(heading);
        TextView size = text(qualitySizeStatus().toString(), 12);
        size.setId(R.id.editor_quality_size);
        size.setIncludeFontPadding(false);
        size.setTextColor(getColor(R.color.tool_editorial_muted));
        size.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        sizeParams.topMargin = dp(3);
        label.addView(size, sizeParams);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        headingParams.setMarginEnd(dp(8));
        header.addView(label, headingParams);
        TextView value = text(getString(R.string.editor_quality_percent, model.displayedQuality()), 16);
        value.setIncludeFontPadding(false);
        value.setGravity(Gravity.CENTER);
        value.setPadding(dp(9), dp(3), dp(9), dp(3));
        value.setTextColor(getColor(R.color.tool_editorial_accent));
        value.setBackgroundResource(R.drawable.tool_editorial_option_selected);
        header.addView(value, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        container.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        /*
         * While dragging only a preview is requested; the quality is committed
         * when the touch ends or on non-drag changes.
         */
        qualitySlider = new QualityRulerView(this);
        qualityValue = value;
        qualitySize = size;
        qualitySlider.setId(R.id.editor_quality_slider);
        // Saving is off because every build sets the slider from the model's displayedQuality.
        qualitySlider.setSaveEnabled(false);
        // The ruler spans 30 to 100, and SeekBar clamps any progress outside that range.
        qualitySlider.setMin(30);
        qualitySlider.setMax(100);
        qualitySlider.setProgress(model.displayedQuality());
        qualitySlider.setEnabled(model.ready());
        qualitySlider.setContentDescription(getString(R.string.editor_quality));
        qualitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private boolean trackingTouch;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code, as buildControls does, is ignored.
                if (!fromUser) {
                    return;
                }
                // During a touch each step only previews the quality. For example, dragging from
                // 80 to 60 sends previewQuality for each step, then onStopTrackingTouch commits 60
                // with setQuality. Changes that arrive outside a touch, such as key presses, are
                // committed at once.
                if (trackingTouch) {
                    model.previewQuality(progress);
                } else {
                    model.setQuality(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                trackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                trackingTouch = false;
                model.setQuality(seekBar.getProgress());
            }
        });
        container.addView(qualitySlider, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL);
        controls.addView(container, params);
    }

    /**
     * The consent dialog is created once while the model is ready and awaiting consent, and
     * dismissed in any other state. EXPORTED swaps the export sheet for the saved dialog. The four
     * export phases keep one sheet alive and re-render it, and any other phase closes both.
     */
    private void updateDialogs() {
        if (model.ready() && model.awaitingBackgroundConsent()) {
            if (consentDialog == null) {
                showConsentDialog();
            }
        } else {
            dismissConsentDialog();
        }
        PhotoEditorModel.Phase phase = model.phase();
        if (phase == PhotoEditorModel.Phase.EXPORTED) {
            dismissExportSheet();
            if (savedDialog == null) {
                showSaved();
            }
        } else if (phase == PhotoEditorModel.Phase.EXPORTING
                || phase == PhotoEditorModel.Phase.EXPORT_READY
                || phase == PhotoEditorModel.Phase.SAVING
                || phase == PhotoEditorModel.Phase.EXPORT_ERROR) {
            if (exportSheet == null) {
                // The sheet is created only once per export, with savePhotos as its save action,
                // and is rendered before it is first shown.
                exportSheet = new PhotoExportSheet(this, model, this::savePhotos);
                exportSheet.render();
                exportSheet.show();
            } else {
                exportSheet.render();
            }
        } else {
            dismissExportSheet();
            dismissSavedDialog();
        }
    }

    /**
     * Builds the cloud consent dialog. The policy name inside the hint becomes a tappable link
     * that opens the in-app web page. Decline and cancel both go to declineCloudConsent, grant
     * goes to the model, and touches outside the dialog don't close it.
     */
    private void showConsentDialog() {
        MaterialAlertDialogBuilder builder = AppDialog.builder(this);
        View content = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.editor_cloud_consent_dialog, null);
        TextView hint = content.findViewById(R.id.editor_cloud_consent_hint);
        String policy = getString(R.string.home_dialog_privacy_policy);
        String fullText = getString(R.string.editor_cloud_consent_hint, policy);
        SpannableString text = new SpannableString(fullText);
        // The span covers the policy name wherever the translated template places it.
        int policyIndex = fullText.indexOf(policy);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ApplyActivity.this, SysWebActivity.class);
                intent.putExtra("title", policy);
                intent.putExtra("url", "https://policy.example/privacy.html");
                startActivity(intent);
            }
        }, policyIndex, policyIndex + policy.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hint.setText(text);
        // LinkMovementMethod is what lets the clickable span receive taps.
        hint.setMovementMethod(LinkMovementMethod.getInstance());
        content.findViewById(R.id.editor_cloud_consent_decline)
                .setOnClickListener(view -> declineCloudConsent());
        content.findViewById(R.id.editor_cloud_consent_grant)
                .setOnClickListener(view -> model.grantBackgroundConsent());
        // Cancelling, for example with back, is treated the same as tapping decline.
        consentDialog = builder.setView(content)
                .setOnCancelListener(dialog -> declineCloudConsent())
                .create();
        consentDialog.setCanceledOnTouchOutside(false);
        consentDialog.show();
    }

    /**
     * Declining closes the editor: the Activity finishes, the dialog is dismissed, and the model
     * is told consent was refused.
     */
    private void declineCloudConsent() {
        finish();
        dismissConsentDialog();
        model.declineBackgroundConsent();
    }

    /**
     * Does nothing when no dialog is showing. Clearing the field lets updateDialogs create a new
     * one later.
     */
    private void dismissConsentDialog() {
        if (consentDialog == null) {
            return;
        }
        consentDialog.dismiss();
        consentDialog = null;
    }

    /**
     * On Android 10 and later the model saves the export directly. Earlier versions ask the model
     * for the prepared photos and let the user choose where to save, and a null result ends the
     * save. More than one photo opens the folder picker, and a single photo opens a
     * create-document picker with its file name suggested.
     */
    private void savePhotos() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            model.saveExport();
            return;
        }
        PhotoExporter.Prepared prepared = model.chooseDestination();
        if (prepared == null) {
            return;
        }
        boolean multiple = prepared.photos.size() > 1;
        try {
            if (multiple) {
                selectExportFolder.launch(null);
            } else {
                createPhoto.launch(prepared.photos.get(0).file.getName());
            }
        } catch (ActivityNotFoundException | SecurityException unavailable) {
            model.onDestinationSelected(null, multiple);
            Toast.makeText(this, R.string.editor_destination_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds one line per saved photo from its width, height and file size, using the sheet or
     * single template depending on its print flag; Android 10 and later add the album location.
     * trim drops the trailing newline. Both buttons close the export, and view opens the first
     * saved Uri with read permission granted.
     */
    private void showSaved() {
        List<PhotoExporter.Saved> saved = model.saved();
        StringBuilder message = new StringBuilder();
        for (PhotoExporter.Saved item : saved) {
            message.append(getString(item.print ? R.string.editor_sheet_details : R.string.editor_single_details,
                    item.width, item.height, Formatter.formatShortFileSize(this, item.bytes))).append("\n");
        }
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            message.append("\n").append(getString(R.string.editor_album_location));
        }
        savedDialog = AppDialog.builder(this)
                .setTitle(scoped ? R.string.editor_saved : R.string.editor_saved_document)
                .setMessage(message.toString().trim())
                .setNegativeButton(R.string.editor_continue, (dialog, which) -> model.closeExport())
                .setPositiveButton(R.string.editor_view_saved, (dialog, which) -> {
                    model.closeExport();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW)
                                .setDataAndType(saved.get(0).uri, "image/jpeg")
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                    } catch (ActivityNotFoundException unavailable) {
                        Toast.makeText(this, scoped
                                ? R.string.editor_view_unavailable
                                : R.string.editor_view_document_unavailable, Toast.LENGTH_LONG).show();
                    }
                })
                .create();
        /*
         * Cancelling the dialog closes the export like the buttons do.
         */
        savedDialog.setOnCancelListener(dialog -> model.closeExport());
        savedDialog.show();
    }

    /**
     * The cancel listener is cleared and the field reset, so the next export phase builds a fresh
     * sheet.
     */
    private void dismissExportSheet() {
        if (exportSheet == null) {
            return;
        }
        exportSheet.setOnCancelListener(null);
        exportSheet.dismiss();
        exportSheet = null;
    }

    /**
     * Detaches the cancel listener so this dialog can no longer call closeExport, then clears the
     * field for the next export.
     */
    private void dismissSavedDialog() {
        if (savedDialog == null) {
            return;
        }
        savedDialog.setOnCancelListener(null);
        savedDialog.dismiss();
        savedDialog = null;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * TextView.setTextSize with a plain number uses sp units, so size follows the user's font
     * scale.
     */
    private TextView text(String value, int size) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(getColor(R.color.editorial_ink));
        return text;
    }

    /**
     * A 50dp corner radius on a 46dp chip draws a circle. Selected chips get a 2dp blue stroke,
     * the others 1dp light blue.
     */
    private GradientDrawable swatchShape(int color, boolean selected) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(50));
        shape.setStroke(dp(selected ? 2 : 1), getColor(selected ? R.color.editorial_blue : R.color.editorial_blue_light));
        return shape;
    }

    /**
     * Converts dp to pixels with rounding. At density 2.75, dp(46) gives 126.5, which rounds to
     * 127.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * A restore offset not yet applied is saved in place of the live scroll, because the strip may
     * exist without having been laid out. When the strip was never built, the pending value,
     * usually 0, is saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        model.saveState(outState);
        int scrollX = restoredClothingScrollX;
        if (scrollX == 0 && clothingScroll != null) {
            scrollX = clothingScroll.getScrollX();
        }
        outState.putInt(CLOTHING_SCROLL_X, scrollX);
        super.onSaveInstanceState(outState);
    }

    /**
     * Dismisses every dialog this screen owns and cancels the delayed wait-panel post. The camera
     * capture is discarded only when the Activity is finishing for good, and the quality preview
     * is cleared only on a configuration change, since the model survives it. The canvas is then
     * released.
     */
    @Override
    protected void onDestroy() {
        dismissConsentDialog();
        dismissExportSheet();
        dismissSavedDialog();
        waitingPanel.removeCallbacks(showPreviewWait);
        if (isFinishing()) {
            model.discardCameraCapture();
        }
        if (isChangingConfigurations()) {
            model.clearQualityPreview();
        }
        canvas.release();
        super.onDestroy();
    }
}
