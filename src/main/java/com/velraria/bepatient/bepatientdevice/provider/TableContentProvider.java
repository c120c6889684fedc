package com.velraria.bepatient.bepatientdevice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velraria.bepatient.logger.BPLogger;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Common part of the content providers over one table of one database helper. It accepts the whole table URI
 * ("content://authority/basePath"); a query honours the "limit" query parameter. Each provider gives its
 * authority, its table (the base path), its columns and its database helper.
 */
abstract class TableContentProvider extends ContentProvider {
    private static final int TABLE = 10;

    private final String TAG = getClass().getSimpleName();

    private final String basePath;

    private final String[] available;

    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private SQLiteOpenHelper database;

    TableContentProvider(String authority, String basePath, String... available) {
        this.basePath = basePath;
        this.available = available;
        uriMatcher.addURI(authority, basePath, TABLE);
    }

    /** Creates the database helper holding the table. */
    abstract SQLiteOpenHelper createDatabaseHelper(Context context);


    @Override
    public boolean onCreate() {
        // No BPLogger here: providers are created before the application initialises it.
        database = createDatabaseHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection,
                        @Nullable String selection, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        BPLogger.v(TAG, "query " + uri);

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        // Check if the caller has requested a column which does not exists
        checkColumns(projection);

        // Set the table
        queryBuilder.setTables(basePath);
        checkUri(uri);

        SQLiteDatabase db = database.getWritableDatabase();

        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null,
                null, sortOrder, uri.getQueryParameter("limit"));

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
        checkUri(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        long id = sqlDB.insert(basePath, null, values);
        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // SQLiteDatabase.insert returns -1 on failure, which gives e.g. "activities/-1".
        return Uri.parse(basePath + "/" + id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsDeleted = sqlDB.delete(basePath, selection, selectionArgs);

        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = sqlDB.update(basePath, values, selection, selectionArgs);

        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    private void checkUri(Uri uri) {
        if (uriMatcher.match(uri) != TABLE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Rejects a projection naming any column outside the table's columns. A null projection means
     * all columns and passes.
     */
    private void checkColumns(String[] projection) {
        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
