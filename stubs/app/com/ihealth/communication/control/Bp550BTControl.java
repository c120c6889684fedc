// Stand-in for the vendor device SDK (com.ihealth.communication): the KN-550BT blood-pressure
// monitor, read for the measurements stored in its memory.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

import org.json.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Bp550BTControl extends DeviceControl {

    public Bp550BTControl(SimulatedDevice device) {
        super(device);
    }

    public void getBattery() {
        device.send("battery_bp", json("battery", String.valueOf(device.battery)));
    }

    public void getOfflineNum() {
        if (device.error >= 0)
            device.send("error_bp", json("error", String.valueOf(device.error)));
        else
            device.send("offlinenum", json("offlinenum", String.valueOf(device.readings.size())));
    }

    /** The stored readings, oldest first, taken an hour apart up to now. */
    public void getOfflineData() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long hour = 3600000L;
        long time = System.currentTimeMillis() - device.readings.size() * hour;
        JSONArray data = new JSONArray();
        for (int[] r : device.readings) {
            data.put(object("time", format.format(new Date(time += hour)), "sys", String.valueOf(r[0]),
                    "dia", String.valueOf(r[1]), "heartRate", String.valueOf(r[2]),
                    "arrhythmia", "false", "hsd", "false"));
        }
        device.send("historicaldata_bp", json("data", data));
    }
}
