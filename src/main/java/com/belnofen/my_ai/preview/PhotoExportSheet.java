/*
 * Runs the export step of the photo editor as a bottom sheet: export the photo alone or as a print
 * sheet on one of three paper sizes, watch preparation, then save or retry. Clicks never change
 * widgets directly; they call prepareExport or closeExport on the shared PhotoEditorModel, and
 * render() redraws every control from the model's phase, chosen print layout, prepared result and
 * cached previews. The sheet does not call render() itself. Each paper size gets a PaperRow
 * holding its matching layouts. A row's preview button opens a dialog for comparing templates
 * before one is applied through selectPaper.
 */
package com.belnofen.my_ai.preview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.dialog.AppDialog;
import com.belnofen.my_ai.utils.PhotoExporter;
import com.belnofen.my_ai.utils.PhotoRenderer;

import java.util.ArrayList;
import java.util.List;

final class PhotoExportSheet extends BottomSheetDialog {
    private final PhotoEditorModel model;
    private final CheckBox single;
    private final RadioButton noPrint;
    private final TextView status;
    private final View progress;
    private final Button save;
    private final Button cancel;
    /**
     * One row per paper size, in the order the constructor adds them; render() walks this list to
     * refresh each row.
     */
    private final List<PaperRow> papers = new ArrayList<>();
    /**
     * Non-null only while the preview dialog is open; showPreview checks it so a second dialog
     * cannot open on top.
     */
    private AlertDialog previewDialog;
    private ImageView previewImage;
    private TextView previewStatus;
    private TextView previewDetail;
    /**
     * Template shown in the preview dialog and applied by its positive button; while null,
     * renderPreview does nothing.
     */
    private PhotoRenderer.PrintLayout previewLayout;

    /**
     * onSave runs when the save button is pressed outside the EXPORT_ERROR phase.
     */
    PhotoExportSheet(Context context, PhotoEditorModel model, Runnable onSave) {
        super(context, R.style.HomeEditorialBottomSheet);
        this.model = model;
        setContentView(R.layout.editor_export_sheet);
        ((TextView) findViewById(R.id.editor_export_spec)).setText(model.name()
                + " · " + context.getString(R.string.editor_file_details,
                model.width(), model.height(), model.quality()));
        single = findViewById(R.id.editor_export_single);
        noPrint = findViewById(R.id.editor_export_no_print);
        status = findViewById(R.id.editor_export_status);
        progress = findViewById(R.id.editor_export_progress);
        save = findViewById(R.id.editor_export_save);
        cancel = findViewById(R.id.editor_export_cancel);
        // Toggling the checkbox re-prepares the export and keeps the current print layout.
        single.setOnClickListener(v -> model.prepareExport(single.isChecked(), model.printLayout()));
        // A null layout means no print sheet; selectPaper skips the call when nothing is selected
        // already.
        noPrint.setOnClickListener(v -> selectPaper(null));
        cancel.setOnClickListener(v -> model.closeExport());
        save.setOnClickListener(v -> {
            // In the error phase the save button acts as retry: it prepares the export again with
            // the same choices instead of saving.
            if (model.phase() == PhotoEditorModel.Phase.EXPORT_ERROR) {
                model.prepareExport(model.exportSingle(), model.printLayout());
            } else {
                onSave.run();
            }
        });
        // Back press or a tap outside closes the export in the model, as the cancel button does.
        setOnCancelListener(v -> model.closeExport());
        LinearLayout rows = findViewById(R.id.editor_export_paper_rows);
        addPaper(rows, PhotoRenderer.PrintPaper.FIVE_INCH,
                R.string.editor_export_paper_five, R.string.editor_export_paper_five_size);
        addPaper(rows, PhotoRenderer.PrintPaper.SIX_INCH,
                R.string.editor_export_paper_six, R.string.editor_export_paper_six_size);
        addPaper(rows, PhotoRenderer.PrintPaper.SEVEN_INCH,
                R.string.editor_export_paper_seven, R.string.editor_export_paper_seven_size);
        BottomSheetBehavior<FrameLayout> behavior = getBehavior();
        // Caps the sheet at 90% of screen height, e.g. 2160 px on a 2400 px display.
        behavior.setMaxHeight(Math.round(context.getResources()
                .getDisplayMetrics().heightPixels * 0.90f));
        // Skipping the collapsed state opens the sheet fully expanded, and a drag down dismisses
        // it rather than half-collapsing it.
        behavior.setSkipCollapsed(true);
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Builds one row for a paper size from the model layouts on that paper, keeping their order,
     * so the row's first layout is the first one the model lists.
     */
    private void addPaper(LinearLayout rows, PhotoRenderer.PrintPaper paper,
                          int title, int size) {
        List<PhotoRenderer.PrintLayout> layouts = new ArrayList<>();
        for (PhotoRenderer.PrintLayout layout : model.printLayouts()) {
            if (layout.paper == paper) layouts.add(layout);
        }
        View root = getLayoutInflater().inflate(R.layout.editor_export_paper, rows, false);
        PaperRow row = new PaperRow(root, layouts,
                getContext().getString(title), getContext().getString(size));
        ((TextView) root.findViewById(R.id.editor_export_paper_title))
                .setText(row.title);
        // Select and label act alike: they pick the current layout when it belongs to this paper,
        // otherwise the paper's first layout.
        row.select.setOnClickListener(v -> selectPaper(row.layoutFor(model.printLayout())));
        row.label.setOnClickListener(v -> selectPaper(row.layoutFor(model.printLayout())));
        row.preview.setContentDescription(getContext().getString(
                R.string.editor_export_preview_description, row.title));
        row.preview.setOnClickListener(v -> showPreview(row));
        // A paper with no layouts hides its preview button; render() shows it as unavailable.
        row.preview.setVisibility(layouts.isEmpty() ? View.GONE : View.VISIBLE);
        if (layouts.size() > 1) row.preview.setText(R.string.editor_export_template_title);
        papers.add(row);
        rows.addView(root);
    }

    /**
     * Identity check, so picking the layout already in force does not prepare the export again.
     */
    private void selectPaper(PhotoRenderer.PrintLayout layout) {
        if (model.printLayout() == layout) return;
        model.prepareExport(model.exportSingle(), layout);
    }

    /**
     * Redraws the whole sheet and any open preview dialog from the model, so it must run after
     * every model change.
     */
    void render() {
        PhotoEditorModel.Phase phase = model.phase();
        boolean saving = phase == PhotoEditorModel.Phase.SAVING;
        boolean choosingDestination = model.choosingDestination();
        // Busy covers saving and choosing a destination; while busy the sheet cannot be cancelled,
        // dragged or edited.
        boolean busy = saving || choosingDestination;
        // API 29 and up gets gallery wording for save and progress text, older versions get
        // document wording.
        boolean mediaStoreDestination = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        boolean preparing = phase == PhotoEditorModel.Phase.EXPORTING;
        boolean failure = phase == PhotoEditorModel.Phase.EXPORT_ERROR;
        PhotoRenderer.PrintLayout paperLayout = model.printLayout();
        setCancelable(!busy);
        setCanceledOnTouchOutside(!busy);
        BottomSheetBehavior<FrameLayout> behavior = getBehavior();
        behavior.setDraggable(!busy);
        single.setEnabled(!busy);
        single.setChecked(model.exportSingle());
        noPrint.setEnabled(!busy);
        noPrint.setChecked(paperLayout == null);
        cancel.setEnabled(!busy);
        for (PaperRow row : papers) {
            // For rows of other papers this falls back to their first layout, so every available
            // row still shows a copy count.
            PhotoRenderer.PrintLayout layout = row.layoutFor(paperLayout);
            boolean available = layout != null && !busy;
            boolean selected = layout != null && layout == paperLayout;
            // Three texts: unavailable when the paper has no layouts; size, template label and
            // count when this row is selected and has several templates; otherwise size and copy
            // count.
            String detail = layout == null
                    ? getContext().getString(R.string.editor_export_paper_unavailable,
                    row.size)
                    : selected && row.layouts.size() > 1
                    ? getContext().getString(R.string.editor_export_paper_selected_template,
                    row.size, getContext().getString(templateLabel(layout)), layout.count())
                    : getContext().getString(R.string.editor_export_paper_copies,
                    row.size, layout.count());
            row.detail.setText(detail);
            row.select.setContentDescription(row.title + "，" + detail);
            row.select.setChecked(selected);
            row.row.setSelected(selected);
            row.select.setEnabled(available);
            row.label.setEnabled(available);
            row.preview.setEnabled(available);
            Bitmap preview = model.printPreview(layout);
            // The drawable is rebuilt only when the model returns a different bitmap instance, not
            // on every render.
            if (preview != row.bitmap) {
                row.bitmap = preview;
                row.preview.setCompoundDrawables(null, thumbnail(preview), null, null);
            }
        }
        PhotoExporter.Prepared prepared = model.prepared();
        // Save is enabled only when not busy and either the export failed (retry) or it is ready
        // with a prepared result.
        save.setEnabled(!busy && (failure
                || phase == PhotoEditorModel.Phase.EXPORT_READY && prepared != null));
        save.setText(failure
                ? R.string.editor_export_retry
                : mediaStoreDestination
                        ? R.string.editor_save_gallery
                        : R.string.editor_save_document);
        int savingText = mediaStoreDestination
                ? R.string.editor_export_saving
                : R.string.editor_export_saving_document;
        progress.setVisibility(saving || preparing ? View.VISIBLE : View.GONE);
        progress.setContentDescription(getContext().getString(saving
                ? savingText : R.string.editor_export_preparing));
        // The ready summary, with photo count and short file size, appears only when idle with a
        // prepared result.
        if (!saving && !preparing && !failure && prepared != null) {
            status.setText(getContext().getString(R.string.editor_export_ready,
                    prepared.photos.size(),
                    Formatter.formatShortFileSize(getContext(), prepared.bytes())));
        } else {
            // Otherwise the status shows saving, preparing, the model's error text, or the prompt
            // to choose an output, in that order of precedence.
            status.setText(saving
                    ? savingText
                    : preparing
                            ? R.string.editor_export_preparing
                            : failure ? model.error() : R.string.editor_export_choose_output);
        }
        // Keeps an open preview dialog in step, so previews that finish loading later appear there
        // too.
        renderPreview();
    }

    /**
     * Scales the bitmap to fit a 56 x 34 dp box, keeping aspect ratio. Example: density 3 gives a
     * 168 x 102 px box; a 600 x 400 bitmap takes scale min(0.28, 0.255) = 0.255 and is drawn at
     * 153 x 102. A null bitmap returns null, which clears the row's top drawable.
     */
    private BitmapDrawable thumbnail(Bitmap bitmap) {
        if (bitmap == null) return null;
        float density = getContext().getResources().getDisplayMetrics().density;
        float scale = Math.min(56f * density / bitmap.getWidth(),
                34f * density / bitmap.getHeight());
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        drawable.setFilterBitmap(true);
        drawable.setBounds(0, 0, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale));
        return drawable;
    }

    private void showPreview(PaperRow row) {
        // Ignores taps while a dialog is open or when the paper has no layouts.
        if (previewDialog != null || row.layouts.isEmpty()) return;
        MaterialAlertDialogBuilder builder = AppDialog.builder(getContext());
        View preview = getLayoutInflater().cloneInContext(builder.getContext())
                .inflate(R.layout.editor_export_preview, null);
        previewImage = preview.findViewById(R.id.editor_export_preview_image);
        boolean multiple = row.layouts.size() > 1;
        boolean compactScreen = getContext().getResources()
                .getConfiguration().screenHeightDp <= 650;
        // Image height cap: 45% of screen height for a single template, else 34%, or 28% on
        // screens at most 650 dp tall, leaving room for the template buttons.
        float previewFraction = multiple ? compactScreen ? 0.28f : 0.34f : 0.45f;
        previewImage.setMaxHeight(Math.round(getContext().getResources()
                .getDisplayMetrics().heightPixels * previewFraction));
        previewStatus = preview.findViewById(R.id.editor_export_preview_status);
        previewDetail = preview.findViewById(R.id.editor_export_preview_detail);
        // The dialog opens on the current selection if it is on this paper, otherwise on the
        // paper's first layout; this needs the three preview views assigned above.
        setPreviewLayout(row, row.layoutFor(model.printLayout()));
        if (multiple) {
            RadioGroup templates = preview.findViewById(R.id.editor_export_preview_templates);
            templates.setVisibility(View.VISIBLE);
            float density = templates.getResources().getDisplayMetrics().density;
            int padding = Math.round(4f * density);
            // One equal-width, button-less option per template, with a margin before all but the
            // first; the option for the opening layout starts checked.
            for (PhotoRenderer.PrintLayout layout : row.layouts) {
                AppCompatRadioButton option = new AppCompatRadioButton(
                        templates.getContext());
                option.setId(View.generateViewId());
                option.setButtonDrawable(null);
                option.setBackgroundResource(R.drawable.tool_editorial_option);
                option.setGravity(Gravity.CENTER);
                option.setTextAppearance(R.style.AppDialog_Body);
                option.setText(templateLabel(layout));
                option.setMinWidth(0);
                option.setMinHeight(Math.round(48f * density));
                option.setPadding(padding, padding, padding, padding);
                // Tapping an option changes only the preview; the model's selection changes when
                // the positive button is pressed.
                option.setOnClickListener(v -> setPreviewLayout(row, layout));
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
                if (templates.getChildCount() > 0) {
                    params.setMarginStart(Math.round(6f * density));
                }
                templates.addView(option, params);
                if (layout == previewLayout) templates.check(option.getId());
            }
        }
        previewDialog = builder
                .setTitle(getContext().getString(
                        R.string.editor_export_preview_title, row.title))
                .setView(preview)
                .setNegativeButton(R.string.editor_back, null)
                .setPositiveButton(R.string.editor_export_use_print,
                        (dialog, which) -> selectPaper(previewLayout))
                .create();
        // Clearing every preview field lets a new dialog open and turns renderPreview into a
        // no-op.
        previewDialog.setOnDismissListener(dialog -> {
            previewDialog = null;
            previewLayout = null;
            previewImage = null;
            previewStatus = null;
            previewDetail = null;
        });
        previewDialog.show();
    }

    /**
     * Callable only while the dialog views exist; it updates the detail text and image
     * description, then redraws the image.
     */
    private void setPreviewLayout(PaperRow row, PhotoRenderer.PrintLayout layout) {
        previewLayout = layout;
        previewDetail.setText(getContext().getString(
                R.string.editor_export_preview_detail, layout.columns, layout.rows,
                layout.count(), layout.width, layout.height));
        previewImage.setContentDescription(getContext().getString(
                R.string.editor_export_preview_template_description,
                row.title, getContext().getString(templateLabel(layout))));
        renderPreview();
    }

    private void renderPreview() {
        PhotoRenderer.PrintLayout layout = previewLayout;
        if (layout == null) return;
        Bitmap preview = model.printPreview(layout);
        previewImage.setImageBitmap(preview);
        // Without a bitmap the image hides and the status says loading or unavailable, depending
        // on the model.
        previewImage.setVisibility(preview == null ? View.GONE : View.VISIBLE);
        previewStatus.setVisibility(preview == null ? View.VISIBLE : View.GONE);
        previewStatus.setText(model.printPreviewsLoading()
                ? R.string.editor_export_preview_loading
                : R.string.editor_export_preview_unavailable);
    }

    /**
     * Wide spacing takes precedence over orientation; a square layout (width equal to height)
     * counts as portrait.
     */
    private static int templateLabel(PhotoRenderer.PrintLayout layout) {
        if (layout.wideSpacing) return R.string.editor_export_template_wide;
        return layout.width > layout.height
                ? R.string.editor_export_template_landscape
                : R.string.editor_export_template_portrait;
    }

    @Override
    public void dismiss() {
        // Closes the preview dialog first so it does not outlive the sheet; its dismiss listener
        // then clears the preview fields.
        if (previewDialog != null) previewDialog.dismiss();
        super.dismiss();
    }

    private static final class PaperRow {
        final View row;
        final List<PhotoRenderer.PrintLayout> layouts;
        final String title;
        final String size;
        final RadioButton select;
        final View label;
        final Button preview;
        final TextView detail;
        /**
         * Last bitmap shown as this row's thumbnail, compared by identity in render().
         */
        Bitmap bitmap;

        PaperRow(View row, List<PhotoRenderer.PrintLayout> layouts,
                 String title, String size) {
            this.row = row;
            this.layouts = layouts;
            this.title = title;
            this.size = size;
            select = row.findViewById(R.id.editor_export_paper_select);
            label = row.findViewById(R.id.editor_export_paper_label);
            preview = row.findViewById(R.id.editor_export_paper_preview);
            detail = row.findViewById(R.id.editor_export_paper_detail);
        }

        /**
         * Returns null when the paper has no layouts, the given layout when this paper has it, and
         * otherwise the first layout, including when the given layout is null.
         */
        PhotoRenderer.PrintLayout layoutFor(PhotoRenderer.PrintLayout selected) {
            if (layouts.isEmpty()) return null;
            if (!layouts.contains(selected)) return layouts.get(0);
            return selected;
        }
    }
}
