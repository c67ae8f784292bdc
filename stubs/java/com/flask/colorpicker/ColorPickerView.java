// Stand-in for ColorPickerView of QuadFlask's colorpicker 0.0.15 (com.github.QuadFlask:colorpicker), which no
// registry here serves: a grid of swatches (density hues in five shades, and a grey row) under a preview of
// the chosen colour, with an optional hex field. Written from this app's callers.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.view.View;

import java.util.Locale;

public class ColorPickerView extends LinearLayout {
    /**
     * Only FLOWER exists here, and no code in this view reads it; the library's enum also has
     * CIRCLE.
     */
    public enum WHEEL_TYPE { FLOWER }

    private static final float[][] SHADES = {{0.3f, 1}, {0.6f, 1}, {1, 1}, {1, 0.7f}, {1, 0.4f}};
    private final View preview = new View(getContext());
    private EditText edit;
    private int selected;

    public ColorPickerView(Context context, int density, int initialColor, boolean showEdit, int editTextColor) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(dp(20), dp(8), dp(20), 0);
        addView(preview, new LayoutParams(LayoutParams.MATCH_PARENT, dp(32)));
        for (int row = 0; row <= SHADES.length; row++) {
            LinearLayout line = new LinearLayout(context);
            for (int i = 0; i < density; i++) {
                int color = row < SHADES.length
                        ? Color.HSVToColor(new float[]{360f * i / density, SHADES[row][0], SHADES[row][1]})
                        : Color.HSVToColor(new float[]{0, 0, 1 - i / Math.max(1f, density - 1)});
                View swatch = new View(context);
                swatch.setBackgroundColor(color);
                swatch.setContentDescription(hex(color));
                swatch.setOnClickListener(v -> pick(color, false));
                LayoutParams params = new LayoutParams(0, dp(28), 1);
                params.setMargins(dp(2), dp(2), dp(2), dp(2));
                line.addView(swatch, params);
            }
            addView(line);
        }
        if (showEdit) {
            edit = new EditText(context);
            edit.setSingleLine();
            edit.setTextColor(editTextColor);
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    try {
                        pick(Color.parseColor("#" + s.toString().trim().replace("#", "")), true);
                    } catch (IllegalArgumentException ignored) {
                        // An unfinished or wrong code keeps the last colour.
                    }
                }
            });
            addView(edit);
        }
        pick(initialColor, false);
    }

    public int getSelectedColor() {
        return selected;
    }

    private void pick(int color, boolean fromEdit) {
        selected = color;
        preview.setBackgroundColor(color);
        if (edit != null && !fromEdit) edit.setText(hex(color));
    }

    private static String hex(int color) {
        return Color.alpha(color) == 255 ? String.format(Locale.ROOT, "#%06X", color & 0xffffff)
                : String.format(Locale.ROOT, "#%08X", color);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
