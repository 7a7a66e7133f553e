/*
 * Robolectric tests for the Nshanh review screen, opened from Tjabh through the Ui helpers. Ayah
 * rows are prepared with place and read back with ayah as arrays: index 0 is the stage, 1 the
 * marked words, 2 the due date, 3 the date of the mark, and 4 the rating. The tests cover grading
 * through a session and the stats it records, which cards are due by date, and how good and weak
 * grades move stages and due dates. They also cover the repeat pass for weak stage-1 cards, word
 * marks, the step reveal, and settings. Two shared helpers, for voice practice and the whiteboard,
 * are also called by Main5Test.
 */
package com.example.myh;

import static com.example.myh.Ui.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.material.card.MaterialCardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** The review screen's jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class NshanhTest {

    /**
     * These are the span colours the tests expect for a word. Memorised words get a colour of
     * their own, distinct from the black used for plain shown text.
     */
    private static final int HIDDEN = Color.TRANSPARENT;
    private static final int SHOWN = Color.BLACK;
    private static final int MEMORISED = Color.parseColor("#6A6A6A");

    @Test
    public void sessionGradesEachDueCardAndEndsWithItsStats() {
        Tjabh t = launch();
        Nshanh n = reviewBoxTwo(t, "الإخلاص", "کل آیه (کامل)");
        TextView ayah = n.findViewById(R.id.flashcard_ayah_text);

        assertEquals("الإخلاص (1)", text(n, R.id.flashcard_info_surah));
        // Al-Ikhlas 1 has four words, all hidden until the answer is shown. Two seconds of reveal
        // then marks every word as memorised, because the custom review used whole ayahs.
        assertEquals(Collections.nCopies(4, HIDDEN), colors(ayah));
        click(screen(n), "نمایش جواب");
        idleFor(2000);
        assertEquals(Collections.nCopies(4, MEMORISED), colors(ayah));
        click(screen(n), "خوب");
        // A good grade moves on to the next ayah, leaving 3 of the 4 cards.
        assertEquals("الإخلاص (2)", text(n, R.id.flashcard_info_surah));
        assertEquals("3", text(n, R.id.stats_tag_remaining));
        n.onBackPressed();  // partway: the stats so far are written, then the session goes on
        // The stats dialog counts one correct answer, and the negative button goes back to the
        // session.
        assertTrue(Ui.text(dialogView()).contains("صحیح: 1"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The three remaining cards are graded weak, good, good, which gives 3 correct and 1
        // needing work in total.
        for (String grade : new String[]{"ضعیف", "خوب", "خوب"}) {
            click(screen(n), "نمایش جواب");
            click(screen(n), grade);
        }

        String stats = Ui.text(dialogView());
        assertTrue(stats, stats.contains("پایان تمرین (مرحله 2)") && stats.contains("صحیح: 3") && stats.contains("نیاز به تلاش: 1"));
        // From stage 2, a good grade gives stage 3 and a weak grade gives stage 1.
        assertEquals("3", ayah(6222)[0]);
        assertEquals("1", ayah(6223)[0]);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(n.isFinishing());

        click(screen(t), "تنظیمات");
        tap("کارنامه عملکرد");
        List<String> report = texts(dialogView());
        // The four texts starting at the stage label form that stage's row: label, duration,
        // correct, wrong.
        int row = report.indexOf("م 2");
        assertEquals(List.of("م 2", "0 د", "3", "1"), report.subList(row, row + 4));  // counted once
    }

    @Test
    public void onlyCardsInsideTheDayWindowAreDue() {
        // Two stage-2 cards are placed, one due today and one due tomorrow, plus a stage-3 card
        // due tomorrow. The start screen must count one card due now and one for tomorrow.
        place(6222, 2, TjabhTest.day(0) + " 00:00:00", 4);
        place(6223, 2, TjabhTest.day(1) + " 00:00:00", 2);
        place(6224, 3, TjabhTest.day(1) + " 00:00:00", 1);
        Tjabh t = launch();
        assertEquals("1", text(t, R.id.j2m));
        assertEquals("1 فردا ", text(t, R.id.j3m));

        // Opening the stage's review queues only the card inside today's window, so one card
        // remains.
        t.findViewById(R.id.j2m).performClick();
        Nshanh n = open(t, Nshanh.class);
        assertEquals("1", text(n, R.id.stats_tag_remaining));
        click(screen(n), "نمایش جواب");
        click(screen(n), "خوب");
        assertTrue(Ui.text(dialogView()).contains("صحیح: 1"));
    }

    @Test
    public void goodAndWeakMoveTheStage() {
        String now = now();
        place(6222, 4, now, 2);  // 2 of 4 words
        place(6223, 4, now, 2);  // every word
        place(6224, 3, now, 1);
        place(6226, 7, now, 4);
        launch();

        Nshanh n = review(4);
        // The good button shows the stage the card will go to. A card with only part of its words
        // marked stays at 4, and a fully marked card goes to 5.
        assertEquals("خوب \n(مرحله 4)", text(n, R.id.flashcard_button_good));
        click(screen(n), "نمایش جواب");
        click(screen(n), "خوب");
        assertEquals("خوب \n(مرحله 5)", text(n, R.id.flashcard_button_good));
        click(screen(n), "نمایش جواب");
        click(screen(n), "خوب");
        assertEquals("4", ayah(6222)[0]);
        // The partly marked card keeps stage 4, but its due date still moves 20 days ahead.
        assertEquals(TjabhTest.day(20), ayah(6222)[2].substring(0, 10));
        assertEquals("5", ayah(6223)[0]);

        n = review(3);
        click(screen(n), "نمایش جواب");
        click(screen(n), "ضعیف");
        // A weak grade sends a stage-3 card back to stage 1.
        assertEquals("1", ayah(6224)[0]);

        n = review(7);
        click(screen(n), "نمایش جواب");
        click(screen(n), "خوب");
        // At stage 7 a good grade keeps the stage and sets the due date 40 days ahead.
        assertEquals("7", ayah(6226)[0]);
        assertEquals(TjabhTest.day(40), ayah(6226)[2].substring(0, 10));
    }

    @Test
    public void weakCardsOfStageOneComeBackInARepeatPass() {
        Tjabh t = launch();
        customReview(t, "الفلق", "مرحله 0", "مرحله ۱", "فقط کلمه اول");
        databse1 db = db();
        // Of the Al-Falaq ayahs placed in stage 1, two are moved back to stage 0, so the session
        // sees three.
        db.updajoz5(6229, 0);
        db.updajoz5(6230, 0);
        // Lets the start screen pick up the direct database change before j1m is tapped.
        t.onResume();
        idleFor(700);
        t.findViewById(R.id.j1m).performClick();
        Nshanh n = open(t, Nshanh.class);

        StringBuilder seen = new StringBuilder();
        // The three cards are graded weak, good, weak. After the third card, the two weak ones
        // (ayahs 1 and 3) come back in a repeat pass announced by a toast, and both are graded
        // good.
        String[] grades = {"ضعیف", "خوب", "ضعیف", "خوب", "خوب"};
        for (int i = 0; i < grades.length; i++) {
            seen.append(text(n, R.id.flashcard_info_surah)).append(' ');
            click(screen(n), "نمایش جواب");
            click(screen(n), grades[i]);
            if (i == 2) assertEquals("مرور مجدد 2 آیه ضعیف...", toast());
        }
        assertEquals("الفلق (1) الفلق (2) الفلق (3) الفلق (1) الفلق (3) ", seen.toString());
        assertTrue(Ui.text(dialogView()).contains("پایان تمرین"));
    }

    @Test
    public void tappingAWordMovesTheMemorisedMark() {
        Tjabh t = launch();
        // With only the first word marked, that word is hidden and the other three are shown.
        Nshanh n = reviewBoxTwo(t, "الإخلاص", "فقط کلمه اول");
        TextView ayah = n.findViewById(R.id.flashcard_ayah_text);
        assertEquals(List.of(HIDDEN, SHOWN, SHOWN, SHOWN), colors(ayah));

        // Tapping the third word makes it the mark: words 1 to 3 are hidden, the count reads 3 of
        // 4, and the mark and today's date are saved.
        sorted((Spanned) ayah.getText(), ClickableSpan.class).get(2).onClick(ayah);
        assertEquals(List.of(HIDDEN, HIDDEN, HIDDEN, SHOWN), colors(ayah));
        assertTrue(text(n, R.id.flashcard_word_count).startsWith("3 / 4 ("));
        assertEquals("3", ayah(6222)[1]);
        assertEquals(TjabhTest.day(0), ayah(6222)[3].substring(0, 10));

        // Tapping the second word afterwards saves a mark of 1.
        sorted((Spanned) ayah.getText(), ClickableSpan.class).get(1).onClick(ayah);
        assertEquals("1", ayah(6222)[1]);
    }

    @Test
    public void stepRevealSeekBarAndTranslation() {
        Tjabh t = launch();
        Nshanh n = reviewBoxTwo(t, "الإخلاص", "کل آیه (کامل)");
        TextView ayah = n.findViewById(R.id.flashcard_ayah_text);
        SeekBar seekBar = n.findViewById(R.id.main_seekbar);

        // The step button reveals one word and sets the seek bar to 1. Moving the bar to 3 shows
        // the first three words.
        n.findViewById(R.id.flashcard_button_step).performClick();
        assertEquals(List.of(SHOWN, HIDDEN, HIDDEN, HIDDEN), colors(ayah));
        assertEquals(1, seekBar.getProgress());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        assertEquals(List.of(SHOWN, SHOWN, SHOWN, HIDDEN), colors(ayah));

        // The translation area shows both translations, separated by a newline.
        n.findViewById(R.id.btn_toggle_translation).performClick();
        assertEquals(View.VISIBLE, n.findViewById(R.id.flashcard_translation_scroll).getVisibility());
        assertEquals("بگو: او خدای یگانه است\nSay: He is God, the One.", text(n, R.id.flashcard_translation_text));
    }

    @Test
    public void settingsAreKeptAndTheRatingIsSaved() {
        place(6231, 2, now(), 1);
        launch();
        Nshanh n = review(2);
        n.findViewById(R.id.btn_settings).performClick();
        Dialog settings = dialog();
        List<SeekBar> bars = all(dialogView(), SeekBar.class);
        // Font size 40 is saved as it is, and speed progress 1250 is saved as 1200.
        bars.get(0).setProgress(40);
        bars.get(1).setProgress(1250);
        all(dialogView(), ImageButton.class).get(2).performClick();  // third star
        // Turns the whiteboard button off and the voice button on; the visibility checks below
        // confirm both.
        tap("نمایش دکمه تخته");
        tap("نمایش دکمه ضبط صدا");

        tap("انتخاب رنگ");
        // Picks the fifth text with a plain colour background as the swatch and keeps its colour,
        // which is compared later with the card's background.
        TextView swatch = all(dialogView(), TextView.class).stream().filter(v -> v.getBackground() instanceof ColorDrawable).skip(4).findFirst().get();
        int green = ((ColorDrawable) swatch.getBackground()).getColor();
        swatch.performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        click(settings.getWindow().getDecorView(), "منشاوی");
        ((android.app.AlertDialog) dialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(Ui.text(settings.getWindow().getDecorView()).contains("جبرئیل"));
        // Applying the settings saves rating 3 to the ayah row, and the font, speed and reciter to
        // NshanhSettings.
        press(settings, DialogInterface.BUTTON_POSITIVE);

        assertEquals("امتیاز ذخیره شد", toast());
        assertEquals("3", ayah(6231)[4]);
        assertEquals(View.GONE, n.findViewById(R.id.btnmdad).getVisibility());
        assertEquals(View.VISIBLE, n.findViewById(R.id.btnsda).getVisibility());
        assertEquals(green, ((MaterialCardView) n.findViewById(R.id.flashcard_main_card)).getCardBackgroundColor().getDefaultColor());
        SharedPreferences prefs = n.getSharedPreferences("NshanhSettings", 0);
        assertEquals(40, prefs.getInt("font_size", 0));
        assertEquals(1200, prefs.getInt("reveal_speed", 0));
        assertEquals(2, prefs.getInt("qari_index", 0));

        // The guide can also be reached from the settings dialog.
        n.findViewById(R.id.btn_settings).performClick();
        tap("راهنمای کاربردی");
        assertTrue(Ui.text(dialogView()).contains("روش نهال"));
    }

    @Test
    public void voicePracticeRecordsPlaysBackAndStops() {
        place(6231, 2, now(), 1);
        launch();
        Nshanh n = review(2);
        n.findViewById(R.id.btn_settings).performClick();
        tap("نمایش دکمه ضبط صدا");
        press(DialogInterface.BUTTON_POSITIVE);
        // The voice button is switched on in settings before the shared check uses it.
        voicePractice(n, n.findViewById(R.id.btnsda), n.findViewById(R.id.txtVoiceTimer), "/audiorecord_practice.3gp");
    }

    /** Record, play back with a countdown, stop; the first tap only asks for the microphone. */
    static void voicePractice(Activity a, View button, TextView timer, String file) {
        button.performClick();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.GONE, timer.getVisibility());
        // After the permission is granted, a 3000 ms media entry is registered for the recording
        // path, so playback has a known length.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(a.getExternalCacheDir().getAbsolutePath() + file), new ShadowMediaPlayer.MediaInfo(3000, 0));

        // The second tap starts recording, and the timer counts up from 00:00.
        button.performClick();
        assertEquals("00:00", timer.getText().toString());
        idleFor(1000);
        assertEquals("00:01", timer.getText().toString());
        // The third tap stops recording and plays it back: the timer shows the 3-second length and
        // then counts down.
        button.performClick();
        assertEquals("00:03", timer.getText().toString());
        idleFor(1000);
        assertEquals("00:02", timer.getText().toString());
        // The fourth tap stops playback and hides the timer.
        button.performClick();
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void whiteboardDrawsAndIsSavedAndRestored() {
        // Places a due stage-2 card so that review(2) has a card to open.
        place(6231, 2, now(), 1);
        launch();
        Nshanh n = review(2);
        whiteboard(n, n.findViewById(R.id.btnmdad), Nshanh.DrawingView.class, "whiteboard_nshanh.png");
    }

    /**
     * Draws a red stroke, checks that scroll mode draws nothing, closes (saving the board), reopens
     * it restored, then clears it.
     */
    static void whiteboard(Activity a, View open, Class<? extends View> boardType, String file) {
        open.performClick();
        idle();
        View window = dialogView();
        View board = all(window, boardType).get(0);
        click(window, "رنگ");
        tap("قرمز");
        // Draws a red stroke at y=20 in drawing mode. After the mode switch, the stroke at y=60
        // must leave that point transparent.
        stroke(board, 20);
        click(window, "حالت");
        stroke(board, 60);
        // The point (100, 20) lies on the first stroke, which runs from x=50 to x=150.
        assertEquals(Color.RED, pixel(board, 100, 20));
        assertEquals(0, Color.alpha(pixel(board, 100, 60)));
        click(window, "بستن");

        // Closing saved the board to this file in the app's files directory, and the decoded image
        // keeps the red pixel.
        File saved = new File(a.getFilesDir(), file);
        assertEquals(Color.RED, BitmapFactory.decodeFile(saved.getPath()).getPixel(100, 20));
        open.performClick();
        idle();
        window = dialogView();
        board = all(window, boardType).get(0);
        // The reopened board is restored from the saved image.
        assertEquals(Color.RED, pixel(board, 100, 20));
        // A full clear deletes the saved file and empties the board.
        click(window, "پاک کامل");
        assertFalse(saved.exists());
        assertEquals(0, Color.alpha(pixel(board, 100, 20)));
    }

    private static void stroke(View board, float y) {
        // All three events share one time value. Down, move and up at the same y draw a horizontal
        // line from x=50 to x=150.
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 150, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 150, y, 0));
    }

    /**
     * Draws the board at its laid-out size into a new bitmap to read one pixel. This needs the
     * native graphics mode set on the calling test.
     */
    private static int pixel(View board, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        board.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }
}
