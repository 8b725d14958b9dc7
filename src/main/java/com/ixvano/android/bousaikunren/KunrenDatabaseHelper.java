/*
 * Creates and upgrades the SQLite schema of kunren.db, made of a one-row control table and the
 * table of training entries.
 */
package com.ixvano.android.bousaikunren;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * SQLiteデータベースヘルパークラス
 */
public class KunrenDatabaseHelper extends SQLiteOpenHelper {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public KunrenDatabaseHelper (Context context){
        // Schema version 1; raising it makes SQLiteOpenHelper call onUpgrade on existing
        // databases.
        super(context, "kunren.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.log(Log.VERBOSE, "");
        db.execSQL("create table kunren_ctrl_table ("
                + "_id  integer primary key not null,"
                + " app_agreement integer not null,"
                + " app_version integer not null,"
                + " os_version text not null ) ");

        // Seeds the single control row with _id 1 and app_agreement 0, which onUpgrade later
        // resets.
        db.execSQL("insert into kunren_ctrl_table(_id, app_agreement, app_version, os_version) "
                + "values(1, 0, 0, '');");

        db.execSQL("create table kunren_table (" +
                "_id  integer primary key autoincrement not null," +
                " kunren_name text not null," +
                " kunren_date text not null," +
                " kunren_id text not null," +
                " retry_count integer not null )");

        AppLog.log(Log.DEBUG, "");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        AppLog.log(Log.VERBOSE, "");

        // Only the agreement flag is reset on upgrade and no table is altered, so the user must
        // agree again after any version increase.
        if (oldVersion < newVersion) {
            db.execSQL("update kunren_ctrl_table set app_agreement = 0 where _id =1;");
        }

        AppLog.log(Log.DEBUG, "");
    }
}
