/*
 * Exercises the dashboard activity Tjabh through its own views and dialogs. Most tests first run
 * Ui.customReview to move a surah's or juz's ayahs from stage 0 into a chosen box. They then read
 * the box cells (jNt total, jNm due, jNr interval), the progress bars and the texts, or click them
 * and check which activity the recorded intent starts. The refresh is posted with a delay, and
 * several dialogs are filled from background threads. So after onResume the tests call
 * idleFor(700), and they use waitFor wherever a result is handed back. The helpers day and date
 * give offsets from today for due dates and forecast rows.
 */
package com.example.myh;

import static com.example.myh.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The dashboard's jobs, driven from its views and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TjabhTest {

    @Test
    public void dashboardShowsEachBoxAndTheProgress() {
        Tjabh t = launch();
        // The seven ayahs of the first surah go into box 2 in whole-ayah mode and fall due now,
        // giving a total of 7 and 7 due.
        customReview(t, "الفاتحة", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");

        assertEquals("7", text(t, R.id.j2t));
        assertEquals("7", text(t, R.id.j2m));
        assertEquals("1روز ", text(t, R.id.j2r));
        assertEquals("0 فردا ", text(t, R.id.j3m));
        // Box 5 holds nothing, so its row is hidden.
        assertEquals(View.GONE, t.findViewById(R.id.lj5).getVisibility());
        assertEquals(" حفظ 29  کلمه از 77800", text(t, R.id.tdrsd2));
        assertEquals(29, t.prs2.getProgress());
        assertEquals(" حفظ 7 آیه از 6236 ", text(t, R.id.textj0));
        // 7 of 6236 ayahs is 0.112%, shown as 0.1; pz0 counts ayahs, so its progress is 7.
        assertEquals(" % 0.1", text(t, R.id.textz0));
        assertEquals(7, t.pz0.getProgress());
        assertEquals("  مرور امروز 7 آیه ", text(t, R.id.thsh0));
    }

    @Test
    public void dueCountOpensAReviewOfThatBoxOnlyWhenSomethingIsDue() {
        Tjabh t = launch();
        customReview(t, "الإخلاص", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");

        // Box 3 is empty, so its due count starts nothing.
        t.findViewById(R.id.j3m).performClick();
        assertNull(shadowOf(t).getNextStartedActivity());
        t.findViewById(R.id.j2m).performClick();
        Nshanh n = open(t, Nshanh.class);
        assertEquals("الإخلاص (1)", text(n, R.id.flashcard_info_surah));
        // All four ayahs of the surah are due, and the session opens at the first.
        assertEquals("4", text(n, R.id.stats_tag_remaining));
    }

    @Test
    public void boxTotalListsThatBoxsAyahs() {
        Tjabh t = launch();
        customReview(t, "الناس", "مرحله 0", "مرحله ۳", "فقط کلمه اول");

        t.findViewById(R.id.j3t).performClick();
        String list = Ui.text(screen(open(t, Zjoz30jda114.class)));
        // In first-word mode, only 1 of the last ayah's 3 words is marked.
        assertTrue(list, list.contains("الناس (6)   مرحله 3   1 از 3 کلمه"));
        assertTrue(list.contains("مِنَ الْجِنَّةِ وَالنَّاسِ"));
        assertFalse(list.contains("الفاتحة"));
    }

    @Test
    public void forecastListsComingReviewsAndADatedRowOpensThatDaysReview() {
        Tjabh t = launch();
        Nshanh n = reviewBoxTwo(t, "الإخلاص", "کل آیه (کامل)");
        click(screen(n), "نمایش جواب");
        click(screen(n), "خوب");  // ayah 1 moves to box 3, due in 5 days

        // Calling onResume reruns the refresh, and the idle lets its delayed post run.
        t.onResume();
        idleFor(700);
        t.findViewById(R.id.j3r).performClick();
        idle();
        String in5Days = day(5);
        assertTrue(Ui.text(dialogView()).contains("1 آیه"));
        ((View) find(dialogView(), "(5 روز دگر)").getParent()).performClick();
        Intent review = shadowOf(t).peekNextStartedActivity();
        assertEquals(in5Days, review.getStringExtra("TARGET_DATE"));
        // shso carries the box of the forecast row, here box 3.
        assertEquals(3, review.getIntExtra("shso", 0));
        assertEquals("الإخلاص (1)", text(open(t, Nshanh.class), R.id.flashcard_info_surah));
    }

    @Test
    public void forecastRowsFollowTheDates() {
        Tjabh t = launch();
        customReview(t, "الفلق", "مرحله 0", "مرحله ۳", "کل آیه (کامل)");
        databse1 db = new databse1(t);
        db.open();
        // Two ayahs fall due tomorrow at different hours and must share one row. The ayah due in
        // 12 days gets its own row, and the one due in 40 days falls under the bucket past 30
        // days.
        db.updateTarikh(6226, day(1) + " 08:00:00");
        db.updateTarikh(6227, day(1) + " 20:00:00");
        db.updateTarikh(6228, day(12) + " 09:00:00");
        db.updateTarikh(6229, day(40) + " 09:00:00");

        t.findViewById(R.id.j3r).performClick();
        idle();
        List<String> rows = texts(dialogView());
        assertTrue(rows.toString(), rows.contains(Tjabh.JalaliCalendar.getJalaliDate(date(1)) + "   (فردا)  "));
        // In layout order, the text after a row's date label is that row's ayah count.
        assertEquals("2 آیه", rows.get(rows.indexOf(Tjabh.JalaliCalendar.getJalaliDate(date(1)) + "   (فردا)  ") + 1));
        assertTrue(rows.contains(Tjabh.JalaliCalendar.getJalaliDate(date(12)) + "   (12 روز دگر)  "));
        assertEquals("1 آیه", rows.get(rows.indexOf("بیش از ۳۰ روز آینده") + 1));
    }

    @Test
    public void settingsSaveTheDayIntervalsAndOpenTheBlog() {
        Tjabh t = launch();
        click(screen(t), "تنظیمات");
        // The fields come in layout order, starting with box 2's, so index 1 is box 3's interval
        // and shows up in j3r.
        List<EditText> days = all(dialogView(), EditText.class);
        assertEquals("15", days.get(2).getText().toString());
        days.get(1).setText("7");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("تنظیمات روزها با موفقیت ذخیره شد", toast());
        idleFor(700);
        assertEquals("7روز ", text(t, R.id.j3r));

        click(screen(t), "تنظیمات");
        tap("بروز رسانی / وبلاگ");
        Intent blog = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blog.getAction());
        assertEquals("https://app-blog.example/", blog.getDataString());
    }

    @Test
    public void badDayIntervalsAreRefusedAndNothingIsSaved() {
        Tjabh t = launch();
        click(screen(t), "تنظیمات");
        List<EditText> days = all(dialogView(), EditText.class);
        days.get(0).setText("3");
        // One field that is not a number refuses the whole save, so the 3 typed for box 2 is lost
        // too.
        days.get(4).setText("abc");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("خطا: لطفا اعداد معتبر وارد کنید", toast());

        click(screen(t), "تنظیمات");
        days = all(dialogView(), EditText.class);
        days.get(0).setText("3");
        // A zero for box 5 breaks the rule that stages 5 to 7 need at least one day.
        days.get(3).setText("0");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("تعداد روز برای مراحل 5 تا 7 نباید کمتر از 1 باشد", toast());

        idleFor(700);
        // Box 2 still shows its 1-day interval, so neither refused attempt saved anything.
        assertEquals("1روز ", text(t, R.id.j2r));
    }

    @Test
    public void reportShowsTodaysReviewsAddedUpPerStage() {
        Tjabh t = launch();
        customReview(t, "الإخلاص", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");
        // Box 2 is reviewed twice with two different grades. Going back and resuming between the
        // reviews refreshes the due count that the next click opens.
        for (String grade : new String[]{"خوب", "ضعیف"}) {
            t.findViewById(R.id.j2m).performClick();
            Nshanh n = open(t, Nshanh.class);
            click(screen(n), "نمایش جواب");
            click(screen(n), grade);
            n.onBackPressed();
            t.onResume();
            idleFor(700);
        }

        click(screen(t), "تنظیمات");
        tap("کارنامه عملکرد");
        List<String> report = texts(dialogView());
        int row = report.indexOf("م 2");
        // The four cells from the stage 2 label on; each of the two grades adds one to that row.
        assertEquals(List.of("م 2", "0 د", "1", "1"), report.subList(row, row + 4));
        assertTrue(report.contains("فعالیتی ثبت نشده است."));  // yesterday
    }

    @Test
    public void customReviewMovesAJuzsAyahsWithTheirFirstWord() {
        Tjabh t = launch();
        customReview(t, "جزء 30", "مرحله 0", "مرحله ۱", "فقط کلمه اول");

        // One word per ayah: 15 ayahs updated adds 15 to box 1 and 15 words to the total.
        assertEquals("15 آیه بروزرسانی شد.", toast());
        assertEquals("15", text(t, R.id.j1t));
        assertEquals(" حفظ 15  کلمه از 77800", text(t, R.id.tdrsd2));
    }

    @Test
    public void resetPutsTheChosenStagesBackToStageZero() {
        Tjabh t = launch();
        customReview(t, "الفاتحة", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");
        customReview(t, "الناس", "مرحله 0", "مرحله ۳", "کل آیه (کامل)");

        click(screen(t), "تنظیمات");
        tap("مدیریت و انتخاب مراحل");
        // Only stage 2 is reset, so box 2 drops from 7 to 0 while box 3 keeps its 6.
        tap("مرحله 2");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("مراحل انتخاب شده با موفقیت صفر شدند.", toast());
        idleFor(700);
        assertEquals("0", text(t, R.id.j2t));
        assertEquals("6", text(t, R.id.j3t));
    }

    @Test
    @Config(qualifiers = "fa-rIR")  // a device whose dates print in Persian digits
    public void wordProgressRowOpensTodaysChangesInItsJuz() {
        Tjabh t = launch();
        // The daily snapshot must exist before the custom review, so that the +29 words are
        // measured against it.
        waitFor(() -> t.getSharedPreferences("DailyProgressSnapshot", 0).getBoolean("has_snapshot_" + day(0), false));
        customReview(t, "الفاتحة", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");

        t.prs2.performClick();
        waitFor(() -> Ui.text(dialogView()).contains("جزء 1"));
        View juz1 = find(dialogView(), "جزء 1");
        assertTrue(Ui.text(dialogView()).contains("(▲ +29 کلمه | +100%)"));
        ((View) juz1.getParent().getParent()).performClick();
        Intent intent = shadowOf(t).peekNextStartedActivity();
        assertEquals(1, intent.getIntExtra("TARGET_JUZ", 0));
        String list = Ui.text(screen(open(t, Zjoz30jda114.class)));
        // Whole-ayah mode marks every word, so the last ayah shows 9 of 9.
        assertTrue(list, list.contains("الفاتحة (7)   مرحله 2   9 از 9 کلمه"));
        assertFalse(list.contains("الإخلاص"));
    }

    @Test
    public void tutorialShowsOnTheFirstTwoRefreshesAndFromSettings() {
        Tjabh t = launch();
        assertTrue(Ui.text(dialogView()).contains("راز حفظ کل قرآن"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.text(dialogView()).contains("تکنیک کلمه اول"));
        press(DialogInterface.BUTTON_POSITIVE);

        t.onResume();
        idleFor(700);
        assertTrue(Ui.text(dialogView()).contains("راز حفظ کل قرآن"));
        Dialog second = dialog();
        // A third refresh brings up no new dialog, so the tutorial shows only on the first two.
        t.onResume();
        idleFor(700);
        assertSame(second, dialog());

        click(screen(t), "تنظیمات");
        tap("آموزش روش حفظ سریع");
        assertTrue(Ui.text(dialogView()).contains("راز حفظ کل قرآن"));
    }

    @Test
    public void layoutButtonsOpenTheirScreens() {
        Tjabh t = launch();
        click(screen(t), "اهداف");
        open(t, ChecklistActivity.class);
        click(screen(t), "جدول آیات");
        open(t, Main5.class);
        click(screen(t), "سوره‌ها");
        assertTrue(Ui.text(screen(open(t, Zjoz30jda114.class))).contains("الناس (6)"));
        click(screen(t), "وبلاگ");
        assertEquals(Intent.ACTION_VIEW, shadowOf(t).getNextStartedActivity().getAction());
        click(screen(t), "جزء");  // no ayah has joz1 = 4
        assertNull(shadowOf(t).getNextStartedActivity());
    }

    /**
     * Shifts the current time by whole days in the default time zone.
     */
    static java.util.Date date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    static String day(int days) {
        // Locale.US keeps ASCII digits, so the strings match the stored dates even under fa-rIR.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date(days));
    }
}
