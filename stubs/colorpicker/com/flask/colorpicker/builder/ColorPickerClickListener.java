/*
 * Stand-in for com.flask.colorpicker.builder.ColorPickerClickListener of the colour-picker
 * library, which no package registry reached here serves.
 */
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int lastSelectedColor, Integer[] allColors);
}
