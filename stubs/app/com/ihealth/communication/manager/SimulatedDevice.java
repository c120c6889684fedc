// Part of the stand-in for the vendor device SDK (com.ihealth.communication): a simulated device
// in range. A user or a test sets what it will measure; its control answers from these values.
package com.ihealth.communication.manager;

import com.ihealth.communication.control.DeviceControl;

import java.util.ArrayList;
import java.util.List;

public class SimulatedDevice {
    public final String type;
    public final String mac;
    public int rssi;
    /** Battery level in percent. */
    public int battery = 80;
    /** BP5, KN-550BT, HS2, HS4S, HS3: while 0 or more, measuring answers with this device error code instead. */
    public int error = -1;
    /** {systolic, diastolic, pulse}: BP5, one per measure (the last one repeats); KN-550BT, its memory. */
    public final List<int[]> readings = new ArrayList<>();
    /** HS2, HS4S, HS3: the weight in kg. */
    public float weight;
    /** PO3: SpO2 in percent and pulse per minute. */
    public int spo2;
    public int pulse;

    final iHealthDevicesManager manager;
    boolean connected;
    DeviceControl control;
    int session;

    SimulatedDevice(iHealthDevicesManager manager, String type, String mac) {
        this.manager = manager;
        this.type = type;
        this.mac = mac;
    }

    /**
     * Sends the messages (pairs of action and JSON object string) one after the other on the main
     * looper, each one step after the previous one was delivered. Dropped when cancel() or
     * disconnect() comes first.
     */
    public void send(String... actionsAndMessages) {
        sendFrom(actionsAndMessages, 0, session);
    }

    private void sendFrom(final String[] messages, final int i, final int forSession) {
        if (i >= messages.length) return;
        manager.post(new Runnable() {
            @Override
            public void run() {
                if (forSession != session || !connected) return;
                manager.notify(SimulatedDevice.this, messages[i], messages[i + 1]);
                sendFrom(messages, i + 2, forSession);
            }
        }, iHealthDevicesManager.STEP_MS);
    }

    /** Drops the messages not yet sent. */
    public void cancel() {
        session++;
    }

    /** The connection ends (asked by the app, or the device is switched off or out of range). */
    public void disconnect() {
        if (!connected) return;
        connected = false;
        cancel();
        manager.post(new Runnable() {
            @Override
            public void run() {
                manager.connectionState(SimulatedDevice.this, 2);
            }
        }, 0);
    }
}
