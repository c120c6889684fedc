/*
 * Exposes the local "instances" SQLite table through ContentProvider URIs, either as the whole
 * table (".../instances") or as one row by rowid (".../instances/<n>"). A static UriMatcher maps
 * each incoming URI to INSTANCES or INSTANCE_ID, or to NO_MATCH. query, insert, delete and update
 * branch on that code and run against the writable database from the helper created in onCreate.
 * They throw IllegalArgumentException for any other URI. query limits projections to three known
 * columns and registers the cursor for change notifications, while the three write methods call
 * notifyChange on the URI they were given.
 */
package com.velraria.bepatient.bepatientdevice.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velraria.bepatient.bepatientdevice.database.InstanceDatabaseHelper;
import com.velraria.bepatient.logger.BPLogger;

import java.util.Arrays;
import java.util.HashSet;

public class InstanceContentProvider extends ContentProvider {
    /**
     * Used both in CONTENT_URI and in the matcher registrations, so URIs built from CONTENT_URI
     * are the ones the matcher recognises.
     */
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.instancecontentprovider";

    private static final String TAG = InstanceContentProvider.class.getSimpleName();

    private static final String BASE_PATH = "instances";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    /**
     * Match codes returned by sURIMatcher; they only need to differ from each other and from
     * UriMatcher.NO_MATCH.
     */
    private static final int INSTANCES = 10;
    private static final int INSTANCE_ID = 20;


    /**
     * Built with NO_MATCH as the root code, so an unregistered URI matches to NO_MATCH and lands
     * in each method's default branch, which throws.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, INSTANCES);
        // "#" matches a single numeric segment: "instances/7" gives INSTANCE_ID, while
        // "instances/abc" or "instances/7/x" match nothing.
        sURIMatcher.addURI(AUTHORITY, BASE_PATH + "/#", INSTANCE_ID);
    }

    /**
     * Set in onCreate; every operation asks it for a writable database on each call.
     */
    private InstanceDatabaseHelper database;


    @Override
    public boolean onCreate() {
        database = new InstanceDatabaseHelper(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        BPLogger.v(TAG, "query " + uri);


        // checkColumns runs before the URI is matched, so a bad projection throws "Unknown
        // columns" even when the URI is also unknown.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Check if the caller has requested a column which does not exists
        checkColumns(projection);

        // Set the table
        queryBuilder.setTables("instances");
        int uriType = sURIMatcher.match(uri);
        switch (uriType) {
            case INSTANCES:
                break;
            // The "#" pattern only matches digits, so the segment appended here is numeric. For
            // example, ".../instances/7" limits the query to the row with rowid 7, as insert returns.
            case INSTANCE_ID:
                // Adding the ID to the original query
                queryBuilder.appendWhere("rowid=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = database.getWritableDatabase();

        // SQLiteQueryBuilder ANDs the caller's selection with any appendWhere condition, so a row
        // URI plus a selection narrows the result further; groupBy and having are not used.
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder);

        // Without a context the cursor is still returned, only without a notification URI.
        if (getContext() != null) {
            // Make sure that potential listeners are getting notified
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // Only the table URI is accepted; a row URI such as ".../instances/7" throws here.
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id;
        switch (uriType) {
            case INSTANCES:
                // With a null nullColumnHack, SQLite cannot insert a row that names no columns, so
                // null or empty values make insert return -1.
                id = sqlDB.insert("instances", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notify observers for changes
        if (getContext() != null) {
            // Observers are notified on the table URI that was passed in, not on the new row's
            // URI.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // The result is CONTENT_URI + "/<row id>". SQLiteDatabase.insert returns -1 on failure,
        // which gives ".../instances/-1".
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted;
        String id;
        switch (uriType) {
            case INSTANCES:
                // A null selection deletes every row in the table.
                rowsDeleted = sqlDB.delete("instances", selection, selectionArgs);
                break;
            case INSTANCE_ID:
                id = uri.getLastPathSegment();
                // Without a caller selection, only the id condition is used and selectionArgs are
                // dropped. With one, the two are joined by AND. For example, "instances/7" with
                // "instanceTitle=?" becomes "rowid=7 and (instanceTitle=?)", and the args bind
                // only the caller's placeholders.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("instances", "rowid=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("instances", "rowid=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify observers for changes
        if (getContext() != null) {
            // Sent even when no row was deleted.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated;
        switch (uriType) {
            case INSTANCES:
                // As with delete, a null selection updates every row.
                rowsUpdated = sqlDB.update("instances", values, selection, selectionArgs);
                break;
            case INSTANCE_ID:
                String id = uri.getLastPathSegment();
                // Same joining rule as delete: "instances/3" with no selection updates where
                // "rowid=3", and any selectionArgs are ignored.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("instances", values, "rowid=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("instances", values, "rowid=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;

    }


    /**
     * A null projection skips the check, and query then returns all columns. Otherwise every
     * requested name must be one of the three listed. Duplicates collapse in the set and an empty
     * array passes. For example {"instanceId","rowid"} throws, because "rowid" is not listed.
     */
    private void checkColumns(String[] projection) {
        BPLogger.v(TAG, "checkColumns - start"
                + "\nProjection is " + Arrays.toString(projection));
        String[] available = {
                "instanceId",
                "instanceUrl",
                "instanceTitle"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
        BPLogger.v(TAG, "checkColumns - end");
    }
}
