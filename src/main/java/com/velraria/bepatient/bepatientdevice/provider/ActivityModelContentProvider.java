package com.velraria.bepatient.bepatientdevice.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velraria.bepatient.bepatientdevice.database.ActivityModelDatabaseHelper;

/**
 * Content provider over the "activityModels" table of ActivityModelDatabaseHelper. It accepts the whole table URI; a query
 * honours the "limit" query parameter.
 */
public class ActivityModelContentProvider extends TableContentProvider {
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.activitymodelcontentprovider";

    private static final String BASE_PATH = "activityModels";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public ActivityModelContentProvider() {
        super(AUTHORITY, BASE_PATH,
                "_id",
                "accountId",
                "modelKeyList",
                "deviceName",
                "manufacturerName",
                "modelAbspath",
                "orderNumber",
                "sdsGuid");
    }

    @Override
    SQLiteOpenHelper createDatabaseHelper(Context context) {
        return new ActivityModelDatabaseHelper(context);
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("delete is not supported: " + uri);
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported: " + uri);
    }
}
