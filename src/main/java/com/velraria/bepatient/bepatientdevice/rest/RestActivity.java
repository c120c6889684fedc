package com.velraria.bepatient.bepatientdevice.rest;

import com.velraria.bepatient.bepatientdevice.service.ActivityService;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Random;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to handle activity REST requests
 */
public class RestActivity {
    private static final String TAG = RestActivity.class.getSimpleName();

    /**
     * Constant value to identify java runtime error while
     * processing a REST request
     */
    private static final int SERVICE_UNAVAILABLE = HttpURLConnection.HTTP_UNAVAILABLE;

    /**
     * String to compose the REST URL to send an activity batch
     */
    private static final String ACTIVITY_BATCH = "/;activity_batch";

    /**
     * Reference to the {@link ActivityService} instance of this restActivity instance
     */
    private ActivityService mActivityService;

    /**
     * Reference to the {@link MainService} instance of this restActivity instance
     */
    private MainService mMainService;

    /**
     * Initialize the RestActivity instance
     * @param activityService The {@link ActivityService} instance
     * @param mainService The {@link MainService} instance
     */
    public void init(ActivityService activityService, MainService mainService) {
        BPLogger.i(TAG, "Initialize RestActivity - start");
        this.mActivityService = activityService;
        this.mMainService = mainService;
        BPLogger.d(TAG, "Initialize RestActivity - end");
    }

    /**
     * Prepare and send a batch activity to backend
     * and set a listener for response callbacks
     * @param batchObject batch activity to be sent to backend
     * @param callback Callback to be called once a Response is returned by backend
     */
    public void sendActivityBatch(JSONObject batchObject, final ActivityService.ActivityCallback callback) {
        BPLogger.d(TAG, "Send activity batch request" + batchObject);
        final long startTime = System.currentTimeMillis();

        final Random random = new Random();
        // nextInt(90000) gives 0..89999, so the id is always five digits, 10000..99999. It goes
        // into the body and the log lines so a response can be matched to its request.
        final int randomId = random.nextInt(90000) + 10000;

        // If the put fails, the batch is still sent, just without the id.
        try {
            batchObject.put("randomId", String.valueOf(randomId));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // OkHttp runs these callbacks on its dispatcher thread, not the main thread. Each request
        // ends in exactly one success or failure call to ActivityService.
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // No HTTP status exists when the transport fails, so 503 stands in as the reported
                // code.
                BPLogger.w(TAG, "Send activity batch failed: no response");
                dispatchFailure(SERVICE_UNAVAILABLE, startTime, randomId, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                BPLogger.d(TAG, "Send activity batch request - response received");
                if (response.isSuccessful()) {
                    BPLogger.d(TAG, "Send activity batch request - response received");
                    final long timeUsed = System.currentTimeMillis() - startTime;
                    BPLogger.i(TAG, "Send activity batch (" + randomId + ") response time: " + timeUsed);

                    // A 2xx response whose body cannot be read or is not valid JSON is reported as
                    // a failure carrying the real status code.
                    try {
                        String responseData = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseData);
                        mActivityService.onSendActivityBatchSuccess(responseJSON, callback);
                    } catch (JSONException | IOException e) {
                        BPLogger.e(TAG, "Send activity batch failed - Error reading request answer " + e.toString());
                        dispatchFailure(response.code(), startTime, randomId, callback);
                    }
                } else {
                    BPLogger.w(TAG, "Send activity batch failed " + response.code() + " " + response.message());
                    response.close();
                    dispatchFailure(response.code(), startTime, randomId, callback);
                }
            }
        };
        // Counted before the request is queued, so this tracks attempts, not deliveries.
        ActivitiesLog.incrementBatchSent();
        mMainService.getRestManager().POST(ACTIVITY_BATCH, batchObject, responseCallback);
    }

    /**
     * Log the failure of the request and invoke the failure callback
     * @param code the cause that resulted in this call
     * @param startTime time to calculate the time spent for the request
     * @param randomId id of the activity batch sent
     * @param callback Callback to be called once a Response is returned by backend
     */
    private void dispatchFailure(int code, long startTime, int randomId, ActivityService.ActivityCallback callback) {
        // Elapsed time is measured from just before the request was built, so it includes queueing
        // and the full round trip.
        final long timeUsed = System.currentTimeMillis() - startTime;
        BPLogger.w(TAG, "Send activity batch (" + randomId + ") response time: " + timeUsed + " failure - status code " + code);
        mActivityService.onSendActivityBatchFailure(callback);
    }
}
