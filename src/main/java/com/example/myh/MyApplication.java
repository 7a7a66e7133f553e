package com.example.myh;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps the app's usage clock. A session runs from the start of the app's first activity to the
 * stop of its last one, and is added to today's total in "AppUsagePrefs", which Tjabh's settings
 * dialog reads. The day's roll-over happens when a session starts.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    private static final String PREFS_USAGE = "AppUsagePrefs";
    private static final String KEY_TODAY_MS = "usage_today_ms";
    private static final String KEY_YESTERDAY_MS = "usage_yesterday_ms";
    /**
     * The "yyyy-MM-dd" day that usage_today_ms belongs to.
     */
    private static final String KEY_DAY = "usage_day";

    /**
     * When the running session started, or 0 while the app is in the background.
     */
    public static long currentSessionStartTime = 0;

    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ > 0) return;
        currentSessionStartTime = System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String today = sdf.format(new Date());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = sdf.format(cal.getTime());

        SharedPreferences prefs = getSharedPreferences(PREFS_USAGE, MODE_PRIVATE);
        String day = prefs.getString(KEY_DAY, today);
        SharedPreferences.Editor editor = prefs.edit();
        // A total from an earlier day moves to yesterday's slot when it is yesterday's, and is
        // dropped when it is older; today's starts from 0.
        if (!day.equals(today)) {
            editor.putLong(KEY_YESTERDAY_MS, day.equals(yesterday) ? prefs.getLong(KEY_TODAY_MS, 0) : 0);
            editor.putLong(KEY_TODAY_MS, 0);
        }
        editor.putString(KEY_DAY, today).apply();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities > 0 || currentSessionStartTime == 0) return;
        long sessionMs = System.currentTimeMillis() - currentSessionStartTime;
        currentSessionStartTime = 0;

        SharedPreferences prefs = getSharedPreferences(PREFS_USAGE, MODE_PRIVATE);
        prefs.edit().putLong(KEY_TODAY_MS, prefs.getLong(KEY_TODAY_MS, 0) + sessionMs).apply();
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
}
