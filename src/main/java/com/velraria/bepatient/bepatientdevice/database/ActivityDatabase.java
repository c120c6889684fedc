/*
 * Defines the SQL text and column names for the activities table used by ActivityDAO and the
 * provider layer. Each row holds one measure or event: its ids, its type, the JSON text of its
 * values and three millisecond timestamps. The drop statement removes the whole table.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.provider.BaseColumns;

public final class ActivityDatabase {

    private final static String COMMA_SEP = ",";
    private final static String TEXT_TYPE = " TEXT";
    private final static String INTEGER_TYPE = " INTEGER";

    /**
     * _ID is the integer primary key, while activityId has no uniqueness constraint, so the same
     * activity id can be stored twice. ActivityDAO.getActivity logs a warning in that case. The
     * value list is plain TEXT holding a JSON array.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " +  ActivityEntry.TABLE_NAME + " (" +
            ActivityEntry._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_ACTIVITY_ID + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_ACTIVITY_TYPE + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_ACTIVITY_MODEL_ID + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_DEVICE_ID + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_USER_ACCOUNT + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_VALUE_LIST + TEXT_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_TIMESTAMP + INTEGER_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_RELAY_RECEIPT_TIMESTAMP + INTEGER_TYPE + COMMA_SEP +
            ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP + INTEGER_TYPE +
            " )";


    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ActivityEntry.TABLE_NAME;

    public ActivityDatabase() {
    }

    /* Inner class that defines the table contents */
    public static abstract class ActivityEntry implements BaseColumns {
        /**
         * These names appear in the schema and in every ActivityDAO selection, sort order and
         * cursor read, so a rename affects all of them together.
         */
        public static final String TABLE_NAME = "activities";
        public static final String COLUMN_NAME_ACTIVITY_ID = "activityId";
        public static final String COLUMN_NAME_ACTIVITY_TYPE = "activityType";
        public static final String COLUMN_NAME_ACTIVITY_MODEL_ID = "activityModelId";
        public static final String COLUMN_NAME_DEVICE_ID = "deviceId";
        public static final String COLUMN_NAME_USER_ACCOUNT = "userAccount";
        public static final String COLUMN_NAME_VALUE_LIST = "valueList";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";
        public static final String COLUMN_NAME_RELAY_RECEIPT_TIMESTAMP = "relayReceiptTimestamp";
        public static final String COLUMN_NAME_SEND_TIMESTAMP = "sendTimestamp";
    }
}
