// Stand-in for ColorPickerClickListener of QuadFlask's colorpicker 0.0.15 (not served here): the positive
// button's listener, handed the chosen colour.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
