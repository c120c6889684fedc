/*
 * Keeps the list of activity models up to date. init creates a RestActivityModel, which is given
 * this service, and an ActivityModelDAO, so it must run before any other call.
 * updateActivityModelList asks RestActivityModel for a new list. onModelListUpdateSuccess stores
 * the received list and onModelListUpdateError only logs, and each then informs MainService. Reads
 * go through getModelList, which looks up the models for AccountService's last account.
 */
package com.velraria.bepatient.bepatientdevice.service;

import com.velraria.bepatient.bepatientdevice.database.ActivityModelDAO;
import com.velraria.bepatient.bepatientdevice.entities.Account;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.rest.RestActivityModel;
import com.velraria.bepatient.logger.BPLogger;

import java.util.HashMap;
import java.util.List;

public class ActivityModelService {

    private final static String TAG = "ActivityModelService";

    private MainService mMainService;
    private ActivityModelDAO mActivityModelListDAO;
    private RestActivityModel mRestActivityModel;

    public void init(MainService mainService) {
        BPLogger.i(TAG, "Initialize ActivityModelService - start");

        mRestActivityModel = new RestActivityModel();
        mRestActivityModel.init(this, mainService);

        mActivityModelListDAO = new ActivityModelDAO();
        mActivityModelListDAO.init(mainService);
        mMainService = mainService;

        BPLogger.d(TAG, "Initialize ActivityModelService - end");
    }

    void updateActivityModelList() {
        BPLogger.i(TAG, "Request an update of the activity model list");
        mRestActivityModel.updateActivityModelList();
    }

    /**
     * The list is saved before the MainService call, so code run from that notification already
     * reads the new list.
     */
    public void onModelListUpdateSuccess(final List<ActivityModel> modelList) {
        mActivityModelListDAO.saveModelList(modelList);
        mMainService.onModelListUpdateSuccess();
    }

    public void onModelListUpdateError() {
        BPLogger.w(TAG, "Error while request update of the activity model list");
        mMainService.onModelListUpdateError();
    }

    List<ActivityModel> getModelList() {
        BPLogger.v(TAG, "Searching model list based on last account");
        Account account = mMainService.ensureAccountService().getLastAccount();
        return mActivityModelListDAO.getModelList(account);
    }

    /**
     * Models are keyed by getModelAbspath, and a repeated key keeps the last model in list order.
     */
    public HashMap<String, ActivityModel> getActivityModelMap() {
        HashMap<String, ActivityModel> modelMap = new HashMap<>();

        for(ActivityModel model : getModelList()) {
            modelMap.put(model.getModelAbspath(), model);
        }
        return modelMap;
    }
}
