/*
 * Static pass-throughs from ActivityModelDAO to the ContentResolver, all aimed at
 * ActivityModelContentProvider. insert and update always use the provider's CONTENT_URI, while
 * query and delete use the URI the caller gives. Nothing here logs except insert, and errors from
 * the resolver reach the caller unchanged.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.provider.ActivityModelContentProvider;
import com.velraria.bepatient.logger.BPLogger;

public class ActivityModelDatabaseManager {

    private static final String TAG = ActivityModelDatabaseManager.class.getSimpleName();

    public ActivityModelDatabaseManager() {}

    /**
     * Returns the id parsed from the last segment of the new row's URI;
     * ActivityModelDAO.saveModelList treats -1 as a failed save.
     */
    public static long insert(Context context, ContentValues values) {
        BPLogger.v(TAG, "Insert activity model " + values.toString());
        Uri uri = context.getContentResolver().insert(ActivityModelContentProvider.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * Returns the resolver's cursor as it is; the caller owns it and must close it, as each
     * getModelList variant does.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

    public static int update(Context context, ContentValues values, String selection,
                      String[] selectionArgs) {

        // The selection applies to the whole table, because the URI here is the provider's
        // CONTENT_URI and not a single-row URI.
        return context.getContentResolver().update(ActivityModelContentProvider.CONTENT_URI, values, selection,
                selectionArgs);
    }
}
