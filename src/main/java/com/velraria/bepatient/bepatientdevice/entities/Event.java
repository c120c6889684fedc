package com.velraria.bepatient.bepatientdevice.entities;

import com.velraria.bepatient.logger.BPLogger;

import java.util.List;

public class Event extends Activity {

    // Activity type
    public static final String TYPE = "event";

    // Tag for the logger
    private static final String TAG = Event.class.getSimpleName();

    /**
     * Creates an Event entity
     *
     * @param activityModel           the activity model which describes the event
     * @param device                  the involved device
     * @param valueList               the collection of monitored data
     * @param timestamp               the device timestamp
     * @param relayReceiptTimestamp   the relay receipt timestamp
     */
    public Event(ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp) {
        // Logging through toString needs a non-null device and value list here. The model may be
        // null because getModelId handles it.
        super(TYPE, activityModel, device, valueList, timestamp, relayReceiptTimestamp);
        BPLogger.v(TAG, "Constructor " + toString());
    }

    /**
     * Full form, which also takes the id, account and send timestamp. Unlike the shorter form, it
     * does not log.
     */
    public Event(ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp, String activityId, Account account, long sendTimestamp) {
        super(TYPE, activityModel, device, valueList, timestamp, relayReceiptTimestamp, activityId, account, sendTimestamp);
    }

    /**
     * An event may have no model. Returning "" lets toString and buildActivityJson run, with
     * "activity_model_id" set to "".
     */
    @Override
    public String getModelId() {
        if (getActivityModel() == null) {
            return "";
        }

        return super.getModelId();
    }

}
