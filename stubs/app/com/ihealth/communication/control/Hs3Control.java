// Stand-in for the vendor device SDK (com.ihealth.communication): the HS3 scale, whose last
// weighing is read from its memory.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

public class Hs3Control extends DeviceControl {

    public Hs3Control(SimulatedDevice device) {
        super(device);
    }

    public void getOfflineData() {
        if (device.error >= 0)
            device.send("error_hs", json("error", device.error));
        else
            device.send("online_result_hs", json("value", Math.round(device.weight * 10) / 10.0, "dataID", dataId()));
    }
}
