package com.velraria.bepatient.bepatientdevice.provider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.database.DeviceDatabaseHelper;

/**
 * Content provider over the "devices" table of DeviceDatabaseHelper. It accepts the whole table URI; a query
 * honours the "limit" query parameter.
 */
public class DeviceContentProvider extends TableContentProvider {
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.devicecontentprovider";

    private static final String BASE_PATH = "devices";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public DeviceContentProvider() {
        super(AUTHORITY, BASE_PATH,
                "_id",
                "deviceModel",
                "manufacturer",
                "sdkVersion",
                "serialNumber");
    }

    @Override
    SQLiteOpenHelper createDatabaseHelper(Context context) {
        return new DeviceDatabaseHelper(context);
    }
}
