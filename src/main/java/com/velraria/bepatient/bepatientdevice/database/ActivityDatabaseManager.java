/*
 * Static helpers that route activity reads and writes through the ContentResolver to
 * ActivityContentProvider instead of opening a database directly. insert, update and applyBatch
 * always aim at the provider's own URI or authority, while query and delete use whatever URI the
 * caller passes. applyBatch catches every failure, logs it and returns null, so callers must check
 * for null before reading any results.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.provider.ActivityContentProvider;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;

public class ActivityDatabaseManager {

    private static final String TAG = ActivityDatabaseManager.class.getSimpleName();

    public ActivityDatabaseManager() {}

    /**
     * The new row id comes from the last path segment of the URI the provider returns, parsed by
     * ContentUris.parseId; for example, a returned URI ending in /42 gives 42.
     */
    public static long insert(Context context, ContentValues values) {
        BPLogger.v(TAG, "Insert activity " + values.toString());
        Uri uri = context.getContentResolver().insert(ActivityContentProvider.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

    public static int update(Context context, ContentValues values, String selection,
                      String[] selectionArgs) {

        return context.getContentResolver().update(ActivityContentProvider.CONTENT_URI, values, selection,
                selectionArgs);
    }

    /**
     * All operations go to the resolver in a single applyBatch call. The call is addressed by the
     * literal authority string, which must match the authority ActivityContentProvider is
     * registered under, or the resolver cannot find a provider.
     */
    public static ContentProviderResult[] applyBatch (Context context,
                                                      ArrayList<ContentProviderOperation> ops) {
        ContentProviderResult[] contentProviderResult = null;
        try {
            contentProviderResult = context.getContentResolver().applyBatch(
                    "com.velraria.bepatient.bepatientdevice.provider.activitycontentprovider", ops);
        }
        catch (Exception e) {
            // Any exception ends up here, including an unknown authority or a failed operation,
            // and the method then returns null instead of a result array.
            BPLogger.w(TAG, "applyBatch - Can't save batch of data into DB "+e.toString());
        }
        return contentProviderResult;
    }
}
