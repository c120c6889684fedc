/*
 * Holds the table name, the column names and the CREATE and DROP statements for the activity-model
 * table; ActivityModelDAO names its columns through ActivityModelEntry. The create statement
 * declares one TEXT or INTEGER column per stored field. It also declares a UNIQUE pair on model
 * path and account id with ON CONFLICT REPLACE, so each model path exists at most once per account
 * and a second insert for the same pair replaces the first row.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.provider.BaseColumns;

/**
 * Class responsible to keep the table schema to store activity models on a SQL database.
 */
public final class ActivityModelDatabase {

    /**
     * The type strings begin with a space so they can be appended straight after a column name, as
     * in accountId TEXT.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String COMMA_SEP = ",";

    // AbstractClass that defines the contents of the table
    public static abstract class ActivityModelEntry implements BaseColumns {
        public static final String TABLE_NAME = "activityModels";
        /**
         * Matched against Account.getAccountId() in the DAO lookups, and part of the unique pair
         * in the create statement.
         */
        public static final String COLUMN_NAME_ACCOUNT_ID = "accountId";
        /**
         * Holds the model key list as a JSON string built by ModelKey.buildModelKeyListJson.
         */
        public static final String COLUMN_NAME_MODEL_KEY_LIST = "modelKeyList";
        public static final String COLUMN_NAME_DEVICE_NAME = "deviceName";
        public static final String COLUMN_NAME_MANUFACTURER_NAME = "manufacturerName";
        public static final String COLUMN_NAME_MODEL_ABSPATH = "modelAbspath";
        /**
         * A bare column named order would clash with the SQL keyword ORDER; orderNumber avoids
         * having to quote it.
         */
        public static final String COLUMN_NAME_ORDER = "orderNumber";
        public static final String COLUMN_NAME_SDSGUID = "sdsGuid";
    }

    // SQL query to create table
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + ActivityModelEntry.TABLE_NAME + " ("
                    + ActivityModelEntry._ID + INTEGER_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID + TEXT_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_MODEL_KEY_LIST + TEXT_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_DEVICE_NAME + TEXT_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_MANUFACTURER_NAME + TEXT_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH + TEXT_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_ORDER + INTEGER_TYPE + COMMA_SEP
                    + ActivityModelEntry.COLUMN_NAME_SDSGUID + TEXT_TYPE + ","
                    + " UNIQUE ("+ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH+","
                    +ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID
                    +") ON CONFLICT REPLACE" + ")";

    // SQL query to delete tables entries
    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + ActivityModelEntry.TABLE_NAME;
}
