/*
 * Stand-in for com.flask.colorpicker.builder.ColorPickerDialogBuilder of the colour-picker
 * library, which no package registry reached here serves. Only the calls the app makes: a dialog
 * offering `density` colours taken at even steps around the colour wheel; a tap picks one, and the
 * positive button hands the picked colour (the initial one when none was picked) to the listener.
 */
package com.flask.colorpicker.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;

public class ColorPickerDialogBuilder {

    private static final int PER_ROW = 4;

    private final Context context;
    private final AlertDialog.Builder builder;
    private int selectedColor = Color.WHITE;
    private int density = 8;
    private TextView selectedSwatch;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        selectedColor = color;
        return this;
    }

    /**
     * The flower wheel is the only one offered.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE type) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(CharSequence text, ColorPickerClickListener listener) {
        builder.setPositiveButton(text, (dialog, which) -> listener.onClick(dialog, selectedColor, new Integer[]{selectedColor}));
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(text, listener);
        return this;
    }

    /**
     * The colour at step i of the wheel: its hue goes once round the circle, pale enough for dark
     * text.
     */
    private int wheelColor(int i) {
        return Color.HSVToColor(new float[]{360f * i / density, 0.45f, 1f});
    }

    public AlertDialog build() {
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row = null;
        for (int i = 0; i < density; i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                grid.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 140));
            }
            final int color = wheelColor(i);
            TextView swatch = new TextView(context);
            swatch.setBackgroundColor(color);
            swatch.setTextColor(Color.BLACK);
            swatch.setTextSize(24);
            swatch.setGravity(Gravity.CENTER);
            swatch.setOnClickListener(v -> {
                if (selectedSwatch != null) selectedSwatch.setText("");
                selectedSwatch = (TextView) v;
                selectedSwatch.setText("✓");
                selectedColor = color;
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            params.setMargins(6, 6, 6, 6);
            row.addView(swatch, params);
        }
        builder.setView(grid);
        return builder.create();
    }
}
