/*
 * Provides static helpers that forward inserts, deletes, queries and updates to the content
 * resolver of the given Context. Insert and update always target the account provider URI. Query
 * and delete take a URI so that callers can add parameters such as a limit.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.provider.AccountContentProvider;
import com.velraria.bepatient.logger.BPLogger;

public class AccountDatabaseManager {

    private static final String TAG = AccountDatabaseManager.class.getSimpleName();

    public static long insert(Context context, ContentValues values){
        BPLogger.v(TAG, "Insert account " + values.toString());
        // The new row id is parsed from the last path segment of the URI that the provider returns
        // for the insert.
        Uri insertResultUri = context.getContentResolver().insert(AccountContentProvider.CONTENT_URI, values);
        return ContentUris.parseId(insertResultUri);
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs){
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * The caller owns the returned cursor and must close it, as every AccountDAO reader does.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        return context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
    }

    public static int update(Context context, ContentValues values, String selection, String[] selectionArgs){
        return context.getContentResolver().update(AccountContentProvider.CONTENT_URI, values, selection, selectionArgs);
    }

}
