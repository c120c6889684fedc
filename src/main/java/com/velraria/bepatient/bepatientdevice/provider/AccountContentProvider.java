package com.velraria.bepatient.bepatientdevice.provider;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.database.AccountDatabaseHelper;

/**
 * Content provider over the "accounts" table of AccountDatabaseHelper. It accepts the whole table URI; a query
 * honours the "limit" query parameter.
 */
public class AccountContentProvider extends TableContentProvider {
    private static final String AUTHORITY = "com.velraria.bepatient.bepatientdevice.provider.accountcontentprovider";

    private static final String BASE_PATH = "accounts";

    // Default URI to use to access this content provider.
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public AccountContentProvider() {
        super(AUTHORITY, BASE_PATH,
                "_id",
                "accountId",
                "instanceId",
                "login",
                "userId",
                "lastConnection");
    }

    @Override
    SQLiteOpenHelper createDatabaseHelper(Context context) {
        return new AccountDatabaseHelper(context);
    }
}
