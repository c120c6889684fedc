package com.velraria.bepatient.bepatientdevice.rest;

import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.service.ActivityModelService;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.logger.BPLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * REST HTTP requests to backend regarding activity models
 */
public class RestActivityModel {

    public static final String TAG = RestActivityModel.class.getSimpleName();

    /**
     * String to compose the REST URL to request the list of activity models
     */
    private static final String ACTIVITY_MODELS = "/;activity_models";
    /**
     * JSON key of the activity model list in the
     * response received from backend
     */
    private static final String MODEL_LIST = "model_list";

    /**
     * reference to the {@link MainService} instance
     */
    private MainService mMainService;
    /**
     * reference to the {@link ActivityModelService} instance
     */
    private ActivityModelService mActivityModelService;

    /**
     * Initialize the RestActivityModel instance
     *
     * @param activityModelService The {@link ActivityModelService} instance
     * @param mainService          The {@link MainService} instance
     */
    public void init(ActivityModelService activityModelService, MainService mainService) {
        BPLogger.i(TAG, "Initialize ActivityModelService - start");
        this.mActivityModelService = activityModelService;
        this.mMainService = mainService;
        BPLogger.d(TAG, "Initialize ActivityModelService - end");
    }

    /**
     * Sends a request to backend to update the activity model list
     * and set a callback for the response
     */
    public void updateActivityModelList() {
        BPLogger.d(TAG, "Update activity model list request");

        // Every outcome ends in exactly one call to onModelListUpdateSuccess or
        // onModelListUpdateError.
        Callback responseCallback = new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                BPLogger.w(TAG, "Update activity model list failed: no response");
                mActivityModelService.onModelListUpdateError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    BPLogger.i(TAG, "Update activity model list request - response received - build list from it");
                    try {
                        String responseData = response.body().string();
                        JSONObject responseJSON = new JSONObject(responseData);
                        List<ActivityModel> modelList = buildActivityModelList(responseJSON);

                        // Null means the model_list key was missing or an entry was malformed. An
                        // empty list is also treated as an error, so the success callback always
                        // receives at least one model.
                        if (modelList == null || modelList.size() == 0) {
                            BPLogger.w(TAG, "Update activity model list failed (model list has 0 elements) " + response.code() + " " + response.message());
                            mActivityModelService.onModelListUpdateError();
                        }
                        else {
                            mActivityModelService.onModelListUpdateSuccess(modelList);
                        }
                    }
                    catch (Exception e) {
                        BPLogger.e(TAG, "Update activity model list failed: " + e.toString());
                        e.printStackTrace();
                        mActivityModelService.onModelListUpdateError();
                    }
                }
                else {
                    BPLogger.w(TAG, "Update activity model list failed " + response.code() + " " + response.message());
                    response.close();
                    mActivityModelService.onModelListUpdateError();
                }
            }
        };
        mMainService.getRestManager().GET(ACTIVITY_MODELS, responseCallback);
    }

    /**
     * Handles the responseData object received once a activity model list is requested
     * and creates a {@link List} of {@link ActivityModel} with the content of the object
     * @param responseData object received from backend
     *
     * @return a {@link List} of {@link ActivityModel}
     */
    private List<ActivityModel> buildActivityModelList(JSONObject responseData) {
        // All or nothing: any JSONException discards the models already built and returns null.
        BPLogger.d(TAG, "Build activity model list - start");
        ArrayList<ActivityModel> models = new ArrayList<>();

        try {
            JSONArray modelsJSON = responseData.getJSONArray(MODEL_LIST);
            BPLogger.v(TAG, "Response contains "+ modelsJSON.length() + " models");

            // The account is read once and shared by every model built from this response.
            Account account = mMainService.ensureAccountService().getLastAccount();
            for (int i = 0; i < modelsJSON.length(); i++) {
                JSONObject jsonObject = modelsJSON.getJSONObject(i);
                ActivityModel model = new ActivityModel(jsonObject, account);
                models.add(model);
            }

        } catch (JSONException e) {
            BPLogger.e(TAG, "Build activity model list - end - JSON Error reading models list JSON " + e.toString());
            return null;
        }

        BPLogger.v(TAG, "Build activity model list - end - " + models.size() + " models found");
        return models;
    }
}
