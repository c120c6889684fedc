/*
 * Persists activities (measures and events) through the activity content provider and reads back
 * the ones still waiting to be sent for the current account. Saving flattens an Activity into
 * columns, with its values stored as JSON text. Reading rebuilds Measure or Event objects, using
 * the activity-model, device and account maps fetched from the MainService given to init. Updating
 * as sent and deleting both work on lists of activity ids, which are split into chunks of
 * QUERY_LIMIT ids for each IN clause. init must run first, because every method uses the stored
 * MainService and Context.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.bepatientdevice.entities.Activity;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.entities.Event;
import com.velraria.bepatient.bepatientdevice.entities.Measure;
import com.velraria.bepatient.bepatientdevice.entities.Value;
import com.velraria.bepatient.bepatientdevice.provider.ActivityContentProvider;
import com.velraria.bepatient.bepatientdevice.service.AccountService;
import com.velraria.bepatient.bepatientdevice.service.ActivityModelService;
import com.velraria.bepatient.bepatientdevice.service.DeviceService;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manage the access to database to retrieve activities
 */
public class ActivityDAO {
    private static final String TAG = ActivityDAO.class.getSimpleName();

    /**
     * The largest number of ids bound into one IN (...) selection; executeAction cuts longer id
     * lists into chunks of this size.
     */
    private static final int QUERY_LIMIT = 998;
    /**
     * Source of the activity-model, device and account services used to resolve stored ids into
     * objects and to find the current account id.
     */
    private MainService mMainService;
    private Context mContext;

    /**
     * Selects which statement executeAction issues for each chunk of ids.
     */
    private enum Action {
        UPDATE,
        DELETE
    }

    /**
     * Initializes DAO object
     *
     * @param context
     */
    public void init(MainService mainService, Context context) {
        BPLogger.i(TAG, "Initialize ActivityDAO - start");
        mMainService = mainService;
        mContext = context;
        BPLogger.d(TAG, "Initialize ActivityDAO - end");
    }

    /**
     * Saves an activity
     *
     * @param activity
     * @return new row id for the activity inserted into database (-1 if fails)
     */
    public long saveActivity(Activity activity) {

        long newRowId;
        ContentValues activityValues = new ContentValues();
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID, activity.getActivityId());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_TYPE, activity.getActivityType());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_MODEL_ID, activity.getModelId());
        // The device column holds the device model, and buildActivity later uses this same value
        // as the key into the device map.
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_DEVICE_ID, activity.getDevice().getDeviceModel());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_USER_ACCOUNT, activity.getAccount().getAccountId());
        // Values are stored as a JSON array string built by getJsonString. If that conversion
        // fails, the column is written as null.
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_VALUE_LIST, getJsonString(activity.getValueList()));
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_TIMESTAMP, activity.getTimestamp());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_RELAY_RECEIPT_TIMESTAMP, activity.getRelayReceiptTimestamp());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP, activity.getSendTimestamp());

        newRowId = ActivityDatabaseManager.insert(mContext, activityValues);

        if (newRowId == -1) {
            BPLogger.e(TAG, "Activity " + activity.toString() + " not saved on database.");
        } else {
            BPLogger.v(TAG, "Save activity (row " + newRowId  + "): " + activityValues.toString());
        }

        return newRowId;
    }

    /**
     * Builds the ContentProviderOperation correspondent to the insert a given activity
     * @param activity
     * @return ContentProviderOperation correspondent to the insert a given activity.
     */
    public ContentProviderOperation saveEvlariaActivity(Activity activity) {

        ContentValues activityValues = new ContentValues();
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID, activity.getActivityId());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_TYPE, activity.getActivityType());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_MODEL_ID, activity.getModelId());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_DEVICE_ID, activity.getDevice().getDeviceModel());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_USER_ACCOUNT, activity.getAccount().getAccountId());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_VALUE_LIST, getJsonString(activity.getValueList()));
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_TIMESTAMP, activity.getTimestamp());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_RELAY_RECEIPT_TIMESTAMP, activity.getRelayReceiptTimestamp());
        activityValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP, activity.getSendTimestamp());

        // Unlike saveActivity, nothing is written here: the insert is only described, and the
        // caller collects these operations and runs them together through applyBatch.
        return ContentProviderOperation.newInsert(
                    ActivityContentProvider.CONTENT_URI)
                    .withValues(activityValues)
                    .build();

    }

    /**
     * Carries out the contents of operations as a batch.
     * @param operations list of {@link ContentProviderOperation}
     */
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {

        ContentProviderResult[] result = ActivityDatabaseManager.applyBatch(mContext, operations);

        // A null or empty result array is treated as a complete failure of the batch, and the log
        // reports the whole operation count as unsaved.
        if (result == null || result.length == 0){
            BPLogger.e(TAG, "Total " + operations.size() + " activities not saved on database.");
        } else {
            BPLogger.v(TAG, "Activities saved (total " + result.length  + ")");
        }

        return result;
    }

    /**
     * Gets the selection arguments array to get activities to send.
     * @return selection arguments array
     */
    private String[] getActivitiesToSendSelectionArgs(long sentTimestampThreshold){

        // The order must match the two ? marks in getActivitiesToSendSelection: first the current
        // account id, then the send-timestamp threshold.
        return new String[]{
            getUserAccountId(),
            String.valueOf(sentTimestampThreshold)
        };
    }

    /**
     * Gets the total number of activities to send and that are ready to send
     * @param sentTimestampThreshold
     * @return total number of activities to send and that are ready to send
     */
    public int countActivitiesToSend(long sentTimestampThreshold){
        BPLogger.d(TAG, "Retrieve total number of activity to send - start");

        int total = 0;

        // Only the rows matching the selection are counted; no limit applies here, unlike
        // getActivityBatch.
        String selection = getActivitiesToSendSelection();
        String[] selectionArguments = getActivitiesToSendSelectionArgs(sentTimestampThreshold);
        Cursor cursor = ActivityDatabaseManager.query(mContext, ActivityContentProvider.CONTENT_URI, null, selection, selectionArguments, null);

        total = cursor.getCount();
        BPLogger.v(TAG, "Total activities found: " + total);
        cursor.close();
        BPLogger.v(TAG, "Number of activities on DB: " + total);
        return total;
    }

    /**
     * Get a batch of activities to send. The batch size is given by the parameter received activityBatchSize
     * @param activityBatchSize
     * @param timestampThreshold
     * @return a List with a batch of activities (max size: activityBatchSize)
     */
    public List<Activity> getActivityBatch(int activityBatchSize, long timestampThreshold) {
        BPLogger.d(TAG, "Retrieve activity batch - start");

        BPLogger.v(TAG, "Try to retrieve a batch of size " + activityBatchSize);

        List<Activity> activitiesList = null;

        String selection = getActivitiesToSendSelection();
        String[] selectionArguments = getActivitiesToSendSelectionArgs(timestampThreshold);
        String limitBatch = String.valueOf(activityBatchSize);
        // The batch size is passed as a "limit" query parameter. Together with the ascending
        // timestamp sort, this yields the oldest pending activities first, up to activityBatchSize
        // of them.
        Uri queryUri = ActivityContentProvider.CONTENT_URI.buildUpon().appendQueryParameter("limit", limitBatch).build();

        Cursor cursor = ActivityDatabaseManager.query(mContext, queryUri, null, selection, selectionArguments, ActivityDatabase.ActivityEntry.COLUMN_NAME_TIMESTAMP + " ASC");

        BPLogger.v(TAG, "Measures found to build the batch: " + cursor.getCount());

        ActivityModelService activityModelService = mMainService.getActivityModelService();
        DeviceService deviceService = mMainService.getDeviceService();
        AccountService accountService = mMainService.ensureAccountService();
        // The lookup maps are fetched once for the whole batch and shared by every buildActivity
        // call in the loop below.
        HashMap<String, ActivityModel> activityModelMap = activityModelService.getActivityModelMap();
        HashMap<String, Device> deviceMap = deviceService.getDeviceMap();
        HashMap<String, Account> accountMap = accountService.getAccountMap();
        activitiesList = new ArrayList<>();

        while (cursor.moveToNext()) {
            Activity activity = buildActivity(cursor, activityModelMap, deviceMap, accountMap);
            // Rows whose type is neither "measure" nor "event" make buildActivity return null, and
            // that null is added to the list as is.
            activitiesList.add(activity);
        }

        cursor.close();
        BPLogger.d(TAG, "Retrieve activity batch - end - " + activitiesList.size() + " batch's size");
        return activitiesList;
    }

    /**
     * Builds an Activity from a row in the {@link Cursor} received.
     * @param cursor received from activities database.
     * @return Activity built.
     */
    private Activity buildActivity(Cursor cursor, HashMap<String, ActivityModel> activityModelMap, HashMap<String, Device> deviceMap, HashMap<String, Account> accountMap) {

        BPLogger.v(TAG, "Build activity - start");

        Activity activity = null;

        String activityId = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID));
        String activityType = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_TYPE));
        String activityModelId = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_MODEL_ID));
        String deviceId = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_DEVICE_ID));
        String userAccountId = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_USER_ACCOUNT));
        String valueListJSON = cursor.getString(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_VALUE_LIST));
        long timestampActivity = cursor.getLong(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_TIMESTAMP));
        long relayReceiptTimestamp = cursor.getLong(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_RELAY_RECEIPT_TIMESTAMP));
        long sendTimestamp = cursor.getLong(cursor.getColumnIndex(ActivityDatabase.ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP));

        // HashMap.get returns null for an id missing from a map, so the built activity can carry a
        // null model, device or account.
        ActivityModel activityModel = activityModelMap.get(activityModelId);
        Device device = deviceMap.get(deviceId);
        Account account = accountMap.get(userAccountId);

        // activityType must be non-null, because equals is called on it. Only the two literal
        // types produce an object.
        if(activityType.equals("measure")){
            activity = new Measure(activityModel, device, getValues(valueListJSON), timestampActivity, relayReceiptTimestamp, activityId, account, sendTimestamp);
        } else if (activityType.equals("event")){
            activity = new Event(activityModel, device, getValues(valueListJSON), timestampActivity, relayReceiptTimestamp, activityId, account, sendTimestamp);
        }

        BPLogger.v(TAG, "Build activity - end");

        return activity;
    }

    /**
     * Builds a value list from the received JSONArray.
     * @param jsonValueList JSONArray with the value list
     * @return list of values in the JSONArray
     */
    private List<Value> getValues(String jsonValueList) {
        List<Value> valueList = new ArrayList<>();
        JSONArray jsonArray;
        JSONObject valueJSON;
        Value value;

        String key;
        double valueNumber;
        String unit;

        try{
            // Each element must be an object with "key" and "value"; "unit" is optional and is
            // read back as null when absent. getString also returns numbers as text, which
            // parseDouble then converts. A JSONException stops the loop, and the values parsed up
            // to that point are returned.
            jsonArray = new JSONArray(jsonValueList);
            BPLogger.v(TAG, "Get values: " + jsonArray.toString());
            for(int i = 0; i < jsonArray.length(); ++i){
                valueJSON = jsonArray.getJSONObject(i);
                key = valueJSON.getString("key");
                valueNumber = Double.parseDouble(valueJSON.getString("value"));
                unit = valueJSON.optString("unit", null);
                value = new Value(key, valueNumber, unit);
                valueList.add(value);
            }
        }catch(JSONException jsonException){
            jsonException.printStackTrace();
        }

        return valueList;
    }

    /**
     * Updates the received activities as sent in the DB.
     *
     *  @param timestamp
     */
    public void updateActivities(List<String> activityIds, long timestamp){
        BPLogger.i(TAG, "Update activities - start");

        // An empty list returns early before any statement is built.
        if (activityIds.size() == 0){
            BPLogger.d(TAG, "Update activities - end - no activities to update");
            return;
        }

        int rows = executeAction(Action.UPDATE, activityIds, timestamp);

        BPLogger.d(TAG, "Update activities - end - " + rows + " activities updated");
    }

    /**
     * Updates, as sent, activities with indexes from startPosition to endPosition in the DB.
     * @param ids
     * @param startPosition
     * @param endPosition
     * @param timestamp
     * @return total rows affected
     */
    private int updateActivities(List<String> ids, int numArgs, int startPosition, int endPosition, long timestamp){
        // numArgs must equal endPosition - startPosition so that the number of placeholders
        // matches the number of ids taken from the sublist.
        String selection = ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID + " IN (" + makePlaceholders(numArgs) + ")";
        String[] selectionArgs =  ids.subList(startPosition, endPosition).toArray(new String[numArgs]);
        ContentValues contentValues = new ContentValues();
        // Only sendTimestamp is changed. That lifts the row out of the pending selection for any
        // threshold at or below this timestamp.
        contentValues.put(ActivityDatabase.ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP, timestamp);
        return ActivityDatabaseManager.update(mContext, contentValues, selection, selectionArgs);
    }

    /**
     * Removes activities by id.
     *
     * @param activityIds    list of ids (String) of activities to be removed
     * @return rows affected
     */
    public int removeActivities(List<String> activityIds) {
        BPLogger.i(TAG, "Remove activities - start");

        // An empty list returns 0 without touching the database. executeAction would also do
        // nothing for it.
        if (activityIds.size() == 0){
            BPLogger.d(TAG, "Remove activities - end - no activities to delete");
            return 0;
        }

        // The timestamp argument is only used by updates, so 0 here has no effect on the delete.
        int rows = executeAction(Action.DELETE, activityIds, 0);

        BPLogger.d(TAG, "Remove activities - end - " + rows + " activities deleted");

        return rows;
    }

    /**
     * Removes from the DB activities with indexes from startPosition to endPosition from the list ids.
     * @param ids
     * @param startPosition
     * @param endPosition
     * @return total of affected rows.
     */
    private int removeActivities(List<String> ids, int numArgs, int startPosition, int endPosition){
        String selection = ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID + " IN (" + makePlaceholders(numArgs) + ")";
        // The ids in the chosen range are bound in order to the numArgs placeholders of the IN
        // clause.
        String[] selectionArgs =  ids.subList(startPosition, endPosition).toArray(new String[numArgs]);
        return ActivityDatabaseManager.delete(mContext, ActivityContentProvider.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Executes update or delete operations 998 activities at a time.
     * @param action
     * @param activityIds
     * @return rows affected
     */
    private int executeAction(Action action, List<String> activityIds, long timestamp){
        int totalElems = activityIds.size();
        // Worked example for 2500 ids: numDivisions is 2, so the loop covers [0,998) and
        // [998,1996). The remainder 2500 % 998 = 504 covers [1996,2500). The affected-row counts
        // of all three statements are summed.
        int numDivisions = totalElems / QUERY_LIMIT;
        int startPosition = 0;
        int endPosition;
        int rows = 0;

        for (int i = 0; i < numDivisions; ++i){
            endPosition = ((i + 1) * QUERY_LIMIT);

            rows += Action.DELETE.equals(action) ? removeActivities(activityIds, QUERY_LIMIT, startPosition, endPosition) : updateActivities(activityIds,QUERY_LIMIT, startPosition, endPosition, timestamp);
            startPosition = endPosition;
        }

        int lastPartNumArgs = totalElems % QUERY_LIMIT;
        // The remainder check keeps makePlaceholders from ever receiving 0, for example when the
        // list size is an exact multiple of 998.
        if (lastPartNumArgs > 0){
            rows += Action.DELETE.equals(action) ? removeActivities(activityIds, lastPartNumArgs, startPosition, totalElems) : updateActivities(activityIds, lastPartNumArgs, startPosition, totalElems, timestamp);
        }

        return rows;
    }

    /**
     * Creates a ? placeholders sequence for the selection condition in a sql query.
     * @return a string with the form "?,?,?, ...,?" with len tokens ?. Use like this: WHERE id IN (?,?,?,...,?)
     * @param len
     */
    private String makePlaceholders(int len) {
        if (len < 1) {
            throw new IllegalArgumentException("makePlaceholders should not be called for a len <= 0 (len = " + String.valueOf(len) + ")");
        } else {
            // For len 3 this builds "?,?,?": the first "?" is appended, then ",?" twice, which
            // gives 2*3-1 = 5 characters, the capacity reserved here.
            StringBuilder placeholders = new StringBuilder(len * 2 - 1);
            placeholders.append("?");
            for (int i = 1; i < len; i++) {
                placeholders.append(",?");
            }
            return placeholders.toString();
        }
    }

    private  String getUserAccountId(){
        // The current account is the one AccountService reports as last used. Its id is bound as
        // the first selection argument for pending activities.
        return mMainService.ensureAccountService().getLastAccount().getAccountId();
    }

    /**
     * Build a JSONObject string for a List of Value.
     * @param valueList to build the JSonarray.
     * @return the String JSONArray created from the given list
     */
    private  String getJsonString(List<Value> valueList) {
        BPLogger.v(TAG, "Creating a string from a JSonArray composed of values");
        JSONObject valueJSON;
        JSONArray jsonArray = new JSONArray();

        try {
            for (Value value : valueList) {
                valueJSON = new JSONObject();
                // A null unit leaves the "unit" key out of the object, and getValues reads a
                // missing unit back as null. A non-finite value makes put throw, so the whole list
                // becomes null.
                valueJSON.put("value", value.getValue());
                valueJSON.put("unit", value.getUnit());
                valueJSON.put("key", value.getKey());
                jsonArray.put(valueJSON);
            }
        } catch (JSONException exception) {
            BPLogger.logException(exception);
            return null;
        }

        return jsonArray.toString();
    }

    /**
     * Gets the activity given the activityId
     * @param activityId
     * @return an activity or null if there is no activity for the given activityId
     */
    public Activity getActivity(String activityId){
        BPLogger.v(TAG, "Get activity for given id " + activityId);

        Activity activity = null;

        // LIKE is used rather than =, so % and _ inside the id act as wildcards and ASCII letters
        // match case-insensitively.
        String selection = ActivityDatabase.ActivityEntry.COLUMN_NAME_ACTIVITY_ID + " LIKE ?";
        String[] selectionArgs = { activityId };
        Cursor cursor = ActivityDatabaseManager.query(mContext, ActivityContentProvider.CONTENT_URI, null, selection, selectionArgs, null);

        // When several rows match, only a warning is logged and the first row is the one built
        // below.
        if (cursor.getCount() > 1){
            BPLogger.w(TAG, "More than 1 entry for activityId " + activityId);
        }

        ActivityModelService activityModelService = mMainService.getActivityModelService();
        DeviceService deviceService = mMainService.getDeviceService();
        AccountService accountService = mMainService.ensureAccountService();

        // The maps are fetched only when a row exists; with no match the method returns null.
        if (cursor.moveToNext()) {
            HashMap<String, ActivityModel> activityModelMap = activityModelService.getActivityModelMap();
            HashMap<String, Device> deviceMap = deviceService.getDeviceMap();
            HashMap<String, Account> accountMap = accountService.getAccountMap();
            activity = buildActivity(cursor, activityModelMap, deviceMap, accountMap);
        }

        cursor.close();

        return activity;
    }

    private String getActivitiesToSendSelection(){
        // The resulting condition is userAccount = ? AND sendTimestamp < ?, so pending means
        // belonging to the current account with a send timestamp below the threshold. For example,
        // with threshold 1000, rows with sendTimestamp 0 or 999 match and a row with 1000 does
        // not.
        return ActivityDatabase.ActivityEntry.COLUMN_NAME_USER_ACCOUNT + " =? AND " + ActivityDatabase.ActivityEntry.COLUMN_NAME_SEND_TIMESTAMP + " <?";
    }

}
