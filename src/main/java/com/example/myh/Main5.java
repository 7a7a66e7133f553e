/*
 * Shows a grid of verse records read from databse1 and lets the user filter it, open a verse whose
 * words appear one at a time, mark progress and star ratings, record and play back a voice take,
 * and draw on a full-screen whiteboard. The grid shows displayedVerses, which is rebuilt from
 * allVerses under activeFilters. Because the model objects are shared between the two lists, edits
 * made in the detail dialog reach both. The voice button is driven by mRecorderState, and a
 * one-second timerRunnable counts up while recording and down while playing. The whiteboard keeps
 * its drawing in a PNG in app storage and reloads it each time it opens.
 */
package com.example.myh;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Single screen that owns all dialogs, the database handle, the audio objects and both handlers.
 * Every listener and callback here runs against the same instance fields.
 */
public class Main5 extends Activity {

    /**
     * One SharedPreferences file holds both the word-reveal speed and the guide run counter.
     */
    private static final String PREFS_NAME = "MyPrefs";
    private static final String KEY_SPEED = "display_speed";
    /**
     * Run counter that gates the welcome guide. In this code it is only ever written when it is
     * below 1, so it moves from 0 to 1 once.
     */
    private static final String KEY_RUN_COUNT = "run_count_v5";
    /**
     * The adapter reads displayedVerses directly, so any change to that list must be followed by
     * notifyDataSetChanged for the grid to follow.
     */
    MyCustomAdapter adapter;
    /**
     * Loaded once in onCreate. Its elements are the same objects that displayedVerses holds, so
     * bkalm, rating and bn1 edits made in the detail dialog show in counts and filters without
     * reloading.
     */
    ArrayList<databse1.VerseModel> allVerses;
    /**
     * The grid's backing list. refreshListBasedOnFilters clears and refills this same instance
     * rather than replacing it, so the adapter never needs a new reference.
     */
    ArrayList<databse1.VerseModel> displayedVerses;
    databse1 db;
    Button btnFilter;
    GridView gridView;
    ImageButton btnVoice;
    // --- متغیرهای فیلتر ---
    boolean[] activeFilters = new boolean[10];
    /**
     * Non-null only from startRecording until stopRecordingAndPlay or resetVoiceState releases it.
     */
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayerPractice;
    private TextView txtVoiceTimer;
    /**
     * Built at field initialisation with no looper argument, so it posts to the looper of the
     * thread that constructs the activity.
     */
    private Handler timerHandler = new Handler();
    /**
     * Counts up once per second while recording, and is set to the take's length and counted down
     * during playback.
     */
    private int secondsCounter = 0;
    /**
     * Delay in milliseconds between revealed words in the detail dialog. It is 800 until a saved
     * value is read, and the settings slider keeps it within 100 to 2000.
     */
    private int displaySpeed = 800;
    private Handler wordHandler = new Handler();
    /**
     * Kept in a field so the dialog's dismiss listener and onDestroy can cancel it. Each detail
     * dialog overwrites it, so only the latest one is held.
     */
    private Runnable wordRunnable;
    /**
     * One fixed temp path in the external cache. Each new recording overwrites the previous take,
     * and playback always reads from here.
     */
    private String mFileName = null;
    /**
     * Voice button state machine. Taps move it IDLE to RECORDING to PLAYING, and playback
     * completion or a tap while playing returns it to IDLE.
     */
    private int mRecorderState = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAYING = 2;
    // رنگ‌ها
    private static final int COLOR_L0 = Color.parseColor("#B0BEC5");
    /**
     * COLOR_L1 to COLOR_L4 match ratings 1 to 4 in both the grid stroke and the settings legend.
     * COLOR_L0 is used for any other rating.
     */
    private static final int COLOR_L1 = Color.parseColor("#FF7043");
    private static final int COLOR_L2 = Color.parseColor("#FDD835");
    private static final int COLOR_L3 = Color.parseColor("#42A5F5");
    private static final int COLOR_L4 = Color.parseColor("#4CAF50");

    /**
     * Reposts itself every second only while recording or playing. In IDLE it does nothing, so the
     * chain ends once resetVoiceState changes the state. For example, 65 seconds into a recording
     * the label reads 01:05.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecorderState == STATE_RECORDING) {
                secondsCounter++; // شمارش رو به جلو
                updateTimerText(secondsCounter);
                timerHandler.postDelayed(this, 1000);
            }
            else if (mRecorderState == STATE_PLAYING) {
                // Playback countdown ends at zero: with secondsCounter at 0 it stops reposting, so
                // the label holds 00:00 until the completion listener hides it.
                if (secondsCounter > 0) { // شمارش رو به عقب
                    secondsCounter--;
                    updateTimerText(secondsCounter);
                    timerHandler.postDelayed(this, 1000);
                } else {
                    timerHandler.removeCallbacks(this);
                }
            }
        }
    };

    /**
     * Sets up in a fixed order. Views are found first, then the saved speed is read, then the
     * database is opened before any query, and the guide is checked last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main5);

        // آدرس فایل موقت

        mFileName = getExternalCacheDir().getAbsolutePath();
        // The same file name is used every time, so a take lasts only until the next recording
        // starts.
        mFileName += "/audiorecord_temp.3gp";

        txtVoiceTimer = findViewById(R.id.txtVoiceTimer);
        Button btnSettings = findViewById(R.id.btn1);
        btnFilter = findViewById(R.id.btn2);
        Button btnWhiteboard = findViewById(R.id.btn3);
        btnVoice = findViewById(R.id.btnVoice);
        gridView = findViewById(R.id.gridViewVerses);

        SharedPreferences sharedPref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Falls back to 800 ms when no speed has been saved yet.
        displaySpeed = sharedPref.getInt(KEY_SPEED, 800);

        db = new databse1(this);
        // database() and then open() are called before getAllVersesWithStatus, and the query below
        // relies on this order.
        db.database();
        db.open();

        allVerses = db.getAllVersesWithStatus();
        // A separate list object holding the same elements, so clearing displayedVerses during
        // filtering leaves allVerses intact.
        displayedVerses = new ArrayList<>(allVerses);

        // Index 0 is the "show all" filter, which is the starting state and matches the full copy
        // made above.
        activeFilters[0] = true;

        adapter = new MyCustomAdapter();
        gridView.setAdapter(adapter);
        // Starts with the total count. refreshListBasedOnFilters rewrites this label after each
        // filter change or edit.
        btnFilter.setText("فیلتر (همه: " + allVerses.size() + ")");

        btnSettings.setOnClickListener(v -> showSettingsAndLegendDialog());
        btnFilter.setOnClickListener(v -> showFilterDialog());

        btnWhiteboard.setText("تخته  ✏️");
        btnWhiteboard.setOnClickListener(v -> showWhiteboardDialog());

        // On API 23 and later, a missing RECORD_AUDIO grant triggers a request with code 200 and
        // ends this tap, so recording starts only on a later tap once permission is granted. Below
        // API 23 the check is skipped.
        btnVoice.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
                    return;
                }
            }

            // Each tap advances the voice cycle by one step: start recording, stop and play back,
            // or stop playback.
            switch (mRecorderState) {
                case STATE_IDLE:
                    startRecording();
                    break;
                case STATE_RECORDING:
                    stopRecordingAndPlay();
                    break;
                case STATE_PLAYING:
                    stopPracticePlayback();
                    break;
            }
        });

        // position indexes displayedVerses, the same list the adapter serves, so the tapped cell
        // and the opened verse match under any filter.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            databse1.VerseModel item = displayedVerses.get(position);
            showDetailedDialog(item);
        });

        // Runs last so the guide dialog appears over a grid that is already filled.
        checkAndShowGuide();
    }

    // ==========================================
    // راهنمای خوش آمدگویی
    // ==========================================
    private void checkAndShowGuide() {
        // Shows the guide only while the stored count is below 1, then stores count plus one. On a
        // fresh install this gives exactly one automatic showing, and the settings dialog can
        // reopen it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int runCount = prefs.getInt(KEY_RUN_COUNT, 0);
        if (runCount < 1) {
            showWelcomeGuide();
            prefs.edit().putInt(KEY_RUN_COUNT, runCount + 1).apply();
        }
    }

    /**
     * Builds a scrollable plain-text dialog. setText with a String applies no markup, so the
     * double asterisks in the message show as typed.
     */
    private void showWelcomeGuide() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("راهنمای کامل برنامه \uD83D\uDCD8");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 30, 40, 30);

        TextView txt = new TextView(this);
        txt.setTextSize(16);
        txt.setTextColor(Color.parseColor("#37474F"));
        String guideMsg = "به برنامه حفظ قرآن خوش آمدید! \uD83D\uDC4B\n\n" +
                "\uD83D\uDFE9 **رنگ سبز داخل خانه:**\n" +
                "یعنی شما تمام کلمات آن آیه را حفظ کرده\u200cاید.\n\n" +
                "\uD83D\uDFE8 **رنگ زرد داخل خانه:**\n" +
                "یعنی هنوز تعدادی از کلمات آن آیه باقی مانده است (حفظ ناقص).\n\n" +
                "\uD83C\uDFA8 **رنگ\u200cهای دور تا دور خانه (کادر):**\n" +
                "شما می\u200cتوانید ۵ رنگ مختلف دور هر خانه بگذارید. مثلاً سبز برای عالی، قرمز برای نیاز به تمرین.\n\n" +
                "✏️ **تخته وایت\u200cبرد:**\n" +
                "یک دکمه مداد کنار ستاره\u200cها هست که تخته را باز می\u200cکند تا نوشتن آیه را تمرین کنید.";

        txt.setText(guideMsg);
        layout.addView(txt);
        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("متوجه شدم", null);
        builder.show();
    }

    // ==========================================
    // تنظیمات و راهنما
    // ==========================================
    private void showSettingsAndLegendDialog() {
        // Settings dialog with a guide button, a speed slider that saves on release, and a legend
        // of the grid's stroke colors built from the same COLOR_L constants as the adapter.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚙️ تنظیمات و راهنما");
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        Button btnHelp = new Button(this);
        btnHelp.setText("📖 نمایش راهنمای کامل برنامه");
        btnHelp.setBackgroundColor(Color.parseColor("#E0F7FA"));
        btnHelp.setTextColor(Color.parseColor("#006064"));
        btnHelp.setOnClickListener(v -> showWelcomeGuide());
        layout.addView(btnHelp);

        View divider1 = new View(this);
        divider1.setBackgroundColor(Color.LTGRAY);
        // One LayoutParams object, 2 px tall with 30 px vertical margins, is reused for both
        // dividers.
        LinearLayout.LayoutParams lpDiv = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
        lpDiv.setMargins(0, 30, 0, 30);
        layout.addView(divider1, lpDiv);

        TextView txtSpeedTitle = new TextView(this);
        txtSpeedTitle.setText("⏱️ سرعت نمایش (تأخیر به میلی\u200cثانیه):");
        txtSpeedTitle.setTypeface(null, Typeface.BOLD);
        layout.addView(txtSpeedTitle);

        TextView txtSpeedValue = new TextView(this);
        txtSpeedValue.setText(displaySpeed + " ms");
        txtSpeedValue.setTextSize(18);
        txtSpeedValue.setTextColor(Color.BLUE);
        txtSpeedValue.setGravity(Gravity.CENTER);
        layout.addView(txtSpeedValue);

        // The slider runs opposite to the delay: progress equals 2000 minus delay, so max 1900
        // maps to 100 ms and 0 maps to 2000 ms. A saved speed of 800 opens the slider at progress
        // 1200.
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(1900);
        seekBar.setProgress(2000 - displaySpeed);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live preview only. The field and preferences are untouched until the thumb is
                // released.
                int delay = 2000 - progress;
                if (delay < 100) delay = 100;
                txtSpeedValue.setText(delay + " ms");
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The value is committed on release. The field changes at once for the next word
                // reveal, and apply writes preferences asynchronously.
                displaySpeed = 2000 - seekBar.getProgress();
                if (displaySpeed < 100) displaySpeed = 100;
                Toast.makeText(Main5.this, "سرعت ذخیره شد: " + displaySpeed, Toast.LENGTH_SHORT).show();
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putInt(KEY_SPEED, displaySpeed).apply();
            }
        });
        layout.addView(seekBar);

        TextView txtLabels = new TextView(this);
        txtLabels.setText("100ms (سریع) ........................... 2000ms (کند)");
        txtLabels.setTextSize(12);
        txtLabels.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(txtLabels);

        View divider2 = new View(this);
        divider2.setBackgroundColor(Color.LTGRAY);
        layout.addView(divider2, lpDiv);

        TextView txtColorTitle = new TextView(this);
        txtColorTitle.setText("🎨 معنی رنگ\u200cهای دور قاب:");
        txtColorTitle.setTypeface(null, Typeface.BOLD);
        layout.addView(txtColorTitle);

        // The legend lists ratings 1 to 4 and then the no-rating color, using the same mapping the
        // adapter applies to cell strokes.
        layout.addView(createLegendItem(COLOR_L1, "نارنجی (۱ ستاره)"));
        layout.addView(createLegendItem(COLOR_L2, "زرد (۲ ستاره)"));
        layout.addView(createLegendItem(COLOR_L3, "آبی (۳ ستاره)"));
        layout.addView(createLegendItem(COLOR_L4, "سبز (۴ ستاره)"));
        layout.addView(createLegendItem(COLOR_L0, "طوسی (بدون امتیاز)"));

        scrollView.addView(layout);
        builder.setView(scrollView);
        builder.setPositiveButton("بستن", null);
        builder.show();
    }

    /**
     * Builds one legend row: an oval with only an 8 px stroke, so it shows as a ring like the cell
     * borders, followed by its label.
     */
    private LinearLayout createLegendItem(int color, String text) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setPadding(0, 10, 0, 10);
        View colorCircle = new View(this);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setStroke(8, color);
        shape.setSize(40, 40);
        colorCircle.setBackground(shape);
        colorCircle.setLayoutParams(new LinearLayout.LayoutParams(50, 50));
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setPadding(20, 0, 0, 0);
        item.addView(colorCircle);
        item.addView(tv);
        return item;
    }

    // =========================================================
    // بخش ضبط صدا
    // =========================================================
    private void startRecording() {
        // Stopping playback first also runs resetVoiceState, so any old player or recorder is
        // released before a new recorder is made. MediaRecorder needs the source, then the format,
        // output file and encoder, before prepare and start.
        stopPracticePlayback();

        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        try {
            mRecorder.prepare();
            mRecorder.start();

            // The counter is reset and any pending tick is cancelled so only one timer chain runs
            // for this recording.
            secondsCounter = 0;
            timerHandler.removeCallbacks(timerRunnable);

            txtVoiceTimer.setVisibility(View.VISIBLE);
            updateTimerText(0);
            // The first tick comes a second after start, while the label already reads 00:00.
            timerHandler.postDelayed(timerRunnable, 1000);

            // State and button look change only after start succeeds. On IOException the state
            // stays IDLE and a toast reports the failure.
            mRecorderState = STATE_RECORDING;
            btnVoice.setImageResource(android.R.drawable.ic_media_pause);
            btnVoice.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

            Toast.makeText(this, "🎙️ در حال ضبط...", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "خطا در ضبط صدا", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Ends the recording and plays the take back at once. The recorder is released before the
     * player opens the same file.
     */
    private void stopRecordingAndPlay() {
        if (mRecorder != null) {
            try {
                // stop can throw when no valid audio was captured. The exception is caught and the
                // recorder is still released and dropped, so the next tap starts fresh.
                mRecorder.stop();
            } catch (Exception e) { e.printStackTrace(); }
            mRecorder.release();
            mRecorder = null;
        }

        // Cancels the counting-up chain. startPracticePlayback then starts its own countdown from
        // the take's length.
        timerHandler.removeCallbacks(timerRunnable);
        startPracticePlayback();
    }

    private void startPracticePlayback() {
        // A new player is made for each playback. stopPracticePlayback releases it and clears the
        // field.
        mPlayerPractice = new MediaPlayer();
        try {
            mPlayerPractice.setDataSource(mFileName);
            mPlayerPractice.prepare();

            // شمارش معکوس بر اساس طول ضبط شده
            // getDuration is in milliseconds and the division truncates, so a 4700 ms take counts
            // down from 4 seconds, shown as 00:04.
            secondsCounter = mPlayerPractice.getDuration() / 1000;

            // The label is shown and set before the first tick, so it starts at the full length,
            // for example 00:04, rather than blank.
            txtVoiceTimer.setVisibility(View.VISIBLE);
            updateTimerText(secondsCounter);

            // Any pending tick is removed before posting so the countdown never runs two chains at
            // once.
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler.postDelayed(timerRunnable, 1000);

            mPlayerPractice.start();

            // The state must be PLAYING by the first tick, a second later, or timerRunnable would
            // stop the countdown.
            mRecorderState = STATE_PLAYING;
            btnVoice.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            btnVoice.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);

            // Natural end of playback returns the button and timer to IDLE through
            // stopPracticePlayback.
            mPlayerPractice.setOnCompletionListener(mp -> stopPracticePlayback());

        } catch (IOException e) {
            // A file that cannot be opened or prepared leaves the voice button in IDLE with a
            // toast, so the next tap tries recording again.
            e.printStackTrace();
            resetVoiceState();
            Toast.makeText(this, "فایل صوتی یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player if there is one and then always runs resetVoiceState, so it also serves
     * as the general return to IDLE.
     */
    private void stopPracticePlayback() {
        if (mPlayerPractice != null) {
            try {
                // stop is called only while playing. Any exception is ignored and the field is
                // cleared either way, so the same player is never released twice.
                if (mPlayerPractice.isPlaying()) mPlayerPractice.stop();
                mPlayerPractice.release();
            } catch (Exception e) { }
            mPlayerPractice = null;
        }
        resetVoiceState();
    }

    /**
     * Puts the voice feature back to IDLE. It sets the state first so any queued tick does
     * nothing, hides the timer, restores the microphone icon and clears the tint.
     */
    private void resetVoiceState() {
        mRecorderState = STATE_IDLE;
        timerHandler.removeCallbacks(timerRunnable);

        if (txtVoiceTimer != null) txtVoiceTimer.setVisibility(View.GONE);

        if (btnVoice != null) {
            btnVoice.setImageResource(android.R.drawable.ic_btn_speak_now);
            btnVoice.getBackground().clearColorFilter();
        }

        // An active recorder is stopped, with errors ignored, and then released, so calling this
        // mid-recording discards the take in progress.
        if (mRecorder != null) {
            try { mRecorder.stop(); } catch (Exception e) { }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Formats seconds as mm:ss using Locale.US so the digits are ASCII. For example, 125 gives
     * 02:05, and minutes are not capped, so 6000 gives 100:00.
     */
    private void updateTimerText(int totalSeconds) {
        int mins = totalSeconds / 60;
        int secs = totalSeconds % 60;
        if (txtVoiceTimer != null) {
            txtVoiceTimer.setText(String.format(Locale.US, "%02d:%02d", mins, secs));
        }
    }

    // ==========================================
    // وایت بورد
    // ==========================================
    private void showWhiteboardDialog() {
        // Full-screen drawing dialog. The toolbar sits on top, and a ScrollView below holds a
        // DrawingView five screens tall whose bitmap is saved on close and reloaded on the next
        // opening.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        // Alpha 210 makes the background partly see-through. With the transparent window and no
        // dimming set below, the screen beneath shows faintly.
        mainLayout.setBackgroundColor(Color.argb(210, 255, 255, 255));

        LinearLayout toolbarControls = new LinearLayout(this);
        toolbarControls.setOrientation(LinearLayout.HORIZONTAL);
        toolbarControls.setPadding(5, 5, 5, 5);
        toolbarControls.setBackgroundColor(Color.parseColor("#E0E0E0"));
        toolbarControls.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 gives the four toolbar buttons equal shares of the row. The
        // height of 110 is in pixels.
        LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(0, 110, 1.0f);
        paramsBtn.setMargins(2, 0, 2, 0);

        Button btnClose = new Button(this);
        btnClose.setText("بستن\uD83D\uDCBE");
        btnClose.setTextSize(12);
        btnClose.setTextColor(Color.RED);
        btnClose.setLayoutParams(paramsBtn);

        Button btnMode = new Button(this);
        btnMode.setText("حالت: ✏️");
        btnMode.setBackgroundColor(Color.LTGRAY);
        btnMode.setLayoutParams(paramsBtn);

        Button btnColorPicker = new Button(this);
        btnColorPicker.setText("رنگ \uD83C\uDFA8");
        btnColorPicker.setTextSize(12);
        btnColorPicker.setLayoutParams(paramsBtn);

        Button btnClear = new Button(this);
        btnClear.setText("پاک کامل\uD83D\uDDD1️");
        btnClear.setTextSize(12);
        btnClear.setLayoutParams(paramsBtn);

        toolbarControls.addView(btnClose);
        toolbarControls.addView(btnMode);
        toolbarControls.addView(btnColorPicker);
        toolbarControls.addView(btnClear);

        ScrollView scrollView = new ScrollView(this);
        scrollView.setFillViewport(true);
        // Height 0 with weight 1 lets the scroll area take all height left under the toolbar.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollParams);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The drawing area is five screen heights. On a 2000 px tall screen that is a 10000 px
        // bitmap at full width, and ARGB_8888 uses 4 bytes per pixel.
        int totalHeight = screenHeight * 5;

        DrawingView drawingView = new DrawingView(this, totalHeight);
        // FrameLayout params are used because ScrollView lays out its child as a FrameLayout does.
        drawingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight));
        scrollView.addView(drawingView);

        btnMode.setOnClickListener(v -> {
            // Scroll mode makes DrawingView refuse touches so the ScrollView can pan, and the
            // button label and color show which mode is active.
            boolean isScroll = drawingView.toggleScrollMode();
            if (isScroll) {
                btnMode.setText("حالت: ✋");
                btnMode.setBackgroundColor(Color.CYAN);
                Toast.makeText(this, "حالت پیمایش", Toast.LENGTH_SHORT).show();
            } else {
                btnMode.setText("حالت: ✏️");
                btnMode.setBackgroundColor(Color.LTGRAY);
                Toast.makeText(this, "حالت نوشتن", Toast.LENGTH_SHORT).show();
            }
        });

        // The picker gets btnMode as well as the view so choosing a color can switch back to
        // drawing and update the label.
        btnColorPicker.setOnClickListener(v -> showColorPickerDialog(drawingView, btnMode));

        btnClear.setOnClickListener(v -> {
            // The bitmap is cleared and the file deleted. A later close saves the now-blank bitmap
            // as the new file.
            drawingView.clearCanvas();
            drawingView.deleteSavedImage();
            Toast.makeText(this, "صفحه پاک و ریست شد", Toast.LENGTH_SHORT).show();
        });

        btnClose.setOnClickListener(v -> {
            // Saves, then dismisses. The dismiss listener below saves again, and it also covers
            // closing by the back button.
            drawingView.saveImage();
            dialog.dismiss();
        });

        dialog.setOnDismissListener(dlg -> drawingView.saveImage());

        mainLayout.addView(toolbarControls);
        mainLayout.addView(scrollView);

        dialog.setContentView(mainLayout);
        // Window settings apply only when the dialog has a window. They make it fill the screen
        // with no dim layer and a transparent base.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }

    /**
     * Lists eight pen colors as buttons whose text is drawn in their own color. A chosen color
     * also returns the board to drawing mode.
     */
    private void showColorPickerDialog(DrawingView drawingView, Button btnMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب رنگ قلم");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(30, 20, 30, 20);
        // colors and names are parallel arrays of equal length, and index i pairs a pen color with
        // its label.
        final int[] colors = {Color.BLACK, Color.RED, Color.BLUE, Color.parseColor("#4CAF50"), Color.MAGENTA, Color.parseColor("#FF9800"), Color.CYAN, Color.parseColor("#795548")};
        final String[] names = {"مشکی ⚫", "قرمز 🔴", "آبی 🔵", "سبز 🟢", "بنفش 🟣", "نارنجی 🟠", "آبی روشن 💧", "قهوه\u200cای 🟤"};
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i];
            Button btn = new Button(this);
            btn.setText(names[i]);
            btn.setBackgroundColor(Color.WHITE);
            btn.setTextColor(color);
            btn.setTypeface(null, Typeface.BOLD);
            layout.addView(btn);
            btn.setOnClickListener(v -> {
                drawingView.setPaintColor(color);
                // Picking a color while in scroll mode switches back to drawing and resets btnMode
                // to match.
                if (drawingView.isScrollMode) {
                    drawingView.setScrollMode(false);
                    btnMode.setText("حالت: ✏️");
                    btnMode.setBackgroundColor(Color.LTGRAY);
                }
            });
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        builder.setView(scroll);
        AlertDialog colorDialog = builder.create();
        // This pass runs after create() because the click action needs colorDialog to close the
        // picker. Only the color buttons were added to layout, so child index i matches colors[i].
        for (int i = 0; i < layout.getChildCount(); i++) {
            final int index = i;
            layout.getChildAt(i).setOnClickListener(v -> {
                drawingView.setPaintColor(colors[index]);
                if (drawingView.isScrollMode) {
                    drawingView.setScrollMode(false);
                    btnMode.setText("حالت: ✏️");
                    btnMode.setBackgroundColor(Color.LTGRAY);
                }
                colorDialog.dismiss();
            });
        }
        colorDialog.show();
    }

    // ==========================================
    // Filters
    // ==========================================
    private void showFilterDialog() {
        // Shows ten checkboxes with counts. Edits go to a copy of activeFilters and take effect
        // only on the positive button, so Cancel leaves the grid as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("فیلتر آیات");
        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 10, 20, 10);
        scrollView.addView(layout);
        // counts[i] belongs to titles[i]. Both have ten entries in the same order as
        // activeFilters.
        int[] counts = calculateCounts();
        String[] titles = {"نمایش همه آیات", "📅 کلمات حفظ شده امروز", "📅 کلمات حفظ شده دیروز", "✅ حفظ کامل (سبز)", "⚠️ حفظ ناقص (زرد)", "🔸 سطح ۱ (قرمز)", "🟡 سطح ۲ (زرد)", "🔵 سطح ۳ (آبی)", "🟢 سطح ۴ (سبز)", "⚪ بدون امتیاز"};
        // The clone is edited in place. On apply it becomes activeFilters itself, and the next
        // dialog clones it again.
        boolean[] tempFilters = activeFilters.clone();
        List<CheckBox> checkBoxList = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            CheckBox cb = new CheckBox(this);
            cb.setText(titles[i] + " (" + counts[i] + ")");
            cb.setChecked(tempFilters[i]);
            cb.setTextSize(16);
            cb.setPadding(10, 10, 10, 10);
            if (i == 0) {
                cb.setTextColor(Color.parseColor("#1565C0"));
                cb.setTypeface(null, Typeface.BOLD);
            }
            int index = i;
            checkBoxList.add(cb);
            // Checking "all" clears every other box. Checking any other box clears "all", and
            // unchecking the last other box rechecks "all". Unchecking "all" itself changes
            // nothing else, so every box can end up unchecked, which filters the grid down to
            // nothing.
            cb.setOnClickListener(v -> {
                boolean isChecked = ((CheckBox) v).isChecked();
                tempFilters[index] = isChecked;
                if (index == 0) {
                    if (isChecked) {
                        for (int j = 1; j < checkBoxList.size(); j++) {
                            checkBoxList.get(j).setChecked(false);
                            tempFilters[j] = false;
                        }
                    }
                } else {
                    if (isChecked) {
                        checkBoxList.get(0).setChecked(false);
                        tempFilters[0] = false;
                    } else {
                        boolean anySelected = false;
                        // Only indices 1 to 9 are scanned, since index 0 is the box being decided.
                        for (int j = 1; j < tempFilters.length; j++)
                            if (tempFilters[j]) anySelected = true;
                        if (!anySelected) {
                            checkBoxList.get(0).setChecked(true);
                            tempFilters[0] = true;
                        }
                    }
                }
            });
            layout.addView(cb);
            // Dividers after entries 0, 2 and 4 split the list into four groups: all, by day, by
            // completion, and by rating.
            if (i == 0 || i == 2 || i == 4) {
                View divider = new View(this);
                divider.setBackgroundColor(Color.LTGRAY);
                layout.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
            }
        }
        builder.setView(scrollView);
        builder.setPositiveButton("اعمال فیلتر", (dialog, which) -> applyFilters(tempFilters));
        builder.setNegativeButton("لغو", null);
        builder.show();
    }

    /**
     * Counts for each filter box over allVerses. Entries 3 and 4 split every verse into two groups
     * by bkalm against teka. A verse can match both day entries, and a rating outside 0 to 4 is
     * counted in none of entries 5 to 9.
     */
    private int[] calculateCounts() {
        int[] counts = new int[10];
        counts[0] = allVerses.size();
        // bn1 is matched by substring. The tap handler in the detail dialog writes it as a full
        // timestamp that starts with this yyyy-MM-dd date, so contains finds it.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String todayStr = sdf.format(new Date());
        Calendar cal = Calendar.getInstance();
        // Going back one day through Calendar handles month and year boundaries. A format of the
        // formatted string could not do that.
        cal.add(Calendar.DATE, -1);
        String yesterdayStr = sdf.format(cal.getTime());
        for (databse1.VerseModel v : allVerses) {
            if (v.bn1 != null && v.bn1.contains(todayStr)) counts[1]++;
            if (v.bn1 != null && v.bn1.contains(yesterdayStr)) counts[2]++;
            if (v.bkalm >= v.teka) counts[3]++;
            else counts[4]++;
            if (v.rating == 1) counts[5]++;
            else if (v.rating == 2) counts[6]++;
            else if (v.rating == 3) counts[7]++;
            else if (v.rating == 4) counts[8]++;
            else if (v.rating == 0) counts[9]++;
        }
        return counts;
    }

    /**
     * Adopts the dialog's array as the live filter set and rebuilds the grid from it.
     */
    private void applyFilters(boolean[] newFilters) {
        this.activeFilters = newFilters;
        refreshListBasedOnFilters();
    }

    /**
     * Rebuilds displayedVerses from allVerses. With "all" on, every verse is added. Otherwise a
     * verse is kept when any checked filter matches it, so the selected filters combine by OR and
     * the else-if order does not change which verses are kept.
     */
    private void refreshListBasedOnFilters() {
        displayedVerses.clear();
        if (activeFilters[0]) {
            displayedVerses.addAll(allVerses);
            btnFilter.setText("فیلتر (همه: " + allVerses.size() + ")");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String todayStr = sdf.format(new Date());
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            String yesterdayStr = sdf.format(cal.getTime());
            for (databse1.VerseModel item : allVerses) {
                boolean match = false;
                if (activeFilters[1] && item.bn1 != null && item.bn1.contains(todayStr)) match = true;
                else if (activeFilters[2] && item.bn1 != null && item.bn1.contains(yesterdayStr))
                    match = true;
                else if (activeFilters[3] && item.bkalm >= item.teka) match = true;
                else if (activeFilters[4] && item.bkalm < item.teka) match = true;
                else if (activeFilters[5] && item.rating == 1) match = true;
                else if (activeFilters[6] && item.rating == 2) match = true;
                else if (activeFilters[7] && item.rating == 3) match = true;
                else if (activeFilters[8] && item.rating == 4) match = true;
                else if (activeFilters[9] && item.rating == 0) match = true;
                if (match) displayedVerses.add(item);
            }
            // The label switches to the filtered count, which is 0 when no box is checked.
            btnFilter.setText("فیلتر شده (" + displayedVerses.size() + ")");
        }
        // Must follow every rebuild, since the adapter reads the list's current size and items.
        adapter.notifyDataSetChanged();
    }

    /**
     * Detail dialog for one verse. Its words appear one per displaySpeed. Tapping a word sets the
     * progress count, tapping a star sets or clears the rating, and both are written to the
     * database and pushed to the grid.
     */
    private void showDetailedDialog(databse1.VerseModel item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.gridText);
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 20, 20, 10);
        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);
        final TextView txtAye = new TextView(this);
        txtAye.setTextSize(26);
        txtAye.setPadding(5, 10, 5, 10);
        txtAye.setGravity(Gravity.CENTER);
        txtAye.setTextColor(Color.BLACK);
        txtAye.setMovementMethod(LinkMovementMethod.getInstance());
        try {
            // The asset font load is guarded, and any failure leaves the system default typeface.
            Typeface typeface = Typeface.createFromAsset(getAssets(), "me_quran.ttf");
            txtAye.setTypeface(typeface);
        } catch (Exception e) {
        }
        scrollContent.addView(txtAye);
        final TextView txtTrans = new TextView(this);
        txtTrans.setText(item.translation);
        txtTrans.setTextSize(15);
        txtTrans.setPadding(10, 5, 10, 10);
        txtTrans.setGravity(Gravity.CENTER);
        txtTrans.setTextColor(Color.DKGRAY);
        // The translation starts hidden. The button below toggles it and its own label.
        txtTrans.setVisibility(View.GONE);
        scrollContent.addView(txtTrans);
        LinearLayout controlsRow = new LinearLayout(this);
        controlsRow.setOrientation(LinearLayout.HORIZONTAL);
        controlsRow.setGravity(Gravity.CENTER_VERTICAL);
        controlsRow.setPadding(0, 10, 0, 15);
        Button btnShowTrans = new Button(this);
        btnShowTrans.setText("نمایش ترجمه");
        btnShowTrans.setBackgroundColor(Color.LTGRAY);
        btnShowTrans.setTextSize(14);
        // Weights of 1.2 against 1.0 give the translation button a bit more than half of the row.
        LinearLayout.LayoutParams lpBtn = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f);
        lpBtn.setMargins(0, 0, 15, 0);
        btnShowTrans.setLayoutParams(lpBtn);
        btnShowTrans.setOnClickListener(v -> {
            if (txtTrans.getVisibility() == View.GONE) {
                txtTrans.setVisibility(View.VISIBLE);
                btnShowTrans.setText("مخفی");
            } else {
                txtTrans.setVisibility(View.GONE);
                btnShowTrans.setText("نمایش ترجمه");
            }
        });
        LinearLayout statusContainer = new LinearLayout(this);
        statusContainer.setOrientation(LinearLayout.HORIZONTAL);
        statusContainer.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lpStatus = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        statusContainer.setLayoutParams(lpStatus);
        TextView txtLabel = new TextView(this);
        txtLabel.setText("وضعیت: ");
        txtLabel.setTextColor(Color.DKGRAY);
        txtLabel.setTextSize(13);
        final TextView txtCount = new TextView(this);
        // Shows bkalm against teka. The word tap handler rewrites this after each change.
        txtCount.setText(item.bkalm + " از " + item.teka);
        txtCount.setTypeface(null, Typeface.BOLD);
        txtCount.setTextColor(Color.BLACK);
        txtCount.setTextSize(14);
        statusContainer.addView(txtLabel);
        statusContainer.addView(txtCount);
        controlsRow.addView(btnShowTrans);
        controlsRow.addView(statusContainer);
        scrollContent.addView(controlsRow);
        // The text is trimmed and split on runs of whitespace. A blank fullAye gives one empty
        // word rather than none.
        final String[] words = item.fullAye.trim().split("\\s+");
        // Held in a one-element array so the anonymous runnables can change the count.
        final int[] visibleWordCount = {0};
        // Rebuilds the whole text for the first visibleWordCount words on every call. Each word
        // gets a span whose color reflects bkalm at the time of the rebuild.
        Runnable renderTextRunnable = new Runnable() {
            @Override
            public void run() {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                for (int i = 0; i < visibleWordCount[0]; i++) {
                    if (i < words.length) {
                        String rawWord = words[i];
                        int start = ssb.length();
                        ssb.append(rawWord).append(" ");
                        // end excludes the trailing space, so each clickable span covers only its
                        // word.
                        int end = ssb.length() - 1;
                        final int wordIndex = i;
                        // Words at indices below bkalm are shown as memorized. With bkalm 3, words
                        // 0, 1 and 2 are drawn bold in the memorized color.
                        final boolean isMemorized = (wordIndex < item.bkalm);
                        final int spanColor = isMemorized ? Color.parseColor("#2E7D32") : Color.BLACK;
                        ClickableSpan clickableSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Tapping the word at index 4 sets bkalm to 5, even if it was
                                // higher before. The value is saved, bn1 is stamped with the
                                // current time so the "today" filter counts the verse, the grid is
                                // refreshed, and run() re-renders this text with the new colors.
                                item.bkalm = wordIndex + 1;
                                db.updateBkalm(item.id, item.bkalm);
                                item.bn1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
                                refreshListBasedOnFilters();
                                txtCount.setText(item.bkalm + " از " + item.teka);
                                run();
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                ds.setUnderlineText(false);
                                ds.setColor(spanColor);
                                ds.setFakeBoldText(isMemorized);
                            }
                        };
                        ssb.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
                txtAye.setText(ssb);
                // Posted so the scroll runs after the new text has been laid out and the scroll
                // view knows its height.
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            }
        };
        LinearLayout starLayout = new LinearLayout(this);
        starLayout.setGravity(Gravity.CENTER);
        starLayout.setPadding(0, 15, 0, 0);
        final ImageButton[] stars = new ImageButton[4];
        for (int i = 0; i < 4; i++) {
            final int ratingValue = i + 1;
            stars[i] = new ImageButton(this);
            stars[i].setBackgroundColor(Color.TRANSPARENT);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(120, 120);
            params.setMargins(10, 0, 10, 0);
            stars[i].setLayoutParams(params);
            if (ratingValue <= item.rating) stars[i].setImageResource(android.R.drawable.star_on);
            else stars[i].setImageResource(android.R.drawable.star_off);
            stars[i].setOnClickListener(v -> {
                // Tapping the star equal to the current rating clears it to 0, and any other star
                // sets that rating. With rating 3, tapping the third star gives 0 and tapping the
                // second gives 2.
                int newRating = (item.rating == ratingValue) ? 0 : ratingValue;
                item.rating = newRating;
                db.updateRating(item.id, newRating);
                for (int j = 0; j < 4; j++) {
                    if (j + 1 <= item.rating) stars[j].setImageResource(android.R.drawable.star_on);
                    else stars[j].setImageResource(android.R.drawable.star_off);
                }
                // Refreshes so the cell's stroke color updates and a verse that no longer matches
                // the rating filters leaves the grid.
                refreshListBasedOnFilters();
            });
            starLayout.addView(stars[i]);
        }
        ImageButton btnPencil = new ImageButton(this);
        btnPencil.setImageResource(android.R.drawable.ic_menu_edit);
        btnPencil.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams paramsPencil = new LinearLayout.LayoutParams(120, 120);
        paramsPencil.setMargins(30, 0, 10, 0);
        btnPencil.setLayoutParams(paramsPencil);
        // Opens the same whiteboard as the main button, on top of this dialog.
        btnPencil.setOnClickListener(v -> showWhiteboardDialog());
        starLayout.addView(btnPencil);
        scrollContent.addView(starLayout);
        mainLayout.addView(scrollView);
        builder.setView(mainLayout);
        AlertDialog dialog = builder.create();

        // Shown before the reveal starts so the first render lands in a visible dialog.
        dialog.show();

        // Renders counts from 0 up to words.length, one step per displaySpeed. The first call
        // shows nothing and the last shows every word. With three words at 800 ms, the full text
        // appears after 2400 ms and no further post is made.
        wordRunnable = new Runnable() {
            @Override
            public void run() {
                if (visibleWordCount[0] <= words.length) {
                    renderTextRunnable.run();
                    visibleWordCount[0]++;
                    if (visibleWordCount[0] <= words.length) {
                        wordHandler.postDelayed(this, displaySpeed);
                    }
                }
            }
        };
        wordHandler.post(wordRunnable);
        // Dismissing cancels any pending reveal step. It removes the runnable held in the field,
        // which is this dialog's own runnable unless a newer dialog has replaced it.
        dialog.setOnDismissListener(dlg -> wordHandler.removeCallbacks(wordRunnable));
    }

    /**
     * Releases audio objects, closes the database and cancels every queued callback so nothing
     * runs against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // This also runs resetVoiceState, which stops and releases any active recorder.
        stopPracticePlayback();

        // آزادسازی منابع ضبط
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        // بستن دیتابیس
        if (db != null) {
            db.close();
        }

        // تمیز کردن Handlerها
        if (wordHandler != null) {
            // Passing null removes all pending runnables and messages on the handler, including
            // any word reveal still queued.
            wordHandler.removeCallbacksAndMessages(null);
        }
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Grid adapter over displayedVerses. Each cell shows gridText on a rounded box whose stroke
     * reflects the rating and whose fill reflects completion.
     */
    class MyCustomAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return displayedVerses.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedVerses.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the current filtered list, not the record's database id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout layout;
            // Only the container is recycled. It is a 150 px tall vertical layout with its content
            // centered.
            if (convertView == null) {
                layout = new LinearLayout(Main5.this);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 150));
                layout.setPadding(1, 1, 1, 1);
                layout.setGravity(Gravity.CENTER);
            } else {
                layout = (LinearLayout) convertView;
            }
            // Old children are removed and a fresh TextView is built on every bind, so a recycled
            // cell never keeps the text of a previous verse.
            layout.removeAllViews();
            databse1.VerseModel item = displayedVerses.get(position);
            TextView txtInfo = new TextView(Main5.this);
            txtInfo.setText(item.gridText);
            txtInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            txtInfo.setTypeface(null, Typeface.BOLD);
            txtInfo.setTextColor(Color.parseColor("#37474F"));
            txtInfo.setGravity(Gravity.CENTER);
            txtInfo.setPadding(0, 0, 0, 0);
            layout.addView(txtInfo);
            int strokeColor;
            // Ratings 1 to 4 choose their level color. Any other value, including 0, uses the
            // no-rating gray.
            switch (item.rating) {
                case 1:
                    strokeColor = COLOR_L1;
                    break;
                case 2:
                    strokeColor = COLOR_L2;
                    break;
                case 3:
                    strokeColor = COLOR_L3;
                    break;
                case 4:
                    strokeColor = COLOR_L4;
                    break;
                default:
                    strokeColor = COLOR_L0;
                    break;
            }
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(25);
            shape.setStroke(10, strokeColor);
            // The fill uses the same bkalm against teka test as filters 3 and 4, so a filled cell
            // and the complete filter agree.
            if (item.bkalm >= item.teka) shape.setColor(Color.parseColor("#C8E6C9"));
            else shape.setColor(Color.parseColor("#FFFDE7"));
            layout.setBackground(shape);
            return layout;
        }
    }

    /**
     * Finished strokes are kept in an offscreen bitmap and the stroke being drawn in drawPath, and
     * onDraw paints the bitmap and then the path. The bitmap and drawCanvas exist only after the
     * first onSizeChanged with a positive size.
     */
    public class DrawingView extends View {
        /**
         * Public so the color picker can read it. While true, touches pass through to the
         * ScrollView.
         */
        public boolean isScrollMode = false;
        private Path drawPath;
        private Paint drawPaint, canvasPaint;
        private Canvas drawCanvas;
        private Bitmap canvasBitmap;
        private int paintColor = Color.BLACK;
        /**
         * One file in the app's internal files directory is shared by every whiteboard opening, so
         * each dialog restores the last save.
         */
        private final String saveFileName = "whiteboard_save.png";

        public DrawingView(Context context, int fixedHeight) {
            super(context);
            // The minimum height backs up the fixed-height layout params the dialog sets.
            setMinimumHeight(fixedHeight);
            setupDrawing();
        }

        private void setupDrawing() {
            drawPath = new Path();
            drawPaint = new Paint();
            drawPaint.setColor(paintColor);
            drawPaint.setAntiAlias(true);
            drawPaint.setStrokeWidth(8f);
            drawPaint.setStyle(Paint.Style.STROKE);
            drawPaint.setStrokeJoin(Paint.Join.ROUND);
            drawPaint.setStrokeCap(Paint.Cap.ROUND);
            // This paint only copies the stored bitmap to the screen, with dithering enabled.
            canvasPaint = new Paint(Paint.DITHER_FLAG);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Zero sizes are skipped. A saved image is loaded if possible, and otherwise a blank
            // transparent bitmap of the view's size is made.
            if (w > 0 && h > 0) {
                boolean loaded = loadSavedImage(w, h);
                if (!loaded) {
                    canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    drawCanvas = new Canvas(canvasBitmap);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (canvasBitmap != null)
                canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint);
            canvas.drawPath(drawPath, drawPaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning false in scroll mode leaves the gesture to the ScrollView.
            if (isScrollMode) return false;
            float touchX = event.getX();
            float touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Stops the ScrollView from taking over the gesture while a stroke is drawn.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    drawPath.moveTo(touchX, touchY);
                    break;
                case MotionEvent.ACTION_MOVE:
                    drawPath.lineTo(touchX, touchY);
                    break;
                case MotionEvent.ACTION_UP:
                    // On lift, the path is drawn into the bitmap with the current paint color and
                    // then reset, so the next stroke starts empty.
                    drawCanvas.drawPath(drawPath, drawPaint);
                    drawPath.reset();
                    break;
                default:
                    // Other actions, such as cancel, are not handled and skip the redraw.
                    return false;
            }
            invalidate();
            return true;
        }

        public void clearCanvas() {
            if (drawCanvas != null) {
                // CLEAR mode sets every pixel to fully transparent, so only the dialog's
                // background shows afterwards.
                drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                invalidate();
            }
        }

        public void setPaintColor(int newColor) {
            this.paintColor = newColor;
            // onDraw uses drawPaint for the live path, so a stroke in progress takes the new color
            // too.
            this.drawPaint.setColor(newColor);
        }

        public boolean toggleScrollMode() {
            this.isScrollMode = !this.isScrollMode;
            return this.isScrollMode;
        }

        public void setScrollMode(boolean enable) {
            this.isScrollMode = enable;
        }

        /**
         * Writes the bitmap as PNG over the previous save. Nothing is written before the bitmap
         * exists, and PNG is lossless, so the quality argument has no effect on it.
         */
        public void saveImage() {
            if (canvasBitmap == null) return;
            try {
                File file = new File(getContext().getFilesDir(), saveFileName);
                FileOutputStream fos = new FileOutputStream(file);
                canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private boolean loadSavedImage(int width, int height) {
            File file = new File(getContext().getFilesDir(), saveFileName);
            if (file.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inMutable asks for a writable bitmap, since a Canvas can only draw into a
                    // mutable one.
                    options.inMutable = true;
                    Bitmap loadedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (loadedBitmap != null) {
                        // A saved image of a different size is scaled to fit. A 1080 by 10000
                        // image loaded into a 2340 by 5400 view is stretched in both directions.
                        if (loadedBitmap.getWidth() != width || loadedBitmap.getHeight() != height) {
                            canvasBitmap = Bitmap.createScaledBitmap(loadedBitmap, width, height, true);
                        } else {
                            canvasBitmap = loadedBitmap;
                        }
                        drawCanvas = new Canvas(canvasBitmap);
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns false when the file is missing, cannot be decoded or throws, and the caller
            // then makes a blank bitmap.
            return false;
        }

        /**
         * Removes only the file. The bitmap in memory stays until clearCanvas wipes it.
         */
        public void deleteSavedImage() {
            try {
                File file = new File(getContext().getFilesDir(), saveFileName);
                if (file.exists()) file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
