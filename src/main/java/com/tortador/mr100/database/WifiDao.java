/*
 * Saves and reads Wi-Fi entries (name, password, type) in the wifi table through one shared
 * instance, which gets its database from the WifiDbHelper singleton. Each method opens the
 * database itself, so the calls can come in any order.
 */
package com.tortador.mr100.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tortador.mr100.model.WifiBean;

import java.util.ArrayList;
import java.util.List;

public class WifiDao {
    private WifiDbHelper dbHelper;

    /**
     * The constructor is private, so instances come only from getInstance.
     */
    private WifiDao(Context context) {
        dbHelper = WifiDbHelper.getInstance(context);
    }

    private static WifiDao instance;
    /**
     * Creates the instance on the first call. Later calls ignore the context argument and return
     * that same object.
     */
    public static WifiDao getInstance(Context context){
        if (instance == null){
            instance = new WifiDao(context);
        }
        return instance;
    }

    /**
     * Removes every row whose name equals wifiName. If no row matches, nothing changes.
     */
    public void deleteByName(String wifiName){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("delete from wifi where name=?",new Object[]{wifiName});
    }

    /**
     * Adds a row without checking for existing names, so inserting the same name twice gives two
     * rows, which deleteByName then removes together.
     */
    public void insert(WifiBean bean){
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.execSQL("insert into wifi (name, password, type) values (?, ?, ?)",
                new Object[]{bean.getName(), bean.getPassword(), bean.getType()});
    }

    public List<WifiBean> loadAll(){
        List<WifiBean> list = new ArrayList<>();
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from wifi",null);
        // On an empty table moveToNext returns false at once, so an empty list is returned.
        while (cursor.moveToNext()){
            String name = cursor.getString(cursor.getColumnIndex("name"));
            String password = cursor.getString(cursor.getColumnIndex("password"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            WifiBean bean = new WifiBean(name,password,type);
            list.add(bean);
        }
        cursor.close();
        return list;
    }
}
