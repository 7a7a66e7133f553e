/*
 * Opens the database, turns the launching intent's extras into a WHERE clause with bound
 * arguments, and lists each matching ayah from users joined with users2 in id order. Each ayah
 * gets a row with a header and the ayah text. The day filter is checked first, so it wins when
 * "shso" is also present. The database stays open for the activity's life and is closed in
 * onDestroy.
 */
package com.example.myh;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The list of ayahs that the extras select: a box's ayahs ("shso"), the ayahs changed on a day
 * ("FILTER_MODE_TODAY", with "TARGET_JUZ" -1 for every juz and "FILTER_DATE_STRING" for a day
 * other than today), or every ayah when there are no extras.
 */
public class Zjoz30jda114 extends AppCompatActivity {

    private databse1 db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // database() creates the database from the shipped data when needed, and open() then sets
        // mydb, which the query below reads.
        db = new databse1(this);
        db.database();
        db.open();

        Intent intent = getIntent();
        // The clause "1" keeps the query valid when there are no extras, and it matches every row.
        String where = "1";
        ArrayList<String> args = new ArrayList<>();
        if (intent.getBooleanExtra("FILTER_MODE_TODAY", false)) {
            String date = intent.getStringExtra("FILTER_DATE_STRING");
            if (date == null) date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            where = "u.bn1 LIKE ?";
            // bn1 holds "yyyy-MM-dd HH:mm:ss" text, so the day followed by "%" matches every
            // change made at any time on that day.
            args.add(date + "%");
            int juz = intent.getIntExtra("TARGET_JUZ", -1);
            // -1 is both the default and the "every juz" value, so a missing TARGET_JUZ adds no
            // juz condition.
            if (juz != -1) {
                where += " AND u.joz = ?";
                args.add(String.valueOf(juz));
            }
        } else if (intent.hasExtra("shso")) {
            where = "u.joz5 = ?";
            args.add(String.valueOf(intent.getIntExtra("shso", 0)));
        }

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        // COALESCE turns a null BKALM into 0 so the header always shows a number. The six selected
        // columns are read by position in the loop below.
        String query = "SELECT u2.sname, u2.aye, u2.matn, u.joz5, COALESCE(u.BKALM, 0), u2.teka " +
                "FROM users u JOIN users2 u2 ON u.id = u2.id2 WHERE " + where + " ORDER BY u.id";
        try (Cursor c = db.mydb.rawQuery(query, args.toArray(new String[0]))) {
            while (c.moveToNext()) {
                // The header shows the surah name, the ayah number in brackets, the stage joz5,
                // and then BKALM out of teka words.
                layout.addView(createRow(c.getString(0) + " (" + c.getInt(1) + ")   مرحله " + c.getInt(3)
                        + "   " + c.getInt(4) + " از " + c.getInt(5) + " کلمه", c.getString(2)));
            }
        }

        // Only query rows have been added at this point, so zero children means nothing matched.
        if (layout.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText("آیه‌ای برای نمایش وجود ندارد.");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, 50, 0, 0);
            layout.addView(empty);
        }

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    private View createRow(String header, String text) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(20, 15, 20, 15);

        TextView tvHeader = new TextView(this);
        tvHeader.setText(header);
        tvHeader.setTypeface(null, Typeface.BOLD);
        tvHeader.setTextColor(Color.parseColor("#00695C"));

        TextView tvText = new TextView(this);
        tvText.setText(text);
        tvText.setTextSize(20);
        tvText.setTextColor(Color.BLACK);

        row.addView(tvHeader);
        row.addView(tvText);
        return row;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database opened in onCreate, which the query no longer needs.
        db.close();
    }
}
