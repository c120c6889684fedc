// Part of the stand-in for the vendor device SDK (com.ihealth.communication): an online weighing
// on the HS2 and HS4S scales. The scale gets ready and reads zero, the user steps on, the live
// weight settles on the simulated weight, then the result comes.
package com.ihealth.communication.control;

final class OnlineWeighing {
    private OnlineWeighing() {
    }

    static void weigh(DeviceControl control) {
        float w = control.device.weight;
        if (control.device.error >= 0) {
            control.device.send("error_hs", DeviceControl.json("error", control.device.error));
            return;
        }
        control.device.send("ready_measure_hs", "{}",
                "live_data_hs", DeviceControl.json("value", 0),
                "live_data_hs", DeviceControl.json("value", Math.round(w * 5) / 10.0),
                "live_data_hs", DeviceControl.json("value", (double) w),
                "live_data_hs", DeviceControl.json("value", (double) w),
                "online_result_hs", DeviceControl.json("value", Math.round(w * 10) / 10.0, "dataID", control.dataId()));
    }
}
