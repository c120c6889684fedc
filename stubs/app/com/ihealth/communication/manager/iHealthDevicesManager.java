// Stand-in for the vendor device SDK (com.ihealth.communication): the manager the app talks to.
// It holds no radio code: the devices it finds and connects are the simulated ones added with
// simulate(..) (see SimulatedDevice), and every callback is posted on the main looper.
package com.ihealth.communication.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ihealth.communication.control.Bp550BTControl;
import com.ihealth.communication.control.Bp5Control;
import com.ihealth.communication.control.DeviceControl;
import com.ihealth.communication.control.Hs2Control;
import com.ihealth.communication.control.Hs3Control;
import com.ihealth.communication.control.Hs4sControl;
import com.ihealth.communication.control.Po3Control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class iHealthDevicesManager {
    /** Time between two reports of a scan, and between two steps of a connection. */
    static final long STEP_MS = 200;
    /** Length of a discovery when nothing stops it. */
    static final long SCAN_MS = 3000;

    private static iHealthDevicesManager instance;

    private final Map<Integer, iHealthDevicesCallback> clients = new LinkedHashMap<>();
    private final Map<Integer, Set<String>> filters = new HashMap<>();
    private int lastClientId;
    private final Map<String, SimulatedDevice> devices = new LinkedHashMap<>();
    private int scan;
    private boolean scanning;

    public static synchronized iHealthDevicesManager getInstance() {
        if (instance == null) instance = new iHealthDevicesManager();
        return instance;
    }

    /** The two ints are settings of the vendor's SDK that the stand-in has no use for. */
    public void init(Context context, int option1, int option2) {
    }

    /** Checks the app's licence with the vendor. This stand-in has no vendor to ask: it always refuses. */
    public boolean sdkAuthWithLicense(byte[] licence) {
        return false;
    }

    public int registerClientCallback(iHealthDevicesCallback callback) {
        clients.put(++lastClientId, callback);
        return lastClientId;
    }

    public void unRegisterClientCallback(int clientId) {
        clients.remove(clientId);
        filters.remove(clientId);
    }

    /** After this, the client hears only about devices of the given types. */
    public void addCallbackFilterForDeviceType(int clientId, String type) {
        if (!filters.containsKey(clientId)) filters.put(clientId, new HashSet<String>());
        filters.get(clientId).add(type);
    }

    public void startDiscovery(DiscoveryTypeEnum type) {
        final int thisScan = ++scan;
        scanning = true;
        long at = 0;
        for (final SimulatedDevice device : devices.values()) {
            if (!device.type.equals(type.deviceType) || device.connected) continue;
            post(new Runnable() {
                @Override
                public void run() {
                    if (thisScan != scan) return;
                    for (iHealthDevicesCallback c : clientsFor(device.type))
                        c.onScanDevice(device.mac, device.type, device.rssi, new HashMap<String, Object>());
                }
            }, at += STEP_MS);
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (thisScan == scan) finishScan();
            }
        }, SCAN_MS);
    }

    public void stopDiscovery() {
        if (!scanning) return;
        scan++;
        post(new Runnable() {
            @Override
            public void run() {
                finishScan();
            }
        }, 0);
    }

    private void finishScan() {
        scanning = false;
        for (iHealthDevicesCallback c : new ArrayList<>(clients.values())) c.onScanFinish();
    }

    /** Returns false when no simulated device of that type has that MAC. */
    public boolean connectDevice(String userName, String mac, String type) {
        final SimulatedDevice device = devices.get(mac);
        if (device == null || !device.type.equals(type)) return false;
        post(new Runnable() {
            @Override
            public void run() {
                connectionState(device, 0);
            }
        }, 0);
        post(new Runnable() {
            @Override
            public void run() {
                device.connected = true;
                device.control = newControl(device);
                connectionState(device, 1);
            }
        }, STEP_MS);
        return true;
    }

    private static DeviceControl newControl(SimulatedDevice device) {
        switch (device.type) {
            case "BP5": return new Bp5Control(device);
            case "KN-550BT": return new Bp550BTControl(device);
            case "HS2": return new Hs2Control(device);
            case "HS4S": return new Hs4sControl(device);
            case "HS3": return new Hs3Control(device);
            default: return new Po3Control(device);
        }
    }

    public Bp5Control getBp5Control(String mac) {
        return (Bp5Control) control(mac, "BP5");
    }

    public Bp550BTControl getBp550BTControl(String mac) {
        return (Bp550BTControl) control(mac, "KN-550BT");
    }

    public Hs2Control getHs2Control(String mac) {
        return (Hs2Control) control(mac, "HS2");
    }

    public Hs4sControl getHs4sControl(String mac) {
        return (Hs4sControl) control(mac, "HS4S");
    }

    public Hs3Control getHs3Control(String mac) {
        return (Hs3Control) control(mac, "HS3");
    }

    public Po3Control getPo3Control(String mac) {
        return (Po3Control) control(mac, "PO3");
    }

    /** The control of a connected device of that type, or null. */
    private DeviceControl control(String mac, String type) {
        SimulatedDevice device = devices.get(mac);
        return device != null && device.connected && device.type.equals(type) ? device.control : null;
    }

    // ------------------------------- simulation -------------------------------

    /**
     * Puts a simulated device of the given type ("BP5", "KN-550BT", "HS2", "HS4S", "HS3", "PO3")
     * in range, or returns the one already there with that MAC. Its readings are set on the result.
     */
    public SimulatedDevice simulate(String type, String mac, int rssi) {
        SimulatedDevice device = devices.get(mac);
        if (device == null) {
            device = new SimulatedDevice(this, type, mac);
            devices.put(mac, device);
        }
        device.rssi = rssi;
        return device;
    }

    /** Takes every simulated device out of range and forgets every client. */
    public void clearSimulation() {
        for (SimulatedDevice device : devices.values()) device.session++;
        devices.clear();
        clients.clear();
        filters.clear();
        scan++;
        scanning = false;
    }

    // ------------------------------- delivery -------------------------------

    void post(Runnable r, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delayMillis);
    }

    private ArrayList<iHealthDevicesCallback> clientsFor(String type) {
        ArrayList<iHealthDevicesCallback> out = new ArrayList<>();
        for (Map.Entry<Integer, iHealthDevicesCallback> e : clients.entrySet()) {
            Set<String> f = filters.get(e.getKey());
            if (f == null || f.contains(type)) out.add(e.getValue());
        }
        return out;
    }

    void connectionState(SimulatedDevice device, int status) {
        for (iHealthDevicesCallback c : clientsFor(device.type))
            c.onDeviceConnectionStateChange(device.mac, device.type, status, 0, new HashMap<String, Object>());
    }

    void notify(SimulatedDevice device, String action, String message) {
        for (iHealthDevicesCallback c : clientsFor(device.type))
            c.onDeviceNotify(device.mac, device.type, action, message);
    }
}
