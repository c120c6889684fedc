/*
 * Saves incoming activities to a local database and uploads them to the platform in batches on a
 * repeating timer. Before saving, each activity gets the last account and a SHA-1 ID built from
 * its fields. A routine posted on a dedicated HandlerThread counts activities against a cutoff
 * timestamp. If there are any, it starts an AsyncTask that reads one batch, stamps it as sent,
 * builds the JSON and hands it to RestActivity. The success and failure handlers call
 * sendNextBatch on the shared callback, which starts another task or ends the run;
 * endActivityRoutine then schedules the next routine, doubling the timer after a run with batch
 * failures.
 */
package com.velraria.bepatient.bepatientdevice.service;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.velraria.bepatient.bepatientdevice.database.ActivityDAO;
import com.velraria.bepatient.bepatientdevice.entities.Activity;
import com.velraria.bepatient.bepatientdevice.entities.Value;
import com.velraria.bepatient.bepatientdevice.rest.RestActivity;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityService {

    private final static String TAG = "ActivityService";

    private MainService mMainService;
    private RestActivity mRestActivity;
    private ActivityDAO mActivityDAO;
    /**
     * Delay in milliseconds before the next routine. It starts at 300000; endActivityRoutine
     * doubles it after a run with batch failures (300000, 600000, 1200000 and so on) and puts it
     * back to 300000 after a run without any. Half of it also sets the cutoff in
     * runActivityRoutine.
     */
    private long ROUTINE_TIMER = 5 * 60000;
    /**
     * Set at the start of each routine and cleared only by endActivityRoutine. Both the routine
     * and sendActivitiesNow check it, so a second run cannot start while batches of the current
     * one are still in flight.
     */
    private boolean activityRoutineIsRunning = false;
    /**
     * Set when an immediate send arrives during a routine; the next finished routine clears it,
     * leaves ROUTINE_TIMER unchanged and runs again at once.
     */
    private boolean repeatActivityRoutine = false;

    /**
     * Created on the first runActivityRoutine call. Every routine is posted on it, and
     * sendActivitiesNow clears its pending posts.
     */
    private Handler routineHandler;

    /**
     * This callback contains all useful information connected to a single try to send activities to platform.
     */
    private final ActivityCallback _activityCallback = new ActivityCallback() {

        // Activities still to send in the current run. It is set from the routine's count and
        // lowered as batches are built; zero ends the run at the next sendNextBatch.
        int totalActivities = 0;
        // Cutoff computed by the routine; each batch of the run reads its activities with this
        // same value.
        long timestamp = 0;

        /**
         * Reduce total_activities by the number of activities sent, never going below zero.
         * @param total_activities number of activities sent.
         */
        @Override
        public void updateTotalActivities(int total_activities) {
            // With 120 left and a batch of 100, this gives 20. A further batch of 100 would give
            // -80, raised to 0, so the next sendNextBatch closes the run.
            totalActivities -= total_activities;
            totalActivities = Math.max(0, totalActivities);

            BPLogger.v(TAG, "Updating total activities to send: " + totalActivities);
        }

        /**
         * Set total activities received from routine.
         * @param total_activities activities to be sent.
         */
        @Override
        public void setTotalActivities(int total_activities) {
            totalActivities = total_activities;
        }

        @Override
        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        @Override
        public long getTimestamp() {
            return this.timestamp;
        }

        // Runs after every batch reply and after an empty batch. While activities remain it starts
        // another SendActivitiesTask; otherwise it records the run's outcome, saves the
        // ActivitiesLog and ends the routine, which schedules the next one.
        @Override
        public void sendNextBatch() {

            BPLogger.i(TAG, "Send next batch - start");

            if (totalActivities > 0) {
                BPLogger.d(TAG, "Send next batch - activities to be sent: " + totalActivities);
                try {
                    sendActivities(this);
                }
                catch (Exception sendException) {
                    // The run is ended before rethrowing so the next routine is still scheduled.
                    endActivityRoutine();
                    throw sendException;
                }
            }
            else {
                // The order matters: endActivityRoutine calls ActivitiesLog.resetBatches, so
                // inspectSentBatch must compare the batch counts before that.
                inspectSentBatch();
                ActivitiesLog.saveLog(mMainService);
                endActivityRoutine();
            }

            BPLogger.d(TAG, "Send next batch - end");
        }
    };

    /**
     * The first routine is posted ROUTINE_TIMER (300000 ms) after init, unless sendActivitiesNow
     * replaces it sooner.
     */
    public void init(MainService mainService) {

        BPLogger.i(TAG, "Initialize ActivityService - start");
        mRestActivity = new RestActivity();
        mRestActivity.init(this, mainService);

        mActivityDAO = new ActivityDAO();
        mActivityDAO.init(mainService, mainService.getApplicationContext());

        mMainService = mainService;

        BPLogger.i(TAG, "Launch activity routine with a " + ROUTINE_TIMER/1000 + " seconds timer");
        scheduleActivityRoutine(ROUTINE_TIMER);

        BPLogger.d(TAG, "Initialize ActivityService - end");
    }

    /**
     * Each run that gets past the running check ends in endActivityRoutine, and that call posts
     * the next run. The end comes either in the finally block here, when nothing is sent, or later
     * through sendNextBatch.
     */
    private void runActivityRoutine(long time_millis) {

        final Runnable activityRoutine = new Runnable() {

            @Override
            public void run() {

                BPLogger.d(TAG, "Activity routine - start");

                // This return comes before the try, so the finally block does not call
                // endActivityRoutine; the run in progress reschedules when it ends.
                if (activityRoutineIsRunning) {
                    BPLogger.d(TAG, "A routine is already running");
                    return;
                }
                activityRoutineIsRunning = true;
                // Becomes true only after the task has been started, and the finally block then
                // leaves the run open. If sendActivities throws, it stays false and the run is
                // ended here.
                boolean sending = false;
                try {

                    // Without connectivity nothing is counted, and the finally block ends the run
                    // and schedules the next one.
                    if (mMainService.getRestManager().checkInternetConnectivity()) {

                        // With the default timer of 300000 ms and the current time at T, the
                        // cutoff is T - 150000. It is stored in the callback so every batch of
                        // this run uses it.
                        long timestamp = System.currentTimeMillis() - (ROUTINE_TIMER / 2);
                        int activitiesCount = mActivityDAO.countActivitiesToSend(timestamp);

                        if (activitiesCount > 0) {
                            BPLogger.i(TAG, "Activities ready to be sent (" + activitiesCount + " activities)");
                            //routine di progressi
                            mMainService.notifyProgressMaxVal(activitiesCount);
                            _activityCallback.setTotalActivities(activitiesCount);
                            _activityCallback.setTimestamp(timestamp);
                            // The task runs asynchronously: the run ends in sendNextBatch, once
                            // the last batch is answered.
                            sendActivities(_activityCallback);
                            sending = true;
                        } else {
                            BPLogger.d(TAG, "No activities to send");
                        }
                    }
                } finally {
                    if (!sending) {
                        endActivityRoutine();
                    }
                    BPLogger.v(TAG, "Activity routine - end");
                }
            }
        };
        // The first call starts the HandlerThread; later routines are posted on the same one.
        if (routineHandler == null) {
            HandlerThread activityRoutineHandlerThread = new HandlerThread("ActivityRoutineHandlerThread");
            activityRoutineHandlerThread.start();
            routineHandler =
                    new Handler(activityRoutineHandlerThread.getLooper());
        }
        routineHandler.postDelayed(activityRoutine, time_millis);
    }

    /**
     * Ends a run once nothing is in flight any more, and schedules the next one: at once if a send
     * was asked for meanwhile, otherwise after the timer.
     */
    private void endActivityRoutine() {
        activityRoutineIsRunning = false;
        if (!repeatActivityRoutine) {
            if (ActivitiesLog.getBatchFailure() == 0) {
                BPLogger.d(TAG, "No problem with platform: batch are correctly send on it.");
                ROUTINE_TIMER = 5 * 60000;
            } else if(ActivitiesLog.getBatchFailure() > 0) { //batchFailure > 0 means Platform has problems
                ROUTINE_TIMER *= 2;
                BPLogger.i(TAG, "Platform has refused a batch.\nNext batch will be sent after " + ROUTINE_TIMER + " milliseconds.");
            }
            // Counters are reset only on this branch. After the repeat branch below, the immediate
            // next run starts with this run's batch counts still in place, so they take part in
            // its timer choice and in inspectSentBatch.
            ActivitiesLog.resetBatches(); //reset for the next time
            scheduleActivityRoutine(ROUTINE_TIMER);
        } else {
            repeatActivityRoutine = false;
            scheduleActivityRoutine(0);
        }
    }

    /**
     * When idle, it drops every pending post on the handler, including the timed run, and posts a
     * run with no delay. When that run ends, it schedules the next timed run as usual.
     */
    void sendActivitiesNow() {
        BPLogger.i(TAG, "sendActivitiesNow - start");

        if (activityRoutineIsRunning) {
            BPLogger.d(TAG, "A routine is already running, flag current one in order to launch a new one when finished");
            repeatActivityRoutine = true;
            return;
        }

        if (routineHandler != null) {
            // Without this, the earlier timed run would still fire and a second chain of runs
            // would begin.
            routineHandler.removeCallbacksAndMessages(null);
        }
        scheduleActivityRoutine(0);

        BPLogger.d(TAG, "sendActivitiesNow - end");
    }

    /**
     * Each task handles one batch. It reads up to getBatchSize activities with the run's cutoff,
     * stamps them in the database, builds the JSON and passes it with the callback to
     * RestActivity; the reply handlers continue the chain.
     */
    private class SendActivitiesTask extends AsyncTask<Integer, Void, Boolean> {

        ActivityCallback callback = null;

        private SendActivitiesTask(ActivityCallback cb) {
            callback = cb;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            long t1 = System.currentTimeMillis();
            BPLogger.i(TAG, "Send activities - start");

            activityRoutineIsRunning = true;

            int batchSize = mMainService.getInstanceService().getBatchSize();

            List<Activity> activityBatch = mActivityDAO.getActivityBatch(batchSize, callback.getTimestamp());

            long t2 = System.currentTimeMillis();

            List<Activity> toSendBatch = updateActivities(activityBatch);

            long t3 = System.currentTimeMillis();

            int activitiesToSend = toSendBatch.size();

            // No REST call is made, so no callback follows for this batch: the run is closed here
            // as after its last reply.
            if(activitiesToSend <= 0) {
                BPLogger.d(TAG, "Send activities - activityBatch is empty");
                callback.setTotalActivities(0);
                callback.sendNextBatch();
                return false;
            }

            BPLogger.d(TAG, "Send activities - activityBatch size is " + activitiesToSend);

            JSONObject jsonBatch = new JSONObject();
            long t4 = 0, t5 = 0;
            try {
                jsonBatch.put("activities", getActivitiesArray(toSendBatch));
                t4 = System.currentTimeMillis();
                jsonBatch = expendBatch(jsonBatch);
                t5 = System.currentTimeMillis();
                // The remaining count and the sent counter change only when the JSON was built.
                // After an exception, jsonBatch is null, these counters stay as they were and the
                // debug print is skipped.
                callback.updateTotalActivities(activitiesToSend);
                ActivitiesLog.incrementActivitiesSent(activitiesToSend);
            }
            catch (Exception e) {
                BPLogger.e(TAG, "Error while generating batch to send - " + e.toString() + "\n" + toSendBatch.toString());
                jsonBatch = null;
            }

            if (Constants.DEBUG && jsonBatch != null) {
                printJSON(jsonBatch);
            }

            long t6 = System.currentTimeMillis();
            // The times are, in order: start, after reading the batch, after stamping, after
            // building the array, after adding the extra fields, and before sending. t4 and t5
            // stay 0 when building failed.
            ActivitiesLog.addBackgroundReport(t1, t2, t3, t4, t5, t6);

            mRestActivity.sendActivityBatch(jsonBatch, callback);

            BPLogger.d(TAG, "Send activities - end");
            return true;
        }

        private void printJSON(JSONObject jsonBatch) {

            String jsonBatchStr = null;

            try {
                jsonBatchStr = jsonBatch.toString();

                // Long batches are logged in chunks of 4000 characters
                if (jsonBatchStr.length() > 4000) {
                    BPLogger.v(TAG, "printJSON - " + jsonBatchStr.length());
                    // For a 9500-character batch, chunkCount is 2. The loop prints characters
                    // 0-3999, then 4000-7999, then 8000 to the end, because max 12000 is past the
                    // length.
                    int chunkCount = jsonBatchStr.length() / 4000;     // integer division
                    int i;
                    for (i = 0; i <= chunkCount; i++) {
                        int max = 4000 * (i + 1);
                        if (max >= jsonBatchStr.length()) {
                            BPLogger.v(TAG, "printJSON - Chunk "+i+" of "+chunkCount+":" + jsonBatchStr.substring(4000 * i));
                        } else {
                            BPLogger.v(TAG, "printJSON - Chunk "+i+" of "+chunkCount+":" + jsonBatchStr.substring(4000 * i, max));
                        }
                    }
                }
                else {
                    BPLogger.v(TAG, "printJSON -\n" + jsonBatchStr);
                }
            }
            catch (Exception e) {
                BPLogger.w(TAG, "printJSON - Cannot print JSON batch, because of " + e.toString());
            }
        }

        /**
         * All activities of one batch share a single send timestamp, which the DAO writes to the
         * database by activity ID. The returned list holds the same objects in the same order.
         */
        private List<Activity> updateActivities(List<Activity> activitiesList) {

            long sendTimestamp = System.currentTimeMillis();
            ArrayList<Activity> toSendActivityList = new ArrayList<>();
            List<String> activityIds = new ArrayList<>();

            int i = 0;
            for(Activity activity : activitiesList) {
                activity.setSendTimestamp(sendTimestamp);
                toSendActivityList.add(activity);
                activityIds.add(activity.getActivityId());
                BPLogger.d(TAG, "send act" + i);
                mMainService.notifyProgressActVal(i);
                i++;
            }

            // After the per-index values 0 to n-1, a final -1 is sent.
            mMainService.notifyProgressActVal(-1);
            mActivityDAO.updateActivities(activityIds, sendTimestamp);

            return toSendActivityList;
        }

        /**
         * The extra fields sit at the top level beside "activities"; the same object is changed
         * and returned.
         */
        private JSONObject expendBatch(JSONObject batch) throws JSONException {

            BPLogger.v(TAG, "Add information to JSON containing batch");
            batch.put("relay_sending_timestamp", System.currentTimeMillis());
            batch.put("operating_system", getOperatingSystem());
            batch.put("application_version", getApplicationVersion());

            return batch;
        }

        /**
         * Activities for which buildActivityJson returns null are left out of the array, although
         * they were already counted in activitiesToSend and stamped in the database.
         */
        private JSONArray getActivitiesArray(List<Activity> activitiesList) {

            BPLogger.d(TAG, "Build a JSONArray from a batch (" + activitiesList.size() + " activities)");
            JSONArray jsonActivitiesArray = new JSONArray();

            for (Activity activity : activitiesList) {
                JSONObject json_activity = Activity.buildActivityJson(activity);
                if (json_activity != null) {
                    jsonActivitiesArray.put(json_activity);
                }
            }

            BPLogger.v(TAG, "JSONArray contains " + jsonActivitiesArray.length() + " activities");
            return jsonActivitiesArray;
        }

        /**
         * On NameNotFoundException the version is an empty string, and the batch still carries the
         * field.
         */
        private String getApplicationVersion() {
            String app_version;
            try {
                PackageInfo info = mMainService.getPackageManager().getPackageInfo(mMainService.getPackageName(), 0);
                app_version =  info.versionName;
                BPLogger.d(TAG, "Get application version: " + app_version);
            }
            catch (PackageManager.NameNotFoundException e) {
                app_version = "";
                BPLogger.w(TAG,"Get application version: can't get application version");
            }

            return app_version;
        }

        private String getOperatingSystem() {
            BPLogger.d(TAG, "Get operating system: Android " + Build.VERSION.SDK_INT);
            // For API level 30 this gives "Android 30".
            return "Android " + Build.VERSION.SDK_INT;
        }
    }

    private void sendActivities(ActivityCallback callback) {
        SendActivitiesTask sendActivitiesTask = new SendActivitiesTask(callback);
        sendActivitiesTask.execute();
    }

    private void scheduleActivityRoutine(long delay) {
        BPLogger.d(TAG, "Launch next activity routine in " + (delay / 1000) + " seconds");
        runActivityRoutine(delay);
    }

    /**
     * An activity that fails the consistency check is dropped without a log entry. Otherwise it
     * gets its account and ID and is saved, and it triggers an immediate send if the device
     * service asks for one.
     */
    void onNewActivity(Activity newActivity) {
        BPLogger.v(TAG, "New activity: " + newActivity.toString());

        if (!newActivity.checkActivityConsistency()) {
            return;
        }

        expendActivity(newActivity);

        if(mActivityDAO.saveActivity(newActivity) != -1) {
            BPLogger.v(TAG, "Activity correctly saved on database");
            ActivitiesLog.incrementActivitiesSaved(1);

             if (mMainService.getDeviceService().shouldSendActivityNow(newActivity)) {
                 BPLogger.d(TAG, "Activity is coming from discrete devices and must be send");
                 sendActivitiesNow();
             }
        }
        else {
            BPLogger.w(TAG, "Activity not saved: " + newActivity.toString());
        }
    }

    void onNewActivity(ArrayList<Activity> newActivities) {
        BPLogger.v(TAG, "New activity: " + newActivities.toString());
        boolean sendNow = false;
        for (Activity newActivity : newActivities) {

            // An inconsistent activity is skipped; the following ones are still saved.
            if (!newActivity.checkActivityConsistency()) {
                continue;
            }

            expendActivity(newActivity);
            if (mActivityDAO.saveActivity(newActivity) != -1) {
                BPLogger.v(TAG, "Activity correctly saved on database");
                ActivitiesLog.incrementActivitiesSaved(1);

                // Each saved activity overwrites sendNow, so only the answer for the last saved
                // activity decides whether sendActivitiesNow runs once after the loop.
                sendNow = mMainService.getDeviceService().shouldSendActivityNow(newActivity);
            } else {
                BPLogger.w(TAG, "Activity not saved: " + newActivity.toString());
            }
        }

        if (sendNow) {
            BPLogger.d(TAG, "Activity is coming from discrete devices and must be send");
            sendActivitiesNow();
        }
    }

    /**
     * Does not write to the database: it returns the DAO's operation for the caller to collect and
     * pass to applyBatch, or null for an inconsistent activity. The saved counter is raised in
     * applyBatch, by the number of results.
     */
    ContentProviderOperation onNewEvlariaActivity(Activity newActivity){
        BPLogger.v(TAG, "New Evlaria activity: " + newActivity.toString());

        if (!newActivity.checkActivityConsistency()) {
            return null; // Forget about incoming activity
        }

        expendActivity(newActivity);
        return mActivityDAO.saveEvlariaActivity(newActivity);
    }

    /**
     * A null result array leaves the saved counter unchanged.
     */
    void applyBatch(ArrayList<ContentProviderOperation> operations) {
        ContentProviderResult[] results = mActivityDAO.applyBatch(operations);
        if (results != null) {
            ActivitiesLog.incrementActivitiesSaved(results.length);
        }
    }

    /**
     * The account is set first because createActivityIdString reads its account ID. The ID is null
     * if hashing fails.
     */
    private void expendActivity(Activity activity) {
        BPLogger.v(TAG, "Add information to activity - start");

        activity.setAccount(mMainService.ensureAccountService().getLastAccount());

        String concat_activity_id = createActivityIdString(activity);
        String activity_id = getHashActivityId(concat_activity_id);
        activity.setActivityId(activity_id);

        BPLogger.v(TAG, "Add information to activity - end");
    }

    /**
     * The fields are joined without separators in a fixed order, so an activity received again
     * with the same fields gets the same ID. The device part is the device model string.
     */
    private static String createActivityIdString(Activity activity){

        String app_id = activity.getAccount().getAccountId();
        String model_id = activity.getModelId();
        String activity_type = activity.getActivityType();
        String device_id = activity.getDevice().getDeviceModel();
        String relay_receipt_timestamp = String.valueOf(activity.getRelayReceiptTimestamp());
        String source_timestamp = String.valueOf(activity.getTimestamp());
        String valueList_id = createValueListId(activity);
        return app_id + model_id + activity_type + device_id + relay_receipt_timestamp + source_timestamp + valueList_id;
    }

    private static String getHashActivityId(String concatActivityId) {

        String activityId = null;
        try {
            activityId = createHashString(concatActivityId);
            BPLogger.v(TAG, "Creating activity ID: " + concatActivityId + " createHashString return " + activityId);
        }
        catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            BPLogger.e(TAG, "Can't create ID " + e.toString());
        }

        // When hashing fails, a null activity ID is returned.

        return activityId;
    }

    /**
     * SHA-1 gives 20 bytes, which become 40 hex characters.
     */
    private static String createHashString(String concat_activity_id) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] data = concat_activity_id.getBytes("UTF-8");
        byte[] hash = sha1.digest(data);
        return convertByteArrayToHexString(hash);
    }

    private static String convertByteArrayToHexString(byte[] arrayBytes) {
        StringBuilder stringBuilder = new StringBuilder();
        for (byte arrayByte : arrayBytes) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two with a leading zero.
            // Byte 0x0A gives 266, "10a", then "0a"; byte -1 gives 255 + 256 = 511, "1ff", then
            // "ff".
            stringBuilder.append(Integer.toString((arrayByte & 0xFF) + 0x100, 16).substring(1));
        }
        return stringBuilder.toString();
    }

    /**
     * Values are keyed by getKey and joined in sorted key order, so the order of the list does not
     * change the ID. Keys b and a with value IDs 2 and 1 give "12". A repeated key keeps its last
     * value ID.
     */
    private static String createValueListId(Activity activity) {

        StringBuilder builder = new StringBuilder();

        Map<String, String> hashmap_valueList = new HashMap<String, String>();

        for(Value valueUnit : activity.getValueList()){
            hashmap_valueList.put(valueUnit.getKey(), valueUnit.getValueId());
        }

        ArrayList<String> keys = new ArrayList<String>(hashmap_valueList.keySet());
        Collections.sort(keys);

        for(String k : keys){
            builder.append(hashmap_valueList.get(k));
        }
        BPLogger.v(TAG, "Value list ID created: " + builder);
        return builder.toString();
    }

    /**
     * Only the IDs in "saved_activity_ids" are removed through the DAO. If the response lacks that
     * array, the JSONException is logged, nothing is removed, and the chain still continues with
     * sendNextBatch.
     */
    public void onSendActivityBatchSuccess(JSONObject responseJSON, ActivityCallback activityCallback) {

        BPLogger.d(TAG, "Batch request success - start - start to remove sent activities");
        ActivitiesLog.incrementBatchSuccess();
        try {
            JSONArray savedActivityIds = getSavedActivityIds(responseJSON);

            ActivitiesLog.incrementActivitiesSentFromPlatform(savedActivityIds.length());
            int activitiesRemoved = removeActivities(savedActivityIds);
            ActivitiesLog.incrementActivitiesRemoved(activitiesRemoved);
            BPLogger.d(TAG, "Batch removed " + activitiesRemoved + " activities");
        }
        catch (JSONException json_e) {
            BPLogger.e(TAG, "onSendActivityBatchSuccess - JSON Error reading response: " + json_e.toString());
        }

        activityCallback.sendNextBatch();

        BPLogger.v(TAG, "Batch request success - end");
    }

    /**
     * Zeroing the remaining count makes sendNextBatch end the run instead of sending another
     * batch. The raised failure count is what endActivityRoutine checks before doubling the timer.
     */
    public void onSendActivityBatchFailure(ActivityCallback activityCallback) {

        BPLogger.d(TAG, "Batch request failure - start");
        ActivitiesLog.incrementBatchFailure();
        activityCallback.setTotalActivities(0);
        activityCallback.sendNextBatch();
        BPLogger.v(TAG, "Batch request failure - end");
    }

    /**
     * Returns the count reported by the DAO, which the caller logs as removed activities.
     */
    private int removeActivities(JSONArray activitiesId) throws JSONException {

        List<String> activitiesIdList = new ArrayList();

        for (int i=0; i < activitiesId.length(); i++) {
            activitiesIdList.add(activitiesId.getString(i));
        }
        BPLogger.d(TAG, "Removing activities - " + activitiesIdList.size() + " activities to remove");
        return mActivityDAO.removeActivities(activitiesIdList);
    }

    private JSONArray getSavedActivityIds(JSONObject responseJSON) throws JSONException {
        return responseJSON.getJSONArray("saved_activity_ids");
    }

    /**
     * The run is reported as sent only when ActivitiesLog's count of batches sent equals its count
     * of successful batches.
     */
    private void inspectSentBatch(){
        ActivitiesLog.setStopSendDataTimestamp(System.currentTimeMillis());

        if(ActivitiesLog.getBatchSent()==ActivitiesLog.getBatchSuccess()) {
            mMainService.onMeasureSent();
        }
        else {
            mMainService.onMeasureSentFailed();
        }
    }

    /**
     * Implemented by _activityCallback. The routine, each SendActivitiesTask and the batch reply
     * handlers all work on that one instance, so its count and cutoff carry across the batches of
     * a run.
     */
    public interface ActivityCallback {

        void sendNextBatch();
        void updateTotalActivities(int total_activities);
        void setTotalActivities(int total_activities);
        void setTimestamp(long timestamp);
        long getTimestamp();
    }
}
