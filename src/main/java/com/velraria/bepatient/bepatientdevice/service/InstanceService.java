package com.velraria.bepatient.bepatientdevice.service;

import com.velraria.bepatient.bepatientdevice.database.InstanceDAO;
import com.velraria.bepatient.bepatientdevice.entities.Instance;
import com.velraria.bepatient.logger.BPLogger;

/**
 * Class with info about a client instance.
 */
public class InstanceService {

    private static final String TAG = InstanceService.class.getSimpleName();
    private InstanceDAO mInstanceDAO;

    public void init(MainService mainService) {
        BPLogger.i(TAG, "Initialize InstanceService - start");

        mInstanceDAO = new InstanceDAO();
        mInstanceDAO.init(mainService);

        BPLogger.d(TAG, "Initialize InstanceService - end");
    }

    /**
     * Set new instance with all for relevant fields.
     *
     * @param instanceCode    Code of the instance
     * @param title           Title of the instance
     * @param instanceBaseURL Instance base URL
     */
    void setInstance(String instanceCode, String title, String instanceBaseURL) {

        Instance instance = new Instance(instanceCode, title, instanceBaseURL);

        BPLogger.i(TAG, "Set instance to " + instanceCode);
        // The code is marked as current and the instance saved before the logger is tagged, so log
        // data only changes once the DAO holds the new instance.
        mInstanceDAO.setCurrentInstanceCode(instanceCode);

        BPLogger.d(TAG, "Save info about instance (" + instanceCode + ")");
        mInstanceDAO.saveInstance(instance);

        // Later log lines carry this instance's id and URL until another instance is set.
        BPLogger.setLogData(BPLogger.LogData.instance_id, instanceCode);
        BPLogger.setLogData(BPLogger.LogData.instance_url, instance.getUrl());
    }


    /**
     * Get instance URL from current instance.
     *
     * @return Instance URL for current instance
     */
    public String getInstanceURL() {
        BPLogger.v(TAG, "Get current instance URL");

        Instance instance = getInstance();

        // Returns null when no current instance is stored, instead of throwing.
        return instance != null ? instance.getUrl() : null;
    }
    public void setInstanceURL(String newUrl){
        // Needs a current instance: the getters above show getInstance can return null, and then
        // this call throws NullPointerException.
        getInstance().setUrl(newUrl);

    }

    /**
     * Get instance title from current instance.
     *
     * @return Instance title for current instance
     */
    public String getInstanceTitle() {
        BPLogger.v(TAG, "Get current instance title");

        Instance instance = getInstance();

        return instance != null ? instance.getTitle() : null;
    }

    int getBatchSize() {
        return mInstanceDAO.getBatchSize();
    }


    public Instance getInstance() {
        return mInstanceDAO.getInstance();
    }
}
