// Stand-in for the vendor device SDK (com.ihealth.communication): the PO3 pulse oximeter. A
// measure sends live values settling on the simulated SpO2 and pulse, then the result.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

import org.json.JSONArray;

public class Po3Control extends DeviceControl {

    public Po3Control(SimulatedDevice device) {
        super(device);
    }

    public void getBattery() {
        device.send("battery_po", json("battery", device.battery));
    }

    public void startMeasure() {
        int spo2 = device.spo2, pulse = device.pulse;
        device.send("liveData_po", values(spo2 - 2, pulse + 6, 1.0),
                "liveData_po", values(spo2 - 1, pulse + 3, 2.0),
                "liveData_po", values(spo2, pulse, 3.0),
                "resultData_po", json("dataID", dataId(), "bloodoxygen", spo2, "heartrate", pulse, "pi", 3.0,
                        "pulseWave", wave(pulse)));
    }

    private static String values(int spo2, int pulse, double pi) {
        return json("bloodoxygen", spo2, "heartrate", pulse, "pi", pi, "pulseWave", wave(pulse));
    }

    /** Three samples of a pulse wave whose height follows the pulse. */
    private static JSONArray wave(int pulse) {
        return new JSONArray().put(pulse / 2).put(pulse).put(pulse / 2);
    }
}
