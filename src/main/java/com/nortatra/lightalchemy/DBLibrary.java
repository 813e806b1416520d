package com.nortatra.lightalchemy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * The frequency library: basic programs with their steps, libraries, their items, and each item's
 * name and description in the 11 languages of MainView.langpopup. Callers read the columns by
 * position, so the column order below is fixed. The rows ship in assets/library.tsv.
 */
public class DBLibrary extends SQLiteOpenHelper {
    // One column per language, in the order of MainView.langpopup.
    private static final String[] LANGS = {"en", "zhcn", "zhtw", "ja", "ru", "hu", "fr", "de", "nl", "ar", "th"};

    private final Context context;

    public DBLibrary(Context context) {
        super(context, "library.db", null, 1);
        this.context = context;
    }

    private static String perLanguage(String prefix) {
        StringBuilder columns = new StringBuilder();
        for (String lang : LANGS) {
            columns.append(", ").append(prefix).append('_').append(lang).append(" TEXT");
        }
        return columns.toString();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE basicname (id INTEGER PRIMARY KEY" + perLanguage("name") + ")");
        db.execSQL("CREATE TABLE basicprogram (id INTEGER PRIMARY KEY, basic_id INTEGER, freq TEXT, color TEXT, seconds INTEGER)");
        db.execSQL("CREATE TABLE library (id INTEGER PRIMARY KEY" + perLanguage("name") + ")");
        // A colour of "#000000" means the screens derive it from the frequency.
        db.execSQL("CREATE TABLE item (item_id INTEGER PRIMARY KEY, lib_id INTEGER, color TEXT, freq TEXT)");
        db.execSQL("CREATE TABLE itemname (id INTEGER PRIMARY KEY, item_id INTEGER" + perLanguage("name") + ")");
        db.execSQL("CREATE TABLE itemdes (id INTEGER PRIMARY KEY, item_id INTEGER" + perLanguage("des") + ")");

        // Each line holds a table name and then one row's values, separated by tabs.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                context.getAssets().open("library.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] cells = line.split("\t");
                String marks = TextUtils.join(",", Collections.nCopies(cells.length - 1, "?"));
                db.execSQL("INSERT INTO " + cells[0] + " VALUES (" + marks + ")",
                        Arrays.copyOfRange(cells, 1, cells.length));
            }
        } catch (IOException e) {
            throw new IllegalStateException("library.tsv cannot be read", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
