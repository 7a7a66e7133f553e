/*
 * Runs a spaced-review flashcard session over ayahs: the intent picks a stage and either a day
 * window or one target date, then cards are read from the database one position at a time, and
 * each ayah is shown with its first currentWord words hidden. The user reveals the answer by a
 * timed animation, by stepping, by dragging the seek bar or by reciter audio, then answers Good or
 * Weak; each answer writes a new review date and stage and loads the next card until none is left,
 * which opens the stats dialog. The fields separated, totalWords, fullAyahText and currentWord are
 * shared by every styling method, and all reveal runnables go through animationHandler, so
 * stopAllAnimationsAndAudio must run before the text is restyled by another path. A voice recorder
 * with playback and a full-screen whiteboard that saves its bitmap to a PNG run beside the
 * session.
 */
package com.example.myh;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.HandlerCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * All session state lives in instance fields, and the handlers and listeners here run on the main
 * looper, so the reveal runnables, the word-click spans and the answer buttons all read and write
 * the same fields without locking.
 */
public class Nshanh extends AppCompatActivity {

    // --- SharedPreferences Keys ---
    private static final String PREFS_NAME = "NshanhSettings";
    private static final String KEY_FONT_SIZE = "font_size";
    private static final String KEY_REVEAL_SPEED = "reveal_speed";
    private static final String KEY_BG_COLOR = "bg_color";
    private static final String KEY_QARI_INDEX = "qari_index";
    private static final String KEY_VOICE_PRACTICE_ENABLED = "voice_practice_enabled";
    // کلید نمایش یا عدم نمایش دکمه تخته وایت‌برد
    private static final String KEY_SHOW_WHITEBOARD = "show_whiteboard_btn";
    /**
     * checkAndShowTutorial compares the stored count with 2 and adds one on each automatic
     * showing, so the tutorial opens by itself on the first two launches only.
     */
    private static final String KEY_TUTORIAL_SHOW_COUNT = "tutorial_show_count_v1";
    // آدرس میزبان فایل‌های صوتی
    private static final String KEY_AUDIO_HOST = "audio_host";
    /**
     * Used whenever KEY_AUDIO_HOST has no stored value; this class reads that key but never writes
     * it, so the default both builds audio URLs and is the host that the connectivity probe
     * requests.
     */
    private static final String DEFAULT_AUDIO_HOST = "https://dl.audiohost.example";

    // --- Members ---
    private databse1 db;
    private SharedPreferences settingsPrefs;
    /**
     * Zero means no card: loadNextFlashcard treats it as the end of the queue, and readJoz6,
     * updateJoz6 and playAudio do nothing for it.
     */
    private int currentAyeId = 0;
    /**
     * Number of leading words marked as memorized; in question mode these words are painted
     * transparent, in answer mode grey, and Good in stage 4 compares it with totalWords to decide
     * on stage 5.
     */
    private int currentWord = 0;
    private int totalWords = 0;
    private boolean isTranslationVisible = false;
    /**
     * Taken from the "shso" extra; it selects the interval row, the query used for cards and
     * counts, the next stage written on Good, and the label in the stats dialog.
     */
    private int stage = 0;
    /**
     * Day offset of the window start from today's midnight; with endDayOffset fixed at 1, an
     * offset of -2 yields a window from two days ago at 00:00:00 to tomorrow at 00:00:00.
     */
    private int startDayOffset = 0;

    // متغیرهای مربوط به منابع و آزمون
    private int endDayOffset = 1;
    /**
     * Position passed to every card read. Only a Weak answer in stage 1 advances it, and every
     * other path resets it to 0, so stages 2 to 7 always read position 0.
     */
    private int batchIndex = 0;
    private int savedWordIndex = 0;
    /**
     * Days added to the current time to form the next review date on Good; a stage outside 1 to 7,
     * or a failed read, leaves it at 0 so Good schedules the card for now.
     */
    private int intervalDays = 0;
    private String qariFolder = "minshawi";
    /**
     * Shared index into qariDisplayNames and qariFolderNames; both users check its bounds and fall
     * back to entry 0 when it is out of range.
     */
    private int qariIndex = 0;
    /**
     * When non-empty, this "yyyy-MM-dd" day replaces the offset window: the window runs from that
     * day's midnight to the next day's midnight.
     */
    private String targetDateIntent = null;

    // شمارنده‌های داخلی برای نمایش در صفحه
    private int initialTotalCount = 0;
    private int goodCount = 0;
    private int weakCount = 0;
    /**
     * Weak answers in the current stage-1 pass; when the pass reads no card and this is above
     * zero, the pass restarts at position 0 with only this many cards expected.
     */
    private int stage1BatchWeakCount = 0;
    /**
     * Start of the session in epoch milliseconds; every stats write measures the elapsed time from
     * here, including time spent in dialogs.
     */
    private long sessionStartTime;
    // What earlier writes of this session have already added to daily_stats
    private long savedSeconds = 0;
    private int savedGood = 0;
    private int savedWeak = 0;


    // --- لایه‌های اصلی ---
    private View topBar;
    private View bottomControls;
    private MaterialCardView mainCard;
    /**
     * Its progress is the number of words shown and its maximum is totalWords, so every reveal
     * path moves it, and dragging it redraws the ayah with that many words shown.
     */
    private SeekBar mainSeekBar;

    // --- Top Bar Views ---
    private TextView textInfoPage;
    private TextView textInfoSurah;
    // دکمه تنظیمات در Topbar
    private ImageButton btnSettings;

    // ۳ تگ آمار
    private TextView statsTagWeak;      // ضعیف
    private TextView statsTagGood;      // خوب
    private TextView statsTagRemaining; // باقی‌مانده

    // --- Main Content Views ---
    private ScrollView scrollAyah;
    private TextView textAyah;
    private ScrollView scrollTranslation;
    private TextView textTranslation;

    // --- Bottom Controls (Question State - امتحان) ---
    private MaterialButton btnWeak;
    private MaterialButton btnGood;
    private MaterialButton btnShowAnswer;


    // --- Bottom Controls (Both States - هر دو وضعیت) ---
    private ImageButton btnStepByStep; // دکمه قدم‌به‌قدم
    /**
     * Shows "currentWord / totalWords"; a word tap appends today's date to it.
     */
    private TextView flashcardWordCount;

    private FloatingActionButton btnToggleTranslation;
    private ImageButton btnPlayAudioMain;

    // Holds the "Weak" and "Good" answer buttons
    private LinearLayout layoutAnswerButtons;

    // --- دکمه وایت‌برد ---
    private ImageButton btnWhiteboard;

    // --- Voice Practice Views ---
    private FloatingActionButton btnVoicePractice;
    private TextView txtVoiceTimer;

    // --- App State & Settings ---
    private int currentFontSize = 30;
    private int revealSpeedInMs = 500;
    private int currentBackgroundColor = Color.parseColor("#FFFFFF");

    // متغیر کنترل نمایش دکمه وایت‌برد
    private boolean isShowWhiteboardEnabled = true;

    /**
     * Words of fullAyahText split on single spaces. Each styling method rebuilds it, together with
     * totalWords, whenever joining it back with spaces no longer equals the text, and span offsets
     * assume exactly one space between consecutive words.
     */
    private String[] separated;
    /**
     * Replaced with a new runnable on every showAnswer; the card-tap listener checks whether it is
     * still pending to choose between finishing the reveal at once and starting it.
     */
    private Runnable answerRevealRunnable;
    private Runnable audioSyncRunnable;
    /**
     * Hidden words are painted transparent rather than removed, so the text keeps its layout and
     * word positions while words are revealed one by one.
     */
    private final int hiddenWordColor = Color.TRANSPARENT;
    private final int revealedWordColor = Color.parseColor("#000000");
    private final int memorizedWordColor = Color.parseColor("#6A6A6A");
    /**
     * Both the answer-reveal and the audio-sync runnables are posted here, so removing them here
     * is enough to stop every reveal animation.
     */
    private final Handler animationHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mplayer;
    /**
     * Word index reached by the timed answer reveal; showAnswer may start it above zero when the
     * user had already stepped through part of the question.
     */
    private int answerRevealIndex = 0;
    private int audioSyncWordIndex = 0;
    /**
     * Step-button and seek-bar position in answer mode, kept apart from questionStepIndex so each
     * mode resumes its own position.
     */
    private int stepRevealIndex = 0;
    private int questionStepIndex = 0;
    private String fullAyahText = "";
    /**
     * Becomes true only inside the prepared callback, so while the stream is still preparing it
     * stays false and a second play tap starts another request.
     */
    private boolean isPlaying = false;

    // --- Recorder Variables ---
    private MediaRecorder mRecorder;
    private MediaPlayer mPlayerPractice;
    /**
     * One fixed file in the external cache directory; each recording overwrites the previous one
     * and playback always reads it.
     */
    private String mFileName = null;
    private boolean isVoicePracticeEnabled = false;
    /**
     * The voice-practice button moves this from IDLE to RECORDING to PLAYING and back to IDLE;
     * resetVoiceState is the single place that returns it to IDLE.
     */
    private int mRecorderState = STATE_IDLE;
    private static final int STATE_IDLE = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_PLAYING = 2;

    /**
     * Created without a looper argument during construction, so it posts to the main thread, the
     * same thread that changes mRecorderState.
     */
    private Handler timerHandler = new Handler();
    /**
     * Counts elapsed seconds while recording and remaining whole seconds while playing back the
     * recording.
     */
    private int secondsCounter = 0;
    // هنگام ضبط شمارش رو به جلو و هنگام پخش شمارش معکوس
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecorderState == STATE_RECORDING) {
                secondsCounter++;
                updateTimerText(secondsCounter);
                timerHandler.postDelayed(this, 1000);
            } else if (mRecorderState == STATE_PLAYING) {
                // At zero the countdown stops reposting; the recorded clip's completion listener
                // resets the rest of the voice state separately.
                if (secondsCounter > 0) {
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
     * Parallel to qariFolderNames by index, and both hold 32 entries. The saved qari index points
     * into both arrays, so reordering or inserting entries changes which reciter a stored index
     * selects.
     */
    private final String[] qariDisplayNames = {
            "منشاوی", "پرهیزگار", "جبرئیل", "شاطری", "عبدالباسط", "رفاعی", "بصفر",
            "مطرود", "کریم منصوری", "اخضر", "ترجمه مکارم", "ترجمه فولادوند",
            "ترجمه انصاریان", "حصری", "معیقلی", "غمادی", "طبلاوی", "طنیجی",
            "خلف", "آقایی", "صیاف زاده",
            "منشاوی (مجوّد)", "عبدالباسط (مجوّد)", "حصری (مجوّد)",
            "حصری (معلّم)", "منشاوی (۱۲۸)", "منشاوی (معلّم)",
            "سویلح (معلّم)", "ابراهیم احمد", "ترجمه انگلیسی", "آذربایجانی", "سلامه"
    };

    /**
     * Folder segment of the audio URL built in playAudio, looked up with the same index as the
     * display names.
     */
    private final String[] qariFolderNames = {
            "minshawi", "parhizgar", "mjebril", "shateri", "abdulbasit",
            "rifai", "basfar", "matroud",
            "Karim_Mansoori_40kbps", "akhdar", "makarem", "fooladvnd",
            "ansarian", "Husary_128kbps", "Maher_AlMuaiqly_64kbps",
            "Ghamadi_40kbps", "Mohammad_al_Tablaway_64kbps",
            "khalefa_al_tunaiji_64kbps", "khalafi", "aghaei", "sayyafzadeh",
            "Minshawy_Mujawwad_64kbps",
            "Abdul_Basit_Mujawwad_128kbps",
            "Husary_Mujawwad_64kbps",
            "Husary_Muallim_128kbps",
            "minshawi_128",
            "minshawi_teacher",
            "alswaileh_teacher",
            "ibrahimahmad",
            "Sahih_Intnl_Ibrahim_Walk_192kbps",
            "azerbaijani",
            "salamah"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nshanh);

        // The clock starts before the database opens and the first card loads, so session time
        // includes start-up.
        sessionStartTime=System.currentTimeMillis();
        // Any failure here ends the activity before findViews, so no later code runs with a null
        // database.
        try {
            db = new databse1(this);
            db.database();
            db.open();
        } catch (Exception e) {
            Log.e("Nshanh", "خطا در باز کردن دیتابیس", e);
            finish();
            return;
        }

        // The recording path is fixed once here and reused for every recording and playback in
        // this session.
        mFileName = getExternalCacheDir().getAbsolutePath();
        mFileName += "/audiorecord_practice.3gp";

        // Must run before anything below reads or changes a view field.
        findViews();

        // دریافت‌ Intent
        stage = getIntent().getIntExtra("shso", 0);
        startDayOffset = getIntent().getIntExtra("tt1", 0);
        targetDateIntent = getIntent().getStringExtra("TARGET_DATE");

        // One try covers preferences, the interval read, validation, theme and font, so an
        // exception part way through skips every later step; a non-numeric interval value, for
        // example, leaves the font and background unapplied.
        try {
            settingsPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            currentFontSize = settingsPrefs.getInt(KEY_FONT_SIZE, 30);
            revealSpeedInMs = settingsPrefs.getInt(KEY_REVEAL_SPEED, 500);
            currentBackgroundColor = settingsPrefs.getInt(KEY_BG_COLOR, Color.parseColor("#FFFFFF"));
            qariIndex = settingsPrefs.getInt(KEY_QARI_INDEX, 0);

            isVoicePracticeEnabled = settingsPrefs.getBoolean(KEY_VOICE_PRACTICE_ENABLED, false);
            // خواندن تنظیمات وایت‌برد
            isShowWhiteboardEnabled = settingsPrefs.getBoolean(KEY_SHOW_WHITEBOARD, true);

            btnVoicePractice.setVisibility(isVoicePracticeEnabled ? View.VISIBLE : View.GONE);

            // تنظیم نمایش دکمه وایت‌برد
            if (btnWhiteboard != null) {
                btnWhiteboard.setVisibility(isShowWhiteboardEnabled ? View.VISIBLE : View.GONE);
            }


            // Stage n reads row n + 1, except that stages 6 and 7 read the same row; the parsed
            // number becomes the Good interval in days.
            if (stage == 1) {
                intervalDays = Integer.parseInt(db.DisplayRooz(2, 5));
            } else if (stage == 2) {
                intervalDays = Integer.parseInt(db.DisplayRooz(3, 5));
            } else if (stage == 3) {
                intervalDays = Integer.parseInt(db.DisplayRooz(4, 5));
            } else if (stage == 4) {
                intervalDays = Integer.parseInt(db.DisplayRooz(5, 5));
            } else if (stage == 5) {
                intervalDays = Integer.parseInt(db.DisplayRooz(6, 5));
            } else if (stage == 6) {
                intervalDays = Integer.parseInt(db.DisplayRooz(7, 5));
            } else if (stage == 7) {
                intervalDays = Integer.parseInt(db.DisplayRooz(7, 5));
            }

            // اعتبار‌سنجی ورودی‌ها
            if (currentFontSize < 12 || currentFontSize > 50) currentFontSize = 30;
            if (revealSpeedInMs < 100 || revealSpeedInMs > 3000) revealSpeedInMs = 500;

            applyThemeColors(currentBackgroundColor);

            // اعمال فونت
            Typeface t = Typeface.createFromAsset(getAssets(), "me_quran.ttf");
            textAyah.setTypeface(t);
            textAyah.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSize);

        } catch (Exception e) {
            Log.e("Nshanh", "خطا در بارگذاری تنظیمات اولیه", e);
        }

        // Listeners first, then the count that fills the stat tags, then the first card; if no
        // card exists the stats dialog opens at once, and the tutorial may open on top of it.
        setupListeners();
        loadInitialReviewCount(); // بارگذاری تعداد‌ها
        loadNextFlashcard();

        checkAndShowTutorial();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; it writes the stats and opens the dialog, and only its Exit
        // button finishes the activity.
        showSessionStatsAndExit(); // به جای فقط برگشت
    }

    /**
     * The stats are written as soon as this runs, before the user chooses in the dialog: only what
     * the session added since its previous write, so that "continue" and a later end count nothing
     * twice. The dialog shows the session's totals. Choosing "continue" keeps the session going.
     */
    private void showSessionStatsAndExit() {
        // 1. محاسبه مدت زمان جلسه
        long durationMs = System.currentTimeMillis() - sessionStartTime;
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMs);

        // 2. ذخیره نهایی در دیتابیس (برای آمار روزانه)
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Stats are keyed by the local calendar day in ASCII digits, so a session crossing
        // midnight writes its later part under the new day.
        String todayDate = sdf.format(new Date());

        // 3. فراخوانی متد دیتابیس برای ذخیره آمار
        db.updateDailyStats(todayDate, stage, durationSeconds - savedSeconds, goodCount - savedGood, weakCount - savedWeak);
        savedSeconds = durationSeconds;
        savedGood = goodCount;
        savedWeak = weakCount;

        // 4. زیباسازی نمایش زمان
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMs);
        long seconds = durationSeconds % 60;
        String timeText = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);

        // 5. ساخت پیام زیبا
        String title = "✅ پایان تمرین (" + getStageName(stage) + ")";
        String message = "نتایج این جلسه ذخیره شد:\n\n" +
                "⏱ زمان: " + timeText + " دقیقه\n" +
                "🌟 صحیح: " + goodCount + "\n" +
                "⚠️ نیاز به تلاش: " + weakCount;

        // نمایش دیالوگ
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_input_add);
        builder.setPositiveButton("خروج", (dialog, which) -> {
            dialog.dismiss();
            finish(); // خروج واقعی
        });
        // Continue only closes the dialog; when the queue is already empty the card stays as it
        // was and Back opens this dialog again.
        builder.setNegativeButton("ادامه", (d,w)->d.dismiss());
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Views that later code checks for null (whiteboard button, seek bar, stat tags, word count)
     * may be absent from the layout; the rest are used without a check.
     */
    private void findViews() {
        topBar = findViewById(R.id.flashcard_top_bar);
        bottomControls = findViewById(R.id.flashcard_bottom_controls);
        mainCard = findViewById(R.id.flashcard_main_card);
        mainSeekBar = findViewById(R.id.main_seekbar);

        textInfoPage = findViewById(R.id.flashcard_info_page);
        textInfoSurah = findViewById(R.id.flashcard_info_surah);
        btnSettings = findViewById(R.id.btn_settings);

        statsTagWeak = findViewById(R.id.stats_tag_weak);
        statsTagGood = findViewById(R.id.stats_tag_good);
        statsTagRemaining = findViewById(R.id.stats_tag_remaining);

        scrollAyah = findViewById(R.id.flashcard_ayah_scroll);
        textAyah = findViewById(R.id.flashcard_ayah_text);

        scrollTranslation = findViewById(R.id.flashcard_translation_scroll);
        textTranslation = findViewById(R.id.flashcard_translation_text);

        btnWeak = findViewById(R.id.flashcard_button_weak);
        btnGood = findViewById(R.id.flashcard_button_good);
        btnShowAnswer = findViewById(R.id.flashcard_button_show);

        layoutAnswerButtons = findViewById(R.id.flashcard_answer_buttons);

        btnStepByStep = findViewById(R.id.flashcard_button_step);

        flashcardWordCount = findViewById(R.id.flashcard_word_count);

        btnToggleTranslation = findViewById(R.id.btn_toggle_translation);
        btnPlayAudioMain = findViewById(R.id.btn_play_audio_main);

        btnVoicePractice = findViewById(R.id.btnsda);
        txtVoiceTimer = findViewById(R.id.txtVoiceTimer);

        // اتصال دکمه وایت‌برد
        btnWhiteboard = findViewById(R.id.btnmdad);
    }

    private void setupListeners() {
        btnWeak.setOnClickListener(v -> handleWeakClick());
        btnGood.setOnClickListener(v -> handleGoodClick());
        btnShowAnswer.setOnClickListener(v -> showAnswer());
        btnSettings.setOnClickListener(v -> showSettingsDialog());
        btnToggleTranslation.setOnClickListener(v -> toggleTranslation());
        btnStepByStep.setOnClickListener(v -> handleStepRevealClick());
        btnPlayAudioMain.setOnClickListener(v -> playAudio());

        // کلیک روی دکمه وایت‌برد
        if (btnWhiteboard != null) {
            btnWhiteboard.setOnClickListener(v -> showWhiteboardDialog());
        }

        // On first use the click only requests RECORD_AUDIO with request code 200 and returns, so
        // recording starts on a later tap once the permission is granted.
        btnVoicePractice.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
                    return;
                }
            }

            // Each tap advances the recorder cycle: idle starts recording, recording stops and
            // plays the clip back, playing stops playback and returns to idle.
            switch (mRecorderState) {
                case STATE_IDLE: startRecording(); break;
                case STATE_RECORDING: stopRecordingAndPlay(); break;
                case STATE_PLAYING: stopPracticePlayback(); break;
            }
        });

        // LinkMovementMethod is what passes taps to the WordClickableSpan on each word; the
        // transparent highlight keeps a tapped word from showing a selection tint.
        textAyah.setMovementMethod(LinkMovementMethod.getInstance());
        textAyah.setHighlightColor(Color.TRANSPARENT);

        // Tapping the card acts only while the answer buttons are hidden: it completes a pending
        // reveal straight to answer styling, otherwise it starts the timed reveal.
        mainCard.setOnClickListener(v -> {
            if (layoutAnswerButtons.getVisibility() == View.GONE) {
                if (HandlerCompat.hasCallbacks(animationHandler, answerRevealRunnable)) {
                    stopAllAnimationsAndAudio();
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
                    layoutAnswerButtons.setVisibility(View.VISIBLE);
                } else {
                    showAnswer();
                }
            }
        });

        if (mainSeekBar != null) {
            // Only drags by the user redraw, so the programmatic setProgress calls made by the
            // animations do not feed back into this listener.
            mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        stopAllAnimationsAndAudio();
                        // In answer mode the drag shows that many words with the memorized prefix
                        // grey; in question mode it shows that many words in black; either index
                        // is kept so the step button continues from the dragged position.
                        if (layoutAnswerButtons.getVisibility() == View.VISIBLE) {
                            textAyah.setText(getStyledAyahForStepRevealAnswer(fullAyahText, currentWord, progress));
                            stepRevealIndex = progress;
                        } else {
                            textAyah.setText(getStyledAyahForStepReveal(fullAyahText, progress));
                            questionStepIndex = progress;
                        }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
        }
    }

    /**
     * Sets the remaining counter once per session; stage 1 counts every stage-1 card without a
     * window, other stages count within the date window.
     */
    private void loadInitialReviewCount() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String windowStart;
        String windowEnd;

        // The window bounds are "yyyy-MM-dd HH:mm:ss" strings with ASCII digits (Locale.US). Both
        // this method and loadNextFlashcard must produce the same window, or the count and the
        // cards will disagree.
        if (targetDateIntent != null && !targetDateIntent.isEmpty()) {
            // Target-date window: from that day at 00:00:00 to the next day at 00:00:00; if the
            // date does not parse, the end falls back to the same day at 23:59:59.
            windowStart = targetDateIntent + " 00:00:00";
            try {
                SimpleDateFormat simpleSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date d = simpleSdf.parse(targetDateIntent);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.add(Calendar.DATE, 1);
                windowEnd = simpleSdf.format(c.getTime()) + " 00:00:00";
            } catch (Exception e) {
                windowEnd = targetDateIntent + " 23:59:59";
            }
        } else {
            // Midnight today is built once and each bound is offset from it, so with
            // startDayOffset 0 and endDayOffset 1 the window covers exactly today.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date todayAtMidnight = calendar.getTime();

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DATE, startDayOffset);
            windowStart = sdf.format(calendar.getTime());

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DATE, endDayOffset);
            windowEnd = sdf.format(calendar.getTime());
        }

        // A missing or non-numeric count is shown as 0 rather than failing the session.
        try {
            if (stage == 1) {
                initialTotalCount = Integer.parseInt(db.jabecountjoz5(stage));
            } else {
                initialTotalCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(stage, windowStart, windowEnd));
            }
        } catch (Exception e) {
            initialTotalCount = 0;
            Log.e("Nshanh", "خطا در شمارش اولیه", e);
        }

        // Calling this resets the session counters, and the stats deltas are taken against these
        // counters.
        goodCount = 0;
        weakCount = 0;
        stage1BatchWeakCount = 0;

        updateProgressDisplay();
    }

    /**
     * The weak and good tags are hidden while their counts are 0; the remaining tag is always
     * shown, even at 0.
     */
    private void updateProgressDisplay() {
        if (statsTagWeak != null) {
            statsTagWeak.setText(String.valueOf(weakCount));
            statsTagWeak.setVisibility(weakCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (statsTagGood != null) {
            statsTagGood.setText(String.valueOf(goodCount));
            statsTagGood.setVisibility(goodCount > 0 ? View.VISIBLE : View.GONE);
        }
        if (statsTagRemaining != null) {
            statsTagRemaining.setText(String.valueOf(initialTotalCount));
        }
    }

    private void loadNextFlashcard() {
        // Everything that may still paint or play for the previous card stops before its fields
        // change, or a pending runnable would style the new text with old indices.
        stopAllAnimationsAndAudio();
        stopPracticePlayback();
        resetVoiceState();

        // Both step positions start from zero on every new card.
        stepRevealIndex = 0;
        questionStepIndex = 0;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        String windowStart;
        String windowEnd;

        if (targetDateIntent != null && !targetDateIntent.isEmpty()) {
            windowStart = targetDateIntent + " 00:00:00";
            try {
                SimpleDateFormat simpleSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date d = simpleSdf.parse(targetDateIntent);
                Calendar c = Calendar.getInstance();
                c.setTime(d);
                c.add(Calendar.DATE, 1);
                windowEnd = simpleSdf.format(c.getTime()) + " 00:00:00";
            } catch (Exception e) {
                windowEnd = targetDateIntent + " 23:59:59";
            }
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date todayAtMidnight = calendar.getTime();

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DATE, endDayOffset);
            windowEnd = sdf.format(calendar.getTime());

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DATE, startDayOffset);
            windowStart = sdf.format(calendar.getTime());
        }

        // Stage 1 reads by position alone. Other stages read by position within the [windowStart,
        // windowEnd) window. Any parse failure is treated as an empty result.
        try {
            // The three reads use the same position and filter; if any one fails to parse,
            // currentAyeId becomes 0 and the card is treated as missing.
            if (stage == 1) {
                currentAyeId = Integer.parseInt(db.DisplayByJoz5(batchIndex, 0, stage));
                currentWord = Integer.parseInt(db.DisplayByJoz5(batchIndex, 4, stage));
                savedWordIndex = Integer.parseInt(db.DisplayByJoz5(batchIndex, 7, stage));
            } else {
                currentAyeId = Integer.parseInt(db.DisplayBeinTarikh(batchIndex, 0, stage, windowStart, windowEnd));
                currentWord = Integer.parseInt(db.DisplayBeinTarikh(batchIndex, 4, stage, windowStart, windowEnd));
                savedWordIndex = Integer.parseInt(db.DisplayBeinTarikh(batchIndex, 7, stage, windowStart, windowEnd));
            }
        } catch (Exception e) {
            currentAyeId = 0;
        }

        // End of queue. In stage 1 with weak answers, the pass restarts once at position 0 with
        // those cards; the weak count is cleared before the recursive call, so a second empty read
        // ends the session instead of looping.
        if (currentAyeId == 0) {
            if (stage == 1 && stage1BatchWeakCount > 0) {
                Toast.makeText(this, "مرور مجدد " + stage1BatchWeakCount + " آیه ضعیف...", Toast.LENGTH_SHORT).show();
                batchIndex = 0;
                initialTotalCount = stage1BatchWeakCount;
                stage1BatchWeakCount = 0;
                updateProgressDisplay();
                loadNextFlashcard();
                return;
            } else if (stage >= 1 && batchIndex > 0) {
                batchIndex = 0;
                showSessionStatsAndExit();
                return;
            } else {
                showSessionStatsAndExit();
                return;
            }
        }

        // A missing ayah becomes "", and splitting "" on a space gives one empty word, so
        // totalWords is 1 and the seek bar still has a range.
        fullAyahText = db.DisplayAyah(0, 2, currentAyeId);
        if (fullAyahText == null) fullAyahText = "";

        String surahName = db.DisplayAyah(0, 1, currentAyeId);
        String ayahNum = db.DisplayAyah(0, 3, currentAyeId);
        String surahNumber = db.DisplayAyah(0, 4, currentAyeId);
        String surahAyahCount = db.DisplayAyah(0, 5, currentAyeId);
        String translationText = db.DisplayTarjome(0, 1, currentAyeId);
        String secondTranslationText = db.DisplayTarjome(0, 2, currentAyeId);

        // Splitting on single spaces means two spaces in a row yield an empty word; the span loops
        // still step one character for each separator.
        separated = fullAyahText.split(" ");
        totalWords = separated.length;

        if (flashcardWordCount != null) {
            flashcardWordCount.setText(currentWord + " / " + totalWords);
        }

        // The seek bar range matches the word count, so progress n shows n words.
        if (mainSeekBar != null) {
            mainSeekBar.setMax(totalWords);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mainSeekBar.setProgress(0, true);
            } else {
                mainSeekBar.setProgress(0);
            }
        }

        // A new card opens in question mode: the first currentWord words are transparent and the
        // rest are black.
        textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));

        // ترجمه دوم با رنگ سبز نمایش داده می‌شود
        String fullTranslationText = translationText + "\n" + secondTranslationText;
        SpannableString spannable = new SpannableString(fullTranslationText);
        // The green span starts one past the first translation to skip the newline; when the
        // second translation is empty, start equals end and no span is added.
        int greenStartIndex = translationText.length() + 1;
        int greenEndIndex = fullTranslationText.length();
        if (greenStartIndex < greenEndIndex) {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#2E7D32")),
                    greenStartIndex,
                    greenEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
        textTranslation.setText(spannable);

        textInfoSurah.setText(surahName + " (" + ayahNum + ")");
        textInfoPage.setText("سوره" + surahNumber + "\n" + " آیات " + surahAyahCount);

        // The card always opens on the ayah side with Show Answer visible and the answer buttons
        // hidden; the other handlers test that visibility to tell question mode from answer mode.
        isTranslationVisible = false;
        scrollAyah.setVisibility(View.VISIBLE);
        scrollTranslation.setVisibility(View.GONE);
        btnShowAnswer.setVisibility(View.VISIBLE);
        layoutAnswerButtons.setVisibility(View.GONE);

        // Good's label names the stage the card would move to, computed by the same rule as
        // handleGoodClick.
        String futureStageFarsi = getFutureStageName();
        if (btnGood != null) btnGood.setText("خوب \n(" + futureStageFarsi + ")");
        if (btnWeak != null) btnWeak.setText("ضعیف \n(مرحله ۱)");
    }

    /**
     * Next review date is now plus intervalDays, in the same "yyyy-MM-dd HH:mm:ss" ASCII format as
     * the window bounds, so string comparison against the window orders correctly.
     */
    private void handleGoodClick() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, intervalDays);
        String tarikheayande = sdf.format(calendar.getTime());

        db.updateTarikh(currentAyeId, tarikheayande);

        // Stage 4 moves to 5 only when every word is memorized, for example 9 of 9; 6 of 9 keeps
        // it at 4. Stage 7 stays at 7; every other stage moves up one.
        int newStage;
        if (stage == 4) {
            if (currentWord >= totalWords) {
                newStage = 5;
            } else {
                newStage = 4;
            }
        } else if (stage == 7) {
            newStage = 7;
        } else {
            newStage = stage + 1;
        }
        db.updajoz5(currentAyeId, newStage);

        // The word mark is saved even though the stage already changed; a failure here is only
        // logged and the counters still advance.
        try {
            db.updak(currentAyeId, currentWord);
            db.upbk4(currentAyeId, currentWord);
        } catch (Exception e) {
            Log.e("Nshanh", "Error saving final state in Good button", e);
        }

        // The remaining counter stops at 0 and does not go negative when more cards are answered
        // than were counted.
        goodCount++;
        if (initialTotalCount > 0) {
            initialTotalCount--;
        }

        updateProgressDisplay();
        loadNextFlashcard();
    }

    /**
     * Weak sets the next date to the current time, so the card is due again at once; stages 2 and
     * above drop back to stage 1 and stage 1 stays at 1.
     */
    private void handleWeakClick() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startDate = new Date();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DATE, 0);
        String tarikheayande = sdf.format(calendar.getTime());

        db.updateTarikh(currentAyeId, tarikheayande);

        if (stage >= 2) {
            db.updajoz5(currentAyeId, 1);
        }

        try {
            db.updak(currentAyeId, currentWord);
            db.upbk4(currentAyeId, currentWord);
        } catch (Exception e) {
            Log.e("Nshanh", "Error saving final state in Weak button", e);
        }

        // A stage-1 card stays in stage 1 after Weak, so the position is advanced; otherwise the
        // next read at the same position could return this card again during the pass.
        if (stage == 1) {
            batchIndex++;
            stage1BatchWeakCount++;
        }

        weakCount++;
        if (initialTotalCount > 0) initialTotalCount--;

        updateProgressDisplay();
        loadNextFlashcard();
    }

    private void showAnswer() {
        // With no text there is nothing to animate; the answer buttons still appear so the card
        // can be answered, and Show Answer stays visible.
        if (fullAyahText == null || fullAyahText.isEmpty()) {
            layoutAnswerButtons.setVisibility(View.VISIBLE);
            return;
        }

        // Resplits only when the cached words no longer match the current text, keeping totalWords
        // in step for the loop below.
        if (separated == null || separated.length == 0 || !fullAyahText.equals(String.join(" ", separated))) {
            separated = fullAyahText.split(" ");
            totalWords = separated.length;
        }

        stopAllAnimationsAndAudio();

        btnShowAnswer.setVisibility(View.GONE);
        layoutAnswerButtons.setVisibility(View.VISIBLE);

        // A partial question step carries over: with 2 words stepped and currentWord 5, the reveal
        // starts at word 2 instead of repeating words 0 and 1.
        if (questionStepIndex > 0 && questionStepIndex < currentWord) {
            answerRevealIndex = questionStepIndex;
        } else {
            answerRevealIndex = 0;
        }

        questionStepIndex = 0;

        // Each tick reveals one more hidden word: with currentWord 3, tick 0 shows word 0 black
        // and hides words 1 and 2, tick 2 shows all three, and when the index reaches 3 the final
        // frame paints the memorized prefix grey and stops reposting.
        answerRevealRunnable = new Runnable() {
            @Override
            public void run() {
                if (answerRevealIndex >= currentWord) {
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
                    if (mainSeekBar != null) mainSeekBar.setProgress(currentWord);
                    return;
                }

                SpannableString spannable = new SpannableString(fullAyahText);
                int currentIndex = 0;
                for (int i = 0; i < totalWords; i++) {
                    int wordStartIndex = currentIndex;
                    int wordEndIndex = currentIndex + separated[i].length();

                    // Clamping keeps the span inside the text if a word is longer than what
                    // remains, which avoids an out-of-range setSpan.
                    if (wordEndIndex > spannable.length()) wordEndIndex = spannable.length();
                    if (wordStartIndex > wordEndIndex) wordStartIndex = wordEndIndex;

                    int color;
                    if (i < currentWord) {
                        color = (i <= answerRevealIndex) ? revealedWordColor : hiddenWordColor;
                    } else {
                        color = revealedWordColor;
                    }
                    spannable.setSpan(new ForegroundColorSpan(color), wordStartIndex, wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Adding 1 skips the single space separating words.
                    currentIndex = wordEndIndex + 1;
                }
                textAyah.setText(spannable);

                if (mainSeekBar != null) mainSeekBar.setProgress(answerRevealIndex);

                answerRevealIndex++;
                animationHandler.postDelayed(this, revealSpeedInMs);
            }
        };
        // The first frame is drawn right away; later frames come every revealSpeedInMs.
        animationHandler.postDelayed(answerRevealRunnable, 0);
    }

    /**
     * Question mode paints the first wordCount words transparent and the rest black; answer mode
     * paints them grey and the rest black. Every word also gets a click span carrying its index,
     * so word taps work only while this styling is shown.
     */
    private SpannableString getStyledAyahText(String fullText, int wordCount, boolean isAnswerMode) {
        if (fullText == null || fullText.isEmpty()) return new SpannableString("");

        if (separated == null || separated.length == 0 || !fullText.equals(String.join(" ", separated))) {
            separated = fullText.split(" ");
            totalWords = separated.length;
        }

        SpannableString spannable = new SpannableString(fullText);
        int currentIndex = 0;
        for (int i = 0; i < totalWords; i++) {
            int wordStartIndex = currentIndex;
            int wordEndIndex = currentIndex + separated[i].length();

            if (wordEndIndex > spannable.length()) wordEndIndex = spannable.length();
            if (wordStartIndex > wordEndIndex) wordStartIndex = wordEndIndex;

            int color;
            if (isAnswerMode) {
                color = (i < wordCount) ? memorizedWordColor : revealedWordColor;
            } else {
                color = (i < wordCount) ? hiddenWordColor : revealedWordColor;
            }
            spannable.setSpan(new ForegroundColorSpan(color), wordStartIndex, wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new WordClickableSpan(i), wordStartIndex, wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentIndex = wordEndIndex + 1;
        }
        return spannable;
    }

    private void showSettingsDialog() {
        // A one-element array lets the star listeners and the Save button share a changeable
        // rating from inside lambdas.
        int[] tempRatingHolder = new int[1];
        final int currentRating = readJoz6(currentAyeId);
        tempRatingHolder[0] = currentRating;

        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("تنظیمات این صفحه");

        LinearLayout dl = new LinearLayout(this);
        dl.setOrientation(LinearLayout.VERTICAL);
        dl.setPadding(50, 30, 50, 30);

        // دکمه راهنما
        Button btnHelp = new Button(this);
        btnHelp.setText("راهنمای کاربردی و آموزش");
        btnHelp.setBackgroundColor(Color.parseColor("#E0F7FA")); // رنگ آبی کمرنگ متمایز
        btnHelp.setTextColor(Color.parseColor("#006064"));
        btnHelp.setOnClickListener(v -> showPageHelpDialog());
        // تنظیم فاصله بعد از دکمه راهنما
        LinearLayout.LayoutParams helpParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        helpParams.setMargins(0, 0, 0, 30);
        btnHelp.setLayoutParams(helpParams);
        dl.addView(btnHelp);

        // Snapshot of the live values; font, speed, colour and reciter change immediately while
        // the dialog is open, and Cancel restores them from here.
        int tempFontSize = currentFontSize;
        int tempSpeed = revealSpeedInMs;
        int tempBgColor = currentBackgroundColor;
        int tempQariIndex = qariIndex;

        // --- چک‌باکس نمایش وایت‌برد ---
        final CheckBox checkWhiteboard = new CheckBox(this);
        checkWhiteboard.setText("نمایش دکمه تخته وایت‌برد");
        checkWhiteboard.setChecked(isShowWhiteboardEnabled);
        checkWhiteboard.setTextColor(Color.BLACK);
        // اضافه کردن به لیوت
        dl.addView(checkWhiteboard);

        // --- UI برای تنظیمات تمرین شفاهی ---
        dl.addView(createSettingsLabel("تنظیمات تمرین (ضبط صدا):"));
        final CheckBox checkVoice = new CheckBox(this);
        checkVoice.setText("نمایش دکمه ضبط صدا");
        checkVoice.setChecked(isVoicePracticeEnabled);
        checkVoice.setTextColor(Color.BLACK);
        dl.addView(checkVoice);

        // The rating row appears only when a card is loaded, since the rating is stored per card
        // id.
        if (currentAyeId != 0) {
            dl.addView(createSettingsLabel(" امتیاز ستاره (نشانه‌گذاری): "));

            final LinearLayout ratingLayout = new LinearLayout(this);
            ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
            ratingLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llParams.setMargins(0, 0, 0, (int)(15 * getResources().getDisplayMetrics().density));
            ratingLayout.setLayoutParams(llParams);

            // Four stars; tapping the current rating clears it to 0, tapping another sets it, so
            // rating 3 becomes 0 on star 3 and 2 on star 2.
            for (int i = 1; i <= 4; i++) {
                final ImageButton star = createRatingStar(i, i <= currentRating);
                final int ratingValue = i;
                star.setOnClickListener(v -> {
                    if (ratingValue == tempRatingHolder[0]) {
                        tempRatingHolder[0] = 0;
                    } else {
                        tempRatingHolder[0] = ratingValue;
                    }
                    updateStarButtons(ratingLayout, tempRatingHolder[0]);
                });
                ratingLayout.addView(star);
            }
            dl.addView(ratingLayout);
        }

        final TextView textFontValue = createSettingsLabel("اندازه فونت: " + currentFontSize);
        dl.addView(textFontValue);
        SeekBar seekBarFont = createSettingsSeekBar(12, 50, currentFontSize);
        seekBarFont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Before API 26 the seek bar has no minimum and can reach 0, so the value is raised to
            // 12; the ayah font changes live and is saved only by Save.
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                currentFontSize = Math.max(12, p);
                textFontValue.setText("اندازه فونت: " + currentFontSize);
                textAyah.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentFontSize);
            }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        dl.addView(seekBarFont);

        final TextView textSpeedValue = createSettingsLabel("سرعت نمایش (ms): " + revealSpeedInMs);
        dl.addView(textSpeedValue);
        SeekBar seekBarSpeed = createSettingsSeekBar(100, 3000, revealSpeedInMs);
        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean f) {
                // Values are floored to steps of 100 ms with 100 as the least, so 1,250 becomes
                // 1,200 and 50 becomes 100.
                int steppedValue = (p / 100) * 100;
                if (steppedValue < 100) steppedValue = 100;
                revealSpeedInMs = steppedValue;
                textSpeedValue.setText("سرعت نمایش (ms): " + revealSpeedInMs);
            }
            public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {}
        });
        dl.addView(seekBarSpeed);

        dl.addView(createSettingsLabel("رنگ پس‌زمینه کارت:"));
        final Button btnColor = new Button(this);
        btnColor.setText("انتخاب رنگ");
        btnColor.setBackgroundColor(currentBackgroundColor);
        btnColor.setTextColor(getContrastColor(currentBackgroundColor));
        dl.addView(btnColor);

        dl.addView(createSettingsLabel("قاری:"));
        final Button btnQari = new Button(this);
        // An out-of-range stored index shows the first reciter's name, the same fallback playAudio
        // uses for the folder.
        if (qariIndex >= 0 && qariIndex < qariDisplayNames.length) {
            btnQari.setText(qariDisplayNames[qariIndex]);
        } else {
            btnQari.setText(qariDisplayNames[0]);
        }
        dl.addView(btnQari);

        b.setView(dl);
        // Save writes every live value to preferences; the two checkboxes take effect only here,
        // so Cancel discards their changes.
        b.setPositiveButton("ذخیره و بستن", (d, w) -> {
            try {
                SharedPreferences.Editor editor = settingsPrefs.edit();
                editor.putInt(KEY_FONT_SIZE, currentFontSize);
                editor.putInt(KEY_REVEAL_SPEED, revealSpeedInMs);
                editor.putInt(KEY_BG_COLOR, currentBackgroundColor);
                editor.putInt(KEY_QARI_INDEX, qariIndex);
                isVoicePracticeEnabled = checkVoice.isChecked();
                editor.putBoolean(KEY_VOICE_PRACTICE_ENABLED, isVoicePracticeEnabled);

                // ذخیره تنظیمات وایت‌برد
                isShowWhiteboardEnabled = checkWhiteboard.isChecked();
                editor.putBoolean(KEY_SHOW_WHITEBOARD, isShowWhiteboardEnabled);

                editor.apply();

                btnVoicePractice.setVisibility(isVoicePracticeEnabled ? View.VISIBLE : View.GONE);
                // Turning voice practice off also stops any clip playing and resets the recorder
                // state, so no hidden recording keeps running.
                if (!isVoicePracticeEnabled) { stopPracticePlayback(); }

                // اعمال تغییر در صفحه
                if (btnWhiteboard != null) {
                    btnWhiteboard.setVisibility(isShowWhiteboardEnabled ? View.VISIBLE : View.GONE);
                }

                // The rating is written only when it differs from the value read when the dialog
                // opened.
                if (currentAyeId != 0 && tempRatingHolder[0] != currentRating) {
                    updateJoz6(currentAyeId, tempRatingHolder[0]);
                    Toast.makeText(this, "امتیاز ذخیره شد", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) { Log.e("Nshanh", "Error settings", e); }

            // While reciter audio plays, the sync runnable owns the ayah text, so it is not
            // restyled here.
            if (!isPlaying) {
                if (layoutAnswerButtons.getVisibility() == View.GONE) {
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
                } else {
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
                }
            }
            d.dismiss();
        });

        // Cancel puts back font, speed, colour and reciter, re-applies the theme and font size,
        // and redraws the text in the current mode.
        b.setNegativeButton("لغو", (d, w) -> {
            currentFontSize = tempFontSize;
            revealSpeedInMs = tempSpeed;
            currentBackgroundColor = tempBgColor;
            qariIndex = tempQariIndex;
            textAyah.setTextSize(TypedValue.COMPLEX_UNIT_SP, tempFontSize);
            applyThemeColors(currentBackgroundColor);
            if (!isPlaying) {
                if (layoutAnswerButtons.getVisibility() == View.GONE) {
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
                } else {
                    textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
                }
            }
            d.dismiss();
        });
        AlertDialog dialog = b.create();
        dialog.show();
        // The colour and reciter pickers change the live fields as soon as a choice is made; only
        // Save stores them.
        btnColor.setOnClickListener(v -> showBackgroundColorPickerDialog(btnColor));
        btnQari.setOnClickListener(v -> showQariSelectionDialog(btnQari));
    }

    /**
     * The star has no listener here; showSettingsDialog attaches one that updates the shared
     * rating.
     */
    private ImageButton createRatingStar(int ratingValue, boolean isChecked) {
        ImageButton star = new ImageButton(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(4), 0, dpToPx(4), 0);
        star.setLayoutParams(params);
        star.setBackgroundColor(Color.TRANSPARENT);
        star.setImageResource(isChecked ? android.R.drawable.star_on : android.R.drawable.star_off);
        return star;
    }

    /**
     * Child i stands for rating i + 1, so a rating of 2 lights the first two stars; non-button
     * children are skipped.
     */
    private void updateStarButtons(LinearLayout ratingLayout, int newRating) {
        for (int i = 0; i < ratingLayout.getChildCount(); i++) {
            View child = ratingLayout.getChildAt(i);
            if (child instanceof ImageButton) {
                ImageButton star = (ImageButton) child;
                int starRatingValue = i + 1;
                star.setImageResource(starRatingValue <= newRating ? android.R.drawable.star_on : android.R.drawable.star_off);
            }
        }
    }

    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Stages 1 to 8 get a label and anything else the unknown-stage label.
     */
    private String getStageName(int stageNum) {
        if (stageNum >= 1 && stageNum <= 7) return "مرحله " + stageNum;
        else if (stageNum == 8) return "مرحله ۸";
        return "مرحله نامشخص";
    }

    /**
     * Repeats handleGoodClick's transition rule for the Good label; both must change together or
     * the label will name a different stage from the one written.
     */
    private String getFutureStageName() {
        int futureStage = stage;
        if (futureStage == 7) futureStage = 7;
        else if (futureStage == 4) {
            if (currentWord >= totalWords) futureStage = 5;
            else futureStage = 4;
        } else futureStage++;
        return getStageName(futureStage);
    }

    /**
     * COALESCE turns a null rating into 0, and a missing row also yields 0; query errors are
     * logged and also give 0.
     */
    private int readJoz6(int ayeId) {
        if (db == null || ayeId == 0) return 0;
        int result = 0;
        Cursor cursor = null;
        try {
            db.open();
            String sql = "SELECT COALESCE(joz6, 0) FROM users WHERE id = ?";
            cursor = db.mydb.rawQuery(sql, new String[]{String.valueOf(ayeId)});
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } catch (Exception e) { Log.e("Nshanh", "Error reading joz6", e); }
        finally { if (cursor != null) cursor.close(); }
        return result;
    }

    /**
     * Updates the rating row and inserts one with this id if no row matched, so rating a card with
     * no row creates it.
     */
    private void updateJoz6(int ayeId, int newRating) {
        if (db == null || ayeId == 0) return;
        try {
            db.open();
            ContentValues values = new ContentValues();
            values.put("joz6", newRating);
            int affectedRows = db.mydb.update("users", values, "id=?", new String[]{String.valueOf(ayeId)});
            if (affectedRows == 0) {
                values.put("id", ayeId);
                db.mydb.insert("users", null, values);
            }
        } catch (Exception e) { Log.e("Nshanh", "Error updating joz6", e); }
    }

    /**
     * Swaps between the ayah and translation panes; loadNextFlashcard always returns to the ayah
     * pane.
     */
    private void toggleTranslation() {
        if (isTranslationVisible) {
            scrollAyah.setVisibility(View.VISIBLE);
            scrollTranslation.setVisibility(View.GONE);
            isTranslationVisible = false;
        } else {
            scrollAyah.setVisibility(View.GONE);
            scrollTranslation.setVisibility(View.VISIBLE);
            isTranslationVisible = true;
        }
    }

    /**
     * While audio plays, a tap stops it and returns to question mode; otherwise any voice practice
     * is stopped and the audio host is probed before streaming starts.
     */
    private void playAudio() {
        if (isPlaying) {
            stopAllAnimationsAndAudio();
            textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
            if (btnShowAnswer != null) btnShowAnswer.setVisibility(View.VISIBLE);
            if (layoutAnswerButtons != null) layoutAnswerButtons.setVisibility(View.GONE);
        }
        else {
            if (mRecorderState != STATE_IDLE) { stopPracticePlayback(); resetVoiceState(); }
            if (currentAyeId == 0) return;

            // The callback runs after the probe's network response, so the card may have changed
            // by then; it reads currentAyeId and the words at that moment.
            isInternetAvailable(this, isAvailable -> {
                if (isAvailable) {
                    String snum, anum;
                    try {
                        // Surah and ayah numbers are zero-padded to three digits each, so surah 2,
                        // ayah 255 gives the file name "002255.mp3"; if either is not a number,
                        // nothing plays.
                        snum = String.format(Locale.US, "%03d", Integer.parseInt(db.DisplayAyah(0, 4, currentAyeId)));
                        anum = String.format(Locale.US, "%03d", Integer.parseInt(db.DisplayAyah(0, 3, currentAyeId)));
                    } catch (Exception e) { return; }

                    if (qariIndex >= 0 && qariIndex < qariFolderNames.length) qariFolder = qariFolderNames[qariIndex];
                    else qariFolder = qariFolderNames[0];

                    // The URL is the host, then "/hifz/audio/", the reciter folder and the
                    // six-digit file name.
                    final String path = settingsPrefs.getString(KEY_AUDIO_HOST, DEFAULT_AUDIO_HOST) + "/hifz/audio/" + qariFolder + "/" + snum + anum + ".mp3";
                    try {
                        stopAllAnimationsAndAudio();
                        // The answer layout appears before the stream is ready, and the audio sync
                        // later drives the text.
                        if (btnShowAnswer != null) { btnShowAnswer.setVisibility(View.GONE); layoutAnswerButtons.setVisibility(View.VISIBLE); }
                        mplayer = new MediaPlayer();
                        mplayer.setDataSource(path);
                        mplayer.setOnPreparedListener(mp -> {
                            mp.start();
                            isPlaying = true;
                            if (btnPlayAudioMain != null) btnPlayAudioMain.setImageResource(android.R.drawable.ic_media_pause);
                            final int totalDuration = mp.getDuration();
                            if (totalWords == 0) return;
                            // Words are paced evenly over the clip: 12,000 ms and 8 words give
                            // 1,500 ms per word; the delay never drops below 100 ms.
                            final long delay = Math.max(100, totalDuration / totalWords);
                            audioSyncWordIndex = 0;
                            audioSyncRunnable = new Runnable() {
                                @Override public void run() {
                                    // Using <= lets the last tick show every word; ticks stop once
                                    // isPlaying turns false, which stopAudio causes.
                                    if (audioSyncWordIndex <= totalWords && isPlaying) {
                                        textAyah.setText(getStyledAyahForStepReveal(fullAyahText, audioSyncWordIndex));
                                        if (mainSeekBar != null) mainSeekBar.setProgress(audioSyncWordIndex);
                                        audioSyncWordIndex++;
                                        animationHandler.postDelayed(this, delay);
                                    }
                                }
                            };
                            animationHandler.postDelayed(audioSyncRunnable, 0);
                        });
                        // After the clip the card ends in answer styling with the seek bar at the
                        // memorized mark.
                        mplayer.setOnCompletionListener(mp -> {
                            stopAllAnimationsAndAudio();
                            textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
                            if (layoutAnswerButtons != null) layoutAnswerButtons.setVisibility(View.VISIBLE);
                            if (mainSeekBar != null) mainSeekBar.setProgress(currentWord);
                        });
                        // On a playback error the card returns to question mode and a toast
                        // reports it.
                        mplayer.setOnErrorListener((mp, what, extra) -> {
                            stopAllAnimationsAndAudio();
                            textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
                            if (btnShowAnswer != null) btnShowAnswer.setVisibility(View.VISIBLE);
                            Toast.makeText(this, "خطا در پخش صوت", Toast.LENGTH_SHORT).show();
                            return false;
                        });
                        mplayer.prepareAsync();
                    } catch (IOException | IllegalStateException e) {
                        stopAllAnimationsAndAudio();
                        textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
                        if (btnShowAnswer != null) btnShowAnswer.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Release errors are ignored, and the field, flag and play icon are reset whether or not a
     * player existed.
     */
    private void stopAudio() {
        if (mplayer != null) {
            try {
                if (mplayer.isPlaying()) mplayer.stop();
                mplayer.release();
            } catch (Exception e) { /* ignore */ }
        }
        mplayer = null;
        isPlaying = false;
        if (btnPlayAudioMain != null) btnPlayAudioMain.setImageResource(android.R.drawable.ic_media_play);
    }

    /**
     * Null checks make repeated calls harmless; both word indices return to 0, so the next reveal
     * starts from the beginning.
     */
    private void stopAllAnimationsAndAudio() {
        stopAudio();
        if (answerRevealRunnable != null) animationHandler.removeCallbacks(answerRevealRunnable);
        answerRevealIndex = 0;
        if (audioSyncRunnable != null) animationHandler.removeCallbacks(audioSyncRunnable);
        audioSyncWordIndex = 0;
    }

    /**
     * Each span carries its word's index from the answer-mode or question-mode styling; tapping a
     * word moves the memorized mark.
     */
    private class WordClickableSpan extends ClickableSpan {
        private final int wordIndex;
        WordClickableSpan(int index) { this.wordIndex = index; }

        @Override
        public void onClick(@NonNull View widget) {
            stopAllAnimationsAndAudio();

            int newWordCount;
            // Tapping a memorized word moves the mark back to it, and tapping another word moves
            // the mark past it: with a mark of 3, word 1 gives 1 and word 5 gives 6.
            if (wordIndex < currentWord) newWordCount = wordIndex;
            else newWordCount = wordIndex + 1;

            if (newWordCount == currentWord) return;
            currentWord = newWordCount;

            savedWordIndex = currentWord;
            questionStepIndex = 0;

            SimpleDateFormat sdfDisplay = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            String displayDate = sdfDisplay.format(new Date());
            SimpleDateFormat sdfDB = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String dbDate = sdfDB.format(new Date());

            if (flashcardWordCount != null) flashcardWordCount.setText(currentWord + " / " + totalWords + " (" + displayDate + ")");

            // The new mark and the current time are written to the card's row at once, apart from
            // any Good or Weak answer.
            try {
                ContentValues values = new ContentValues();
                values.put("BKALM", currentWord);
                values.put("bn1", dbDate);
                if (db.mydb == null || !db.mydb.isOpen()) db.open();
                db.mydb.update("users", values, "id=?", new String[]{String.valueOf(currentAyeId)});
            } catch (Exception e) { Log.e("Nshanh", "Error updating DB", e); }

            // The text is redrawn in the mode on screen, so the grey or hidden prefix matches the
            // new mark.
            if (layoutAnswerButtons.getVisibility() == View.VISIBLE) {
                textAyah.setText(getStyledAyahText(fullAyahText, currentWord, true));
            } else {
                textAyah.setText(getStyledAyahText(fullAyahText, currentWord, false));
            }

            if (mainSeekBar != null) mainSeekBar.setProgress(currentWord);

            // Moving the mark can change the stage-4 outcome, so Good's label is recomputed.
            String futureStageFarsi = getFutureStageName();
            if (btnGood != null) btnGood.setText("خوب \n(" + futureStageFarsi + ")");
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            // ClickableSpan underlines by default; turning that off keeps the ayah looking like
            // plain text.
            ds.setUnderlineText(false);
        }
    }

    public interface InternetAccessListener { void hasInternet(Boolean b); }
    private static RequestQueue probeQueue;
    /**
     * Sends a GET to the configured audio host; any successful response counts as internet being
     * available.
     */
    public static void isInternetAvailable(Context context, final InternetAccessListener listener) {
        String url = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(KEY_AUDIO_HOST, DEFAULT_AUDIO_HOST);
        // Any error, including an HTTP error status, counts as no internet and shows a toast. The
        // request queue is created on the first call and reused after that.
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                response -> listener.hasInternet(true),
                error -> { Toast.makeText(context, "لطفا اینترنت خود را روشن کنید", Toast.LENGTH_LONG).show(); listener.hasInternet(false); });
        // The queue is built from the application context, so it does not hold on to the activity
        // that first called this.
        if (probeQueue == null) probeQueue = Volley.newRequestQueue(context.getApplicationContext());
        probeQueue.add(stringRequest);
    }

    /**
     * The step button reveals one more word per tap and wraps to none after all: with 4 words,
     * taps show 1, 2, 3, 4, then 0.
     */
    private void handleStepRevealClick() {
        stopAllAnimationsAndAudio();

        if (layoutAnswerButtons.getVisibility() == View.GONE) {
            if (questionStepIndex < totalWords) { questionStepIndex++; }
            else { questionStepIndex = 0; }
            textAyah.setText(getStyledAyahForStepReveal(fullAyahText, questionStepIndex));
            if (mainSeekBar != null) mainSeekBar.setProgress(questionStepIndex);
        }
        else {
            if (stepRevealIndex < totalWords) { stepRevealIndex++; }
            else { stepRevealIndex = 0; }
            textAyah.setText(getStyledAyahForStepRevealAnswer(fullAyahText, currentWord, stepRevealIndex));
            if (mainSeekBar != null) mainSeekBar.setProgress(stepRevealIndex);
        }
    }

    /**
     * The first wordsToShow words are black and the rest transparent; no click spans are added, so
     * word taps do nothing while this styling is shown.
     */
    private SpannableString getStyledAyahForStepReveal(String fullText, int wordsToShow) {
        if (fullText == null || fullText.isEmpty()) return new SpannableString("");
        if (separated == null || separated.length == 0 || !fullAyahText.equals(String.join(" ", separated))) {
            separated = fullText.split(" "); totalWords = separated.length;
        }
        SpannableString spannable = new SpannableString(fullText);
        int currentIndex = 0;
        for (int i = 0; i < totalWords; i++) {
            int wordStartIndex = currentIndex;
            int wordEndIndex = currentIndex + separated[i].length();
            if (wordEndIndex > spannable.length()) wordEndIndex = spannable.length();
            if (wordStartIndex > wordEndIndex) wordStartIndex = wordEndIndex;
            int color;
            if (i < wordsToShow) color = revealedWordColor;
            else color = hiddenWordColor;
            spannable.setSpan(new ForegroundColorSpan(color), wordStartIndex, wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentIndex = wordEndIndex + 1;
        }
        return spannable;
    }

    /**
     * Words before wordsToShowInAnswerMode are visible, grey within the memorized mark and black
     * after it, and the rest are hidden: mark 2 and 4 of 6 shown gives grey, grey, black, black,
     * hidden, hidden.
     */
    private SpannableString getStyledAyahForStepRevealAnswer(String fullText, int currentMemorizationMark, int wordsToShowInAnswerMode) {
        if (fullText == null || fullText.isEmpty()) return new SpannableString("");
        if (separated == null || separated.length == 0 || !fullText.equals(String.join(" ", separated))) {
            separated = fullText.split(" "); totalWords = separated.length;
        }
        SpannableString spannable = new SpannableString(fullText);
        int currentIndex = 0;
        for (int i = 0; i < totalWords; i++) {
            int wordStartIndex = currentIndex;
            int wordEndIndex = currentIndex + separated[i].length();
            if (wordEndIndex > spannable.length()) wordEndIndex = spannable.length();
            if (wordStartIndex > wordEndIndex) wordStartIndex = wordEndIndex;
            int color;
            if (i < wordsToShowInAnswerMode) color = (i < currentMemorizationMark) ? memorizedWordColor : revealedWordColor;
            else color = hiddenWordColor;
            spannable.setSpan(new ForegroundColorSpan(color), wordStartIndex, wordEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            currentIndex = wordEndIndex + 1;
        }
        return spannable;
    }

    /**
     * Choosing a reciter sets qariIndex at once; it is stored only by the settings dialog's Save
     * and undone by its Cancel.
     */
    private void showQariSelectionDialog(Button btnQari) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب قاری");
        builder.setSingleChoiceItems(qariDisplayNames, qariIndex, (dialog, which) -> {
            qariIndex = which; btnQari.setText(qariDisplayNames[which]); dialog.dismiss();
        });
        builder.setNegativeButton("لغو", null);
        builder.create().show();
    }

    private TextView createSettingsLabel(String text) {
        TextView tv = new TextView(this); tv.setText(text); tv.setTextSize(16); tv.setTextColor(Color.BLACK); tv.setPadding(0, 20, 0, 5); return tv;
    }

    private SeekBar createSettingsSeekBar(int min, int max, int value) {
        SeekBar sb = new SeekBar(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { sb.setMin(min); }
        sb.setMax(max); sb.setProgress(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 10, 0, 10); sb.setLayoutParams(params); return sb;
    }

    /**
     * Weighted brightness of the colour picks the text colour: white (255) gives black text, and
     * pure red (about 76) gives white.
     */
    private int getContrastColor(int color) {
        double y = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114;
        return y > 186 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The picked colour is applied to the card and bars at once; it is stored only when the
     * settings dialog is saved.
     */
    private void showBackgroundColorPickerDialog(Button btnColor) {
        ColorPickerDialogBuilder
                .with(this).setTitle("انتخاب رنگ پس‌زمینه").initialColor(currentBackgroundColor).wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(12).setPositiveButton("انتخاب", (dialog, selectedColor, allColors) -> {
                    currentBackgroundColor = selectedColor; applyThemeColors(selectedColor);
                    if (btnColor != null) { btnColor.setBackgroundColor(currentBackgroundColor); btnColor.setTextColor(getContrastColor(currentBackgroundColor)); }
                }).setNegativeButton("لغو", (dialog, which) -> {} ).build().show();
    }

    /**
     * The card gets the exact colour and both bars a version 40% closer to white.
     */
    private void applyThemeColors(int baseColor) {
        int colorA = mixWithWhite(baseColor, 0.0f); int colorB = mixWithWhite(baseColor, 0.4f);
        if (mainCard != null) mainCard.setCardBackgroundColor(colorA); if (topBar != null) topBar.setBackgroundColor(colorB); if (bottomControls != null) bottomControls.setBackgroundColor(colorB);
    }

    /**
     * Each channel is moved toward 255 by the ratio: red 100 at ratio 0.4 becomes 100 × 0.6 + 102
     * = 162, and green 0 becomes 102.
     */
    private int mixWithWhite(int color, float ratio) {
        int r = (int) (Color.red(color) * (1 - ratio) + 255 * ratio); int g = (int) (Color.green(color) * (1 - ratio) + 255 * ratio); int b = (int) (Color.blue(color) * (1 - ratio) + 255 * ratio); return Color.rgb(r, g, b);
    }
// --- سیستم راهنما و آموزش ---

    private void showPageHelpDialog() {
        // The help button opens the same sequence as the automatic tutorial, from its first step.
        showTutorialSequence(0); // شروع از مرحله صفر
    }

    /**
     * The counter goes up when the tutorial opens, not when it is finished, so closing it at once
     * still uses one of the two automatic showings.
     */
    private void checkAndShowTutorial() {
        int count = settingsPrefs.getInt(KEY_TUTORIAL_SHOW_COUNT, 0);
        // نمایش ۲ بار
        if (count < 2) {
            showTutorialSequence(0);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.putInt(KEY_TUTORIAL_SHOW_COUNT, count + 1);
            editor.apply();
        }
    }

    /**
     * Steps 0 to 4 each open a new non-cancelable dialog whose buttons open the neighbouring step;
     * the last step's positive button just closes it.
     */
    private void showTutorialSequence(int step) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        switch (step) {
            case 0: // Intro (مرحله اول)
                builder.setTitle("🌱 روش نهال🌱 (تکنیک کلمه اول)");
                builder.setMessage("به برنامه حفظ قرآن خوش آمدید.\n\n" +
                        "حفظ هر آیه قرآن مثل کاشتن یک نهال است که تازه در زمین کاشته‌اید و به مرور زمان رشد می‌کند و یک درخت قوی می‌شود.\n\n" +
                        "در اینجا ما از 'تکنیک کلمه اول' استفاده می‌کنیم: ابتدا سعی کنید فقط کلمه اول  را حفظ کنید و مابقی آیه نمایش داده میشود. هم اینکه کلمه اول را حفظ میکنید خودبخود  روخوانی و ترجمه را یاد می‌گیرید.");
                builder.setPositiveButton("بعدی", (d, w) -> showTutorialSequence(1));
                break;

            case 1: // Click Logic
                builder.setTitle("👆 تعامل با کلمات");
                builder.setMessage("شما می‌توانید روی هر کلمه‌ای از آیه کلیک کنید تا مشخص کنید تا کجای آیه را حفظ هستید.\n\n" +
                        "نکته مهم: این قابلیت کلیک کردن فقط زمانی کار می‌کند که صوت قاری در حال پخش نباشد (ونمایش نواردستی نباشد).");
                builder.setPositiveButton("بعدی", (d, w) -> showTutorialSequence(2));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(0));
                break;

            case 2: // Top Bar Description
                builder.setTitle("ℹ️ اطلاعات آیه");
                builder.setMessage("در نوار بالایی صفحه، نام سوره، شماره آیه و تعداد آیات سوره قرآن نمایش داده می‌شود تا همیشه موقعیت خود را بدانید.");
                builder.setPositiveButton("بعدی", (d, w) -> showTutorialSequence(3));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(1));
                break;

            case 3: // Bottom Bar Logic
                builder.setTitle("🧠 سنجش حافظه");
                builder.setMessage("کلماتی که مخفی هستند را باید از حفظ بخوانید. این کار حافظه شما را به چالش می‌کشد.\n\n" +
                        "اگر شک داشتید، دکمه 'نمایش جواب' را بزنید تا کل آیه آشکار شود و خودتان را تصحیح کنید.");
                builder.setPositiveButton("بعدی", (d, w) -> showTutorialSequence(4));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(2));
                break;

            case 4: // Buttons Logic
                builder.setTitle("✅ دکمه‌ها و تنظیمات");
                builder.setMessage("اگر آیه را بلد بودید، دکمه 'خوب' (رفتن به مرحله بعد) و اگر نه 'ضعیف' (تکرار مجدد) را بزنید.\n\n" +
                        "تنظیمات (چرخ‌دنده): امکاناتی مثل تغییر فونت، قاری، و فعال‌سازی دکمه ضبط صدا برای تمرین لهجه در آنجا قرار دارد.");
                builder.setPositiveButton("متوجه شدم", null);
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(3));
                break;
        }
        builder.show();
    }
    // --- بقیه متدهای ضبط صدا ---
    private void startRecording() {
        // Reciter audio and any practice playback stop first; stopping playback also releases any
        // previous recorder through resetVoiceState.
        stopAudio(); stopPracticePlayback();
        mRecorder = new MediaRecorder(); mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC); mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName); mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // On a prepare failure only a log line is written, and the state stays idle, so the next
        // tap tries again; the timer ticks after one second.
        try { mRecorder.prepare(); mRecorder.start(); mRecorderState = STATE_RECORDING; secondsCounter = 0; txtVoiceTimer.setVisibility(View.VISIBLE); updateTimerText(0); timerHandler.removeCallbacks(timerRunnable); timerHandler.postDelayed(timerRunnable, 1000); btnVoicePractice.setImageResource(android.R.drawable.ic_media_pause); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { btnVoicePractice.setBackgroundTintList(ColorStateList.valueOf(Color.RED)); } Toast.makeText(this, "در حال ضبط...", Toast.LENGTH_SHORT).show(); } catch (IOException e) { Log.e("VoicePractice", "prepare() failed", e); }
    }
    private void stopRecordingAndPlay() {
        // stop can throw when almost nothing was recorded; the recorder is released either way,
        // then playback of the file starts.
        if (mRecorder != null) { try { mRecorder.stop(); } catch (Exception e) { e.printStackTrace(); } mRecorder.release(); mRecorder = null; }
        timerHandler.removeCallbacks(timerRunnable); startPracticePlayback();
    }
    private void startPracticePlayback() {
        mPlayerPractice = new MediaPlayer();
        // Prepared synchronously from the local file; the countdown starts at the whole seconds of
        // the clip, so 4,700 ms counts down from 4, and completion resets the voice state.
        try { mPlayerPractice.setDataSource(mFileName); mPlayerPractice.prepare(); secondsCounter = mPlayerPractice.getDuration() / 1000; txtVoiceTimer.setVisibility(View.VISIBLE); updateTimerText(secondsCounter); timerHandler.removeCallbacks(timerRunnable); timerHandler.postDelayed(timerRunnable, 1000); mPlayerPractice.start(); mRecorderState = STATE_PLAYING; btnVoicePractice.setImageResource(android.R.drawable.ic_lock_silent_mode_off); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { btnVoicePractice.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#4CAF50"))); } mPlayerPractice.setOnCompletionListener(mp -> stopPracticePlayback()); } catch (IOException e) { Log.e("VoicePractice", "prepare() failed", e); resetVoiceState(); }
    }
    private void stopPracticePlayback() {
        // Always ends in resetVoiceState, even when no player exists, which is why
        // loadNextFlashcard and Save can call it unconditionally.
        if (mPlayerPractice != null) { try { if(mPlayerPractice.isPlaying()) mPlayerPractice.stop(); mPlayerPractice.release(); } catch (Exception e) {} mPlayerPractice = null; } resetVoiceState();
    }
    private void resetVoiceState() {
        // Returns to idle: stops the timer, hides it, restores the microphone icon and tint, and
        // stops and releases a recorder left running.
        mRecorderState = STATE_IDLE; timerHandler.removeCallbacks(timerRunnable); if (txtVoiceTimer != null) txtVoiceTimer.setVisibility(View.GONE); if (btnVoicePractice != null) { btnVoicePractice.setImageResource(android.R.drawable.ic_btn_speak_now); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { btnVoicePractice.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.purple_700))); } } if (mRecorder != null) { try { mRecorder.stop(); } catch (Exception e) {} mRecorder.release(); mRecorder = null; }
    }
    private void updateTimerText(int totalSeconds) {
        // Formats seconds as minutes and seconds, so 75 shows "01:15".
        int minutes = totalSeconds / 60; int seconds = totalSeconds % 60; if (txtVoiceTimer != null) txtVoiceTimer.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
    }

    // ---------------------------------------------------------
    // متدهای اختصاصی تخته وایت‌برد (WhiteBoard)
    // ---------------------------------------------------------

    private void showWhiteboardDialog() {
        // A full-screen dialog holds a toolbar above a scroll view that contains one tall drawing
        // view.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(Color.argb(210,255,255,255));

        LinearLayout toolbarControls = new LinearLayout(this);
        toolbarControls.setOrientation(LinearLayout.HORIZONTAL);
        toolbarControls.setPadding(5, 5, 5, 5);
        toolbarControls.setBackgroundColor(Color.parseColor("#E0E0E0"));
        toolbarControls.setGravity(Gravity.CENTER_VERTICAL);

        // Zero width with weight 1 gives the four toolbar buttons equal widths at a fixed height
        // of 110 px.
        LinearLayout.LayoutParams paramsBtn = new LinearLayout.LayoutParams(0, 110, 1.0f);
        paramsBtn.setMargins(2, 0, 2, 0);

        Button btnClose = new Button(this); btnClose.setText("بستن💾"); btnClose.setTextSize(12);btnClose.setTextColor(Color.RED); btnClose.setLayoutParams(paramsBtn);
        Button btnMode = new Button(this); btnMode.setText("حالت: ✏️"); btnMode.setBackgroundColor(Color.LTGRAY); btnMode.setLayoutParams(paramsBtn);
        Button btnColorPicker = new Button(this); btnColorPicker.setText("رنگ 🎨"); btnColorPicker.setTextSize(12); btnColorPicker.setLayoutParams(paramsBtn);
        Button btnClear = new Button(this); btnClear.setText("پاک کامل🗑️"); btnClear.setTextSize(12); btnClear.setLayoutParams(paramsBtn);

        toolbarControls.addView(btnClose); toolbarControls.addView(btnMode); toolbarControls.addView(btnColorPicker); toolbarControls.addView(btnClear);

        ScrollView scrollView = new ScrollView(this); scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { scrollView.setVerticalScrollbarThumbDrawable(new ColorDrawable(Color.DKGRAY)); scrollView.setScrollBarSize(25); }
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
        scrollView.setLayoutParams(scrollParams);

        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The drawing surface is five screens tall, so a 2,000 px screen gives a 10,000 px canvas,
        // scrolled by the scroll view in scroll mode.
        int totalHeight = screenHeight * 5;

        final DrawingView drawingView = new DrawingView(this, totalHeight);

        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
        drawingView.setLayoutParams(viewParams);

        scrollView.addView(drawingView);

        btnMode.setOnClickListener(v -> {
            boolean isScroll = drawingView.toggleScrollMode();
            if (isScroll) { btnMode.setText("حالت: ✋"); btnMode.setBackgroundColor(Color.CYAN); Toast.makeText(this, "حالت پیمایش", Toast.LENGTH_SHORT).show(); }
            else { btnMode.setText("حالت: ✏️"); btnMode.setBackgroundColor(Color.LTGRAY); Toast.makeText(this, "حالت نوشتن", Toast.LENGTH_SHORT).show(); }
        });
        btnColorPicker.setOnClickListener(v -> showColorPickerDialog(drawingView, btnMode));
        // Clearing empties the bitmap and deletes the file, but closing the dialog saves again, so
        // the blank canvas is then written back.
        btnClear.setOnClickListener(v -> {
            drawingView.clearCanvas();
            drawingView.deleteSavedImage();
            Toast.makeText(this, "صفحه پاک و ریست شد", Toast.LENGTH_SHORT).show();
        });
        // Close saves explicitly, and the dismiss listener saves too, so leaving with Back also
        // keeps the drawing.
        btnClose.setOnClickListener(v -> {
            drawingView.saveImage();
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> drawingView.saveImage());
        mainLayout.addView(toolbarControls); mainLayout.addView(scrollView); dialog.setContentView(mainLayout);
        Window window = dialog.getWindow();
        if (window != null) { window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); } dialog.show();
    }

    private void showColorPickerDialog(final DrawingView drawingView, final Button btnMode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this); builder.setTitle("انتخاب رنگ قلم");
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(30, 20, 30, 20);
        // The colour is later read back from each button's text colour, so the two arrays must
        // stay the same length and order.
        int[] colors = { Color.BLACK, Color.RED, Color.BLUE, Color.parseColor("#4CAF50"), Color.MAGENTA, Color.parseColor("#FF9800"), Color.CYAN, Color.parseColor("#795548") };
        String[] names = { "مشکی ⚫", "قرمز 🔴", "آبی 🔵", "سبز 🟢", "بنفش 🟣", "نارنجی 🟠", "آبی روشن 💧", "قهوه‌ای 🟤" };
        for (int i = 0; i < colors.length; i++) {
            final int color = colors[i]; final String name = names[i];
            Button btn = new Button(this); btn.setText(name); btn.setBackgroundColor(Color.WHITE); btn.setTextColor(color); btn.setTypeface(null, Typeface.BOLD); layout.addView(btn);
        }
        ScrollView scroll = new ScrollView(this); scroll.addView(layout); builder.setView(scroll);
        final AlertDialog colorDialog = builder.create();
        // A picked colour also leaves scroll mode and resets the mode button, so the next touch
        // draws.
        for (int i = 0; i < layout.getChildCount(); i++) { layout.getChildAt(i).setOnClickListener(v -> { Button b = (Button) v; int selectedColor = b.getCurrentTextColor(); drawingView.setPaintColor(selectedColor); if (drawingView.isScrollMode) { drawingView.setScrollMode(false); btnMode.setText("حالت: ✏️"); btnMode.setBackgroundColor(Color.LTGRAY); } colorDialog.dismiss(); }); }
        colorDialog.show();
    }

    /**
     * Finished strokes live in canvasBitmap and the stroke in progress in drawPath; onDraw paints
     * both, and saveImage and loadSavedImage keep the bitmap in one PNG in app-private storage.
     */
    public class DrawingView extends View {
        private Path drawPath; private Paint drawPaint, canvasPaint; private Canvas drawCanvas; private Bitmap canvasBitmap; private int paintColor = Color.BLACK;
        private final String saveFileName = "whiteboard_nshanh.png";
        public boolean isScrollMode = false;
        /**
         * The minimum height backs up the fixed-height layout params, so the scroll view always
         * has the full canvas height to scroll.
         */
        public DrawingView(Context context, int fixedHeight) { super(context); setMinimumHeight(fixedHeight); setupDrawing(); }
        private void setupDrawing() {
            drawPath = new Path(); drawPaint = new Paint(); drawPaint.setColor(paintColor); drawPaint.setAntiAlias(true); drawPaint.setStrokeWidth(8); drawPaint.setStyle(Paint.Style.STROKE); drawPaint.setStrokeJoin(Paint.Join.ROUND); drawPaint.setStrokeCap(Paint.Cap.ROUND); canvasPaint = new Paint(Paint.DITHER_FLAG);
        }
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // On the first size, or any later change, the saved PNG is loaded and scaled to fit if
            // needed; otherwise a new blank bitmap is made, so strokes not yet saved are lost on a
            // size change.
            super.onSizeChanged(w, h, oldw, oldh); if (w > 0 && h > 0) { boolean loaded = loadSavedImage(w, h); if (!loaded) { canvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); drawCanvas = new Canvas(canvasBitmap); } }
        }
        @Override protected void onDraw(Canvas canvas) { if (canvasBitmap != null) { canvas.drawBitmap(canvasBitmap, 0, 0, canvasPaint); } canvas.drawPath(drawPath, drawPaint); }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // In scroll mode the event is refused so the scroll view scrolls; on touch down the
            // parent is told not to intercept, so a vertical stroke is not taken as a scroll.
            if (isScrollMode) return false; float touchX = event.getX(); float touchY = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: getParent().requestDisallowInterceptTouchEvent(true); drawPath.moveTo(touchX, touchY); break;
                case MotionEvent.ACTION_MOVE: drawPath.lineTo(touchX, touchY); break;
                // Lifting the finger commits the stroke into the bitmap and clears the path for
                // the next one.
                case MotionEvent.ACTION_UP: drawCanvas.drawPath(drawPath, drawPaint); drawPath.reset(); break;
                default: return false;
            }
            invalidate(); return true;
        }
        /**
         * CLEAR mode sets every pixel to transparent, so the dialog's translucent white background
         * shows through.
         */
        public void clearCanvas() { if (drawCanvas != null) { drawCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); invalidate(); } }
        public void setPaintColor(int newColor) { paintColor = newColor; drawPaint.setColor(paintColor); }
        public boolean toggleScrollMode() { isScrollMode = !isScrollMode; return isScrollMode; }
        public void setScrollMode(boolean enable) { isScrollMode = enable; }
        /**
         * Writes the whole bitmap as PNG over the previous file; errors are only printed.
         */
        public void saveImage() {
            if (canvasBitmap == null) return;
            try {
                File file = new File(getContext().getFilesDir(), saveFileName); FileOutputStream fos = new FileOutputStream(file); canvasBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); fos.close();
            } catch (Exception e) { e.printStackTrace(); }
        }
        /**
         * inMutable lets a Canvas draw on the decoded bitmap; a size mismatch is resolved by
         * scaling to the view's current width and height.
         */
        private boolean loadSavedImage(int width, int height) {
            File file = new File(getContext().getFilesDir(), saveFileName);
            if (file.exists()) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options(); options.inMutable = true;
                    Bitmap loadedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                    if (loadedBitmap != null) {
                        if (loadedBitmap.getWidth() == width && loadedBitmap.getHeight() == height) { canvasBitmap = loadedBitmap; } else { canvasBitmap = Bitmap.createScaledBitmap(loadedBitmap, width, height, true); }
                        drawCanvas = new Canvas(canvasBitmap); return true;
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
            return false;
        }
        public void deleteSavedImage() { try { File file = new File(getContext().getFilesDir(), saveFileName); if(file.exists()) file.delete(); } catch(Exception e) { e.printStackTrace(); } }
    }

    // --- LifeCycle ---
    @Override
    protected void onDestroy() {
        // Stops reciter audio, animations, practice playback and recording before the database
        // closes, so no callback runs against closed resources.
        super.onDestroy(); stopAllAnimationsAndAudio(); stopPracticePlayback();
        if (db != null) { try { db.close(); } catch (Exception e) { /* ignore */ } }
    }
}
