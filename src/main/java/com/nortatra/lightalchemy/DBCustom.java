package com.nortatra.lightalchemy;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's saved presets: one cusprogram row per preset and one cuselement row per step.
 * PresetView, PresetCreateView and PresetPlayView read the columns by position, so their order
 * is fixed. Both tables start empty.
 */
public class DBCustom extends SQLiteOpenHelper {

    public DBCustom(Context context) {
        super(context, "custom.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // cus_temp1 holds the date the preset was saved.
        db.execSQL("CREATE TABLE cusprogram (cus_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_name TEXT, cus_temp1 TEXT)");
        // ele_temp1 is the item id ("0" for a typed frequency), ele_temp2 the colour and
        // ele_temp3 the seconds.
        db.execSQL("CREATE TABLE cuselement (ele_id INTEGER PRIMARY KEY AUTOINCREMENT, cus_id INTEGER, ele_name TEXT,"
                + " ele_freq TEXT, ele_temp1 TEXT, ele_temp2 TEXT, ele_temp3 TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
