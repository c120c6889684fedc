package com.velraria.bepatient.bepatientdevice.provider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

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
}
