/*
 * Robolectric tests for the Main5 verse grid, opened from the Tjabh start screen through the
 * statically imported Ui helpers. They check the grid's cells, colours and filter dialog, and the
 * ayah dialog with its timed word reveal, word marks and stars. They also check the saved reveal
 * speed and that the guide appears only on the first opening. The voice and whiteboard checks
 * shared with NshanhTest are run against the grid's own buttons. Within a test, later steps read
 * back what earlier steps wrote: ratings, marks and settings.
 */
package com.example.myh;

import static com.example.myh.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The verse grid's jobs. */
@RunWith(RobolectricTestRunner.class)
public class Main5Test {

    /**
     * Taps the start screen's grid button and returns the Main5 activity that the tap starts.
     */
    private static Main5 openGrid(Tjabh t) {
        click(screen(t), "جدول آیات");
        return open(t, Main5.class);
    }

    /**
     * Builds the cell straight from the adapter with no view to reuse, so the cell reflects the
     * data at the time of the call.
     */
    private static View cell(Main5 m, int position) {
        GridView grid = m.findViewById(R.id.gridViewVerses);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static Dialog openAyah(Main5 m, int position) {
        GridView grid = m.findViewById(R.id.gridViewVerses);
        // Passes the cell, its position and the position again as the id, as a real tap would.
        grid.performItemClick(cell(m, position), position, position);
        // Runs the main looper so the dialog opened by the click is showing before it is fetched.
        idle();
        return dialog();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gridShowsEveryAyahWithItsRatingAndCompletion() {
        Tjabh t = launch();
        // After this review, Al-Fatiha's seven ayahs count as fully memorised today, as the filter
        // counts of 7 below show.
        customReview(t, "الفاتحة", "مرحله 0", "مرحله ۲", "کل آیه (کامل)");
        // One rated ayah accounts for the level-3 count of 1 and leaves 22 - 1 = 21 unrated.
        db().updateRating(6222, 3);
        Main5 m = openGrid(t);

        // The test data holds 22 ayahs, and all of them show when no filter is set.
        assertEquals(22, ((GridView) m.findViewById(R.id.gridViewVerses)).getAdapter().getCount());
        View fatiha = cell(m, 0);
        View ikhlas = cell(m, 7);
        assertEquals("الفاتحة 1", texts(fatiha).get(0));
        // Cell 0 (Al-Fatiha, memorised) and cell 7 (Al-Ikhlas 1, rated) must differ in fill and in
        // left-border colour. The border is read from rendered pixels by edge.
        assertEquals(Color.parseColor("#C8E6C9"), ((GradientDrawable) fatiha.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#FFFDE7"), ((GradientDrawable) ikhlas.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.parseColor("#B0BEC5"), edge(fatiha));
        assertEquals(Color.parseColor("#42A5F5"), edge(ikhlas));

        click(screen(m), "فیلتر (همه: 22)");
        List<CheckBox> boxes = all(dialogView(), CheckBox.class);
        assertEquals("📅 کلمات حفظ شده امروز (7)", boxes.get(1).getText().toString());
        assertEquals("✅ حفظ کامل (سبز) (7)", boxes.get(3).getText().toString());
        // The complete count and the incomplete count cover all ayahs: 7 + 15 = 22.
        assertEquals("⚠️ حفظ ناقص (زرد) (15)", boxes.get(4).getText().toString());
        assertEquals("🔵 سطح ۳ (آبی) (1)", boxes.get(7).getText().toString());
        assertEquals("⚪ بدون امتیاز (21)", boxes.get(9).getText().toString());
        // Ticking level 3 and complete shows the union of the two groups: the 7 Al-Fatiha ayahs
        // plus the one rated Al-Ikhlas ayah gives 8.
        boxes.get(7).performClick();
        boxes.get(3).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("فیلتر شده (8)", text(m, R.id.btn2));
        // After the seven Al-Fatiha cells, position 7 holds the rated Al-Ikhlas ayah.
        assertEquals("الإخلاص 1", texts(cell(m, 7)).get(0));
    }

    /** The colour at the middle of a cell's left border. */
    private static int edge(View cell) {
        // Lays the cell out at 200×150 and draws it into a bitmap of the same size. The point x=3,
        // y=75 is on the left border at mid height. Drawing needs the native graphics mode set on
        // the calling test.
        cell.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY));
        cell.layout(0, 0, 200, 150);
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        cell.draw(new Canvas(bitmap));
        return bitmap.getPixel(3, 75);
    }

    @Test
    public void filterAllBoxExcludesTheOthers() {
        Main5 m = openGrid(launch());
        click(screen(m), "فیلتر");
        List<CheckBox> boxes = all(dialogView(), CheckBox.class);
        assertEquals("نمایش همه آیات (22)", boxes.get(0).getText().toString());
        // Ticking any other box clears "show all", and ticking "show all" clears the rest.
        boxes.get(4).performClick();
        boxes.get(9).performClick();
        assertFalse(boxes.get(0).isChecked());
        boxes.get(0).performClick();
        assertFalse(boxes.get(4).isChecked() || boxes.get(9).isChecked());
        boxes.get(5).performClick();
        // Unticking the only ticked box turns "show all" back on.
        boxes.get(5).performClick();
        assertTrue(boxes.get(0).isChecked());

        boxes.get(5).performClick();  // rating 1: none
        press(DialogInterface.BUTTON_POSITIVE);
        // A filter that matches nothing leaves zero cells, and the button reports 0.
        assertEquals("فیلتر شده (0)", text(m, R.id.btn2));
        click(screen(m), "فیلتر");
        // Cancelling the dialog keeps the empty filter already applied, so the grid still has no
        // cells.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, ((GridView) m.findViewById(R.id.gridViewVerses)).getAdapter().getCount());
    }

    @Test
    public void ayahDetailRevealsWordsAndKeepsMarksAndStars() {
        Tjabh t = launch();
        Main5 m = openGrid(t);
        View window = openAyah(m, 0).getWindow().getDecorView();
        // The ayah is revealed word by word on a timer: no words at first, the first word after
        // 800 ms, and all four after 3200 ms in total.
        assertFalse(Ui.text(window).contains("بِسْمِ"));
        idleFor(800);
        TextView aye = find(window, "بِسْمِ");
        assertEquals("بِسْمِ ", aye.getText().toString());
        idleFor(2400);
        assertEquals("بِسْمِ اللَّهِ الرَّحْمَٰنِ الرَّحِيمِ ", aye.getText().toString());

        // Tapping the second word's span marks two of four words. The row then holds that mark,
        // today's date, and the rating 2 left by tapping the third star twice and then the second
        // star.
        sorted((Spanned) aye.getText(), ClickableSpan.class).get(1).onClick(aye);
        assertTrue(Ui.text(window).contains("2 از 4"));
        List<ImageButton> stars = all(window, ImageButton.class);
        stars.get(2).performClick();
        stars.get(2).performClick();
        stars.get(1).performClick();
        click(window, "نمایش ترجمه");
        assertTrue(Ui.text(window).contains("به نام خداوند بخشنده مهربان"));
        assertTrue(Ui.text(window).contains("مخفی"));

        assertEquals("2", ayah(1)[1]);
        assertEquals(TjabhTest.day(0), ayah(1)[3].substring(0, 10));
        assertEquals("2", ayah(1)[4]);
        // Reopening the grid and the same ayah shows the saved mark.
        Main5 again = openGrid(t);
        assertTrue(Ui.text(openAyah(again, 0).getWindow().getDecorView()).contains("2 از 4"));
    }

    @Test
    public void settingsSaveTheRevealSpeedAndTheGuideShowsOnce() {
        Tjabh t = launch();
        Main5 m = openGrid(t);
        // The guide dialog appears the first time the grid opens.
        assertTrue(Ui.text(dialogView()).contains("راهنمای کامل برنامه"));
        click(screen(m), "تنظیمات");
        Dialog settings = dialog();
        assertTrue(Ui.text(dialogView()).contains("نارنجی (۱ ستاره)"));
        SeekBar speed = all(dialogView(), SeekBar.class).get(0);
        // The saved speed is not the raw progress: progress 1500 is saved as 500.
        speed.setProgress(1500);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        assertEquals("سرعت ذخیره شد: 500", toast());

        Main5 again = openGrid(t);
        // Reopening the grid shows no new dialog, because the settings dialog is still the one on
        // top, so the guide does not appear a second time.
        assertSame(settings, dialog());
        View window = openAyah(again, 7).getWindow().getDecorView();
        // With the saved speed, Al-Ikhlas's first word is visible after 500 ms, earlier than the
        // 800 ms seen with fresh settings.
        idleFor(500);
        assertEquals("قُلْ ", ((TextView) find(window, "قُلْ")).getText().toString());
    }

    @Test
    public void voicePracticeInTheGrid() {
        Main5 m = openGrid(launch());
        // Runs the shared voice check with the grid's button, timer and recording file.
        NshanhTest.voicePractice(m, m.findViewById(R.id.btnVoice), m.findViewById(R.id.txtVoiceTimer), "/audiorecord_temp.3gp");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whiteboardInTheGrid() {
        Main5 m = openGrid(launch());
        // Runs the shared whiteboard check with the grid's board button, board class and save
        // file.
        NshanhTest.whiteboard(m, m.findViewById(R.id.btn3), Main5.DrawingView.class, "whiteboard_save.png");
    }
}
