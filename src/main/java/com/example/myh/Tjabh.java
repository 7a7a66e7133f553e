/*
 * Runs the main progress screen of a seven-stage review scheme over the verses of the Quran. It
 * reads and writes the tables behind the databse1 instance, both through its helper methods and
 * through raw SQL on db.mydb. onCreate binds the layout views, seeds the stage day settings once,
 * and wires each count label to Nshanh or Zjoz30jda114. onResume starts a background word snapshot
 * and, 600 ms later on the main thread, reloads all counts through loadStageCounts and
 * updateDaysDisplay and rewrites the labels. The count fields are shared state: loadStageCounts
 * writes them, and the labels, click guards and backgrounds read them. The settings, reset and
 * bulk-update dialogs call onResume directly after changing data, and currentDialog lets a refresh
 * rebuild an open forecast.
 */
package com.example.myh;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Its fields cache the results of the last delayed refresh, so they are only as current as the
 * last onResume. Listeners that read them, such as the stage click guards and ojoz0, act on those
 * cached values rather than querying again.
 */
public class Tjabh extends AppCompatActivity {

    /**
     * Preferences file for the one-time seeding flag read in onCreate and for the tutorial counter
     * read in the delayed refresh.
     */
    private static final String PREFS_NAME = "HefzAppPrefs";

    /**
     * Counts how many times the tutorial has started. The refresh shows it while the stored value
     * is below 2, so it appears on the first two refreshes, including refreshes set off by the
     * dialogs' direct onResume calls.
     */
    private static final String KEY_TUTORIAL_SHOW_COUNT = "TutorialShowCount_V2";

    /**
     * Usage file read only by showSettingsDialog. The two keys below hold millisecond totals for
     * today and yesterday, and a missing key reads as 0.
     */
    private static final String PREFS_USAGE = "AppUsagePrefs";
    private static final String KEY_TODAY_MS = "usage_today_ms";
    private static final String KEY_YESTERDAY_MS = "usage_yesterday_ms";

    /**
     * Opened in onCreate before any query. Methods here reach the tables either through its helper
     * calls or through its mydb field, so nothing may use it before onCreate reaches the open
     * call.
     */
    private databse1 db;

    private TextView totalPercentText;
    private TextView todayReviewText;
    private TextView totalMemorizedText;
    private TextView wordPercentText;
    private TextView wordTotalText;

    /**
     * Summary block, hidden by the refresh once the verse total reaches exactly 6236.
     */
    private LinearLayout summaryLayout;

    /**
     * Rows for stages 5 to 7. Each is hidden whenever the matching total from jabecountjoz5 is 0
     * and shown again when it is not; both onCreate and the refresh apply this rule.
     */
    private LinearLayout juz5Row, juz6Row, juz7Row;

    /**
     * Per-stage labels. The first set shows the window count, or the recent count with the
     * tomorrow suffix. The second shows the stage total and the third the day setting. Each one is
     * also a click target wired in onCreate.
     */
    private TextView juz1MemorizedText, juz2MemorizedText, juz3MemorizedText, juz4MemorizedText, juz5MemorizedText, juz6MemorizedText, juz7MemorizedText;
    private TextView juz1TotalText, juz2TotalText, juz3TotalText, juz4TotalText, juz5TotalText, juz6TotalText, juz7TotalText;
    private TextView juz2DaysText, juz3DaysText, juz4DaysText, juz5DaysText, juz6DaysText, juz7DaysText;

    /**
     * loadStageCounts fills these with the count for the range ending at tomorrow's midnight;
     * stage 1 is later replaced by its box total. A value of 1 or more enables the click-through
     * and the highlighted background.
     */
    int juz1TodayCount = 0, juz2TodayCount = 0, juz3TodayCount = 0, juz4TodayCount = 0, juz5TodayCount = 0, juz6TodayCount = 0, juz7TodayCount = 0;

    /**
     * Stage totals parsed from jabecountjoz5. The refresh sums them into totalMemorizedJuz and
     * firstFiveTotal.
     */
    int juz1TotalCount, juz2TotalCount, juz3TotalCount, juz4TotalCount, juz5TotalCount, juz6TotalCount, juz7TotalCount;
    /**
     * Day settings parsed from DisplayRooz by updateDaysDisplay and shown with a day suffix.
     */
    int juz2DaysLeft, juz3DaysLeft, juz4DaysLeft, juz5DaysLeft, juz6DaysLeft, juz7DaysLeft;

    /**
     * loadStageCounts fills these from the wider window that runs to the end of tomorrow. They are
     * shown with the tomorrow suffix when the matching due count is zero.
     */
    int juz2RecentCount = 0, juz3RecentCount = 0, juz4RecentCount = 0, juz5RecentCount = 0, juz6RecentCount = 0, juz7RecentCount = 0;

    /**
     * Refresh aggregates. totalMemorizedJuz drives pz0 and the percent against 6236, and
     * todayReviewTotal feeds the review label.
     */
    int totalMemorizedJuz, todayReviewTotal, firstFiveTotal;

    /**
     * Doubles, so the division by 6236.0 or 77799.0 keeps its fraction for the one-decimal format
     * instead of truncating to whole percents.
     */
    double juzPercent = 0.0;
    double wordPercent = 0.0;

    /**
     * Header bar, set to the summed word count. This class never sets its maximum, so the maximum
     * comes from wherever the view is defined.
     */
    public ProgressBar prs2;
    /**
     * Verse bar, set to totalMemorizedJuz. Its maximum is likewise never set in this class.
     */
    public ProgressBar pz0;

    /**
     * Parsed from jabesum in each refresh. It drives prs2 and the word percent.
     */
    int wordsMemorizedSum = 0;

    /**
     * Per-stage counts and weights for the window from today's midnight to tomorrow's midnight,
     * filled in the refresh. pointsPercent is the weighted score computed from them.
     */
    int todayMemorizedSum, stage1TodayCount, stage2TodayCount, stage3TodayCount, stage4TodayCount, stage5TodayCount, stage1Points, stage2Points, stage3Points, stage4Points, stage5Points, pointsPercent, weightedPointsSum, weightedDenominator;
    /**
     * Created with the activity, then stopped and released in onDestroy.
     */
    MediaPlayer mplayer = new MediaPlayer();

    /**
     * Counts from countRowsByCondition and count2ston, taken at each refresh. juz4MemorizedCount
     * is the guard that ojoz0 reads.
     */
    int juz3MemorizedCount, juz4MemorizedCount, juz5MemorizedCount, reviewCandidateCount;

    /**
     * fromOffsetDays sets how many days before today's midnight the first window of
     * loadStageCounts begins; it is set to −1000 there.
     */
    int fromOffsetDays, toOffsetDays;

    /**
     * The open forecast dialog and its stage, or null and −1 when none is tracked. onResume uses
     * the pair to rebuild the dialog, and the dialog's OK button and dismiss listener reset it.
     */
    private AlertDialog currentDialog = null;
    private int currentDialogStage = -1;

    /**
     * The daily word snapshot, written by checkAndSnapshotDailyStats and read back by
     * showWordStatsDialog as the baseline of the day's word progress.
     */
    private static final String PREFS_SNAPSHOT = "DailyProgressSnapshot";

    /**
     * Indexed from 0, so entry i is surah number i+1. fillSelectionList tags each checkbox with
     * i+1, and the stats and update queries match those numbers against users2.shso2.
     */
    private static final String[] SURAH_NAMES_ONLY = {
            "۱. الفاتحة", "۲. البقرة", "۳. آل عمران",
            "۴. النساء", "۵. المائدة", "۶. الأنعام",
            "۷. الأعراف", "۸. الأنفال", "۹. التوبة",
            "۱۰. يونس", "۱۱. هود", "۱۲. يوسف",
            "۱۳. الرعد", "۱۴. ابراهيم", "۱۵. الحجر",
            "۱۶. النحل", "۱۷. الإسراء", "۱۸. الكهف",
            "۱۹. مريم", "۲۰. طه", "۲۱. الأنبياء",
            "۲۲. الحج", "۲۳. المؤمنون", "۲۴. النور",
            "۲۵. الفرقان", "۲۶. الشعراء", "۲۷. النمل",
            "۲۸. القصص", "۲۹. العنكبوت", "۳۰. الروم",
            "۳۱. لقمان", "۳۲. السجدة", "۳۳. الأحزاب",
            "۳۴. سبإ", "۳۵. فاطر", "۳۶. يس",
            "۳۷. الصافات", "۳۸. ص", "۳۹. الزمر",
            "۴۰. غافر", "۴۱. فصلت", "۴۲. الشورى",
            "۴۳. الزخرف", "۴۴. الدخان", "۴۵. الجاثية",
            "۴۶. الأحقاف", "۴۷. محمد", "۴۸. الفتح",
            "۴۹. الحجرات", "۵۰. ق", "۵۱. الذاريات",
            "۵۲. الطور", "۵۳. النجم", "۵۴. القمر",
            "۵۵. الرحمن", "۵۶. الواقعة", "۵۷. الحديد",
            "۵۸. المجادلة", "۵۹. الحشر", "۶۰. الممتحنة",
            "۶۱. الصف", "۶۲. الجمعة", "۶۳. المنافقون",
            "۶۴. التغابن", "۶۵. الطلاق", "۶۶. التحريم",
            "۶۷. الملك", "۶۸. القلم", "۶۹. الحاقة",
            "۷۰. المعارج", "۷۱. نوح", "۷۲. الجن",
            "۷۳. المزمل", "۷۴. المدثر", "۷۵. القيامة",
            "۷۶. الانسان", "۷۷. المرسلات", "۷۸. النبإ",
            "۷۹. النازعات", "۸۰. عبس", "۸۱. التكوير",
            "۸۲. الإنفطار", "۸۳. المطففين", "۸۴. الإنشقاق",
            "۸۵. البروج", "۸۶. الطارق", "۸۷. الأعلى",
            "۸۸. الغاشية", "۸۹. الفجر", "۹۰. البلد",
            "۹۱. الشمس", "۹۲. الليل", "۹۳. الضحى",
            "۹۴. الشرح", "۹۵. التين", "۹۶. العلق",
            "۹۷. القدر", "۹۸. البينة", "۹۹. الزلزلة",
            "۱۰۰. العاديات", "۱۰۱. القارعة", "۱۰۲. التكاثر",
            "۱۰۳. العصر", "۱۰۴. الهمزة", "۱۰۵. الفيل",
            "۱۰۶. قريش", "۱۰۷. الماعون", "۱۰۸. الكوثر",
            "۱۰۹. الكافرون", "۱۱۰. النصر", "۱۱۱. المسد",
            "۱۱۲. الإخلاص", "۱۱۳. الفلق", "۱۱۴. الناس"
    };

    /**
     * Builds the screen before any stage count is loaded. The count labels for stages 1–4 get
     * their numbers only in the first delayed refresh, while stages 5–7 get totals here so their
     * rows can be hidden at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which look views up in this layout.
        setContentView(R.layout.tjabh);
        // Order matters: database() and open() must run before ensureStatsTableExists, which
        // executes SQL on db.mydb, and before the jabecountjoz5 calls below.
        db = new databse1(this);
        db.database();
        db.open();

        // در onCreate یک بار اجرا شود تا تکلیف جدول مشخص شود

        ensureStatsTableExists();

        prs2 = findViewById(R.id.prs2);
        summaryLayout = findViewById(R.id.lnay);
        pz0 = findViewById(R.id.pz0);
        wordPercentText = findViewById(R.id.tdrsd1);
        wordTotalText = findViewById(R.id.tdrsd2);
        // findViewById returns null when the layout has no such id, and the check then skips this
        // listener. prs2 and the two word labels are dereferenced without a check, and all of them
        // open showWordStatsDialog.
        LinearLayout headerContainer = findViewById(R.id.header_progress_container);
        if (headerContainer != null) {
            headerContainer.setOnClickListener(v -> showWordStatsDialog());
        }
        // تعریف متغیر شنونده کلیک (برای استفاده مجدد)
        View.OnClickListener headerClickListener = v -> showWordStatsDialog();
        // اتصال شنونده کلیک به تک تک اجزا
        prs2.setOnClickListener(headerClickListener);
        wordPercentText.setOnClickListener(headerClickListener);
        wordTotalText.setOnClickListener(headerClickListener);

        juz1MemorizedText = findViewById(R.id.j1m);
        juz1TotalText = findViewById(R.id.j1t);

        juz2DaysText = findViewById(R.id.j2r);
        juz2MemorizedText = findViewById(R.id.j2m);
        juz2TotalText = findViewById(R.id.j2t);

        juz3DaysText = findViewById(R.id.j3r);
        juz3MemorizedText = findViewById(R.id.j3m);
        juz3TotalText = findViewById(R.id.j3t);

        juz4DaysText = findViewById(R.id.j4r);
        juz4MemorizedText = findViewById(R.id.j4m);
        juz4TotalText = findViewById(R.id.j4t);

        juz5DaysText = findViewById(R.id.j5r);
        juz5MemorizedText = findViewById(R.id.j5m);
        juz5TotalText = findViewById(R.id.j5t);

        juz6DaysText = findViewById(R.id.j6r);
        juz6MemorizedText = findViewById(R.id.j6m);
        juz6TotalText = findViewById(R.id.j6t);

        juz7DaysText = findViewById(R.id.j7r);
        juz7MemorizedText = findViewById(R.id.j7m);
        juz7TotalText = findViewById(R.id.j7t);

        juz7Row = findViewById(R.id.lj7);
        juz6Row = findViewById(R.id.lj6);
        juz5Row = findViewById(R.id.lj5);

        todayReviewText = findViewById(R.id.thsh0);
        totalPercentText = findViewById(R.id.textz0);
        totalMemorizedText = findViewById(R.id.textj0);

        // jabecountjoz5 must return an integer string, or parseInt throws and creation fails.
        // Recent counts are still 0 here because loadStageCounts first runs in the delayed onResume
        // block.
        juz5TotalCount = Integer.parseInt(db.jabecountjoz5(5));
        juz5TotalText.setText("" + juz5TotalCount);
        juz5MemorizedText.setText("" + juz5RecentCount);

        juz6TotalCount = Integer.parseInt(db.jabecountjoz5(6));
        juz6TotalText.setText("" + juz6TotalCount);
        juz6MemorizedText.setText("" + juz6RecentCount);

        juz7TotalCount = Integer.parseInt(db.jabecountjoz5(7));
        juz7TotalText.setText("" + juz7TotalCount);
        juz7MemorizedText.setText("" + juz7RecentCount);

        // Same visibility rule as the refresh: a stage with no verses takes no space until its
        // total turns positive.
        if (juz5TotalCount == 0) {
            juz5Row.setVisibility(View.GONE);
        } else {
            juz5Row.setVisibility(View.VISIBLE);
        }

        if (juz6TotalCount == 0) {
            juz6Row.setVisibility(View.GONE);
        } else {
            juz6Row.setVisibility(View.VISIBLE);
        }

        if (juz7TotalCount == 0) {
            juz7Row.setVisibility(View.GONE);
        } else {
            juz7Row.setVisibility(View.VISIBLE);
        }

        // The key carries a suffix, so the seeding below runs only while this exact key is absent.
        // Changing the suffix would seed again and overwrite any day values the user saved.
        final String PREF_KEY_IS_FIRST_RUN = "IsFirstDbInit_Ver8";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // The default true makes a missing key count as a first run.
        boolean isFirstDbInit = prefs.getBoolean(PREF_KEY_IS_FIRST_RUN, true);

        if (isFirstDbInit) {
            // Default day values for stages 2 to 7 are 1, 5, 15, 20, 30 and 40. The settings
            // dialog reads them back through DisplayRooz and writes them through this same
            // updarang2 call.
            db.updarang2(2, 1);
            db.updarang2(3, 5);
            db.updarang2(4, 15);
            db.updarang2(5, 20);
            db.updarang2(6, 30);
            db.updarang2(7, 40);
            // The flag is written only after all six updates, so if the process dies between them
            // the next start seeds again.
            prefs.edit().putBoolean(PREF_KEY_IS_FIRST_RUN, false).apply();
        }

        // Tapping a day label opens the 30-day forecast for that stage. showFutureStatsDialog
        // records the stage so onResume can rebuild the dialog.
        juz2DaysText.setOnClickListener(v -> showFutureStatsDialog(2));
        juz3DaysText.setOnClickListener(v -> showFutureStatsDialog(3));
        juz4DaysText.setOnClickListener(v -> showFutureStatsDialog(4));
        juz5DaysText.setOnClickListener(v -> showFutureStatsDialog(5));
        juz6DaysText.setOnClickListener(v -> showFutureStatsDialog(6));
        juz7DaysText.setOnClickListener(v -> showFutureStatsDialog(7));

        // Runs after the seeding, so on a first start the labels show the values just written.
        updateDaysDisplay();

        // Both Intents are built once and reused by every listener below, so extras persist
        // between taps. For example, after a stage 2 total tap puts tt1 −2000 and tt2 0 on in, a
        // later stage 1 total tap, which sets only shso, still carries them.
        final Intent in2 = new Intent(this, Nshanh.class);
        final Intent in = new Intent(this, Zjoz30jda114.class);

        // The guard reads juz1TodayCount as the last refresh left it, which is the stage 1 total.
        // Until that refresh runs the value is 0 and the tap does nothing.
        juz1MemorizedText.setOnClickListener(v -> {
            if (juz1TodayCount >= 1) {
                in2.putExtra("shso", 1);
                // Stage 1 passes −200 as tt1, while stages 2–7 pass −2000; tt2 is 0 for all of
                // them.
                in2.putExtra("tt1", -200);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz1TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  جعبه 1   ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 1);
            startActivity(in);
        });

        // Stages 2 to 7 follow the same pattern: the list opens only if the stage count from the
        // last refresh is at least 1. That is the same test the refresh uses to highlight the
        // label.
        juz2MemorizedText.setOnClickListener(v -> {
            if (juz2TodayCount >= 1) {
                in2.putExtra("shso", 2);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        // Unlike the other total labels, this one also sets tt1 and tt2 on the shared Intent, and
        // they then stay on it for the other total taps.
        juz2TotalText.setOnClickListener(v -> {
            in.putExtra("shso", 2);
            in.putExtra("tt1", -2000);
            in.putExtra("tt2", 0);
            startActivity(in);
        });

        juz3MemorizedText.setOnClickListener(v -> {
            if (juz3TodayCount >= 1) {
                in2.putExtra("shso", 3);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz3TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  جعبه 3  ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 3);
            startActivity(in);
        });

        juz4MemorizedText.setOnClickListener(v -> {
            if (juz4TodayCount >= 1) {
                in2.putExtra("shso", 4);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz4TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  جعبه 4   ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 4);
            startActivity(in);
        });

        juz5MemorizedText.setOnClickListener(v -> {
            if (juz5TodayCount >= 1) {
                in2.putExtra("shso", 5);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz5TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  جعبه 5   ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 5);
            startActivity(in);
        });

        juz6MemorizedText.setOnClickListener(v -> {
            if (juz6TodayCount >= 1) {
                in2.putExtra("shso", 6);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz6TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  حفظ شدها   ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 6);
            startActivity(in);
        });

        juz7MemorizedText.setOnClickListener(v -> {
            if (juz7TodayCount >= 1) {
                in2.putExtra("shso", 7);
                in2.putExtra("tt1", -2000);
                in2.putExtra("tt2", 0);
                startActivity(in2);
            }
        });

        juz7TotalText.setOnClickListener(v -> {
            Toast.makeText(getBaseContext(), " نمایش آیات  حفظ شدها   ", Toast.LENGTH_SHORT).show();
            in.putExtra("shso", 7);
            startActivity(in);
        });
    }


    /**
     * Creates the per-day, per-stage stats table if it is absent. The primary key on (date, stage)
     * allows one row per stage per date, so createStatsTable lists at most one row per stage for a
     * date.
     */
    private void ensureStatsTableExists() {
        try {
            // ساخت جدول اگر وجود ندارد
            String sql = "CREATE TABLE IF NOT EXISTS daily_stats (" +
                    "date TEXT, " +
                    "stage INTEGER, " +
                    "duration INTEGER, " +
                    "correct INTEGER, " +
                    "wrong INTEGER, " +
                    "PRIMARY KEY(date, stage)" +
                    ")";
            db.mydb.execSQL(sql);
        } catch (Exception e) {
            // Failures are only logged. If the table is then missing, createStatsTable's query
            // throws into its own catch and shows the no-activity text.
            Log.e("DB", "Error creating stats table", e);
        }
    }

    /**
     * Refreshes the six day labels from DisplayRooz(stage, 5). It is called at creation and at the
     * end of each delayed refresh, so values saved in settings appear after the next onResume. A
     * non-numeric result makes parseInt throw.
     */
    private void updateDaysDisplay() {
        juz2DaysLeft = Integer.parseInt(db.DisplayRooz(2, 5));
        juz2DaysText.setText(juz2DaysLeft + "روز ");

        juz3DaysLeft = Integer.parseInt(db.DisplayRooz(3, 5));
        juz3DaysText.setText(juz3DaysLeft + "روز ");

        juz4DaysLeft = Integer.parseInt(db.DisplayRooz(4, 5));
        juz4DaysText.setText(juz4DaysLeft + "روز ");

        juz5DaysLeft = Integer.parseInt(db.DisplayRooz(5, 5));
        juz5DaysText.setText(juz5DaysLeft + "روز ");

        juz6DaysLeft = Integer.parseInt(db.DisplayRooz(6, 5));
        juz6DaysText.setText(juz6DaysLeft + "روز ");

        juz7DaysLeft = Integer.parseInt(db.DisplayRooz(7, 5));
        juz7DaysText.setText(juz7DaysLeft + "روز ");
    }

    /**
     * Runs both on a real resume and when the settings, reset and bulk-update dialogs call it
     * directly. Each call schedules another delayed refresh.
     */
    @Override
    public void onResume() {
        super.onResume();

        checkAndSnapshotDailyStats();

        // Rebuilds an open forecast right away so its rows match any change made elsewhere. The
        // delayed block rebuilds it again after the new counts load.
        if (currentDialog != null && currentDialogStage != -1) {
            currentDialog.dismiss();
            showFutureStatsDialog(currentDialogStage);
        }

        Handler handler = new Handler(Looper.getMainLooper());

        // Runs 600 ms later on the main looper. Everything below reads the database and writes
        // views on that thread, in the order the labels depend on.
        handler.postDelayed(() -> {
            if (isDestroyed()) return;  // the screen was left before the refresh came due

            if (currentDialog != null && currentDialogStage != -1) {
                currentDialog.dismiss();
                showFutureStatsDialog(currentDialogStage);
            }

            // Locale.US keeps ASCII digits whatever the device locale, so the window strings have
            // a fixed form.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            Calendar calendar = Calendar.getInstance();

            // Clearing the time fields gives today's midnight. windowStart is that instant, since
            // the zero-day add keeps it, and windowEnd is the next midnight: at 15:20 the window
            // runs from 00:00:00 today to 00:00:00 tomorrow.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date todayAtMidnight = calendar.getTime();

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DAY_OF_MONTH, 0);
            String windowStart = dateFormat.format(calendar.getTime());

            calendar.setTime(todayAtMidnight);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String windowEnd = dateFormat.format(calendar.getTime());

            juz3MemorizedCount = db.countRowsByCondition("joz1", "2");
            juz4MemorizedCount = db.countRowsByCondition("joz1", "4");
            juz5MemorizedCount = db.countRowsByCondition("joz1", "5");
            reviewCandidateCount = db.count2ston("joz1", "2", "joz6", "0");

            // One non-numeric result zeroes all five counts, not just the failing one, so the
            // weighted score then takes the zero path below.
            try {
                stage1TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(1, windowStart, windowEnd));
                stage2TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(2, windowStart, windowEnd));
                stage3TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(3, windowStart, windowEnd));
                stage4TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(4, windowStart, windowEnd));
                stage5TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(5, windowStart, windowEnd));
            } catch (Exception e) {
                stage1TodayCount = 0; stage2TodayCount = 0; stage3TodayCount = 0; stage4TodayCount = 0; stage5TodayCount = 0;
            }

            // Stage n earns n points per verse, but stage 1's points are left out of the sum,
            // while the denominator weights every count by 5. For counts 2, 0, 1, 0, 0 the points
            // are 3 and the denominator is 5 × 3 = 15, so pointsPercent = 300 / 15 = 20 in integer
            // division.
            todayMemorizedSum = stage1TodayCount + stage2TodayCount + stage3TodayCount + stage4TodayCount + stage5TodayCount;
            stage1Points = stage1TodayCount;
            stage2Points = 2 * stage2TodayCount;
            stage3Points = 3 * stage3TodayCount;
            stage4Points = 4 * stage4TodayCount;
            stage5Points = 5 * stage5TodayCount;
            weightedPointsSum = stage2Points + stage3Points + stage4Points + stage5Points;
            weightedDenominator = 5 * todayMemorizedSum;

            // Raising zeros to 1 avoids a division by zero. With no activity both become 1, and
            // pointsPercent reads 100.
            if (weightedPointsSum == 0) weightedPointsSum = 1;
            if (weightedDenominator == 0) weightedDenominator = 1;

            pointsPercent = weightedPointsSum * 100;
            pointsPercent = pointsPercent / weightedDenominator;

            // jabesum is parsed here and called again for the label below. The bar and percent use
            // this value, while the label shows the result of the second call.
            wordsMemorizedSum = Integer.parseInt(db.jabesum());

            // For 12345 words, 1234500 / 77799.0 ≈ 15.87, which the ##.# pattern shows as 15.9. A
            // value such as 10.0 shows as 10, because the optional decimal is dropped.
            wordPercent = wordsMemorizedSum * 100 / 77799.0;
            DecimalFormat wordPercentFormat = new DecimalFormat("##.#");
            String wordPercentString = wordPercentFormat.format(wordPercent);
            wordPercentText.setText(" % " + wordPercentString);
            wordTotalText.setText(" حفظ " + db.jabesum() + "  کلمه از 77800");
            prs2.setProgress(wordsMemorizedSum);

            // Must run before the block below, which reads the due and recent counts that
            // loadStageCounts fills.
            loadStageCounts();

            // Replaces the stage-1 value that loadStageCounts just computed with the box total. From
            // here on, both stage-1 labels and the stage-1 click guard use the total.
            juz1TodayCount = Integer.parseInt(db.jabecountjoz5(1));
            juz1MemorizedText.setText("" + juz1TodayCount);
            juz1TotalText.setText("" + juz1TodayCount);

            juz2TotalCount = Integer.parseInt(db.jabecountjoz5(2));
            juz2TotalText.setText("" + juz2TotalCount);
            juz2MemorizedText.setText("" + juz2TodayCount);
            // With nothing due now, the label shows the count from loadStageCounts's wider window
            // instead, marked with the tomorrow suffix.
            if (juz2TodayCount == 0) {
                juz2MemorizedText.setText(juz2RecentCount + " فردا ");
            }

            juz3TotalCount = Integer.parseInt(db.jabecountjoz5(3));
            juz3TotalText.setText("" + juz3TotalCount);
            juz3MemorizedText.setText("" + juz3TodayCount);
            if (juz3TodayCount == 0) {
                juz3MemorizedText.setText(juz3RecentCount + " فردا ");
            }

            juz4TotalCount = Integer.parseInt(db.jabecountjoz5(4));
            juz4TotalText.setText("" + juz4TotalCount);
            juz4MemorizedText.setText("" + juz4TodayCount);
            if (juz4TodayCount == 0) {
                juz4MemorizedText.setText(juz4RecentCount + " فردا ");
            }

            // Stages 5 to 7 first show the recent count, not the window count as stages 2–4 do.
            // The checks after the visibility block add the tomorrow suffix only when the window
            // count is 0, so with a nonzero window count these labels show the recent count
            // without the suffix.
            juz5TotalCount = Integer.parseInt(db.jabecountjoz5(5));
            juz5TotalText.setText("" + juz5TotalCount);
            juz5MemorizedText.setText("" + juz5RecentCount);

            juz6TotalCount = Integer.parseInt(db.jabecountjoz5(6));
            juz6TotalText.setText("" + juz6TotalCount);
            juz6MemorizedText.setText("" + juz6RecentCount);

            juz7TotalCount = Integer.parseInt(db.jabecountjoz5(7));
            juz7TotalText.setText("" + juz7TotalCount);
            juz7MemorizedText.setText("" + juz7RecentCount);

            // The same rule as in onCreate, applied again so a stage that gains or loses all its
            // verses shows or hides its row.
            if (juz5TotalCount == 0) {
                juz5Row.setVisibility(View.GONE);
            } else {
                juz5Row.setVisibility(View.VISIBLE);
            }

            if (juz6TotalCount == 0) {
                juz6Row.setVisibility(View.GONE);
            } else {
                juz6Row.setVisibility(View.VISIBLE);
            }

            if (juz7TotalCount == 0) {
                juz7Row.setVisibility(View.GONE);
            } else {
                juz7Row.setVisibility(View.VISIBLE);
            }

            if (juz5TodayCount == 0) {
                juz5MemorizedText.setText(juz5RecentCount + " فردا ");
            }
            if (juz6TodayCount == 0) {
                juz6MemorizedText.setText(juz6RecentCount + " فردا ");
            }
            if (juz7TodayCount == 0) {
                juz7MemorizedText.setText(juz7RecentCount + " فردا ");
            }

            // Stage 1 enters as its box total. For totals 40, 30, 20, 10, 0, 0, 0 the sum is 100
            // verses, and 100 × 100 / 6236.0 ≈ 1.6 percent.
            totalMemorizedJuz = juz1TodayCount + juz2TotalCount + juz3TotalCount + juz4TotalCount + juz5TotalCount + juz6TotalCount + juz7TotalCount;
            totalMemorizedText.setText(" حفظ " + totalMemorizedJuz + " آیه از 6236 ");
            pz0.setProgress(totalMemorizedJuz);

            juzPercent = totalMemorizedJuz * 100 / 6236.0;
            // Only the exact value 6236 hides the summary, and nothing in this class sets it
            // visible again.
            if (totalMemorizedJuz == 6236) summaryLayout.setVisibility(View.GONE);

            DecimalFormat juzPercentFormat = new DecimalFormat("##.#");
            String juzPercentString = juzPercentFormat.format(juzPercent);
            totalPercentText.setText(" % " + juzPercentString);

            firstFiveTotal = juz1TodayCount + juz2TotalCount + juz3TotalCount + juz4TotalCount + juz5TotalCount;
            // Adds stage 1's box total to the recent counts of stages 2–7. For example, 5 + 3 + 0
            // + 2 + 0 + 0 + 1 = 11 verses for the review label.
            todayReviewTotal = juz1TodayCount +  juz2RecentCount + juz3RecentCount + juz4RecentCount + juz5RecentCount + juz6RecentCount + juz7RecentCount;

            todayReviewText.setText("  مرور امروز " + todayReviewTotal + " آیه ");

            // A label is highlighted only when its count is at least 1, the same test its click
            // listener uses, so a highlighted label always opens the list. Otherwise the color's
            // alpha byte of 00 leaves the background fully transparent.
            if (juz1TodayCount >= 1) juz1MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz1MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz2TodayCount >= 1) juz2MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz2MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz3TodayCount >= 1) juz3MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz3MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz4TodayCount >= 1) juz4MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz4MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz5TodayCount >= 1) juz5MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz5MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz6TodayCount >= 1) juz6MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz6MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            if (juz7TodayCount >= 1) juz7MemorizedText.setBackgroundResource(R.drawable.imj3);
            else juz7MemorizedText.setBackgroundColor(Color.parseColor("#0091A5BA"));

            // Rereads the day settings, so values saved in the settings dialog, which calls
            // onResume, appear together with the new counts.
            updateDaysDisplay();



            // The counter rises when the first tutorial page opens, not when the sequence ends, so
            // closing it partway still uses one of the two showings.
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int showCount = prefs.getInt(KEY_TUTORIAL_SHOW_COUNT, 0);
            if (showCount < 2) {
                showTutorialSequence(0);
            prefs.edit().putInt(KEY_TUTORIAL_SHOW_COUNT, showCount + 1).apply();
            }
        }, 600);
    }

    /**
     * Once per calendar day, stores the summed BKALM of each joz under snapshot_<day>_<joz> in the
     * snapshot preferences. The work runs on a separate thread, off the main thread.
     * showWordStatsDialog subtracts these values from the current sums to get the day's gain.
     */
    private void checkAndSnapshotDailyStats() {
        new Thread(() -> {
            SharedPreferences prefs = getSharedPreferences(PREFS_SNAPSHOT, MODE_PRIVATE);
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

            // The has_snapshot flag is written only after a non-empty result. A day whose query
            // returns no rows or throws is therefore tried again at the next resume, and the first
            // successful run of the day fixes the baseline.
            if (!prefs.getBoolean("has_snapshot_" + today, false)) {
                try {
                    String query = "SELECT u.joz, SUM(COALESCE(u.BKALM, 0)) FROM users u GROUP BY u.joz";
                    Cursor c = db.mydb.rawQuery(query, null);

                    if (c != null && c.moveToFirst()) {
                        SharedPreferences.Editor editor = prefs.edit();
                        do {
                            int joz = c.getInt(0);
                            int count = c.getInt(1);
                            // The keys embed the date, so a new day never reads the previous day's
                            // baseline.
                            editor.putInt("snapshot_" + today + "_" + joz, count);
                        } while (c.moveToNext());
                        c.close();
                        editor.putBoolean("has_snapshot_" + today, true);
                        editor.apply();
                    }
                } catch (Exception e) {
                    Log.e("Snapshot", "Error taking snapshot", e);
                }
            }
        }).start();
    }


    /**
     * Fills the stage count fields from two windows: juzNTodayCount from the first and the recent
     * counts for stages 2–7 from the second. The refresh must call it before building labels. A
     * non-numeric result makes parseInt throw, and nothing here catches it.
     */
    public void loadStageCounts() {
        fromOffsetDays = -1000;
        toOffsetDays = 0;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        // The first window starts fromOffsetDays (−1000) days before today's midnight and ends at
        // tomorrow's midnight, so it covers the last 1000 days up to the end of today.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date todayAtMidnight = c.getTime();

        // c still holds today's midnight here, so this add moves it back 1000 days. setTime below
        // restores midnight before the one-day add for the end.
        c.add(Calendar.DAY_OF_MONTH, fromOffsetDays);
        String windowStart = dateFormat.format(c.getTime());

        c.setTime(todayAtMidnight);
        c.add(Calendar.DAY_OF_MONTH, 1);
        String windowEnd = dateFormat.format(c.getTime());

        juz1TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(1, windowStart, windowEnd));
        juz2TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(2, windowStart, windowEnd));
        juz3TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(3, windowStart, windowEnd));
        juz4TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(4, windowStart, windowEnd));
        juz5TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(5, windowStart, windowEnd));
        juz6TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(6, windowStart, windowEnd));
        juz7TodayCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(7, windowStart, windowEnd));

        // بازه دوم برای رکوردهای اخیر:
        // از 200 روز پیش تا پایان روز فردا
        Date currentDate = new Date();

        // The second window is based on the current time, not midnight. At 15:20 it starts at
        // 15:20 two hundred days back and ends at 23:59:59 tomorrow, a full day past the end of
        // the first window.
        c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.DAY_OF_MONTH, -200); // منهای 200 روز
        String secondWindowStart = dateFormat.format(c.getTime());

        c.setTime(currentDate);
        c.add(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 0);
        String secondWindowEnd = dateFormat.format(c.getTime());

        // Only stages 2–7 get a recent count. Stage 1's label and the review total use the box
        // total instead.
        juz2RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(2, secondWindowStart, secondWindowEnd));
        juz3RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(3, secondWindowStart, secondWindowEnd));
        juz4RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(4, secondWindowStart, secondWindowEnd));
        juz5RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(5, secondWindowStart, secondWindowEnd));
        juz6RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(6, secondWindowStart, secondWindowEnd));
        juz7RecentCount = Integer.parseInt(db.DisplayTedademoroornashdebeinTarikh2(7, secondWindowStart, secondWindowEnd));
    }

    /**
     * Layout click handlers: these open the checklist, Main5, a web page and the verse list, each
     * through a fresh Intent.
     */
    public void ohadf(View view) {
        Intent in = new Intent(this, ChecklistActivity.class);
        startActivity(in);
    }

    public void ohadf2(View view) {
        Intent in = new Intent(this, Main5.class);
        startActivity(in);
    }

    /**
     * Opens a fixed web page through ACTION_VIEW. startActivity throws ActivityNotFoundException
     * when no installed app handles the link.
     */
    public void osayt(View view) {
        Intent browserIntent =
                new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://app-blog.example/"));
        startActivity(browserIntent);
    }

    /**
     * Releases the player created by the field initializer. After release the player must not be
     * used again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
         mplayer.stop();
         mplayer.release();
         finish();
    }

    public void oso114l(View view) {
        Intent in = new Intent(this, Zjoz30jda114.class);
        startActivity(in);
    }

    /**
     * Relaunches this same activity with shso 2, but only when the joz1 "4" count from the last
     * refresh is at least 1; otherwise the tap does nothing.
     */
    public void ojoz0(View view) {
        if (juz4MemorizedCount >= 1) {
            Intent in = new Intent(this, Tjabh.class);
            in.putExtra("shso", 2);
            startActivity(in);
        }
    }

    /**
     * Shows one of five non-cancelable tutorial pages, steps 0 to 4. Each button builds a fresh
     * dialog for the next or previous step, and AlertDialog buttons dismiss the dialog they belong
     * to, so only one page is open at a time.
     */
    private void showTutorialSequence(int step) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 40, 40, 40);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 0, 0, 20);
        title.setGravity(Gravity.CENTER);

        TextView body = new TextView(this);
        body.setTextSize(16);
        body.setLineSpacing(0, 1.4f);
        body.setTextColor(Color.parseColor("#333333"));

        // Steps chain 0 → 1 → 2 → 3 → 4 through the positive buttons and back through the neutral
        // ones. Step 4's positive button only dismisses, which ends the sequence.
        switch (step) {
            case 0: // مقدمه هوشمند
                title.setText("🚀 راز حفظ کل قرآن در کمترین زمان");
                title.setTextColor(Color.parseColor("#C62828"));
                body.setText("سلام حافظ گرامی! \n\n" +
                        "آیا می‌دانید چرا حفظ کردن گاهی کند و خسته‌کننده می‌شود؟ چون ما سعی می‌کنیم کل آیه را یکجا ببلعیم!\n\n" +
                        "در این برنامه ما از یک **تکنیک جادویی** استفاده می‌کنیم که سرعت شما را ۱۰ برابر می‌کند.");
                builder.setPositiveButton("بزن بریم! 👇", (d, w) -> showTutorialSequence(1));
                break;

            case 1: // تکنیک کلمه اول
                title.setText("🌱 تکنیک کلمه اول (کاشت نهال)");
                title.setTextColor(Color.parseColor("#2E7D32"));
                body.setText("به جای اینکه وقتتان را صرف حفظ کامل و دقیق یک آیه طولانی کنید، فقط و فقط **کلمه اول** آن را حفظ کنید.\n\n" +
                        "تصور کنید کلمه اول یک **نهال کوچک** است که در ذهن می‌کارید. بقیه آیه به مرور زمان در مرورهای روزانه، خودبه‌خود دور این نهال رشد می‌کند.");
                builder.setPositiveButton("ادامه 👇", (d, w) -> showTutorialSequence(2));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(0));
                break;

            case 2: // مرور ۱۰ جزء
                title.setText("⚡ مرور ۱۰ جزء در یک روز!");
                title.setTextColor(Color.parseColor("#FF6F00"));
                body.setText("وقتی فقط روی کلمه اول تمرکز دارید، سرعت مرور شما موشکی می‌شود!\n\n" +
                        "شما می‌توانید روزی ۱۰ جزء را مرور کنید بدون اینکه خسته شوید. چون مغز شما فقط دنبال «سرنخ» می‌گردد.");
                builder.setPositiveButton("ادامه 👇", (d, w) -> showTutorialSequence(3));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(1));
                break;

            case 3: // پیش‌بینی آینده و حذف استرس
                title.setText("📅 پیش‌بینی آینده و حذف استرس");
                title.setTextColor(Color.parseColor("#1565C0"));
                body.setText("به جدول رنگی نگاه کنید. ستون «تعداد روز» (مثل ۲ روز، ۱۰ روز) فقط یک عدد نیست!\n\n" +
                        "👆 **روی این اعداد کلیک کنید!**\n" +
                        "می‌توانید ببینید در روزهای آینده چقدر مرور دارید.");
                builder.setPositiveButton("ادامه 👇", (d, w) -> showTutorialSequence(4));
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(2));
                break;

            case 4: // نوار پیشرفت
                title.setText("📈 مشاهده پیشرفت امروز");
                title.setTextColor(Color.parseColor("#E91E63"));
                body.setText("به نوار وضعیت بالای صفحه \n(تعداد کلمات حفظ شده) دقت کنید.\n\n" +
                        "👆 **روی آن نوار کلیک کنید!**\n\n" +
                        "با کلیک روی آن، لیست تمام جزءها باز می‌شود و دقیقاً می‌بینید امروز چقدر جلو رفته‌اید.");
                builder.setPositiveButton("شروع عالی 💪", (d, w) -> d.dismiss());
                builder.setNeutralButton("قبلی", (d, w) -> showTutorialSequence(3));
                break;
        }

        layout.addView(title);
        layout.addView(body);
        scrollView.addView(layout);

        builder.setView(scrollView);
        builder.create().show();
    }

    /**
     * Builds the settings dialog in code. Day fields and usage cards are filled when it opens, so
     * the fields show the stored settings and the cards show a fixed reading that does not tick
     * while the dialog stays open.
     */
    public void showSettingsDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تنظیمات و راهنما");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels by the screen density; for example 16 × 2.0 = 32 px. The cast
        // drops any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        // دکمه گزارش عملکرد
        Button btnReport = new Button(this);
        btnReport.setText("📊 کارنامه عملکرد ");
        btnReport.setTextColor(Color.WHITE);
        btnReport.setBackgroundColor(Color.parseColor("#E91E63"));
        btnReport.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams btnParamsReport = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParamsReport.setMargins(0, 0, 0, 20);
        btnReport.setLayoutParams(btnParamsReport);

        // Opens the report over the settings dialog. A plain Button inside the dialog's view does
        // not dismiss it, so settings stays open beneath.
        btnReport.setOnClickListener(v -> showDetailedReportDialog());

        layout.addView(btnReport);


        // دکمه آموزش
        Button btnTutorial = new Button(this);
        btnTutorial.setText("🎓 آموزش روش حفظ سریع و راهنما");
        btnTutorial.setTextColor(Color.WHITE);
        btnTutorial.setBackgroundColor(Color.parseColor("#009688"));
        btnTutorial.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(0, 0, 0, 20);
        btnTutorial.setLayoutParams(btnParams);
        // Restarts the tutorial from step 0 without touching the show counter.
        btnTutorial.setOnClickListener(v -> showTutorialSequence(0));
        layout.addView(btnTutorial);

        // دکمه مدیریت یکپارچه
        Button btnUnified = new Button(this);
        btnUnified.setText("مرور سفارشی(پیشرفته)");
        btnUnified.setTextColor(Color.WHITE);
        btnUnified.setBackgroundColor(Color.parseColor("#673AB7"));
        btnUnified.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams btnParamsU = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParamsU.setMargins(0, 10, 0, 0);
        btnUnified.setLayoutParams(btnParamsU);

        // Starts the two-step custom update flow; the settings dialog stays open underneath.
        btnUnified.setOnClickListener(v -> showUnifiedSelectionDialog());
        layout.addView(btnUnified);


        // دکمه بروزرسانی
        Button btnUpdate = new Button(this);
        btnUpdate.setText("بروز رسانی / وبلاگ");
        // Reuses btnParams from the tutorial button, so both buttons share one LayoutParams object
        // with the same 20-pixel bottom margin.
        btnUpdate.setLayoutParams(btnParams);
        btnUpdate.setOnClickListener(v -> osayt(v));
        layout.addView(btnUpdate);


        // خط جداکننده
        View divider1 = new View(this);
        // This one LayoutParams object is shared by all three dividers in this dialog.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (2 * getResources().getDisplayMetrics().density)); // ارتفاع 2 دی‌بی
        dividerParams.setMargins(0, (int) (16 * getResources().getDisplayMetrics().density), 0, (int) (8 * getResources().getDisplayMetrics().density));
        divider1.setLayoutParams(dividerParams);
        divider1.setBackgroundColor(Color.parseColor("#BDBDBD")); // رنگ خاکستری
        layout.addView(divider1);

        // بخش تنظیمات روزها
        TextView tvTitleDays = createLabel("تنظیم روزهای مرور");
        tvTitleDays.setTextSize(18);
        tvTitleDays.setGravity(Gravity.CENTER);
        layout.addView(tvTitleDays);

        EditText etDays2 = new EditText(this);
        EditText etDays3 = new EditText(this);
        EditText etDays4 = new EditText(this);
        EditText etDays5 = new EditText(this);
        EditText etDays6 = new EditText(this);
        EditText etDays7 = new EditText(this);

        layout.addView(createLabel("مرحله 2 (روز)"));
        etDays2.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Each field starts with the stored value from DisplayRooz, the same source
        // updateDaysDisplay parses. TYPE_CLASS_NUMBER limits typing to digits, but a field can
        // still be left empty.
        etDays2.setText(db.DisplayRooz(2, 5));
        layout.addView(etDays2);

        layout.addView(createLabel("مرحله 3 (روز)"));
        etDays3.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDays3.setText(db.DisplayRooz(3, 5));
        layout.addView(etDays3);

        layout.addView(createLabel("مرحله 4 (روز)"));
        etDays4.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDays4.setText(db.DisplayRooz(4, 5));
        layout.addView(etDays4);

        layout.addView(createLabel("مرحله 5 (روز)"));
        etDays5.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDays5.setText(db.DisplayRooz(5, 5));
        layout.addView(etDays5);

        layout.addView(createLabel("مرحله 6 (روز)"));
        etDays6.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDays6.setText(db.DisplayRooz(6, 5));
        layout.addView(etDays6);

        layout.addView(createLabel("مرحله 7 (روز)"));
        etDays7.setInputType(InputType.TYPE_CLASS_NUMBER);
        etDays7.setText(db.DisplayRooz(7, 5));
        layout.addView(etDays7);

        // 1. عنوان اصلی
        TextView tvRuleTitle = createLabel("راهنمای قوانین جعبه");
        tvRuleTitle.setTextSize(18);
        tvRuleTitle.setGravity(Gravity.CENTER);

        // فاصله از بالا (24dp) و فاصله از پایین (8dp) برای اینکه از متن پایین جدا شود
        int topMarginRule = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams paramsRule = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        paramsRule.setMargins(0, topMarginRule, 0, (int) (8 * getResources().getDisplayMetrics().density));
        paramsRule.gravity = Gravity.CENTER_HORIZONTAL; // اطمینان از وسط‌چین بودن عرضی
        tvRuleTitle.setLayoutParams(paramsRule);

        layout.addView(tvRuleTitle);

        // 2. متن توضیحی قوانین
        TextView tvRuleText = createLabel("• در مرحله ۴: فقط آیاتی که به طور کامل حفظ شده‌اند به مرحله ۵ می‌روند. اگر آیه ناقص باشد، در همین مرحله ۴ تکرار خواهد شد.");

        // کمی استایل برای خوانایی بهتر
        tvRuleText.setTextSize(14);

        layout.addView(tvRuleText);

        // خط جداکننده قبل از بخش خطرناک
        View divider2 = new View(this);
        divider2.setLayoutParams(dividerParams);
        divider2.setBackgroundColor(Color.parseColor("#BDBDBD"));
        layout.addView(divider2);


        // بخش صفر کردن مراحل
        TextView tvDangerTitle = createLabel("صفر کردن مرحله‌ای لایتنر");
        tvDangerTitle.setTextSize(18);
        tvDangerTitle.setGravity(Gravity.CENTER);
        tvDangerTitle.setTextColor(Color.RED);
        layout.addView(tvDangerTitle);

        Button btnResetManager = new Button(this);
        btnResetManager.setText("مدیریت و انتخاب مراحل برای صفر کردن");
        btnResetManager.setTextColor(Color.WHITE);
        btnResetManager.setBackgroundColor(Color.parseColor("#D32F2F")); // قرمز تیره
        btnResetManager.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams btnParamsReset = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        btnParamsReset.setMargins(0, 20, 0, 0);
        btnResetManager.setLayoutParams(btnParamsReset);

        // Opens the stage reset dialog; nothing is reset until that dialog's own confirm button is
        // pressed.
        btnResetManager.setOnClickListener(v -> showMultiStageResetDialog());

        layout.addView(btnResetManager);

        // خط جداکننده قبل از بخش زمان فعالیت
        View dividerUsage = new View(this);
        dividerUsage.setLayoutParams(dividerParams);
        dividerUsage.setBackgroundColor(Color.parseColor("#BDBDBD"));
        layout.addView(dividerUsage);

        // --- بخش زمان فعالیت ---
        TextView tvUsageTitle = createLabel("⏱ فعالیت شما (کل حضور در برنامه)");
        tvUsageTitle.setTextSize(16);
        tvUsageTitle.setGravity(Gravity.CENTER);
        tvUsageTitle.setPadding(0, 0, 0, 20);
        tvUsageTitle.setTextColor(Color.parseColor("#607D8B"));
        layout.addView(tvUsageTitle);

        // دریافت مقادیر ذخیره شده
        SharedPreferences prefsUsage = getSharedPreferences(PREFS_USAGE, MODE_PRIVATE);
        long todaySavedMs = prefsUsage.getLong(KEY_TODAY_MS, 0);
        long currentSessionMs = 0;

        // محاسبه زمان جلسه فعلی (فقط در صورتی که جلسه شروع شده باشد)
        if (MyApplication.currentSessionStartTime > 0) {
            // A start time of 0 or less counts as no open session, so the today card then shows
            // only the saved total.
            currentSessionMs = System.currentTimeMillis() - MyApplication.currentSessionStartTime;
        }

        // جمع زدن برای نمایش زنده
        long totalTodayMs = todaySavedMs + currentSessionMs;
        // For example, 1,800,000 ms saved plus a session running 900,000 ms gives 2,700,000 ms,
        // shown as 45 minutes.
        long yesterdayMs = prefsUsage.getLong(KEY_YESTERDAY_MS, 0);

        // ساخت کانتینر
        LinearLayout statsContainer = new LinearLayout(this);
        statsContainer.setOrientation(LinearLayout.HORIZONTAL);
        statsContainer.setWeightSum(2);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, 0, 0, 30);
        statsContainer.setLayoutParams(containerParams);

        // اضافه کردن کارت‌ها (امروز و دیروز)
        View cardToday = createStatCard("امروز", formatDuration(totalTodayMs), "#E8F5E9", "#2E7D32"); // سبز
        // Each card has weight 1 in a container whose weight sum is 2, so each takes half the
        // width.
        View cardYesterday = createStatCard("دیروز", formatDuration(yesterdayMs), "#ECEFF1",  "#546E7A"); // خاکستری

        statsContainer.addView(cardToday);
        statsContainer.addView(cardYesterday);
        layout.addView(statsContainer);

        scrollView.addView(layout);
        builder.setView(scrollView);

        // Parses all six fields first. An empty or oversized entry throws NumberFormatException
        // and nothing is saved. Only stages 5–7 are held to a minimum of 1, so stages 2–4 accept
        // 0. The dialog closes either way, since AlertDialog buttons dismiss by default.
        builder.setPositiveButton("ذخیره تنظیمات روز", (dialog, which) -> {
            try {
                int days2 = Integer.parseInt(etDays2.getText().toString());
                int days3 = Integer.parseInt(etDays3.getText().toString());
                int days4 = Integer.parseInt(etDays4.getText().toString());
                int days5 = Integer.parseInt(etDays5.getText().toString());
                int days6 = Integer.parseInt(etDays6.getText().toString());
                int days7 = Integer.parseInt(etDays7.getText().toString());

                if (days5 < 1 || days6 < 1 || days7 < 1) {
                    Toast.makeText(this, "تعداد روز برای مراحل 5 تا 7 نباید کمتر از 1 باشد", Toast.LENGTH_LONG).show();
                    return;
                }

                // The writes happen only after validation, in stage order 2 to 7, through the same
                // updarang2 call the first-run seeding uses.
                db.updarang2(2, days2);
                db.updarang2(3, days3);
                db.updarang2(4, days4);
                db.updarang2(5, days5);
                db.updarang2(6, days6);
                db.updarang2(7, days7);

                Toast.makeText(this, "تنظیمات روزها با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
                // Calling onResume reruns the snapshot check and the delayed refresh, which
                // rereads the day labels through updateDaysDisplay.
                onResume();
            } catch (NumberFormatException e) {
                Toast.makeText(this, "خطا: لطفا اعداد معتبر وارد کنید", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("لغو", null);
        builder.create().show();
    }

    /**
     * Shows the daily_stats rows for today and yesterday, each built by createStatsTable. Dates
     * are formatted yyyy-MM-dd in the default time zone, and the query matches them against the
     * date column by equality, so a row stored in any other form never appears.
     */
    private void showDetailedReportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("📊 کارنامه عملکرد شما");

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        // --- بخش آمار امروز ---
        layout.addView(createSectionHeader("📅 آمار امروز"));
        String todayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());

        layout.addView(createStatsTable(todayDate));

        // خط جداکننده
        View divider = new View(this);
        // A 2-pixel gray line. Its LayoutParams are fetched back and given margins of 40 above and
        // 20 below.
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
        params.setMargins(0, 40, 0, 20);
        divider.setLayoutParams(params);
        layout.addView(divider);

        // --- بخش آمار دیروز ---
        layout.addView(createSectionHeader("⏮ آمار دیروز"));
        // Moves the current time back one calendar day, so the formatted string is the day before
        // today.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String yesterdayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());

        layout.addView(createStatsTable(yesterdayDate));

        scrollView.addView(layout);
        builder.setView(scrollView);

        builder.setPositiveButton("بستن", null);
        builder.show();
    }

    // جدول آمار روزانه مراحل
    private View createStatsTable(String date) {
        // Builds a header row, one row per stage found for the date, and a total row. If the query
        // finds nothing or fails, a plain message view replaces the whole table.
        TableLayout table = new TableLayout(this);
        table.setStretchAllColumns(true);

        // سطر هدر
        TableRow header = new TableRow(this);
        header.setBackgroundColor(Color.parseColor("#E0E0E0"));
        header.addView(createBoldText("مرحله"));
        header.addView(createBoldText("زمان"));
        header.addView(createBoldText("✅"));
        header.addView(createBoldText("❌"));
        table.addView(header);

        Cursor c = null;
        boolean hasData = false;
        long totalDuration = 0;
        int totalCorrect = 0;
        int totalWrong = 0;

        try {
            // The date is placed directly into the SQL text and compared with the date column by
            // equality. Rows come back in ascending stage order.
            String query = "SELECT stage, duration, correct, wrong FROM daily_stats WHERE date = '" + date + "' ORDER BY stage ASC";
            c = db.mydb.rawQuery(query, null);

            if (c != null && c.moveToFirst()) {
                hasData = true;
                do {
                    int stage = c.getInt(0);
                    long duration = c.getLong(1);
                    int correct = c.getInt(2);
                    int wrong = c.getInt(3);

                    // The running totals feed the final row. Duration is shown divided by 60 with
                    // integer division, so 125 becomes 2.
                    totalDuration += duration;
                    totalCorrect += correct;
                    totalWrong += wrong;

                    String stageName = (stage == 7) ? "م 7" : "م " + stage;
                    String timeStr = (duration / 60) + " د";

                    TableRow row = new TableRow(this);
                    // هیچ رنگ پس‌زمینه‌ای اعمال نمی‌کنیم (شفاف)
                    row.addView(createNormalText(stageName));
                    row.addView(createNormalText(timeStr));
                    row.addView(createNormalText(String.valueOf(correct)));
                    row.addView(createNormalText(String.valueOf(wrong)));
                    table.addView(row);

                } while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
        }

        // hasData turns true only after moveToFirst succeeds, so an empty result and a failed
        // query both end up here.
        if (!hasData) {
            TextView tv = new TextView(this);
            tv.setText("فعالیتی ثبت نشده است.");
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, 20, 0, 20);
            return tv;
        }

        // سطر آخر (مجموع) - این را با رنگ سبز کمرنگ نگه می‌داریم تا متمایز باشد
        TableRow totalRow = new TableRow(this);
        totalRow.setBackgroundColor(Color.parseColor("#C8E6C9"));
        totalRow.addView(createBoldText("جمع"));
        totalRow.addView(createBoldText((totalDuration / 60) + " د"));
        totalRow.addView(createBoldText(String.valueOf(totalCorrect)));
        totalRow.addView(createBoldText(String.valueOf(totalWrong)));
        table.addView(totalRow);

        return table;
    }

    // عنوان هر بخش از کارنامه
    private TextView createSectionHeader(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(18);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setTextColor(Color.parseColor("#00695C")); // رنگ سبز-آبی تیره برای عنوان
        tv.setPadding(0, 10, 0, 10);
        return tv;
    }

    private TextView createBoldText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(5, 15, 5, 15);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private TextView createNormalText(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(5, 15, 5, 15);
        tv.setTextColor(Color.DKGRAY);
        return tv;
    }

    /**
     * First step of the custom update flow. The user picks surahs or juz, and the positive button
     * passes the chosen numbers and the mode to showUnifiedActionDialog.
     */
    private void showUnifiedSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("مدیریت جامع حفظ و مرور");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 20, 20, 20);

        final LinearLayout toggleContainer = new LinearLayout(this);
        toggleContainer.setOrientation(LinearLayout.HORIZONTAL);
        toggleContainer.setWeightSum(2);

        final Button btnSurahMode = new Button(this);
        btnSurahMode.setText("انتخاب سوره");
        btnSurahMode.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnSurahMode.setBackgroundColor(Color.parseColor("#E0E0E0"));

        final Button btnJuzMode = new Button(this);
        btnJuzMode.setText("انتخاب جزء");
        btnJuzMode.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnJuzMode.setBackgroundColor(Color.parseColor("#E0E0E0"));

        toggleContainer.addView(btnSurahMode);
        toggleContainer.addView(btnJuzMode);
        mainLayout.addView(toggleContainer);

        View divider = new View(this);
        divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
        divider.setBackgroundColor(Color.GRAY);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5);
        divParams.setMargins(0, 15, 0, 15);
        divider.setLayoutParams(divParams);
        mainLayout.addView(divider);

        ScrollView scrollView = new ScrollView(this);
        final LinearLayout itemsContainer = new LinearLayout(this);
        itemsContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemsContainer);
        mainLayout.addView(scrollView);

        final TextView txtLoading = new TextView(this);
        txtLoading.setText("لطفا یکی از گزینه‌های بالا (سوره یا جزء) را انتخاب کنید.");
        txtLoading.setGravity(Gravity.CENTER);
        txtLoading.setPadding(0, 50, 0, 0);
        itemsContainer.addView(txtLoading);

        builder.setView(mainLayout);

        // --- دکمه‌های مرحله ۱ ---
        builder.setPositiveButton("مرحله بعد (تنظیمات) >", null);
        builder.setNegativeButton("لغو", (d, w) -> d.dismiss());
        // -----------------------------------------------

        final ArrayList<Integer> selectedIds = new ArrayList<>();
        // A one-element array, so the mode listener can change a value that the positive-button
        // lambda later reads. A plain local captured by a lambda would have to be effectively
        // final.
        final boolean[] isJuzModeRef = {false};

        final AlertDialog dialog = builder.create();
        // The positive button was registered with a null listener and gets its real one after
        // show(), because getButton returns the button only once the dialog is shown. Replacing
        // the listener also keeps the dialog open when the selection is empty.
        dialog.show();

        // منطق دکمه "مرحله بعد"
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (selectedIds.isEmpty()) {
                Toast.makeText(this, "هیچ موردی انتخاب نشده است!", Toast.LENGTH_SHORT).show();
                return;
            }
            // بستن دیالوگ انتخاب و باز کردن دیالوگ تنظیمات
            dialog.dismiss();
            showUnifiedActionDialog(selectedIds, isJuzModeRef[0]);
        });

        // Switching mode clears both the list views and selectedIds, so selections never mix surah
        // and juz numbers. It then recolors the two buttons to mark the active mode.
        View.OnClickListener modeClickListener = v -> {
            itemsContainer.removeAllViews();
            selectedIds.clear();

            // Compares the clicked view with btnJuzMode by reference. Any other view, including
            // btnSurahMode, means surah mode.
            boolean isJuz = (v == btnJuzMode);
            isJuzModeRef[0] = isJuz;

            btnJuzMode.setBackgroundColor(isJuz ? Color.parseColor("#BBDEFB") : Color.parseColor("#E0E0E0"));
            btnJuzMode.setTextColor(isJuz ? Color.parseColor("#0D47A1") : Color.BLACK);

            btnSurahMode.setBackgroundColor(!isJuz ? Color.parseColor("#C8E6C9") : Color.parseColor("#E0E0E0"));
            btnSurahMode.setTextColor(!isJuz ? Color.parseColor("#1B5E20") : Color.BLACK);

            fillSelectionList(itemsContainer, isJuz, selectedIds);
        };

        btnSurahMode.setOnClickListener(modeClickListener);
        btnJuzMode.setOnClickListener(modeClickListener);

        // performClick runs the mode listener as if surah mode were tapped, so the dialog opens
        // with the 114 surahs loaded.
        btnSurahMode.performClick(); // پیش‌فرض سوره
    }

    // --- متد پر کردن لیست CheckBox ها ---
    private void fillSelectionList(LinearLayout container, boolean isJuz, ArrayList<Integer> selectedList) {
        // Shows a loading text and builds the checkboxes on a worker thread. On the UI thread it
        // then replaces the container's children with a select-all button and the checkboxes. Each
        // checkbox's tag holds its number: juz 1–30 or surah 1–114.
        TextView loading = new TextView(this);
        loading.setText("در حال بارگذاری...");
        container.addView(loading);

        new Thread(() -> {
            final ArrayList<CheckBox> checkboxes = new ArrayList<>();

            if (isJuz) {
                for (int i = 1; i <= 30; i++) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText("جزء " + i);
                    cb.setTag(i);
                    checkboxes.add(cb);
                }
            } else {
                // Reads all 114 entries of SURAH_NAMES_ONLY, so the array must keep at least that
                // many.
                for (int i = 0; i < 114; i++) {
                    CheckBox cb = new CheckBox(this);
                    cb.setText(SURAH_NAMES_ONLY[i]);
                    cb.setTag(i + 1);
                    checkboxes.add(cb);
                }
            }

            runOnUiThread(() -> {
                container.removeAllViews();
                Button btnSelectAll = new Button(this);
                btnSelectAll.setText("انتخاب/حذف همه");
                btnSelectAll.setTextSize(12);
                btnSelectAll.setOnClickListener(v -> {
                    // The target state is the opposite of the first box, so when the first box is
                    // checked a tap unchecks all of them, even if others were unchecked. Each
                    // setChecked that changes a state fires the listeners below, which keep
                    // selectedList in step.
                    boolean targetState = !checkboxes.get(0).isChecked();
                    for (CheckBox cb : checkboxes) {
                        cb.setChecked(targetState);
                    }
                });
                container.addView(btnSelectAll);

                for (CheckBox cb : checkboxes) {
                    cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        int id = (int) buttonView.getTag();
                        if (isChecked) {
                            // The contains check keeps the list free of duplicates.
                            if (!selectedList.contains(id)) selectedList.add(id);
                        } else {
                            // Integer.valueOf selects the remove(Object) overload. remove with a
                            // plain int would remove by index instead.
                            selectedList.remove(Integer.valueOf(id));
                        }
                    });
                    container.addView(cb);
                }
            });
        }).start();
    }

    // --- دیالوگ مرحله دوم: عملیات یکپارچه (شامل حفظ و مرور) ---
    private void showUnifiedActionDialog(ArrayList<Integer> selectedIds, boolean isJuzMode) {
        // Second step. A worker thread counts the selected verses per stage (joz5) and lists one
        // checkbox per stage found. The user picks the source stages and three options, and the
        // positive button hands everything to performUnifiedUpdate.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("انتخاب آیات و اعمال تغییرات");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 10, 20, 10);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout scrollContent = new LinearLayout(this);
        scrollContent.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(scrollContent);
        mainLayout.addView(scrollView);

        // --- بخش 1: انتخاب مراحل منبع (آمار) ---
        TextView lblStats = createSectionHeader("۱. آیات کدام مراحل را می‌خواهید تغییر دهید؟");
        scrollContent.addView(lblStats);

        LinearLayout statsContainer = new LinearLayout(this);
        statsContainer.setOrientation(LinearLayout.VERTICAL);
        statsContainer.setBackgroundColor(Color.parseColor("#FFF3E0"));
        statsContainer.setPadding(10, 10, 10, 10);

        TextView txtLoadingStats = new TextView(this);
        txtLoadingStats.setText("در حال آنالیز مراحل...");
        statsContainer.addView(txtLoadingStats);
        scrollContent.addView(statsContainer);

        // Filled on the UI thread when the count query finishes. A press of the positive button
        // before then finds it empty and only shows the pick-a-stage toast.
        final ArrayList<CheckBox> stageCheckboxes = new ArrayList<>();

        // --- بخش 2: عملیات تغییرات ---
        TextView lblTarget = createSectionHeader("۲. اعمال تغییرات:");
        scrollContent.addView(lblTarget);

        LinearLayout actionContainer = new LinearLayout(this);
        actionContainer.setOrientation(LinearLayout.VERTICAL);
        actionContainer.setBackgroundColor(Color.parseColor("#E8F5E9"));
        actionContainer.setPadding(15, 15, 15, 15);

        // گروه ۱: وضعیت آیات
        TextView lblAction1 = new TextView(this);
        lblAction1.setText("انتقال آیات انتخاب شده به:");
        lblAction1.setTypeface(null, Typeface.BOLD);
        actionContainer.addView(lblAction1);

        final RadioGroup rgTargetStage = new RadioGroup(this);
        rgTargetStage.setOrientation(RadioGroup.VERTICAL);

        // Radio ids are fixed numbers, 1000–1005 in this group. Each tag carries the stage value
        // read back later, with −1 meaning the stage stays unchanged.
        RadioButton rbNoChange = new RadioButton(this); rbNoChange.setText("تغییر نده (ثابت بماند)"); rbNoChange.setId(1000); rbNoChange.setTag(-1);
        RadioButton rbStage0 = new RadioButton(this); rbStage0.setText("مرحله ۰ (حفظ نشده)"); rbStage0.setId(1001); rbStage0.setTag(0);
        RadioButton rbStage1 = new RadioButton(this); rbStage1.setText("مرحله ۱"); rbStage1.setId(1002); rbStage1.setTag(1);
        RadioButton rbStage2 = new RadioButton(this); rbStage2.setText("مرحله ۲"); rbStage2.setId(1003); rbStage2.setTag(2);
        RadioButton rbStage3 = new RadioButton(this); rbStage3.setText("مرحله ۳"); rbStage3.setId(1004); rbStage3.setTag(3);
        RadioButton rbStage4 = new RadioButton(this); rbStage4.setText("مرحله ۴"); rbStage4.setId(1005); rbStage4.setTag(4);

        rgTargetStage.addView(rbNoChange);
        rgTargetStage.addView(rbStage0);
        rgTargetStage.addView(rbStage1);
        rgTargetStage.addView(rbStage2);
        rgTargetStage.addView(rbStage3);
        rgTargetStage.addView(rbStage4);
        rgTargetStage.check(1000);
        actionContainer.addView(rgTargetStage);

        View div2 = new View(this); div2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)); div2.setBackgroundColor(Color.LTGRAY);
        ((LinearLayout.LayoutParams)div2.getLayoutParams()).setMargins(0,15,0,15);
        actionContainer.addView(div2);

        // گروه ۲: وضعیت کلمات
        TextView lblAction2 = new TextView(this);
        lblAction2.setText("وضعیت کلمات:"); lblAction2.setTypeface(null, Typeface.BOLD); actionContainer.addView(lblAction2);
        final RadioGroup rgWords = new RadioGroup(this); rgWords.setOrientation(RadioGroup.VERTICAL);
        // Ids 2000–2002 map to wordMode 0, 1 and 2 in the positive button. Any id other than 2001
        // or 2002 counts as 0.
        RadioButton rbWordSmart = new RadioButton(this); rbWordSmart.setText("حفظ قبلی (اگر ۰ بود: کلمه اول)"); rbWordSmart.setId(2000);
        RadioButton rbWordOne = new RadioButton(this); rbWordOne.setText("فقط کلمه اول (۱)"); rbWordOne.setId(2001);
        RadioButton rbWordFull = new RadioButton(this); rbWordFull.setText("کل آیه (کامل)"); rbWordFull.setId(2002);
        rgWords.addView(rbWordSmart); rgWords.addView(rbWordOne); rgWords.addView(rbWordFull); rgWords.check(2000);
        actionContainer.addView(rgWords);

        View div3 = new View(this); div3.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2)); div3.setBackgroundColor(Color.LTGRAY);
        ((LinearLayout.LayoutParams)div3.getLayoutParams()).setMargins(0,15,0,15);
        actionContainer.addView(div3);

        // گروه ۳: زمان
        TextView lblAction3 = new TextView(this);
        lblAction3.setText("زمان مرور:"); lblAction3.setTypeface(null, Typeface.BOLD); actionContainer.addView(lblAction3);
        final RadioGroup rgDate = new RadioGroup(this); rgDate.setOrientation(RadioGroup.VERTICAL);
        // Ids 3000 and 3001 map to dateMode 0 and 1; only 3001 selects the current time.
        RadioButton rbDateSmart = new RadioButton(this); rbDateSmart.setText("زمان قبلی (اگر نبود: امروز)"); rbDateSmart.setId(3000);
        RadioButton rbDateToday = new RadioButton(this); rbDateToday.setText("همین الان (امروز)"); rbDateToday.setId(3001);
        rgDate.addView(rbDateSmart); rgDate.addView(rbDateToday); rgDate.check(3000);
        actionContainer.addView(rgDate);

        scrollContent.addView(actionContainer);

        builder.setView(mainLayout);

        // --- واکشی آمار مراحل ---
        new Thread(() -> {
            // Joins the ids with commas, so [2, 5, 18] becomes "2,5,18" for the IN list.
            StringBuilder idsStr = new StringBuilder();
            for (int i = 0; i < selectedIds.size(); i++) {
                idsStr.append(selectedIds.get(i));
                if (i < selectedIds.size() - 1) idsStr.append(",");
            }
            // Juz mode filters users.joz directly. Surah mode keeps users whose id appears as id2
            // in a users2 row with a matching shso2.
            String whereClause = isJuzMode ? "joz IN (" + idsStr + ")" : "id IN (SELECT id2 FROM users2 WHERE shso2 IN (" + idsStr + "))";

            // Groups the selected verses by stage. For example, a result of (0, 40) and (2, 12)
            // yields two checkboxes, for stages 0 and 2, with their counts. A failing query leaves
            // the map empty, which shows the nothing-found text.
            String query = "SELECT joz5, COUNT(*) FROM users WHERE " + whereClause + " GROUP BY joz5 ORDER BY joz5";
            Map<Integer, Integer> counts = new HashMap<>();
            try {
                Cursor c = db.mydb.rawQuery(query, null);
                if (c.moveToFirst()) {
                    do { counts.put(c.getInt(0), c.getInt(1)); } while(c.moveToNext());
                }
                c.close();
            } catch(Exception e){}

            runOnUiThread(() -> {
                statsContainer.removeView(txtLoadingStats); // حذف متن "در حال آنالیز"
                boolean anyFound = false;
                // Checks stages 0 to 8 in order, so stage values outside that range are counted by
                // the query but never listed.
                for (int i = 0; i <= 8; i++) {
                    if (counts.containsKey(i)) {
                        anyFound = true;
                        int count = counts.get(i);
                        String label = (i == 0) ? "مرحله 0 (حفظ نشده)" : "مرحله " + i;
                        CheckBox cb = new CheckBox(this);
                        cb.setText(label + " - [" + count + " آیه]");
                        cb.setTag(i);
                        // Every stage starts unchecked, so nothing changes unless the user ticks
                        // at least one stage.
                        cb.setChecked(false); // پیش‌فرض: همه تیک‌ها برداشته شده
                        stageCheckboxes.add(cb);
                        statsContainer.addView(cb);
                    }
                }
                if (!anyFound) {
                    TextView txt = new TextView(this);
                    txt.setText("هیچ آیه‌ای در این محدوده یافت نشد.");
                    statsContainer.addView(txt);
                }
            });
        }).start();


        // --- دکمه نهایی ---
        builder.setPositiveButton("اجرای تغییرات", (dialog, which) -> {
            // جمع‌آوری مراحلی که تیک خورده‌اند
            ArrayList<Integer> selectedSourceStages = new ArrayList<>();
            for (CheckBox cb : stageCheckboxes) {
                if (cb.isChecked()) selectedSourceStages.add((int)cb.getTag());
            }

            // With no source stage checked, the method returns after the toast. The dialog still
            // closes, so the choices have to be made again from the first step.
            if (selectedSourceStages.isEmpty()) {
                Toast.makeText(this, "لطفا حداقل یک مرحله را از لیست بالا انتخاب کنید", Toast.LENGTH_LONG).show();
                return;
            }

            // خواندن تنظیمات فعلی (که قبلا انتخاب شده)
            // 1. مرحله مقصد
            int selectedTargetId = rgTargetStage.getCheckedRadioButtonId();
            // The tag of the checked radio button becomes targetStage. With the default 1000
            // button the tag is −1, which leaves joz5 unchanged.
            View selectedRb = rgTargetStage.findViewById(selectedTargetId);
            int targetStage = -1;
            if (selectedRb != null && selectedRb.getTag() != null) targetStage = (int) selectedRb.getTag();

            // 2. کلمات
            int wordMode = 0; // 0:smart, 1:one, 2:full
            int selectedWordId = rgWords.getCheckedRadioButtonId();
            if(selectedWordId == 2001) wordMode = 1;
            else if(selectedWordId == 2002) wordMode = 2;

            // 3. زمان
            int dateMode = 0; // 0:smart, 1:today
            if(rgDate.getCheckedRadioButtonId() == 3001) dateMode = 1;

            // اجرای نهایی عملیات
            performUnifiedUpdate(selectedIds, isJuzMode, selectedSourceStages, targetStage, wordMode, dateMode);
        });

        // Reopens the first step from scratch with a fresh selection list, so earlier choices are
        // not restored.
        builder.setNegativeButton("بازگشت", (d, w) -> showUnifiedSelectionDialog()); // بازگشت به مرحله اول
        builder.create().show();
    }

    // --- اجرای عملیات (آپدیت خودکار) ---
    private void performUnifiedUpdate(ArrayList<Integer> selectedIds, boolean isJuzMode, ArrayList<Integer> sourceStages, int targetStage, int wordMode, int dateMode) {
        // Applies the choices on a worker thread. It selects each verse in the chosen surahs or
        // juz whose stage is among sourceStages, builds the changed columns per row, and updates
        // only rows with at least one change. The UI thread then reports how many were updated and
        // calls onResume.
        Toast.makeText(this, "در حال اعمال تغییرات...", Toast.LENGTH_SHORT).show();

        new Thread(() -> {
            try {
                StringBuilder idsStr = new StringBuilder();
                for (int i = 0; i < selectedIds.size(); i++) {
                    idsStr.append(selectedIds.get(i));
                    if (i < selectedIds.size() - 1) idsStr.append(",");
                }

                StringBuilder stagesStr = new StringBuilder();
                for(int i=0; i<sourceStages.size(); i++) {
                    stagesStr.append(sourceStages.get(i));
                    if(i<sourceStages.size()-1) stagesStr.append(",");
                }


                // Surah mode filters on users2.shso2 through the join, and juz mode on users.joz.
                // Both lists are comma-joined numbers; for example, stages [1, 3] become "1,3".
                String idCondition = isJuzMode ? "u.joz IN (" + idsStr + ")" : "u2.shso2 IN (" + idsStr + ")";

                // teka from users2 supplies the full word count for wordMode 2. BKALM gives the
                // current memorized count, with null read as 0, and KALM the stored date string
                // that dateMode 0 inspects.
                String selectQuery = "SELECT u.id, u.joz5, u2.teka, COALESCE(u.BKALM, 0), u.KALM " +
                        "FROM users u JOIN users2 u2 ON u.id = u2.id2 " +
                        "WHERE (" + idCondition + ") AND u.joz5 IN (" + stagesStr + ")";

                Cursor c = db.mydb.rawQuery(selectQuery, null);
                int count = 0;

                // The transaction starts only when at least one row matches. All updates commit
                // together at setTransactionSuccessful and endTransaction.
                if (c.moveToFirst()) {
                    db.mydb.beginTransaction();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    // One timestamp is used for every row, so each KALM and bn1 written in this
                    // run carries the same value.
                    String now = sdf.format(new Date());

                    ContentValues cv = new ContentValues();

                    do {
                        int id = c.getInt(0);
                        int currentStage = c.getInt(1);
                        int totalWords = c.getInt(2);
                        int currentMemorized = c.getInt(3);
                        String currentDate = c.getString(4);

                        // A single ContentValues is reused and cleared per row, so values from the
                        // previous verse never carry over.
                        cv.clear();
                        // 1. تغییر مرحله (اگر مقصد مشخص شده باشد)
                        if (targetStage != -1) {
                            cv.put("joz5", targetStage);
                        }

                        // 2. تغییر کلمات
                        if (wordMode == 1) {
                            // فقط کلمه اول (همیشه می‌نویسیم 1)
                            cv.put("BKALM", 1);
                        } else if (wordMode == 2) {
                            // کامل (همیشه می‌نویسیم totalWords)
                            cv.put("BKALM", totalWords);
                        } else {
                            // Smart: اگر صفر بود -> 1 بشود. اگر عدد داشت -> دست نزن (حفظ قبلی)
                            if (currentMemorized <= 0) {
                                // In smart mode only a count of 0 or less is raised to 1; any
                                // positive count stays as it is.
                                cv.put("BKALM", 1);
                            }
                            // در غیر این صورت نیازی به گذاشتن cv نیست، یعنی تغییر نمی‌کند
                        }

                        // 3. تغییر تاریخ
                        if (dateMode == 1) {
                            // همین الان
                            cv.put("KALM", now);
                            // Mode 1 always writes KALM and bn1, so every matched row is updated
                            // and counted.
                            cv.put("bn1", now); // زمان آخرین تغییر هم آپدیت شود
                        } else {
                            // Smart: اگر تاریخ خالی یا فرمت بد بود -> امروز
                            // اگر رکورد تاریخ دارد، همان را نگه دار.
                            if (currentDate == null || currentDate.length() < 5) {
                                // A KALM that is null or shorter than 5 characters counts as
                                // having no date and gets the current time. Otherwise the stored
                                // date is kept.
                                cv.put("KALM", now);
                                cv.put("bn1", now);
                            }

                            // اگر مرحله را هم عوض کردیم، تاریخ اصلاح باید آپدیت شود
                            if (targetStage != -1) {
                                // Moving the stage also stamps bn1. That is the column the
                                // word-stats dialog searches by date prefix when it counts rows
                                // changed on a given day.
                                cv.put("bn1", now);
                            }
                        }

                        // Take a run with no target stage, smart words and smart date. A verse
                        // with BKALM 3 and a full KALM gets no values and is neither updated nor
                        // counted. The same verse with BKALM 0 gets BKALM 1 and is counted.
                        if (cv.size() > 0) {
                            db.mydb.update("users", cv, "id=?", new String[]{String.valueOf(id)});
                            count++;
                        }

                    } while (c.moveToNext());

                    db.mydb.setTransactionSuccessful();
                    db.mydb.endTransaction();
                }
                c.close();

                // Copied into a final local so the UI lambda can capture it. onResume then reloads
                // every count shown on the screen.
                final int finalCount = count;
                runOnUiThread(() -> {
                    Toast.makeText(this, finalCount + " آیه بروزرسانی شد.", Toast.LENGTH_LONG).show();
                    onResume();
                });

            } catch (Exception e) {
                Log.e("UnifiedUpdate", "Error", e);
                runOnUiThread(() -> Toast.makeText(this, "خطا در انجام عملیات", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }


    /**
     * Builds a 16 sp label with an 8 dp top margin, used for the settings section titles and the
     * field captions.
     */
    private TextView createLabel(String text) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(16);
        int topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(0, topMargin, 0, 0);
        textView.setLayoutParams(params);
        return textView;
    }

    // ============================================================
    // دیالوگ ریست چند مرحله‌ای
    // ============================================================
    private void showMultiStageResetDialog() {
        // Lists stages 1 to 7 as checkboxes tagged with their numbers; stage 0 is not offered. On
        // confirm, each checked stage is passed to resetLeitnerStage in ascending order, and
        // onResume then refreshes the counts.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("⚠️ صفر کردن مراحل لایتنر");

        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(30, 20, 30, 20);

        TextView tvDesc = new TextView(this);
        tvDesc.setText("این عملیات تمام آیاتی را که در مراحل انتخاب شده قرار دارند، به مرحله صفر (حفظ نشده) بازمی‌گرداند.\n" +
                "لطفا مراحلی که می‌خواهید ریست شوند را انتخاب کنید:");
        tvDesc.setTextColor(Color.DKGRAY);
        tvDesc.setPadding(0, 0, 0, 20);
        mainLayout.addView(tvDesc);

        final ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        for (int i = 1; i <= 7; i++) {
            CheckBox cb = new CheckBox(this);
            cb.setText("مرحله " + i);
            cb.setTag(i); // ذخیره عدد مرحله در تگ
            checkBoxes.add(cb);
            mainLayout.addView(cb);
        }

        builder.setView(mainLayout);

        builder.setPositiveButton("تایید و صفر کردن", (dialog, which) -> {
            boolean anyChecked = false;
            for (CheckBox cb : checkBoxes) {
                if (cb.isChecked()) {
                    int stage = (int) cb.getTag();
                    // صفر کردن مرحله در دیتابیس
                    db.resetLeitnerStage(stage);
                    anyChecked = true;
                }
            }

            // anyChecked only decides which toast shows and whether to refresh; with nothing
            // checked, no database call is made.
            if (anyChecked) {
                Toast.makeText(this, "مراحل انتخاب شده با موفقیت صفر شدند.", Toast.LENGTH_SHORT).show();
                onResume(); // آپدیت صفحه
            } else {
                Toast.makeText(this, "هیچ مرحله‌ای انتخاب نشد.", Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton("لغو", null);
        builder.create().show();
    }

    // ============================================================
    // دیالوگ پیش‌بینی (کلیک روی تعداد روز)
    // ============================================================
    private void showFutureStatsDialog(int stage) {
        // Set before the dialog is built, so onResume can reopen this stage even after the dialog
        // is replaced.
        currentDialogStage = stage;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تقویم مرور - مرحله " + stage);

        ScrollView scrollView = new ScrollView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TableLayout table = new TableLayout(this);
        table.setStretchAllColumns(true);

        TableRow headerRow = new TableRow(this);
        headerRow.addView(createBoldTextView("تاریخ (شمسی)"));
        headerRow.addView(createBoldTextView("تعداد آیه"));
        headerRow.setBackgroundColor(Color.parseColor("#EEEEEE"));
        table.addView(headerRow);

        // Builds one row for each day from tomorrow to 30 days ahead that has verses in this
        // stage, then one row for everything after day 30. Today and earlier days are not queried.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar calendar = Calendar.getInstance();
        Date today = new Date();
        boolean hasData = false;

        // Day i is today plus i calendar days. Only the yyyy-MM-dd part is used, as a prefix of
        // KALM, so the LIKE pattern counts every time of day on that date.
        for (int i = 1; i <= 30; i++) {
            calendar.setTime(today);
            calendar.add(Calendar.DAY_OF_MONTH, i);

            Date loopDate = calendar.getTime();
            String targetDateGregorian = dateFormat.format(loopDate);
            // The Jalali text is for display only; the query and the row's click extra use the
            // Gregorian string.
            String targetDateShamsi = JalaliCalendar.getJalaliDate(loopDate);

            // One query per day, so opening the dialog runs up to 31 queries on the calling
            // thread. A failing query counts as 0 for that day.
            String query = "SELECT COUNT(*) FROM users WHERE joz5 = " + stage + " AND KALM LIKE '" + targetDateGregorian + "%'";

            int count = 0;
            try {
                Cursor c = db.mydb.rawQuery(query, null);
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (count > 0) {
                hasData = true;

                String diffText;
                if (i == 1) diffText = "فردا";
                else diffText = i + " روز دگر";

                String hexBg;
                int textColor;

                // Days 1–10 get green rows and days 11–30 blue ones. Day 1 is labeled as tomorrow,
                // and later days with their distance in days.
                if (i <= 10) { // محدوده ۱ تا ۱۰ روز
                    hexBg = "#E8F5E9"; // سبز کمرنگ
                    textColor = Color.parseColor("#1B5E20"); // سبز تیره
                } else { // محدوده ۱۱ تا ۳۰ روز
                    hexBg = "#E3F2FD"; // آبی کمرنگ
                    textColor = Color.parseColor("#0D47A1"); // آبی تیره
                }

                String displayInfo = targetDateShamsi + "   (" + diffText + ")  ";

                addRowToTable(table, displayInfo, count, textColor, hexBg, targetDateGregorian, stage);
            }
        }

        calendar.setTime(today);
        calendar.add(Calendar.DAY_OF_MONTH, 30);
        String dateEnd30 = dateFormat.format(calendar.getTime());

        // Counts everything stored after 23:59:59 on day 30. The comparison is on strings, which
        // orders correctly only for values in the yyyy-MM-dd HH:mm:ss form that
        // performUnifiedUpdate writes.
        String query30plus = "SELECT COUNT(*) FROM users WHERE joz5 = " + stage + " AND KALM > '" + dateEnd30 + " 23:59:59'";
        int count30plus = 0;
        try {
            Cursor c = db.mydb.rawQuery(query30plus, null);
            if (c.moveToFirst()) count30plus = c.getInt(0);
            c.close();
        } catch (Exception e) {}

        // The red row has no date, so addRowToTable leaves it unclickable. The empty message
        // appears only when both the 30 days and the later count are empty. It goes above the
        // table, which still shows its header.
        if (count30plus > 0) {
            addDivider(table); // خط جداکننده سفید

            String hexRed = "#FFEBEE"; // قرمز بسیار کمرنگ
            int textRed = Color.parseColor("#B71C1C"); // قرمز تیره

            addRowToTable(table, "بیش از ۳۰ روز آینده", count30plus, textRed, hexRed, null, stage);
        } else if (!hasData) {
            TextView emptyMsg = new TextView(this);
            emptyMsg.setText("هیچ مروری برای ۳۰ روز آینده در این مرحله ثبت نشده است.");
            emptyMsg.setGravity(Gravity.CENTER);
            emptyMsg.setPadding(0, 50, 0, 0);
            layout.addView(emptyMsg);
        }

        layout.addView(table);

        TextView legend = new TextView(this);
        legend.setText("سبز: ۱۰ روز آینده | آبی: تا ۳۰ روز \n(برای مرور اضطراری روی ردیف تاریخ کلیک کنید)");
        legend.setTextSize(12);
        legend.setGravity(Gravity.CENTER);
        legend.setPadding(0, 20, 0, 0);
        legend.setTextColor(Color.GRAY);
        layout.addView(legend);

        scrollView.addView(layout);
        builder.setView(scrollView);
        // The OK button clears the tracking pair directly. The dismiss listener below does the
        // same for back presses and taps outside the dialog.
        builder.setPositiveButton("باشه", (dialog, which) -> {
            currentDialog = null;
            currentDialogStage = -1;
        });

        // وقتی دیالوگ با باشه بسته می‌شود یا دکمه برگشت میخورد، متغیرها ریست می‌شوند
        currentDialog = builder.create();
        // A dialog that onResume has already replaced leaves the new one's fields alone.
        currentDialog.setOnDismissListener(dialog -> {
            if (dialog != currentDialog) return;
            currentDialog = null;
            currentDialogStage = -1;
        });

        // currentDialog now points to this dialog, so the next onResume dismisses it and calls
        // this method again for the same stage.
        currentDialog.show();
    }

    // افزودن سطر رنگی (و در صورت داشتن تاریخ، قابل کلیک) به جدول
    private void addRowToTable(TableLayout table, String dateText, int count, int textColor, String hexBgColor, String rawDateGregorian, int stage) {
        // Adds a two-cell row in the given colors. A non-null Gregorian date makes the row open
        // Nshanh for that stage and date with tt1 0; a null date leaves the row inert.
        TableRow row = new TableRow(this);

        TextView tDate = new TextView(this);
        tDate.setText(dateText);
        tDate.setPadding(16, 40, 16, 40);
        tDate.setGravity(Gravity.RIGHT);
        tDate.setTextColor(textColor);
        tDate.setTextSize(14);

        TextView tCount = new TextView(this);
        tCount.setText(count + " آیه");
        tCount.setPadding(16, 40, 16, 40);
        tCount.setGravity(Gravity.CENTER);
        tCount.setTextColor(textColor);
        tCount.setTypeface(null, Typeface.BOLD);

        row.addView(tDate);
        row.addView(tCount);
        row.setBackgroundColor(Color.parseColor(hexBgColor));

        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT
        );
        // ایجاد فاصله کوچک بین سطرها برای زیبایی بیشتر
        params.setMargins(0, 2, 0, 5);
        // A 2-pixel gap above and 5 below separates each colored row from the next.
        row.setLayoutParams(params);

        if (rawDateGregorian != null) {
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, Nshanh.class);
                intent.putExtra("shso", stage);
                intent.putExtra("TARGET_DATE", rawDateGregorian);
                intent.putExtra("tt1", 0);
                startActivity(intent);
            });
        }
        table.addView(row);
    }
    // متدهای کمکی طراحی
    private TextView createBoldTextView(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(10, 20, 10, 20);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.BLACK);
        return tv;
    }

    private void addDivider(TableLayout table) {
        View v = new View(this);
        // A 5-pixel white gap across the table, placed before the row for dates after day 30.
        v.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 5));
        v.setBackgroundColor(Color.WHITE);
        table.addView(v);
    }

    /**
     * Shows the dialog with a loading text at once. The per-juz word query and the yesterday count
     * run on a worker thread, which builds every row; the UI thread then swaps the loading text
     * for the list. The day's gain comes from the snapshot written by checkAndSnapshotDailyStats.
     */
    private void showWordStatsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("📊 وضعیت حفظ کلمات به تفکیک جزء");

        // ساختار اصلی دیالوگ
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(20, 20, 20, 20);

        TextView txtInfo = new TextView(this);
        txtInfo.setText("در اینجا می‌توانید ببینید از کل کلمات هر جزء، چند کلمه را مسلط شده‌اید.\nتلاش کنید نوارها را سبز کنید! 💪");
        txtInfo.setTextColor(Color.DKGRAY);
        txtInfo.setPadding(0, 0, 0, 30);
        mainLayout.addView(txtInfo);

        // ایجاد لیست اسکرول
        ScrollView scrollView = new ScrollView(this);
        LinearLayout listContainer = new LinearLayout(this);
        listContainer.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(listContainer);

        // متن بارگذاری
        TextView loadingText = new TextView(this);
        loadingText.setText("در حال آنالیز کلمات...");
        loadingText.setGravity(Gravity.CENTER);
        mainLayout.addView(loadingText);

        builder.setView(mainLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // --- شروع عملیات در پس‌زمینه (Thread) ---
        new Thread(() -> {
            // 1. کوئری اصلی
            // محاسبه مجموع کلمات حفظ شده روی ستون users.BKALM
            String query = "SELECT u.joz, " +
                    "SUM(COALESCE(u.BKALM, 0)) as memorized_words, " +
                    "SUM(COALESCE(u2.teka, 0)) as total_words " +
                    "FROM users u " +
                    "JOIN users2 u2 ON u.id = u2.id2 " +
                    "WHERE u.joz BETWEEN 1 AND 30 " +
                    "GROUP BY u.joz " +
                    "ORDER BY u.joz ASC";

            Cursor cursor = null;
            try {
                // --- خواندن عکس فوری وضعیت ابتدای روز ---
                SharedPreferences prefsSnapshot = getSharedPreferences(PREFS_SNAPSHOT, MODE_PRIVATE);
                // The snapshot key uses today's date, so after midnight the gain is measured
                // against the new day's snapshot once it exists.
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                // ----------------------------------------

                cursor = db.mydb.rawQuery(query, null);

                ArrayList<View> rows = new ArrayList<>();

                // متغیرهای محاسبه جمع کل قرآن
                int grandTotalMemorized = 0;
                int grandTotalWords = 0;
                int grandTotalAdded = 0;

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        int jozNum = cursor.getInt(0);
                        int memorized = cursor.getInt(1);
                        int total = cursor.getInt(2);

                        // The percent is truncated to an int, so 1999 of 2000 words gives 99, and
                        // 100 with the gold style needs every word.
                        int percent = 0;
                        if (total > 0) {
                            percent = (int) ((memorized * 100.0f) / total);
                        }

                        // --- محاسبه اختلاف با صبح ---
                        // اگر عکس فوری صبح وجود نداشت، فرض می‌کنیم همین الان بوده (آنچه تغییر نکرده)
                        int startCount = prefsSnapshot.getInt("snapshot_" + today + "_" + jozNum, memorized);
                        // With 500 words now, 420 in the morning snapshot and 2000 in total,
                        // wordsAdded is 80, percent 25, startPercent 21 and progressDiff 4. With
                        // no snapshot, startCount defaults to the current sum and the gain is 0. A
                        // drop in words gives a negative gain, which the rows do not display.
                        int wordsAdded = memorized - startCount; // کلمات امروز

                        int startPercent = 0;
                        if (total > 0) startPercent = (int) ((startCount * 100.0f) / total);
                        int progressDiff = percent - startPercent; // درصد پیشرفت
                        // -----------------------------

                        // جمع زدن برای ردیف آخر
                        grandTotalMemorized += memorized;
                        grandTotalWords += total;
                        grandTotalAdded += wordsAdded;

                        // ساخت ردیف جزء (با ارسال تعداد کلمات امروز)
                        View row = createJuzWordStatRow(jozNum, memorized, total, percent, progressDiff, wordsAdded);
                        rows.add(row);
                    } while (cursor.moveToNext());
                }

                // --- محاسبه جمع کل ---
                int grandTotalPercent = 0;
                // Guarded so an empty result, with zero total words, gives 0 percent.
                if (grandTotalWords > 0) {
                    grandTotalPercent = (int) ((grandTotalMemorized * 100.0f) / grandTotalWords);
                }

                View totalRow = createTotalStatRow(grandTotalMemorized, grandTotalWords, grandTotalPercent, grandTotalAdded);

                String yesterdayDate;
                int yesterdayCount = 0;
                // تعداد آیات تغییر کرده در دیروز
                Calendar cY = Calendar.getInstance();
                cY.add(Calendar.DAY_OF_MONTH, -1);
                yesterdayDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cY.getTime());
                // Matches bn1 by its date prefix, so every row whose bn1 falls on yesterday
                // counts, whatever its time.
                String countQueryY = "SELECT COUNT(*) FROM users WHERE bn1 LIKE '" + yesterdayDate + "%'";

                Cursor cYest = db.mydb.rawQuery(countQueryY, null);
                // A zero count makes createYesterdayStatRow return null. The UI block then skips
                // that row and its divider.
                if (cYest != null && cYest.moveToFirst()) {
                    yesterdayCount = cYest.getInt(0);
                    cYest.close();
                }
                View yesterdayRow = createYesterdayStatRow(yesterdayCount, yesterdayDate);

                // بروزرسانی UI
                runOnUiThread(() -> {
                    // Removes the intro text along with the loading text. The total row goes
                    // first, then a black divider, then the yesterday row if there is one, then
                    // each juz row followed by a light divider.
                    mainLayout.removeView(loadingText);
                    mainLayout.removeView(txtInfo);
                    mainLayout.addView(scrollView);

                    // 1. اضافه کردن ردیف جمع کل
                    listContainer.addView(totalRow);

                    // 2. اضافه کردن خط جداکننده بین جمع کل و دیروز
                    View dividerTotal = new View(this);
                    dividerTotal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                    dividerTotal.setBackgroundColor(Color.parseColor("#000000")); // رنگ مشکی
                    listContainer.addView(dividerTotal);

                    // 3. اضافه کردن ردیف دیروز (اگر وجود داشته باشد)
                    if (yesterdayRow != null) {
                        listContainer.addView(yesterdayRow);

                        // جداکننده بین دیروز و لیست اصلی
                        View dividerY = new View(this);
                        dividerY.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                        dividerY.setBackgroundColor(Color.parseColor("#E0E0E0"));
                        listContainer.addView(dividerY);
                    }

                    // 4. اضافه کردن ردیف‌های جزء
                    for (View row : rows) {
                        listContainer.addView(row);
                        // خط جداکننده کم‌رنگ بین سطرها
                        View smallDivider = new View(this);
                        smallDivider.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2));
                        smallDivider.setBackgroundColor(Color.parseColor("#E0E0E0"));
                        listContainer.addView(smallDivider);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "خطا در محاسبه آمار", Toast.LENGTH_SHORT).show());
            } finally {
                // The finally block closes the main cursor on every path, including the exception
                // path.
                if (cursor != null) cursor.close();
            }
        }).start();
    }
    // --- ساخت ردیف جمع کل ---
    private View createTotalStatRow(int memorized, int total, int percent, int wordsAdded) {
        // Summary card for all 30 juz. The bar uses total as its maximum and memorized as its
        // progress, the text adds the day's gain on a second line only when it is positive, and a
        // tap opens Zjoz30jda114 filtered to today's changes.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(30, 30, 30, 30); // فاصله بیشتر برای زیبایی
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 5, 5, 10);
        row.setLayoutParams(params);

        // پس‌زمینه طلایی کمرنگ
        row.setBackgroundColor(Color.parseColor("#FFECB3"));

        // 1. هدر (عنوان و درصد)
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("مجموع کل قرآن (۳۰ جزء)");
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTextSize(19); // تیتر مهم

        TextView tvPercent = new TextView(this);
        tvPercent.setTypeface(null, Typeface.BOLD);
        tvPercent.setTextSize(19); // درصد مهم
        // نمایش درصد با نشان
        String star = "🏆 ";
        tvPercent.setText(star + percent + "%");
        tvPercent.setTextColor(Color.parseColor("#FF6F00"));

        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tvTitle.setLayoutParams(paramsTitle);

        header.addView(tvTitle);
        header.addView(tvPercent);
        row.addView(header);

        // 2. نوار پیشرفت بزرگ
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // setMax comes before setProgress, because setProgress clamps to the current maximum: with
        // the default of 100 still in place, a larger value would be cut to 100.
        pb.setMax(total);
        pb.setProgress(memorized);
        pb.setScaleY(1.5f); // بزرگتر شود

        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 40);
        pbParams.setMargins(0, 10, 0, 10);
        pb.setLayoutParams(pbParams);

        // SRC_IN paints the bar's shape in the given color, leaving its outline unchanged.
        pb.getProgressDrawable().setColorFilter(Color.parseColor("#FF8F00"), PorterDuff.Mode.SRC_IN);
        row.addView(pb);

        // 3. جزئیات و گزارش پیشرفت امروز (خط اول)
        TextView tvDetails = new TextView(this);

        String detailsText = "حفظ کل: " + memorized + " / " + total;

        // --- بخش نمایش پیشرفت امروز در خط دوم ---
        if (wordsAdded > 0) {
            detailsText += "\n(▲ +" + wordsAdded + " کلمه پیشرفت امروز)";
        }
        // ---------------------------------------

        tvDetails.setText(detailsText);
        tvDetails.setTextSize(16);
        tvDetails.setTextColor(Color.parseColor("#3E2723"));
        tvDetails.setGravity(Gravity.CENTER);
        row.addView(tvDetails);

        // --- کلیک روی ردیف جمع کل (نمایش هر چه تغییر کرده از ۳۰ جزء) ---
        row.setOnClickListener(v -> {
            Intent intent = new Intent(this, Zjoz30jda114.class);
            // ارسال پرچم فیلتر امروز
            intent.putExtra("FILTER_MODE_TODAY", true);
            // ارسال مقدار ۱- به عنوان نشانه "همه جزءها"
            intent.putExtra("TARGET_JUZ", -1);

            startActivity(intent);
            Toast.makeText(this, "نمایش تمام تغییرات امروز در کل قرآن", Toast.LENGTH_SHORT).show();
        });

        return row;
    }
    // --- ساخت ردیف آمار دیروز ---
    private View createYesterdayStatRow(int count, String dateStr) {
        // Returns null for a zero count so the caller can skip both the row and its divider. A
        // positive count builds a row that opens Zjoz30jda114 with yesterday's date string as the
        // filter.
        if (count == 0) return null; // اگر دیروز کاری نکرده، نمایش نده

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(30, 25, 30, 25);
        row.setBackgroundColor(Color.parseColor("#F5F5F5")); // خاکستری روشن
        row.setGravity(Gravity.CENTER_VERTICAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("فعالیت دیروز ()");
        tvTitle.setTextColor(Color.DKGRAY);
        tvTitle.setTextSize(16);
        tvTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView tvCount = new TextView(this);
        tvCount.setText(count + " آیه تغییر کرده");
        tvCount.setTypeface(null, Typeface.BOLD);
        tvCount.setTextColor(Color.parseColor("#455A64"));
        tvCount.setTextSize(16);

        row.addView(tvTitle);
        row.addView(tvCount);
        row.setOnClickListener(v -> {
            Intent intent = new Intent(this, Zjoz30jda114.class);
            intent.putExtra("FILTER_MODE_TODAY", true);
            // ارسال رشته دقیق تاریخ دیروز
            intent.putExtra("FILTER_DATE_STRING", dateStr);
            // ارسال مقدار ۱- برای باز شدن همه جزءها
            intent.putExtra("TARGET_JUZ", -1);

            startActivity(intent);
            Toast.makeText(this, "نمایش فعالیت‌های دیروز", Toast.LENGTH_SHORT).show();
        });
        return row;
    }

    // --- ساخت ردیف جزء (با کلیک برای نمایش تغییرات امروز) ---
    private View createJuzWordStatRow(int jozNum, int memorized, int total, int percent, int progressDiff, int wordsAdded) {
        // One card per juz, holding a header with the number and percent, a bar tinted by band,
        // and a words line.
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(30, 20, 30, 20);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(5, 10, 5, 5);
        row.setLayoutParams(params);
        row.setBackgroundColor(Color.parseColor("#91ABD5E6"));

        // 1. هدر
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);

        TextView tvTitle = new TextView(this);
        tvTitle.setText("جزء " + jozNum);
        tvTitle.setTypeface(null, Typeface.BOLD);
        tvTitle.setTextColor(Color.BLACK);
        tvTitle.setTextSize(18);

        TextView tvPercent = new TextView(this);
        tvPercent.setTypeface(null, Typeface.BOLD);
        tvPercent.setTextSize(18);

        // --- کلیک فقط وقتی امروز کلمه‌ای اضافه شده ---
        if (wordsAdded > 0) {
            row.setOnClickListener(v -> {
                Intent intent = new Intent(this, Zjoz30jda114.class);
                intent.putExtra("FILTER_MODE_TODAY", true);
                intent.putExtra("TARGET_JUZ", jozNum);
                startActivity(intent);
                Toast.makeText(this, "نمایش آیات تغییر کرده امروز در جزء " + jozNum, Toast.LENGTH_SHORT).show();
            });
        }
        // محاسبه رنگ و درصد
        int colorCode;
        String statusEmoji;
        // Bands by truncated percent: exactly 100 is gold, 75–99 green, 50–74 blue, 25–49 orange
        // and below 25 red. For example, 74 falls in blue. The bar below uses the same color.
        if (percent == 100) {
            colorCode = Color.parseColor("#FFD700");
            statusEmoji = "🏆";
        } else if (percent >= 75) {
            colorCode = Color.parseColor("#2E7D32");
            statusEmoji = "👏";
        } else if (percent >= 50) {
            colorCode = Color.parseColor("#1565C0");
            statusEmoji = "💡";
        } else if (percent >= 25) {
            colorCode = Color.parseColor("#EF6C00");
            statusEmoji = "📈";
        } else {
            colorCode = Color.parseColor("#C62828");
            statusEmoji = "⏳";
        }
        String percentText = statusEmoji + " " + percent + "%";
        // The gain suffix appears only for a positive word gain. It carries both the added words
        // and the change in percent points, such as 80 words and 4 points.
        if (wordsAdded > 0) percentText += "  (▲ +" + wordsAdded + " کلمه | +" + progressDiff + "%)";

        tvPercent.setText(percentText);
        tvPercent.setTextColor(colorCode);
        LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        tvTitle.setLayoutParams(paramsTitle);
        header.addView(tvTitle);
        header.addView(tvPercent);
        row.addView(header);

        // 2. نوار پیشرفت و جزئیات
        ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        pb.setMax(total);
        pb.setProgress(memorized);
        pb.setScaleY(1.5f);
        LinearLayout.LayoutParams pbParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 35);
        pbParams.setMargins(0, 5, 0, 5);
        pb.setLayoutParams(pbParams);
        pb.getProgressDrawable().setColorFilter(colorCode, PorterDuff.Mode.SRC_IN);
        row.addView(pb);

        TextView tvDetails = new TextView(this);
        tvDetails.setText("حفظ: " + memorized + " کلمه   ||   کل: " + total + " کلمه");
        tvDetails.setTextSize(16);
        tvDetails.setTextColor(Color.parseColor("#424242"));
        tvDetails.setGravity(Gravity.CENTER);
        row.addView(tvDetails);


        return row;
    }

    // فرمت زمان به ساعت و دقیقه
    private String formatDuration(long millis) {
        // Truncates at each step and drops leftover seconds. For example, 5,430,000 ms is 5430 s,
        // or 90 minutes, shown as 1 hour and 30 minutes. Anything under a minute shows 0 minutes.
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        minutes = minutes % 60;

        if (hours > 0) {
            return hours + " ساعت و " + minutes + " دقیقه";
        } else {
            return minutes + " دقیقه";
        }
    }

    // ساخت المان گرافیکی کارت
    private View createStatCard(String title, String value, String bgColorHex, String textColorHex) {
        // A vertical card with zero width and weight 1, so two cards in a weight-sum-2 row split
        // it evenly. Both colors go through Color.parseColor, which throws
        // IllegalArgumentException on a malformed hex string.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackgroundColor(Color.parseColor(bgColorHex));
        card.setPadding(10, 30, 10, 30);

        // وزنه برای اینکه هر دو کارت مساوی باشند
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(10, 0, 10, 0);
        card.setLayoutParams(params);

        TextView tvTitle = new TextView(this);
        tvTitle.setText(title);
        tvTitle.setTextSize(14);
        tvTitle.setTextColor(Color.parseColor(textColorHex));
        tvTitle.setAlpha(0.8f);

        TextView tvValue = new TextView(this);
        tvValue.setText(value);
        tvValue.setTextSize(18);
        tvValue.setTypeface(null, Typeface.BOLD);
        tvValue.setTextColor(Color.parseColor(textColorHex));
        tvValue.setPadding(0, 10, 0, 0);

        card.addView(tvTitle);
        card.addView(tvValue);
        return card;
    }

    /**
     * Converts a Date, read in the default time zone, to a Jalali year/month/day string using only
     * integer arithmetic.
     */
    static class JalaliCalendar {
        public static String getJalaliDate(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            int gYear = cal.get(Calendar.YEAR);
            int gMonth = cal.get(Calendar.MONTH) + 1;
            int gDay = cal.get(Calendar.DAY_OF_MONTH);

            int[] gDaysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
            int[] jDaysInMonth = {31, 31, 31, 31, 31, 31, 30, 30, 30, 30, 30, 29};

            int gy = gYear - 1600;
            int gm = gMonth - 1;

            // g_day_no counts days from the start of 1600. It adds 365 per year plus the leap days
            // of the earlier years by the 4, 100 and 400 rule, then the days of the earlier months
            // of the year, one more in a leap year after February, and the day of the month minus
            // 1.
            int g_day_no = 365 * gy + (gy + 3) / 4 - (gy + 99) / 100 + (gy + 399) / 400;
            for (int i = 0; i < gm; i++) g_day_no += gDaysInMonth[i];
            if (gm > 1 && ((gYear % 4 == 0 && gYear % 100 != 0) || (gYear % 400 == 0))) g_day_no++;
            g_day_no += gDay - 1;

            // After the shift of 79 days, each whole block of 12053 days adds 33 years and each
            // block of 1461 days adds 4 years to the base 979. A remainder of 366 or more adds
            // further whole years of 365 days.
            int j_day_no = g_day_no - 79;
            int j_np = j_day_no / 12053;
            j_day_no %= 12053;
            int jy = 979 + 33 * j_np + 4 * (j_day_no / 1461);
            j_day_no %= 1461;
            // The first year of each 1461-day block has 366 days, so remainders from 366 up
            // subtract one day before dividing by 365.
            if (j_day_no >= 366) {
                jy += (j_day_no - 1) / 365;
                j_day_no = (j_day_no - 1) % 365;
            }
            // Walks the month lengths, at most 11 months, subtracting each full month. A remaining
            // index of 100 passes three 31-day months and leaves 7, giving month 4, day 8.
            int i = 0;
            while (i < 11 && j_day_no >= jDaysInMonth[i]) j_day_no -= jDaysInMonth[i++];
            int jm = i + 1;
            int jd = j_day_no + 1;

            // Month and day are padded to two digits, so month 4 and day 8 become 04 and 08.
            return jy + "/" + (jm < 10 ? "0" + jm : jm) + "/" + (jd < 10 ? "0" + jd : jd);
        }
    }

}
