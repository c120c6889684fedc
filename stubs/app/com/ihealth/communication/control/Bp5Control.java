// Stand-in for the vendor device SDK (com.ihealth.communication): the BP5 arm blood-pressure
// monitor. Each measure inflates the cuff, then reports the next of its readings.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

import java.util.ArrayList;
import java.util.List;

public class Bp5Control extends DeviceControl {
    private int measures;

    public Bp5Control(SimulatedDevice device) {
        super(device);
    }

    public void getBattery() {
        device.send("battery_bp", json("battery", String.valueOf(device.battery)));
    }

    public void startMeasure() {
        if (device.error >= 0) {
            device.send("zoreing_bp", "{}", "error_bp", json("error", String.valueOf(device.error)));
            return;
        }
        // Unlike the SDK, which reports what the real monitor measures, this stub replays the
        // simulated device's readings in turn and repeats the last one once they run out.
        int[] r = device.readings.get(Math.min(measures++, device.readings.size() - 1));
        List<String> messages = new ArrayList<>();
        messages.add("zoreing_bp");
        messages.add("{}");
        messages.add("zoreover_bp");
        messages.add("{}");
        for (int p = 20; p < r[0] + 30; p += 40) {
            messages.add("online_pressure_bp");
            messages.add(json("pressure", String.valueOf(p)));
        }
        for (int p = r[0] + 30; p > r[1]; p -= 40) {
            messages.add("online_pulsewave_bp");
            messages.add(json("pressure", String.valueOf(p), "wave", "[]", "heartbeat", String.valueOf(p <= r[0])));
        }
        messages.add("online_result_bp");
        messages.add(json("sys", String.valueOf(r[0]), "dia", String.valueOf(r[1]),
                "heartRate", String.valueOf(r[2]), "arrhythmia", "false"));
        device.send(messages.toArray(new String[0]));
    }

    public void interruptMeasure() {
        device.cancel();
    }
}
