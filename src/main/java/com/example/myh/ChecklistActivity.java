/*
 * Builds, in code, a scrolling screen with a title and thirty check boxes, one per juz. Each box
 * is bound to a boolean stored under "juz_" plus its number in the private "ChecklistPrefs"
 * preferences. A box starts from the saved value, or false when there is none, and writes every
 * change back at once, so the next opening shows the same ticks.
 */
package com.example.myh;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The goals checklist: one box per juz. Each box's state is kept as it is ticked and shown again
 * when the screen reopens.
 */
public class ChecklistActivity extends AppCompatActivity {

    private static final String PREFS_NAME = "ChecklistPrefs";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        TextView title = new TextView(this);
        title.setText("🎯 اهداف حفظ (۳۰ جزء)");
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.parseColor("#00695C"));
        layout.addView(title);

        // Boxes 1 to 30 use the keys juz_1 to juz_30. Because key is declared final inside the
        // loop, each lambda keeps its own key.
        for (int i = 1; i <= 30; i++) {
            final String key = "juz_" + i;
            CheckBox cb = new CheckBox(this);
            cb.setText("حفظ جزء " + i);
            cb.setTextSize(16);
            // The saved state is set before the listener is attached, so restoring it does not
            // cause a write.
            cb.setChecked(prefs.getBoolean(key, false));
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> prefs.edit().putBoolean(key, isChecked).apply());
            layout.addView(cb);
        }

        scrollView.addView(layout);
        setContentView(scrollView);
    }
}
