/*
 * Opens the Device.db SQLite file and, on first use, creates the devices table from
 * DeviceDatabase's schema. Any version change, up or down, drops the table and recreates it empty.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {

    //Database properties
    private static final String DATABASE_NAME = "Device.db";
    /**
     * Raising this number runs onUpgrade on existing installs, and that discards every stored
     * device.
     */
    private static final int DATABASE_VERSION = 2;



    public DeviceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //Create DB tables
        db.execSQL(DeviceDatabase.SQL_CREATE_ENTRIES);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop happens before the re-create, so no row survives a version change.
        db.execSQL(DeviceDatabase.SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * Without this override, SQLiteOpenHelper throws on a downgrade; here a downgrade resets the
     * table the same way an upgrade does.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }
}
