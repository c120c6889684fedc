/*
 * Maps ActivityModel objects to and from rows of the activity-model table, going through
 * ActivityModelDatabaseManager and its content provider. init must run before any other method,
 * because every call reaches the resolver through the stored Context. Saving flattens each model
 * into column values: the key list is stored as JSON text and the Data is reduced to its sdsGuid.
 * Reading builds new model objects from those columns and attaches the Account the caller passed
 * in, not one loaded from storage. The three lookups differ only in how rows are chosen: by a set
 * of model paths filtered by account, by account alone, or by account and device name.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velraria.bepatient.bepatientdevice.database.ActivityModelDatabase.ActivityModelEntry;
import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.entities.Data;
import com.velraria.bepatient.bepatientdevice.entities.ModelKey;
import com.velraria.bepatient.bepatientdevice.provider.ActivityModelContentProvider;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.List;

public class ActivityModelDAO {
    private static final String TAG = ActivityModelDAO.class.getSimpleName();
    /**
     * Set by init and null until then, so any call made before init fails with a
     * NullPointerException when it asks for the resolver.
     */
    private Context mContext;

    public ActivityModelDAO() {}

    public void init(Context context) {
        BPLogger.i(TAG, "Initialize ActivityModelDAO - start");
        this.mContext = context;
        BPLogger.d(TAG, "Initialize ActivityModelDAO - end");
    }

    /**
     * Inserts one row per model, each through its own resolver call, with no transaction around
     * the loop, so an exception partway leaves the earlier models saved. The table is UNIQUE on
     * (modelAbspath, accountId) with ON CONFLICT REPLACE, so a model whose path and account
     * already exist replaces the stored row; it is not skipped.
     */
    public void saveModelList(List<ActivityModel> modelList) {
        BPLogger.i(TAG, "Save model list - start (" + modelList.size() + " elements)");
        BPLogger.d(TAG, "Search each model list in database and save it if it is not already in");
        for(ActivityModel model : modelList) {
            ContentValues valuesModel = new ContentValues();
            // Only the account id is stored; the getModelList lookups later link rows back to the
            // Account object their caller supplies.
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID,
                    model.getAccount().getAccountId());
            // The key list is written as one JSON string; the read methods turn it back into a
            // list with ModelKey.getModelKeyList.
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_MODEL_KEY_LIST,
                    ModelKey.buildModelKeyListJson(model.getModelKeyList()));
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_DEVICE_NAME,
                    model.getDeviceName());
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_MANUFACTURER_NAME,
                    model.getManufacturerName());
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH,
                    model.getModelAbspath());
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_ORDER,
                    model.getOrder());
            // Only the sdsGuid of the model's Data is kept, and reads rebuild Data from this
            // single value.
            valuesModel.put(ActivityModelEntry.COLUMN_NAME_SDSGUID,
                    model.getData().getSdsGuid());
            long rowId = ActivityModelDatabaseManager.insert(mContext, valuesModel);
            // The DAO treats -1 as a failed insert and only logs it; any other id is logged as a
            // saved row.
            if (rowId == -1) {
                BPLogger.w(TAG, "ActivityModel " + model.toString()
                        + " not saved on database.");
            }
            else {
                BPLogger.v(TAG, "Save activity model (row " + rowId + "): "
                        + valuesModel.toString());
            }
        }
    }

    /**
     * Selects rows whose model path is in the given list, then keeps only those whose stored
     * account id equals the account's id ignoring case. This account check is looser than the SQL
     * equality used by the other two lookups. An empty path list makes makePlaceholders throw
     * IllegalArgumentException before any query runs.
     */
    public List<ActivityModel> getModelList(List<String> modelAbspathList, Account account) {
        BPLogger.v(TAG, "Get model list - start");
        int modelAbspathListSize = modelAbspathList.size();
        // One ? per path, so the paths are bound as arguments rather than pasted into the SQL; for
        // example, three paths give modelAbspath IN (?,?,?).
        String selection = ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH
                + " IN (" + makePlaceholders(modelAbspathListSize) + ")";
        String[] modelAbspathArray = modelAbspathList.toArray(new String[modelAbspathListSize]);

        Cursor cursor = ActivityModelDatabaseManager.query(
                mContext, ActivityModelContentProvider.CONTENT_URI, null,
                selection, modelAbspathArray, null);
        List<ActivityModel> activityModelList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            String accountId = account.getAccountId();
            while(cursor.moveToNext()) {
                String matchingAccountId = cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID));

                // The account filter runs here in Java, not in the selection, so rows for other
                // accounts are fetched and then dropped.
                if(matchingAccountId.equalsIgnoreCase(accountId)) {
                    ActivityModel activityModel = new ActivityModel();
                    activityModel.setAccount(account);
                    activityModel.setModelKeyList(
                            ModelKey.getModelKeyList(cursor.getString(
                                    cursor.getColumnIndex(
                                            ActivityModelEntry.COLUMN_NAME_MODEL_KEY_LIST))));

                    activityModel.setDeviceName(cursor.getString(
                            cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_DEVICE_NAME)));
                    activityModel.setManufacturerName(cursor.getString(
                            cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MANUFACTURER_NAME)));
                    activityModel.setModelAbspath(cursor.getString(
                            cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH)));
                    activityModel.setOrder(cursor.getInt(
                            cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_ORDER)));
                    activityModel.setData(new Data(
                            cursor.getString(
                                    cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_SDSGUID))));
                    BPLogger.v(TAG, "Model found " + activityModel.toString());
                    activityModelList.add(activityModel);
                }
            }
        }
        // The cursor is closed only after every matching row has been copied into a model object,
        // so no cursor reaches the caller.
        cursor.close();
        BPLogger.v(TAG, "Get model list - end - " + activityModelList.size()
                + " models found");
        return activityModelList;
    }

    /**
     * Exact = match on the account id. An account with no models gives an empty list.
     */
    public List<ActivityModel> getModelList(Account account) {
        //Retrieve activity models from given account
        BPLogger.v(TAG, "Get model list for given account ID "+account.getAccountId()+" - start");
        // The account id binds to the single ? of the equality selection below.
        String [] selectionArgs = {account.getAccountId()};
        Cursor cursor = ActivityModelDatabaseManager.query(
                mContext,
                ActivityModelContentProvider.CONTENT_URI,
                null,
                ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID+ " = ?",
                selectionArgs,
                null);
        List<ActivityModel> activityModelList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                ActivityModel activityModel = new ActivityModel();
                // This variant does not read the stored account id back; every result carries the
                // Account that was passed in.
                activityModel.setAccount(account);
                activityModel.setModelKeyList(
                        ModelKey.getModelKeyList(cursor.getString(
                                cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MODEL_KEY_LIST))));
                activityModel.setDeviceName(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_DEVICE_NAME)));
                activityModel.setManufacturerName(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MANUFACTURER_NAME)));
                activityModel.setModelAbspath(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH)));
                activityModel.setOrder(cursor.getInt(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_ORDER)));
                activityModel.setData(new Data(
                        cursor.getString(
                                cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_SDSGUID))));
                BPLogger.v(TAG, "Model found " + activityModel.toString());
                activityModelList.add(activityModel);
            }
        }
        cursor.close();
        BPLogger.v(TAG, "Get model list - end - " + activityModelList.size()
                + " models found");
        return activityModelList;
    }

    /**
     * Exact = match on both account id and device name, so this comparison is case-sensitive.
     */
    public List<ActivityModel> getModelList(Account account, String deviceName) {
        //Retrieve activity models from given device
        BPLogger.v(TAG, "Get model list - start");
        // Arguments bind in order: the account id to the first ?, the device name to the second.
        String [] selectionArgs = {account.getAccountId(), deviceName};
        Cursor cursor = ActivityModelDatabaseManager.query(
                mContext,
                ActivityModelContentProvider.CONTENT_URI,
                null,
                ActivityModelEntry.COLUMN_NAME_ACCOUNT_ID+ " =? AND "
                        +ActivityModelEntry.COLUMN_NAME_DEVICE_NAME+" =?",
                selectionArgs,
                null);
        // An account or device with no stored models gives an empty list, never null.
        List<ActivityModel> activityModelList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                ActivityModel activityModel = new ActivityModel();
                activityModel.setAccount(account);
                activityModel.setModelKeyList(
                        ModelKey.getModelKeyList(cursor.getString(
                                cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MODEL_KEY_LIST))));
                activityModel.setDeviceName(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_DEVICE_NAME)));
                activityModel.setManufacturerName(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MANUFACTURER_NAME)));
                activityModel.setModelAbspath(cursor.getString(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_MODEL_ABSPATH)));
                activityModel.setOrder(cursor.getInt(
                        cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_ORDER)));
                activityModel.setData(new Data(
                        cursor.getString(
                                cursor.getColumnIndex(ActivityModelEntry.COLUMN_NAME_SDSGUID))));
                BPLogger.v(TAG, "Model found " + activityModel.toString());
                activityModelList.add(activityModel);
            }
        }
        cursor.close();
        BPLogger.v(TAG, "Get model list - end - " + activityModelList.size()
                + " models found");
        return activityModelList;
    }

    /**
     * Builds a comma-separated run of len question marks for an SQL IN clause. A len below 1
     * throws IllegalArgumentException instead of returning an empty string.
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            // It will lead to an invalid query anyway ..
            throw new IllegalArgumentException("makePlaceholders should not be called for a len <= 0 (len = "
                    + String.valueOf(len) + ")");
        } else {
            // The capacity is exact: len marks plus len - 1 commas. For example, len 4 gives
            // ?,?,?,? in 7 characters.
            StringBuilder sb = new StringBuilder(len * 2 - 1);
            sb.append("?");
            for (int i = 1; i < len; i++) {
                sb.append(",?");
            }
            return sb.toString();
        }
    }
}
