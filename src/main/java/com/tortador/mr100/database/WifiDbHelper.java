/*
 * Opens the app's SQLite file at schema version 1 and creates the wifi table when the file is
 * first created. One shared helper serves all callers.
 */
package com.tortador.mr100.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WifiDbHelper extends SQLiteOpenHelper {

    public WifiDbHelper(Context context) {
        super(context, "C_Me.db", null, 1);
    }

    private static WifiDbHelper instance;
    /**
     * The first call builds the helper from its context, and every later call returns that same
     * helper.
     */
    public static WifiDbHelper getInstance(Context context){
        if (instance == null){
            instance = new WifiDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The type column is declared as text, while WifiDao reads it with getInt.
        sqLiteDatabase.execSQL("create table wifi (name varchar(30),password varchar(60), type varchar(20))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
