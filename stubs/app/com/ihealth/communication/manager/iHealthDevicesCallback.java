// Stand-in for the vendor device SDK (com.ihealth.communication): the callback class the app
// extends. Every method is a no-op so that subclasses override only what they need.
package com.ihealth.communication.manager;

import java.util.Map;

public class iHealthDevicesCallback {

    public void onScanDevice(String mac, String deviceType, int rssi, Map manufactorData) {
    }

    public void onScanFinish() {
    }

    public void onUserStatus(String username, int userStatus) {
    }

    /** Status: 0 connecting, 1 connected, 2 disconnected, 3 connection failed, 4 reconnecting. */
    public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorId,
                                              Map manufactorData) {
        onDeviceConnectionStateChange(mac, deviceType, status, errorId);
    }

    public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID) {
    }

    /** action names a message; message is a JSON object string. */
    public void onDeviceNotify(String mac, String deviceType, String action, String message) {
    }
}
