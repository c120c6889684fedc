/*
 * Abstract base for a recorded activity: it holds the acquisition data of one device reading
 * (type, model, device, values, timestamps) plus the server-side id, account and send time. The
 * constructors push every argument through the public setters. checkActivityConsistency is the
 * validation step, and buildActivityJson turns an activity into the flat JSON object used for
 * transmission. The subclasses in this package only fix the type string and narrow getModelId or
 * the consistency check.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import androidx.annotation.NonNull;

import com.velraria.bepatient.logger.BPLogger;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing an activity
 */
abstract public class Activity {
    // Tag for the logger
    private static final String TAG = Activity.class.getSimpleName();
    // Type of activity
    private String activityType;
    // Activity model
    private ActivityModel activityModel;
    // Device which performed the acquisition
    private Device device;
    // Collection of acquired data
    private List<Value> valueList;
    // Device timestamp
    private long timestamp;
    // Relay receipt timestamp
    private long relayReceiptTimestamp;
    // Activity id
    private String activityId;
    // Activity account
    private Account account;
    // Send timestamp
    private long sendTimestamp;

    /**
     * Full constructor, used when every field is known, such as when an activity is rebuilt with
     * its id, account and send time.
     */
    public Activity(String activityType, ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp, String activityId, Account account, long sendTimestamp) {
        setActivityType(activityType);
        setActivityModel(activityModel);
        setDevice(device);
        setValueList(valueList);
        setTimestamp(timestamp);
        setRelayReceiptTimestamp(relayReceiptTimestamp);
        setActivityId(activityId);
        setAccount(account);
        setSendTimestamp(sendTimestamp);
    }

    /**
     * Short constructor for a freshly acquired activity. The activity id and account start as null
     * and the send timestamp as 0. Android's JSONObject.put drops a key whose value is null, so
     * buildActivityJson leaves out activity_id until setActivityId is called.
     */
    public Activity(String activityType, ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp) {
        this(activityType, activityModel, device, valueList, timestamp, relayReceiptTimestamp, null, null, 0);
    }

    @NonNull
    @Override
    public String toString() {
        // Dereferences the device and the value list, so both must be non-null. The model id comes
        // from getModelId, so any subclass override of it shows up here too.
        return String.format(Locale.getDefault(), "Activity(%s, %s, %s, valueList(%d), %d, %d)",
                getActivityType(), getModelId(),
                getDevice().getDeviceModel(), getValueList().size(), getTimestamp(),
                getRelayReceiptTimestamp());
    }

    /**
     * The model id is the model's abspath. With the base implementation the activity model must be
     * non-null.
     */
    public String getModelId() {
        return getActivityModel().getModelAbspath();
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which is logged and reported as
     * false. A zero timestamp counts as missing. For example, timestamp 0 fails even when the
     * relay receipt timestamp is set. The activity model is not checked here.
     */
    public boolean checkActivityConsistency() {
        if (getActivityType() == null) {
            BPLogger.e(TAG, "Check activity consistency - Fail - no activity type");
            return false;
        }

        if (getDevice() == null) {
            BPLogger.e(TAG, "Check activity consistency - Fail - no device");
            return false;
        }

        List<Value> valueList = getValueList();
        if (valueList == null || valueList.isEmpty()) {
            BPLogger.e(TAG, "Check activity consistency - Fail - no value list (null or empty)");
            return false;
        }

        if (getTimestamp() == 0) {
            BPLogger.e(TAG, "Check activity consistency - Fail - timestamp = 0");
            return false;
        }

        if (getRelayReceiptTimestamp() == 0) {
            BPLogger.e(TAG, "Check activity consistency - Fail - relay receipt timestamp = 0");
            return false;
        }

        return true;
    }

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public ActivityModel getActivityModel() {
        return this.activityModel;
    }

    public void setActivityModel(ActivityModel activityModel) {
        this.activityModel = activityModel;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Account getAccount() {
        return this.account;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public List<Value> getValueList() {
        return valueList;
    }

    public void setValueList(List<Value> valueList) {
        this.valueList = valueList;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getRelayReceiptTimestamp() {
        return relayReceiptTimestamp;
    }

    public void setRelayReceiptTimestamp(long relayReceiptTimestamp) {
        this.relayReceiptTimestamp = relayReceiptTimestamp;
    }

    public long getSendTimestamp() {
        return sendTimestamp;
    }

    public void setSendTimestamp(long sendTimestamp) {
        this.sendTimestamp= sendTimestamp;
    }

    /**
     * Serializes one activity into a single object whose "values" entry maps each Value key to its
     * value and unit. The device and value list must be non-null. On a JSONException the error is
     * logged and null is returned, so callers must check for null.
     */
    public static JSONObject buildActivityJson(Activity activity) {
        BPLogger.v(TAG, "Build JSON for activity - start");
        JSONObject mainObj = new JSONObject();
        try {
            mainObj.put("activity_model_id", activity.getModelId());
            mainObj.put("activity_id", activity.getActivityId());
            mainObj.put("type", activity.getActivityType());
            mainObj.put("timestamp", activity.getTimestamp());
            mainObj.put("device", activity.getDevice().getDeviceModel());
            mainObj.put("relay_receipt_timestamp", activity.getRelayReceiptTimestamp());
            mainObj.put("send_timestamp", activity.getSendTimestamp());

            JSONObject valueObj = new JSONObject();
            // The values are iterated in list order, which matters when keys repeat, as noted
            // below.
            for (Value value : activity.getValueList()) {
                JSONObject keyObj = new JSONObject();
                keyObj.put("value", value.getValue());
                keyObj.put("unit", value.getUnit());

                // JSONObject.put replaces an existing key. If two Values share the key "x", only
                // the later one's value and unit survive.
                valueObj.put(value.getKey(), keyObj);
            }
            mainObj.put("values", valueObj);
            BPLogger.v(TAG, "Activity " + activity.toString() + " give following JSON:\n" + mainObj.toString());
        } catch (JSONException ex) {
            BPLogger.logException(ex);
            return null;
        }
        BPLogger.v(TAG, "Build JSON for activity - end");
        return mainObj;
    }
}
