package com.velraria.bepatient.bepatientdevice.service;

import com.velraria.bepatient.bepatientdevice.database.DeviceDAO;
import com.velraria.bepatient.bepatientdevice.entities.Activity;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import java.util.HashMap;
import java.util.List;

/**
 * Service to access the devices stored in the database.
 */
public class DeviceService {
    private static final String TAG = DeviceService.class.getSimpleName();

    private DeviceDAO mDeviceDAO;

    /**
     * Must run before any other method here, since they all go through the DAO created in this
     * step.
     */
    public void init(MainService mainService) {
        BPLogger.i(TAG, "Initialize DeviceService - start");

        mDeviceDAO = new DeviceDAO();
        mDeviceDAO.init(mainService);

        BPLogger.d(TAG, "Initialize DeviceService - end");
    }

    Device getDevice(String serialNumber) {
        return mDeviceDAO.getDevice(serialNumber);
    }

    private List<Device> getDevices() {
        return mDeviceDAO.getDevices();
    }

    public void setDevice(Device device) {
        mDeviceDAO.setDevice(device);
    }

    /**
     * Load devices from database and add them to a hash map.
     *
     * @return Map with devices.
     */
    public HashMap<String, Device> getDeviceMap() {
        HashMap<String, Device> deviceMap = new HashMap<>();

        for (Device device : getDevices()) {
            // Keyed by device model, not serial number, so a later device of the same model
            // replaces an earlier one and the map holds at most one device per model.
            deviceMap.put(device.getDeviceModel(), device);
        }

        return deviceMap;
    }

    /**
     * Checks if an activity should be sent now or later. Activities of
     * a shine2 device are not sent now.
     *
     * @param activity Activity
     * @return TRUE if activity should be sent
     */
    boolean shouldSendActivityNow(Activity activity) {
        BPLogger.v(TAG, "shouldSendActivityNow - start");

        boolean result = true;

        // The stored model must exactly match a Utils.Devices constant name; any other string
        // makes valueOf throw IllegalArgumentException, and a null model throws
        // NullPointerException.
        switch (Utils.Devices.valueOf(activity.getDevice().getDeviceModel())) {
            // Activities from shine2 devices are kept for later; every other known model is sent
            // now.
            case shine2:
                result = false;
                break;
            default:
                break;
        }

        return result;
    }
}
