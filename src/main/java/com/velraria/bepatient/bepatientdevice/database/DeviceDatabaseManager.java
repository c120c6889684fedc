/*
 * Static pass-throughs from DeviceDAO to the ContentResolver, all aimed at DeviceContentProvider.
 * insert and update always use the provider's CONTENT_URI, while query and delete use the URI the
 * caller passes. Errors from the resolver are not caught here.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.provider.DeviceContentProvider;
import com.velraria.bepatient.logger.BPLogger;

public class DeviceDatabaseManager {

    private static final String TAG = DeviceDatabaseManager.class.getSimpleName();

    public DeviceDatabaseManager() {}

    /**
     * Returns the id parsed from the last path segment of the URI the provider returns;
     * DeviceDAO.setDevice treats -1 as a failed save.
     */
    public static long insert(Context context, ContentValues values) {
        BPLogger.v(TAG, "Insert device " + values.toString());
        Uri uri = context.getContentResolver().insert(DeviceContentProvider.CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    public static int delete(Context context, Uri uri, String selection, String[] selectionArgs) {
        return context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * The returned cursor belongs to the caller, which must close it, as both DeviceDAO readers
     * do.
     */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {

        return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                sortOrder);
    }

    public static int update(Context context, ContentValues values, String selection,
                      String[] selectionArgs) {

        return context.getContentResolver().update(DeviceContentProvider.CONTENT_URI, values, selection,
                selectionArgs);
    }
}
