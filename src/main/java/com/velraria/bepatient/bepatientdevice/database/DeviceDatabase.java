package com.velraria.bepatient.bepatientdevice.database;

import android.provider.BaseColumns;

/**
 * Class responsible to keep the table schema to store devices on database.
 */
public final class DeviceDatabase {

    /**
     * Type names start with a space so they can be appended straight after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    // AbstractClass that defines the contents of the table
    public static abstract class DeviceEntry implements BaseColumns {
        public static final String TABLE_NAME = "devices";
        /**
         * deviceModel is the table's primary key. The _ID column is a plain INTEGER and takes no
         * part in identifying rows.
         */
        public static final String COLUMN_NAME_DEVICE_MODEL = "deviceModel"; //String
        public static final String COLUMN_NAME_MANUFACTURER = "manufacturer"; //String
        public static final String COLUMN_NAME_SDK_VERSION = "sdkVersion";  //String
        public static final String COLUMN_NAME_SERIAL_NUMBER = "serialNumber"; //String
    }

    // SQL query to create table
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + DeviceEntry.TABLE_NAME + " ("
                    + DeviceEntry._ID + INTEGER_TYPE + COMMA_SEP
                    + DeviceEntry.COLUMN_NAME_DEVICE_MODEL + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP
                    + DeviceEntry.COLUMN_NAME_MANUFACTURER + TEXT_TYPE + COMMA_SEP
                    + DeviceEntry.COLUMN_NAME_SDK_VERSION + TEXT_TYPE + COMMA_SEP
                    + DeviceEntry.COLUMN_NAME_SERIAL_NUMBER + TEXT_TYPE + " )";

    // SQL query to delete tables entries
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + DeviceEntry.TABLE_NAME;
}
