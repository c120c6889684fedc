/*
 * Stores instances in the instances table through InstanceDatabaseManager, and records which one
 * is current by keeping its code in the default SharedPreferences. setCurrentInstanceCode and
 * getInstance share the key instance_code, and getInstance finds a row only if saveInstance has
 * stored an instance with that id. init must run first to supply the Context.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.velraria.bepatient.bepatientdevice.database.InstanceDatabase.InstanceEntry;
import com.velraria.bepatient.bepatientdevice.entities.Instance;
import com.velraria.bepatient.bepatientdevice.provider.InstanceContentProvider;
import com.velraria.bepatient.logger.BPLogger;

public class InstanceDAO {

    private static final String TAG = InstanceDAO.class.getSimpleName();
    private Context mContext;

    public InstanceDAO() {}

    public void init(Context context) {
        BPLogger.i(TAG, "Initialize DAO for InstanceService - start");
        this.mContext = context;
        BPLogger.d(TAG, "Initialize DAO for InstanceService - start");
    }

    /**
     * The schema declares ON CONFLICT REPLACE on instanceId, so saving an id that is already
     * present replaces its url and title.
     */
    public void saveInstance(Instance instance) {
        BPLogger.i(TAG, "Save instance - start");
        // Save instance
        ContentValues valuesInstance = new ContentValues();
        valuesInstance.put(InstanceEntry.COLUMN_NAME_INSTANCE_ID, instance.getInstanceId());
        valuesInstance.put(InstanceEntry.COLUMN_NAME_INSTANCE_URL, instance.getUrl());
        valuesInstance.put(InstanceEntry.COLUMN_NAME_INSTANCE_TITLE, instance.getTitle());
        long rowId = InstanceDatabaseManager.insert(mContext, valuesInstance);
        if (rowId==-1) {
            BPLogger.w(TAG, "Instance " + instance.toString() + " not saved on database.");
        }else {
            BPLogger.v(TAG, "Save instance (row " + rowId + "): " +
                    valuesInstance.toString());
        }
        BPLogger.d(TAG, "Save instance - end");
    }

    public void setCurrentInstanceCode(String instanceCode) {
        BPLogger.d(TAG, "Set instance code into shared preferences (" +instanceCode +")");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // getInstance call right after this already sees the new code.
        preferences.edit().putString("instance_code", instanceCode).apply();
    }

    /**
     * Returns the instance whose id equals the saved code, or null when no code is saved or no row
     * matches. The id is set from the saved code, not read from the row.
     */
    public Instance getInstance() {

        //Search current instance
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        String instanceCode = preferences.getString("instance_code", null);
        BPLogger.v(TAG, "Finding current instance with code "+instanceCode);
        // With no saved code there is no current instance, and the query is skipped.
        if (instanceCode == null) {
            return null;
        }

        //Retrieve instance from given instance ID
        String [] selectionArgs = {instanceCode};
        Cursor cursor = InstanceDatabaseManager.query(
                mContext,
                InstanceContentProvider.CONTENT_URI,
                null,
                InstanceEntry.COLUMN_NAME_INSTANCE_ID+ " = ?",
                selectionArgs,
                null);

        Instance instance = null;
        // Only the first matching row is read; an id with no row leaves the result null.
        if(cursor.getCount() > 0) {
            // Take the first matching instance
            cursor.moveToFirst();
            instance = new Instance();

            // Set InstanceID
            instance.setInstanceId(instanceCode);

            // Set Instance url
            instance.setUrl(cursor.getString(
                    cursor.getColumnIndex(InstanceEntry.COLUMN_NAME_INSTANCE_URL)));

            //Set instance title
            instance.setTitle(cursor.getString(
                    cursor.getColumnIndex(InstanceEntry.COLUMN_NAME_INSTANCE_TITLE)));
        }
        cursor.close();
        BPLogger.v(TAG, "Retrieve instance - end");
        return instance;
    }

    /**
     * A fixed value of 2000; it reads no stored data and does not depend on the current instance.
     */
    public int getBatchSize() {
        return 2000;
    }
}
