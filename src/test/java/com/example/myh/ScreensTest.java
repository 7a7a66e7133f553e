/*
 * Drives the screens that the dashboard opens besides the review and the grid: the goals
 * checklist, the usage clock in the settings dialog, and the list of changed ayahs. The usage
 * tests either move MyApplication.currentSessionStartTime back or seed AppUsagePrefs, then read
 * the today and yesterday totals from the settings dialog. Stopping the first activity ends the
 * session, which resets the start time to 0 and keeps the minutes for the next launch. The last
 * test backdates one ayah's bn1 and follows the changes dialog to the filtered list.
 */
package com.example.myh;

import static com.example.myh.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The screens the dashboard opens besides the review and the grid, and the usage clock. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void goalsStayCheckedAfterReopening() {
        // Ui.open fails unless the activity started next is the expected one, so each step also
        // checks where the click led.
        Tjabh t = launch();
        click(screen(t), "اهداف");
        click(screen(open(t, ChecklistActivity.class)), "حفظ جزء 3");

        click(screen(t), "اهداف");
        // A fresh instance must read the goal back, so the checked state has to be stored outside
        // the activity.
        ChecklistActivity again = open(t, ChecklistActivity.class);
        assertTrue(((CheckBox) find(screen(again), "حفظ جزء 3")).isChecked());
        // Only the goal that was clicked is kept; its neighbour stays unchecked.
        assertFalse(((CheckBox) find(screen(again), "حفظ جزء 4")).isChecked());
    }

    @Test
    public void timeInTheAppShowsInTheSettings() {
        ActivityController<Tjabh> first = Robolectric.buildActivity(Tjabh.class).setup();
        // Subtracting 180000 ms makes the live session three minutes old without waiting.
        MyApplication.currentSessionStartTime -= 3 * 60_000;  // the session began three minutes ago
        idleFor(700);
        click(screen(first.get()), "تنظیمات");
        assertTrue(Ui.text(dialogView()).contains("3 دقیقه"));
        // Pausing and stopping end the session; a start time of 0 shows it is closed.
        first.pause().stop();
        assertEquals(0, MyApplication.currentSessionStartTime);

        Tjabh t = launch();
        click(screen(t), "تنظیمات");
        String usage = Ui.text(dialogView());
        assertTrue(usage, usage.contains("امروز\n3 دقیقه\nدیروز\n0 دقیقه"));
    }

    @Test
    public void usageFromAnEarlierDayMovesToYesterdayOrIsDropped() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppUsagePrefs", 0);
        // Seeds (2 × 60 + 17) × 60000 = 8220000 ms dated yesterday, which must show as 2 hours and
        // 17 minutes under yesterday.
        prefs.edit().putString("usage_day", TjabhTest.day(-1)).putLong("usage_today_ms", (2 * 60 + 17) * 60_000).apply();
        ActivityController<Tjabh> first = Robolectric.buildActivity(Tjabh.class).setup();
        idleFor(700);
        click(screen(first.get()), "تنظیمات");
        String usage = Ui.text(dialogView());
        assertTrue(usage, usage.contains("امروز\n0 دقیقه\nدیروز\n2 ساعت و 17 دقیقه"));
        first.pause().stop();

        // Dated two days back, the stored total is neither today's nor yesterday's, so both lines
        // read 0 minutes.
        prefs.edit().putString("usage_day", TjabhTest.day(-2)).apply();
        Tjabh t = launch();
        click(screen(t), "تنظیمات");
        usage = Ui.text(dialogView());
        assertTrue(usage, usage.contains("امروز\n0 دقیقه\nدیروز\n0 دقیقه"));
    }

    @Test
    public void yesterdaysChangesAndAnEmptyBoxAreListed() {
        Tjabh t = launch();
        // Sets bn1 straight through SQL to yesterday at 10:00, so exactly one ayah counts as
        // changed on that day.
        db().mydb.execSQL("UPDATE users SET bn1 = ? WHERE id = 6222", new Object[]{TjabhTest.day(-1) + " 10:00:00"});
        t.prs2.performClick();
        // The changes dialog is filled from a background thread, so the test waits for its line.
        waitFor(() -> Ui.text(dialogView()).contains("1 آیه تغییر کرده"));
        ((View) find(dialogView(), "1 آیه تغییر کرده").getParent()).performClick();
        Intent intent = shadowOf(t).peekNextStartedActivity();
        assertEquals(TjabhTest.day(-1), intent.getStringExtra("FILTER_DATE_STRING"));
        String list = Ui.text(screen(open(t, Zjoz30jda114.class)));
        assertTrue(list, list.startsWith("الإخلاص (1)   مرحله 0   0 از 4 کلمه\nقُلْ هُوَ اللَّهُ أَحَدٌ"));
        // No second ayah appears, which shows the list is filtered by the date.
        assertFalse(list.contains("(2)"));

        // Box 1 is empty here, so its total opens the list with its no-ayah message.
        t.findViewById(R.id.j1t).performClick();
        assertTrue(Ui.text(screen(open(t, Zjoz30jda114.class))).startsWith("آیه‌ای برای نمایش وجود ندارد."));
    }
}
