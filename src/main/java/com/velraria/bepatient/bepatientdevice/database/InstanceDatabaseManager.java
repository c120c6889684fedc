/*
 * Static wrappers that send insert, delete, query and update calls for instance records through
 * the app's ContentResolver. Insert and update always target InstanceContentProvider.CONTENT_URI,
 * while delete and query use whatever Uri the caller passes. The class keeps no state, so its
 * methods can be called in any order.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.provider.InstanceContentProvider;
import com.velraria.bepatient.logger.BPLogger;

public class InstanceDatabaseManager {

    private static final String TAG = InstanceDatabaseManager.class.getSimpleName();

    public static long insert(Context context, ContentValues values) {
        BPLogger.v(TAG, "Insert instance " + values.toString());

        // ContentUris.parseId reads the row id from the last path segment of the Uri the provider
        // returns, so a result ending in /42 gives 42.
        return ContentUris.parseId(context.getContentResolver().insert(InstanceContentProvider.CONTENT_URI, values));
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs ) {
        return context.getContentResolver().delete(uri,selection,selectionArgs);
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri,projection,selection,selectionArgs,sortOrder);
    }

    public static int update(Context context, ContentValues values, String selection, String[] selectionArgs) {
        return context.getContentResolver().update(InstanceContentProvider.CONTENT_URI,values,selection,selectionArgs);
    }

}
