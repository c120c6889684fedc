package com.velraria.bepatient.bepatientdevice.provider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.database.ActivityDatabaseHelper;

/**
 * Content provider over the "activities" table of ActivityDatabaseHelper. It accepts the whole table URI; a query
 * honours the "limit" query parameter.
 */
public class ActivityContentProvider extends TableContentProvider {
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.activitycontentprovider";

    private static final String BASE_PATH = "activities";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public ActivityContentProvider() {
        super(AUTHORITY, BASE_PATH,
                "_id",
                "activityId",
                "activityType",
                "activityModelId",
                "deviceId",
                "userAccount",
                "valueList",
                "timestamp",
                "relayReceiptTimestamp",
                "sendTimestamp");
    }

    @Override
    SQLiteOpenHelper createDatabaseHelper(Context context) {
        return new ActivityDatabaseHelper(context);
    }
}
