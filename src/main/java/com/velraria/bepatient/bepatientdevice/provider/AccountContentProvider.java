package com.velraria.bepatient.bepatientdevice.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velraria.bepatient.bepatientdevice.database.AccountDatabaseHelper;
import com.velraria.bepatient.logger.BPLogger;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Content provider over the "accounts" table of AccountDatabaseHelper. It accepts the whole table URI; a query
 * honours the "limit" query parameter.
 */
public class AccountContentProvider extends ContentProvider {
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.accountcontentprovider";

    private static final String TAG = AccountContentProvider.class.getSimpleName();

    private static final String BASE_PATH = "accounts";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    private static final int ACCOUNTS = 10;

    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sURIMatcher.addURI(AUTHORITY, BASE_PATH, ACCOUNTS);
    }

    private AccountDatabaseHelper database;


    @Override
    public boolean onCreate() {
        // No BPLogger here: providers are created before the application initialises it.
        database = new AccountDatabaseHelper(getContext());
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
        queryBuilder.setTables(BASE_PATH);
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
        long id = sqlDB.insert(BASE_PATH, null, values);
        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // SQLiteDatabase.insert returns -1 on failure, which gives "accounts/-1".
        return Uri.parse(BASE_PATH + "/" + id);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported: " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        checkUri(uri);
        SQLiteDatabase sqlDB = database.getWritableDatabase();
        int rowsUpdated = sqlDB.update(BASE_PATH, values, selection, selectionArgs);

        // Notify observers for changes
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsUpdated;
    }

    private void checkUri(Uri uri) {
        if (sURIMatcher.match(uri) != ACCOUNTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Rejects a projection naming any column outside the table's columns. A null projection means
     * all columns and passes.
     */
    private void checkColumns(String[] projection) {
        String[] available = {
                "_id",
                "accountId",
                "instanceId",
                "login",
                "userId",
                "lastConnection"
        };

        if (projection != null) {
            HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
            HashSet<String> availableColumns = new HashSet<>(Arrays.asList(available));
            if (!availableColumns.containsAll(requestedColumns)) {
                throw new IllegalArgumentException("Unknown columns in projection");
            }
        }
    }
}
