/*
 * Stand-in for com.flask.colorpicker.ColorPickerView of the colour-picker library, which no
 * package registry reached here serves. Only what the app calls: the wheel type.
 */
package com.flask.colorpicker;

public class ColorPickerView {

    public enum WHEEL_TYPE {
        FLOWER
    }
}
