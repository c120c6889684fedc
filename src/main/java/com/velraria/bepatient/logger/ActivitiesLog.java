/*
 * Collects, in static fields, the figures of one pass of data handling and turns them into a
 * single text report. It tracks counts of raw data, saved, sent and removed activities and
 * batches, the start and stop times of each phase, the total body bytes sent, and timing reports
 * that are appended as they arrive. Callers feed values through the increment, set, add and update
 * methods, call saveLog to format the text and store it in the default shared preferences, and
 * call resetCounters to begin a new pass. All state belongs to the class, so every caller in the
 * process reads and writes the same figures.
 */
package com.velraria.bepatient.logger;

import android.content.Context;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivitiesLog
{
    private static final String TAG = ActivitiesLog.class.getSimpleName();
    /**
     * Preference key for the report. saveLog writes it, getLog reads it and removeSavedLog deletes
     * it, so all three must use this same key.
     */
    private static final String PREFS_DATA_LOG = "data_log";
    
    /**
     * Counters change only through the increment methods and go back to zero in resetCounters; the
     * three batch counters are also cleared by resetBatches.
     */
    private static int mRawDataReceived;
    private static int mRawDataNotValid;
    private static int mActivitiesSavedOnDB;
    private static int mActivitiesSentOnPlatform;
    private static int mActivitiesSentFromPlatform;
    private static int mActivitiesRemovedFromDB;
    private static int mBatchSent;
    private static int mBatchSuccess;
    private static int mBatchFailure;
    
    /**
     * Epoch-millisecond values stored as given by the setters and printed through elaborateDate.
     * An unset value stays 0 and prints as the epoch instant in the local time zone.
     */
    private static long mStartConnectionTimestamp;
    private static long mStopConnectionTimestamp;
    private static long mStartSyncTimestamp;
    private static long mStopSyncTimestamp;
    private static long mStartSendDataTimestamp;
    private static long mStopSendDataTimestamp;
    private static long mStartElaborateDataTimestamp;
    private static long mStopElaborateDataTimestamp;
    private static long mStartOperations;
    private static long mStopOperations;
    /**
     * Running total kept by updateBodyBytesSent, which adds to it rather than replacing it.
     */
    private static long mBodyBytesSent;
    
    private static int mNullActivities;
    
    /**
     * Returns every field, including both appended report strings, to its starting value, so the
     * next saveLog shows only what was recorded afterwards. The report already stored in
     * preferences is left as it is.
     */
    public static void resetCounters()
    {
        mRawDataReceived = 0;
        mRawDataNotValid = 0;
        mActivitiesSavedOnDB = 0;
        mActivitiesSentOnPlatform = 0;
        mActivitiesSentFromPlatform = 0;
        mActivitiesRemovedFromDB = 0;
        mBatchSent = 0;
        mBatchSuccess = 0;
        mBatchFailure = 0;
        // Reset timestamps
        mStartConnectionTimestamp = 0;
        mStopConnectionTimestamp = 0;
        mStartSyncTimestamp = 0;
        mStopSyncTimestamp = 0;
        mStartSendDataTimestamp = 0;
        mStopSendDataTimestamp = 0;
        mStartElaborateDataTimestamp = 0;
        mStopElaborateDataTimestamp = 0;
        // This clearing is needed because addBackgroundReport and addShineReport only ever append;
        // without it, reports from earlier passes would pile up in the text.
        mElaborateDataMessage = "";
        mStartOperations = 0;
        mStopOperations = 0;
        // Reset NULL activities
        mNullActivities = 0;
        mElaborateEvlariaMessage = "";
        // Reset body sent
        mBodyBytesSent = 0;
    }

    /**
     * Clears only the three batch counters and leaves all other figures and report text alone.
     * Since addBackgroundReport numbers batches from mBatchSent, the numbering starts again at 1
     * after this call.
     */
    public static void resetBatches()
    {
        mBatchFailure = 0;
        mBatchSuccess = 0;
        mBatchSent = 0;
    }
    
    private static String createActivitiesLog()
    {
        // The header time comes from Date.toString, so its format differs from the millisecond
        // format that elaborateDate uses for the phase times.
        String timestamp = Calendar.getInstance(Locale.getDefault())
                                   .getTime()
                                   .toString();
        int rawDataReceived = getRawDataReceived();
        int rawDataNotValid = getRawDataNotValid();
        int savedOnDb = getActivitiesSavedOnDB();
        int activitiesSent = getActivitiesSentOnPlatform();
        int activitiesSentFromPlatform = getActivitiesSentFromPlatform();
        int activitiesRemoved = getActivitiesRemovedFromDB();
        int batchSent = getBatchSent();
        int batchSuccess = getBatchSuccess();
        int batchFailure = getBatchFailure();

        // Prints one labelled line per counter, in the same fixed order as the arguments; the
        // arguments must stay aligned with the %d slots.
        return String.format(Locale.getDefault(),
                "%s\n" +
                        "Raw data received = %d\n" +
                        "Inconsistent raw data = %d\n" +
                        "Activities saved on DB = %d\n" +
                        "Activities sent ON platform = %d\n" +
                        "Activities sent FROM platform = %d\n" +
                        "Activities removed from DB = %d\n" +
                        "Batch sent = %d\n" +
                        "Batch sent with success = %d\n" +
                        "Batch transmission failed = %d",
                timestamp,
                rawDataReceived,
                rawDataNotValid,
                savedOnDb,
                activitiesSent,
                activitiesSentFromPlatform,
                activitiesRemoved,
                batchSent,
                batchSuccess,
                batchFailure);
    }

    private static String createTimestampsLog()
    {
        // The last two %s slots take the appended background and raw-elaboration reports; after a
        // reset both are empty, so they print as blank lines.
        return String.format(Locale.getDefault(),
                "\nTimestamps:\n" +
                        "Start connection to device = %s\n" +
                        "Stop connection to device = %s\n" +
                        "Start syncing data = %s\n" +
                        "Stop syncing data = %s\n" +
                        "Start elaborating data = %s\n" +
                        "Stop elaborating data = %s\n" +
                        "Start sending data to platform = %s\n" +
                        "Stop sending data to platform = %s\n" +
                        "%s\n" +
                        "%s",
                elaborateDate(mStartConnectionTimestamp),
                elaborateDate(mStopConnectionTimestamp),
                elaborateDate(mStartSyncTimestamp),
                elaborateDate(mStopSyncTimestamp),
                elaborateDate(mStartElaborateDataTimestamp),
                elaborateDate(mStopElaborateDataTimestamp),
                elaborateDate(mStartSendDataTimestamp),
                elaborateDate(mStopSendDataTimestamp),
                mElaborateDataMessage,
                mElaborateEvlariaMessage);
    }

    private static String createBytesSentMessage()
    {
        return "\nTotal bytes of body sent: " + mBodyBytesSent;
    }
    
    /**
     * Builds the three sections and joins them with newlines. It logs the result through BPLogger,
     * so BPLogger.initInstance must already have run, and then stores the text.
     */
    public static void saveLog(Context context)
    {
        String activitiesLog = createActivitiesLog();
        String timestampsLog = createTimestampsLog();
        String totalBytesSent = createBytesSentMessage();
        String dataLog = activitiesLog + "\n" + timestampsLog + "\n" + totalBytesSent;

        BPLogger.i(TAG, "Saving new log.\n" + dataLog);

        // Replaces any report saved earlier under the same key; apply commits the change
        // asynchronously, so the method returns before the write finishes.
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().putString(PREFS_DATA_LOG, dataLog).apply();
    }

    public static String getLog(Context context)
    {
        // Returns null when no report has been saved or after removeSavedLog.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString(PREFS_DATA_LOG, null);
    }

    public static void removeSavedLog(Context context)
    {
        PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().remove(PREFS_DATA_LOG).apply();
    }

    /**
     * Timing text for batch preparation. It grows with each addBackgroundReport call and is
     * emptied only by resetCounters.
     */
    private static String mElaborateDataMessage = "";

    public static void addBackgroundReport(long startTime, long getActivityBatchTime,
                                  long updateActivitiesTime, long getActivitiesArrayTime,
                                  long expandBatchTime, long sendActivityBatchTime)
    {
        // The batch is labelled mBatchSent + 1: after two incrementBatchSent calls the block reads
        // "N.: 3", so the label matches the upcoming batch only if this runs before
        // incrementBatchSent for it.
        String report = "\nTime passed for preparing batches N.: " + (mBatchSent + 1) +
                        "\nStart time = " + elaborateDate(startTime) +
                        "\ngetActivityBatch() terminated = " + elaborateDate(getActivityBatchTime) +
                        "\nupdateActivities() terminated = " + elaborateDate(updateActivitiesTime) +
                        "\ngetActivitiesArray() terminated = " + elaborateDate(getActivitiesArrayTime) +
                        "\nexpendBatch() terminated = " + elaborateDate(expandBatchTime) +
                        "\nsendActivityBatch() started = " + elaborateDate(sendActivityBatchTime);
        
        mElaborateDataMessage = mElaborateDataMessage.concat(report);
    }

    private static String mElaborateEvlariaMessage = "";
    
    /**
     * Reads the current operation times and the null-activity count, so it should run after
     * setStartOperations, setStopOperations and the addNullActivity calls. Each call appends a new
     * block and never replaces an earlier one.
     */
    public static void addShineReport()
    {
        String report = "\nTime passed for elaborating raw activities:" +
                        "\nStart operations = " + elaborateDate(mStartOperations) +
                        "\nStop operations = " + elaborateDate(mStopOperations) +
                        "\nNumbers of NULL activities = " + mNullActivities;
        
        mElaborateEvlariaMessage = mElaborateEvlariaMessage.concat(report);
    }
    
    /**
     * Creates a new formatter on each call, so no instance is shared between callers. For example,
     * 0 in a UTC zone formats as "1970-01-01 00:00:00.000".
     */
    private static String elaborateDate(long timestamp)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
        return sdf.format(new Date(timestamp));
    }
    
    // Statistics
    public static void incrementRawDataReceived()
    {
        mRawDataReceived++;
    }

    public static void incrementRawDataNotValid()
    {
        mRawDataNotValid++;
    }

    /**
     * The activity counters add the given amount, while the raw-data, null and batch counters step
     * by one.
     */
    public static void incrementActivitiesSaved(int saved)
    {
        mActivitiesSavedOnDB += saved;
    }
    
    public static void incrementActivitiesSent(int count)
    {
        mActivitiesSentOnPlatform += count;
    }

    public static void incrementActivitiesSentFromPlatform(int count)
    {
        mActivitiesSentFromPlatform += count;
    }
    
    public static void incrementActivitiesRemoved(int removed)
    {
        mActivitiesRemovedFromDB += removed;
    }
    
    public static void addNullActivity()
    {
        mNullActivities++;
    }

    public static void incrementBatchSent()
    {
        mBatchSent++;
    }

    public static void incrementBatchSuccess()
    {
        mBatchSuccess++;
    }

    public static void incrementBatchFailure()
    {
        mBatchFailure++;
    }

    /**
     * The batch getters are public; the other getters are private and serve only
     * createActivitiesLog.
     */
    public static int getBatchSent()
    {
        return mBatchSent;
    }

    public static int getBatchSuccess()
    {
        return mBatchSuccess;
    }

    public static int getBatchFailure()
    {
        return mBatchFailure;
    }

    private static int getRawDataReceived()
    {
        return mRawDataReceived;
    }

    private static int getRawDataNotValid()
    {
        return mRawDataNotValid;
    }

    private static int getActivitiesSavedOnDB()
    {
        return mActivitiesSavedOnDB;
    }

    private static int getActivitiesSentOnPlatform()
    {
        return mActivitiesSentOnPlatform;
    }

    private static int getActivitiesSentFromPlatform()
    {
        return mActivitiesSentFromPlatform;
    }

    private static int getActivitiesRemovedFromDB()
    {
        return mActivitiesRemovedFromDB;
    }
    
    // Timestamps
    public static void setStartConnectionTimestamp(long startConnectionTimestamp)
    {
        mStartConnectionTimestamp = startConnectionTimestamp;
    }

    public static void setStopConnectionTimestamp(long stopConnectionTimestamp)
    {
        mStopConnectionTimestamp = stopConnectionTimestamp;
    }

    public static void setStartSyncTimestamp(long startSyncTimestamp)
    {
        mStartSyncTimestamp = startSyncTimestamp;
    }

    public static void setStopSyncTimestamp(long stopSyncTimestamp)
    {
        mStopSyncTimestamp = stopSyncTimestamp;
    }

    public static void setStartElaborateDataTimestamp(long startElaborateDataTimestamp)
    {
        mStartElaborateDataTimestamp = startElaborateDataTimestamp;
    }

    public static void setStopElaborateDataTimestamp(long stopElaborateDataTimestamp)
    {
        mStopElaborateDataTimestamp = stopElaborateDataTimestamp;
    }

    public static void setStartSendDataTimestamp(long startSendDataTimestamp)
    {
        mStartSendDataTimestamp = startSendDataTimestamp;
    }

    public static void setStopSendDataTimestamp(long stopSendDataTimestamp)
    {
        mStopSendDataTimestamp = stopSendDataTimestamp;
    }

    public static void setStartOperations(long startOperations)
    {
        mStartOperations = startOperations;
    }
    
    public static void setStopOperations(long stopOperations)
    {
        mStopOperations = stopOperations;
    }

    public static void updateBodyBytesSent(long bytesSent)
    {
        mBodyBytesSent += bytesSent;
    }
}
