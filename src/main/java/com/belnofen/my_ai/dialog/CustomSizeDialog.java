/*
 * Collects a custom size (name, width, height) in a dialog themed through AppDialog.builder,
 * checks it inside the dialog, and sends it to the parent FragmentManager under RESULT_KEY. The
 * lifecycle steps depend on one another: onCreateDialog inflates the form and restores any draft,
 * onStart runs once the dialog is showing and points the positive button and the height field's
 * Done key at submit, and onSaveInstanceState stores the draft text. submit sets or clears an
 * error on each TextInputLayout, stops at the first bad field, then asks PhotoRenderer.supports
 * before packing the Bundle and dismissing. Because the positive button's default handler is
 * replaced, a failed check keeps the dialog open.
 */
package com.belnofen.my_ai.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.utils.PhotoRenderer;

/**
 * 「自定义规格」编辑弹窗：名称、宽度、高度三个字段，可滚动；提交时在弹窗内完成校验，
 * 只有通过校验才把结果回传给上层。
 *
 * <p>校验口径：名称非空、宽/高为 1～8192 的正整数，且 {@link PhotoRenderer#supports} 认可该尺寸。
 *
 * <p>通过 {@code getParentFragmentManager().setFragmentResult} 回传 (name, width, height)。
 */
public final class CustomSizeDialog extends DialogFragment {

    /** FragmentResult key。 */
    public static final String RESULT_KEY = "custom_size_result";
    /** 三个字段在结果 Bundle 中的键名。 */
    public static final String NAME = "name";
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";

    /** 显示本弹窗时使用的 tag。 */
    public static final String TAG = "custom_size_dialog";

    /** 草稿键：三个字段的暂存值，由 onSaveInstanceState 保存。 */
    private static final String DRAFT_NAME = "draft_name";
    /**
     * Draft values are saved as strings; getString on a missing key returns null, and
     * setText(null) shows an empty field.
     */
    private static final String DRAFT_WIDTH = "draft_width";
    private static final String DRAFT_HEIGHT = "draft_height";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Shared builder so this dialog matches the app's other dialogs, and the form is inflated
        // with its themed context.
        MaterialAlertDialogBuilder builder = AppDialog.builder(requireContext());
        @SuppressLint("InflateParams") View form = LayoutInflater.from(builder.getContext())
                .inflate(R.layout.size_editorial_custom_dialog, null);
        if (savedInstanceState == null) {
            // 首次出现时让表单请求焦点。
            form.requestFocus();
        } else {
            // 重建时恢复用户在三字段里打到一半的草稿（onSaveInstanceState 已存）。
            ((EditText) form.findViewById(R.id.certificate_title))
                    .setText(savedInstanceState.getString(DRAFT_NAME));
            ((EditText) form.findViewById(R.id.certificate_width))
                    .setText(savedInstanceState.getString(DRAFT_WIDTH));
            ((EditText) form.findViewById(R.id.certificate_height))
                    .setText(savedInstanceState.getString(DRAFT_HEIGHT));
        }
        // With a null listener the negative button still dismisses by default. The positive
        // button's null listener is replaced in onStart.
        AlertDialog dialog = builder.setTitle(R.string.size_editorial_add_title)
                .setView(form)
                // 提交（保存）走 onStart 中设置的点击监听——校验不通过时弹窗不能关闭。
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.size_editorial_save, null)
                .create();
        // 初始不弹出软键盘；键盘出现时调整弹窗大小。
        Window window = dialog.getWindow();
        // getWindow can return null, so the soft-input flags are applied only when a window
        // exists.
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Dialog 此刻已 show，按钮可取到；在这里替换点击监听，才能拦住验证失败时的自动 dismiss。
        AlertDialog dialog = (AlertDialog) requireDialog();
        // The layout must contain this scroll view. submit and the editor listener look up every
        // field through it.
        View form = dialog.findViewById(R.id.size_custom_form_scroll);
        Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // onStart can run again, for example on returning to the foreground, and each run simply
        // reassigns the same listeners.
        positive.setOnClickListener(v -> submit(form));
        // 在高度框按软键盘「完成」时也提交表单。
        ((EditText) form.findViewById(R.id.certificate_height)).setOnEditorActionListener(
                (tv, actionId, event) -> {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        submit(form);
                        // Returning true consumes Done so the keyboard's default action does not
                        // also run; other actions return false and keep their default handling.
                        return true;
                    }
                    return false;
                });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // 配置变更时保存三个字段的暂存值，恢复时 onCreateDialog 读回。
        Dialog dialog = getDialog();
        // getDialog can be null, for example before the dialog exists; nothing is saved then, and
        // a restore shows empty fields.
        View form = dialog == null ? null : dialog.findViewById(R.id.size_custom_form_scroll);
        if (form == null) return;
        outState.putString(DRAFT_NAME,
                ((EditText) form.findViewById(R.id.certificate_title)).getText().toString());
        outState.putString(DRAFT_WIDTH,
                ((EditText) form.findViewById(R.id.certificate_width)).getText().toString());
        outState.putString(DRAFT_HEIGHT,
                ((EditText) form.findViewById(R.id.certificate_height)).getText().toString());
    }

    /**
     * 在弹窗内完成校验：在每个字段的 {@link TextInputLayout} 上就地报错，焦点落到出错的输入框，
     * 提交失败时弹窗不关；通过则把 (name, w, h) 打包成 Bundle、{@code setFragmentResult} 回传，
     * 然后 dismiss 自己。
     */
    private void submit(View form) {
        TextInputLayout nameLayout = form.findViewById(R.id.size_custom_name_field);
        TextInputLayout widthLayout = form.findViewById(R.id.size_custom_width_field);
        TextInputLayout heightLayout = form.findViewById(R.id.size_custom_height_field);
        EditText titleInput = form.findViewById(R.id.certificate_title);
        EditText widthInput = form.findViewById(R.id.certificate_width);
        EditText heightInput = form.findViewById(R.id.certificate_height);

        // Trimmed, so a whitespace-only name counts as empty.
        String title = titleInput.getText().toString().trim();
        int w = parseDim(widthInput);
        int h = parseDim(heightInput);

        // 逐字段清掉旧错误，再就地报错——用户先改输入再提交时不会看到上一次失败的残影。
        nameLayout.setError(title.isEmpty()
                ? getString(R.string.size_editorial_name_required) : null);
        // The message is formatted with MAX_EDGE, so the text follows the constant.
        String dimError = getString(R.string.size_custom_dialog_range_error,
                PhotoRenderer.MAX_EDGE);
        // All three errors are set or cleared before any early return, so every bad field shows
        // its message at once while focus goes only to the first.
        widthLayout.setError(w == 0 ? dimError : null);
        heightLayout.setError(h == 0 ? dimError : null);

        // Focus order on failure is name, then width, then height.
        if (title.isEmpty()) { titleInput.requestFocus(); return; }
        if (w == 0) { widthInput.requestFocus(); return; }
        if (h == 0) { heightInput.requestFocus(); return; }
        // Runs only after both dimensions parsed; the area error is shown on the height field.
        if (!PhotoRenderer.supports(w, h)) {
            heightLayout.setError(getString(R.string.size_custom_dialog_area_error,
                    1600L));
            heightInput.requestFocus();
            return;
        }

        Bundle result = new Bundle();
        result.putString(NAME, title);
        result.putInt(WIDTH, w);
        result.putInt(HEIGHT, h);
        // The result is sent before dismiss, under RESULT_KEY, to whatever listener the parent
        // manager holds for that key.
        getParentFragmentManager().setFragmentResult(RESULT_KEY, result);
        dismiss();
    }

    /** 解析宽/高：只接受 1～8192 的整数，否则返回 0 表示「需报错」。 */
    private static int parseDim(EditText edit) {
        try {
            // The text is trimmed before parsing, so " 300 " gives 300; "", "abc", "1.5", "0",
            // "-5" and values above MAX_EDGE all give 0.
            int v = Integer.parseInt(edit.getText().toString().trim());
            if (v > 0 && v <= PhotoRenderer.MAX_EDGE) return v;
        } catch (NumberFormatException ignored) {
        }
        // 0 works as the error sentinel because every accepted value is at least 1.
        return 0;
    }
}
