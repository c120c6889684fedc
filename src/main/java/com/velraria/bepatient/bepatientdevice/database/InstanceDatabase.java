/*
 * Defines the instances table: an integer _ID, instanceId as the TEXT primary key, and url and
 * title columns. The UNIQUE clause on instanceId with ON CONFLICT REPLACE makes a repeated insert
 * for the same id replace the stored row, so InstanceDAO.saveInstance updates an existing instance
 * by inserting it again.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.provider.BaseColumns;

public final class InstanceDatabase {

    /**
     * The type strings begin with a space so they can follow a column name directly when the
     * create statement is built.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    // AbstractClass that defines the contents of the table
    public static abstract class InstanceEntry implements BaseColumns {
        public static final String TABLE_NAME = "instances";
        /**
         * Compared with the saved instance_code when InstanceDAO.getInstance looks up the current
         * instance.
         */
        public static final String COLUMN_NAME_INSTANCE_ID = "instanceId";
        public static final String COLUMN_NAME_INSTANCE_URL = "instanceUrl";
        public static final String COLUMN_NAME_INSTANCE_TITLE = "instanceTitle";
    }

    // SQL query to create table
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + InstanceEntry.TABLE_NAME + " ("
                    + InstanceEntry._ID + INTEGER_TYPE + COMMA_SEP
                    + InstanceEntry.COLUMN_NAME_INSTANCE_ID + TEXT_TYPE + " PRIMARY KEY" +COMMA_SEP
                    + InstanceEntry.COLUMN_NAME_INSTANCE_URL + TEXT_TYPE + COMMA_SEP
                    + InstanceEntry.COLUMN_NAME_INSTANCE_TITLE + TEXT_TYPE + "," +
                    " UNIQUE ("+ InstanceEntry.COLUMN_NAME_INSTANCE_ID
                    +") ON CONFLICT REPLACE" + ")";

    // SQL query to delete tables entries
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + InstanceEntry.TABLE_NAME;
}
