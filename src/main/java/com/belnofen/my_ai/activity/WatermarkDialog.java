/*
 * Builds the two watermark dialogs. One takes text and refuses a blank entry while keeping the
 * dialog open; the other lets the user choose a colour on a wheel or type it, passing the choice
 * to the given listener on confirm.
 */
package com.belnofen.my_ai.activity;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belnofen.my_ai.R;
import com.belnofen.my_ai.dialog.AppDialog;

import java.util.function.Consumer;

/** Dialogs for editing the watermark text and colour. */
final class WatermarkDialog {
    /**
     * Holds only static helpers, so it has no instances.
     */
    private WatermarkDialog() {}

    static void showText(Activity activity, CharSequence initialText, Consumer<String> onConfirmed) {
        LayoutInflater inflater = LayoutInflater.from(AppDialog.context(activity));
        View content = inflater.inflate(R.layout.dialog_edit, null);
        TextInputLayout inputLayout = content.findViewById(R.id.textInputLayout);
        TextInputEditText input = content.findViewById(R.id.editText);
        input.setText(initialText);
        input.selectAll();
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Removes the blank-text error as soon as the user edits the field.
                inputLayout.setError(null);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        // The positive listener is null here and replaced after show, so an invalid entry does not
        // close the dialog the way the default button handler would.
        AlertDialog dialog = AppDialog.builder(activity)
                .setTitle(R.string.tool_watermark_dialog_text_title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, null)
                .create();
        input.requestFocus();
        Window window = dialog.getWindow();
        if (window != null) {
            // Opens the keyboard with the dialog and resizes the window so the field stays
            // visible.
            window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        dialog.show();
        // AlertDialog creates its buttons during show, so getButton works only after this point.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            Editable text = input.getText();
            String value = text == null ? "" : text.toString();
            // Whitespace-only text is refused, but accepted text is passed on untrimmed, so " logo
            // " arrives as " logo ".
            if (value.trim().isEmpty()) {
                inputLayout.setError(activity.getText(R.string.tool_watermark_dialog_text_hint));
                return;
            }
            // The dialog is dismissed before the callback, so the callback may open another
            // dialog.
            dialog.dismiss();
            onConfirmed.accept(value);
        });
    }

    static void showColor(Activity activity, int initialColor, ColorPickerClickListener listener) {
        // Cancel only closes the picker, and confirm passes the chosen colour to the listener.
        ColorPickerDialogBuilder.with(AppDialog.context(activity), R.style.ThemeOverlay_AppDialog)
                .setTitle(R.string.tool_watermark_dialog_color_title)
                .initialColor(initialColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, listener)
                .showColorEdit(true)
                .setColorEditTextColor(activity.getColor(R.color.editorial_ink))
                .build()
                .show();
    }
}
