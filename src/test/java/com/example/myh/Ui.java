package com.example.myh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** What the tests and the start share: reading the screen and letting posted work run. */
final class Ui {

    private Ui() {
    }

    /** The text of every shown TextView (buttons and check boxes included) under root. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static String text(View root) {
        return String.join("\n", texts(root));
    }

    /** The shown view under root whose text contains part. */
    static <T extends View> T find(View root, String part) {
        View found = search(root, part);
        if (found == null) throw new AssertionError("no view shows \"" + part + "\" in:\n" + text(root));
        @SuppressWarnings("unchecked") T t = (T) found;
        return t;
    }

    private static View search(View v, String part) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = search(((ViewGroup) v).getChildAt(i), part);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Every shown view of that type under root, in layout order. */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        gather(root, type, out);
        return out;
    }

    private static <T extends View> void gather(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) gather(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    static void click(View root, String part) {
        find(root, part).performClick();
        idle();
    }

    /** Clicks the view showing part in the latest dialog. */
    static void tap(String part) {
        click(dialogView(), part);
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE ...) of the latest dialog. */
    static void press(int which) {
        press(dialog(), which);
    }

    static void press(Dialog d, int which) {
        if (d instanceof androidx.appcompat.app.AlertDialog) ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        else ((android.app.AlertDialog) d).getButton(which).performClick();
        idle();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Starts the launcher and lets its delayed refresh run. */
    static Tjabh launch() {
        Tjabh t = Robolectric.buildActivity(Tjabh.class).setup().get();
        idleFor(700);
        return t;
    }

    /** Builds and starts the activity that from has just asked for, with that intent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Custom review from the dashboard's settings: picks the surah (or juz, "جزء n"), the source
     * stage's box, the target stage and the word mode, with today's date, then refreshes.
     */
    static void customReview(Tjabh t, String item, String sourceStage, String targetStage, String wordMode) {
        click(screen(t), "تنظیمات");
        tap("مرور سفارشی");
        waitFor(() -> search(dialogView(), "انتخاب/حذف همه") != null);  // the surah list has loaded
        if (item.startsWith("جزء")) tap("انتخاب جزء");
        waitFor(() -> search(dialogView(), item) != null);
        tap(item);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> search(dialogView(), sourceStage) != null);
        tap(sourceStage);
        tap(targetStage);
        tap(wordMode);
        tap("همین الان");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> toast().contains("بروزرسانی شد"));
        idleFor(700);
    }

    /** A review session of the stage, opened as the dashboard opens it. */
    static Nshanh review(int stage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Nshanh.class).putExtra("shso", stage).putExtra("tt1", -2000);
        return Robolectric.buildActivity(Nshanh.class, intent).setup().get();
    }

    static databse1 db() {
        databse1 db = new databse1(RuntimeEnvironment.getApplication());
        db.database();
        db.open();
        return db;
    }

    /** The ayah's joz5, BKALM, KALM, bn1 and joz6. */
    static String[] ayah(int id) {
        databse1 db = db();
        try (Cursor c = db.mydb.rawQuery("SELECT joz5, BKALM, KALM, bn1, joz6 FROM users WHERE id = ?", new String[]{String.valueOf(id)})) {
            c.moveToFirst();
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        } finally {
            db.close();
        }
    }

    /** Puts an ayah in a box, due at the given time, with that many words marked. */
    static void place(int id, int stage, String due, int words) {
        databse1 db = db();
        db.updajoz5(id, stage);
        db.updateTarikh(id, due);
        db.updak(id, words);
        db.close();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The colour of each word span of a text, in order. */
    static List<Integer> colors(TextView view) {
        Spanned text = (Spanned) view.getText();
        List<Integer> out = new ArrayList<>();
        for (ForegroundColorSpan span : sorted(text, ForegroundColorSpan.class)) out.add(span.getForegroundColor());
        return out;
    }

    /** The spans of a text, by where they start. */
    static <T> List<T> sorted(Spanned text, Class<T> type) {
        List<T> spans = new ArrayList<>(Arrays.asList(text.getSpans(0, text.length(), type)));
        spans.sort(Comparator.comparingInt(text::getSpanStart));
        return spans;
    }

    /** Moves a surah's ayahs into box 2, due now, and opens the review from the box's due count. */
    static Nshanh reviewBoxTwo(Tjabh t, String surah, String wordMode) {
        customReview(t, surah, "مرحله 0", "مرحله ۲", wordMode);
        t.findViewById(R.id.j2m).performClick();
        return open(t, Nshanh.class);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs posted work until the condition holds, for work a background thread hands back. */
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
