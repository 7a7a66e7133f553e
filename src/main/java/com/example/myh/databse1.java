package com.example.myh;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The app's data layer. The database is built once from assets/databse1.sql, one statement a
 * line. Rows are read by position: a users row is id, joz, joz1, joz5, BKALM, KALM, bn1, bk4,
 * joz6, and a users2 row is id2, surah name, ayah text, ayah number, surah number, the surah's
 * ayah count, teka, then the two translations. Dates are "yyyy-MM-dd HH:mm:ss" text, so comparing
 * them as text orders them in time.
 */
public class databse1 extends SQLiteOpenHelper {

    private static final String DB_NAME = "hefz.db";
    private static final String DATA_FILE = "databse1.sql";

    private final Context context;

    public SQLiteDatabase mydb;

    public databse1(Context context) {
        super(context, DB_NAME, null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(DATA_FILE), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty() && !line.startsWith("--")) db.execSQL(line);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DATA_FILE, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creates the database from the shipped data when there is none yet.
     */
    public void database() {
        getWritableDatabase();
    }

    public void open() {
        mydb = getWritableDatabase();
    }

    // --- counts, as text ---

    private String count(String sql, Object... args) {
        return cell(sql, 0, 0, args);
    }

    /**
     * Column col of the index-th row the query returns, or "0" past the last row, which the
     * review screen takes as "none left".
     */
    private String cell(String sql, int index, int col, Object... args) {
        String[] params = new String[args.length];
        for (int i = 0; i < args.length; i++) params[i] = String.valueOf(args[i]);
        try (Cursor c = mydb.rawQuery(sql, params)) {
            return c.moveToPosition(index) ? c.getString(col) : "0";
        }
    }

    public String jabecountjoz5(int stage) {
        return count("SELECT COUNT(*) FROM users WHERE joz5 = ?", stage);
    }

    public String jabesum() {
        return count("SELECT COALESCE(SUM(BKALM), 0) FROM users");
    }

    /**
     * The number of the stage's ayahs whose next review falls in [from, to).
     */
    public String DisplayTedademoroornashdebeinTarikh2(int stage, String from, String to) {
        return count("SELECT COUNT(*) FROM users WHERE joz5 = ? AND KALM >= ? AND KALM < ?", stage, from, to);
    }

    public int countRowsByCondition(String column, String value) {
        return Integer.parseInt(count("SELECT COUNT(*) FROM users WHERE " + column + " = ?", value));
    }

    public int count2ston(String column1, String value1, String column2, String value2) {
        return Integer.parseInt(count("SELECT COUNT(*) FROM users WHERE " + column1 + " = ? AND " + column2 + " = ?", value1, value2));
    }

    // --- rows read by position ---

    public String DisplayByJoz5(int index, int col, int stage) {
        return cell("SELECT * FROM users WHERE joz5 = ? ORDER BY id", index, col, stage);
    }

    public String DisplayBeinTarikh(int index, int col, int stage, String from, String to) {
        return cell("SELECT * FROM users WHERE joz5 = ? AND KALM >= ? AND KALM < ? ORDER BY id", index, col, stage, from, to);
    }

    public String DisplayAyah(int index, int col, int id) {
        return cell("SELECT * FROM users2 WHERE id2 = ?", index, col, id);
    }

    /**
     * Column 1 is the first translation and column 2 the second.
     */
    public String DisplayTarjome(int index, int col, int id) {
        return cell("SELECT id2, tarjome1, tarjome2 FROM users2 WHERE id2 = ?", index, col, id);
    }

    /**
     * The stage's day interval. rang keeps that one value a stage, so col is not read.
     */
    public String DisplayRooz(int stage, int col) {
        return count("SELECT rooz FROM rang WHERE id = ?", stage);
    }

    // --- writes ---

    public void updarang2(int stage, int days) {
        mydb.execSQL("UPDATE rang SET rooz = ? WHERE id = ?", new Object[]{days, stage});
    }

    public void updateTarikh(int id, String date) {
        mydb.execSQL("UPDATE users SET KALM = ? WHERE id = ?", new Object[]{date, id});
    }

    public void updajoz5(int id, int stage) {
        mydb.execSQL("UPDATE users SET joz5 = ? WHERE id = ?", new Object[]{stage, id});
    }

    public void updak(int id, int words) {
        mydb.execSQL("UPDATE users SET BKALM = ? WHERE id = ?", new Object[]{words, id});
    }

    public void upbk4(int id, int words) {
        mydb.execSQL("UPDATE users SET bk4 = ? WHERE id = ?", new Object[]{words, id});
    }

    public void resetLeitnerStage(int stage) {
        mydb.execSQL("UPDATE users SET joz5 = 0 WHERE joz5 = ?", new Object[]{stage});
    }

    public void updateBkalm(int id, int words) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        mydb.execSQL("UPDATE users SET BKALM = ?, bn1 = ? WHERE id = ?", new Object[]{words, now, id});
    }

    public void updateRating(int id, int rating) {
        mydb.execSQL("UPDATE users SET joz6 = ? WHERE id = ?", new Object[]{rating, id});
    }

    /**
     * Adds a session to the day's row for the stage, creating the row first when missing.
     */
    public void updateDailyStats(String date, int stage, long seconds, int correct, int wrong) {
        mydb.execSQL("INSERT OR IGNORE INTO daily_stats (date, stage, duration, correct, wrong) VALUES (?, ?, 0, 0, 0)", new Object[]{date, stage});
        mydb.execSQL("UPDATE daily_stats SET duration = duration + ?, correct = correct + ?, wrong = wrong + ? WHERE date = ? AND stage = ?",
                new Object[]{seconds, correct, wrong, date, stage});
    }

    // --- the verse grid ---

    public static class VerseModel {
        public int id;
        public String gridText;
        public String fullAye;
        public String translation;
        public int teka;
        public int bkalm;
        public int rating;
        public String bn1;
    }

    public ArrayList<VerseModel> getAllVersesWithStatus() {
        ArrayList<VerseModel> verses = new ArrayList<>();
        String sql = "SELECT u.id, u2.sname, u2.aye, u2.matn, u2.tarjome1, u2.teka, u.BKALM, u.joz6, u.bn1 "
                + "FROM users u JOIN users2 u2 ON u.id = u2.id2 ORDER BY u.id";
        try (Cursor c = mydb.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                VerseModel v = new VerseModel();
                v.id = c.getInt(0);
                v.gridText = c.getString(1) + " " + c.getInt(2);
                v.fullAye = c.getString(3);
                v.translation = c.getString(4);
                v.teka = c.getInt(5);
                v.bkalm = c.getInt(6);
                v.rating = c.getInt(7);
                v.bn1 = c.getString(8);
                verses.add(v);
            }
        }
        return verses;
    }
}
