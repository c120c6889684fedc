package com.velraria.bepatient.bepatientdevice.entities;

import com.velraria.bepatient.logger.BPLogger;

import java.util.List;

public class Measure extends Activity {

    // Activity type
    public static final String TYPE = "measure";

    // Tag for the logger
    private static final String TAG = Measure.class.getSimpleName();

    /**
     * Creates a Measure entity
     *
     * @param activityModel        the activity model which contains the device's model information
     * @param device               the device that acquired the measure
     * @param valueList            the list of values acquired by the device
     * @param timestamp            device timestamp
     * @param relayReceiptTimestamp relay receipt timestamp
     */
    public Measure(ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp) {
        // Logging through toString dereferences the model, device and value list, so all three
        // must be non-null when this constructor runs.
        super(TYPE, activityModel, device, valueList, timestamp, relayReceiptTimestamp);
        BPLogger.v(TAG, "Constructor " + toString());
    }

    public Measure(ActivityModel activityModel, Device device, List<Value> valueList, long timestamp, long relayReceiptTimestamp, String activityId, Account account, long sendTimestamp) {
        super(TYPE, activityModel, device, valueList, timestamp, relayReceiptTimestamp, activityId, account, sendTimestamp);
    }

    /**
     * A measure also needs a model. That check runs first, then the base checks run.
     */
    @Override
    public boolean checkActivityConsistency() {
        if (getActivityModel() == null) {
            BPLogger.e(TAG, "Check activity consistency - Fail - no activity model for measure " + toString());
            return false;
        }

        return super.checkActivityConsistency();
    }
}
