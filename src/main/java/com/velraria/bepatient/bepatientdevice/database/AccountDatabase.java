/*
 * Holds the SQL text and column names for the accounts table that the account DAO and the provider
 * layer share. The create statement makes accountId the primary key, and the drop statement
 * removes the table completely.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.provider.BaseColumns;

public final class AccountDatabase {

    private final static String COMMA_SEP = ",";
    private final static String TEXT_TYPE = " TEXT";
    private final static String INTEGER_TYPE = " INTEGER";

    /**
     * accountId is the primary key, while _ID is only a plain INTEGER column. lastConnection is
     * stored as an INTEGER of epoch milliseconds, which is what the DAO sorts on.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " +  AccountEntry.TABLE_NAME + " (" +
                AccountEntry._ID + INTEGER_TYPE + COMMA_SEP +
                AccountEntry.COLUMN_NAME_ACCOUNT_ID + TEXT_TYPE + " PRIMARY KEY" + COMMA_SEP +
                AccountEntry.COLUMN_NAME_INSTANCE_ID + TEXT_TYPE + COMMA_SEP +
                AccountEntry.COLUMN_NAME_LOGIN + TEXT_TYPE + COMMA_SEP +
                AccountEntry.COLUMN_NAME_USER_ID + TEXT_TYPE + COMMA_SEP +
                AccountEntry.COLUMN_NAME_LAST_CONNECTION + INTEGER_TYPE +
            ")";


    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + AccountEntry.TABLE_NAME;

    public AccountDatabase() {
    }

    /* Inner class that defines the table contents */
    public static abstract class AccountEntry implements BaseColumns {
        /**
         * These names are used both in the create statement and in every selection and cursor read
         * in AccountDAO, so renaming one changes both the schema and the queries.
         */
        public static final String TABLE_NAME = "accounts";
        public static final String COLUMN_NAME_ACCOUNT_ID = "accountId";
        public static final String COLUMN_NAME_INSTANCE_ID = "instanceId";
        public static final String COLUMN_NAME_LOGIN = "login";
        public static final String COLUMN_NAME_USER_ID = "userId";
        public static final String COLUMN_NAME_LAST_CONNECTION = "lastConnection";
    }
}
