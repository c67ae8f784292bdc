// Stand-in for ColorPickerDialogBuilder of QuadFlask's colorpicker 0.0.15 (not served here): builds an
// AlertDialog around a ColorPickerView and hands the chosen colour to the positive button's listener.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private int initialColor = Color.WHITE;
    private int density = 8;
    private boolean showEdit;
    private int editTextColor = Color.BLACK;
    private int positiveText;
    private ColorPickerClickListener positive;

    private ColorPickerDialogBuilder(AlertDialog.Builder builder) {
        this.builder = builder;
    }

    public static ColorPickerDialogBuilder with(Context context, int theme) {
        return new ColorPickerDialogBuilder(new AlertDialog.Builder(context, theme));
    }

    public ColorPickerDialogBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    /** The swatch grid has one arrangement for every wheel type. */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder showColorEdit(boolean show) {
        showEdit = show;
        return this;
    }

    public ColorPickerDialogBuilder setColorEditTextColor(int color) {
        editTextColor = color;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int text, ColorPickerClickListener listener) {
        positiveText = text;
        positive = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    public AlertDialog build() {
        ColorPickerView picker = new ColorPickerView(builder.getContext(), density, initialColor, showEdit, editTextColor);
        builder.setPositiveButton(positiveText, (dialog, which) -> positive.onClick(
                dialog, picker.getSelectedColor(), new Integer[]{picker.getSelectedColor()}));
        return builder.setView(picker).create();
    }
}
