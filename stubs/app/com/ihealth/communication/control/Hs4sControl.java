// Stand-in for the vendor device SDK (com.ihealth.communication): the HS4S scale, weighing online.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

public class Hs4sControl extends DeviceControl {

    public Hs4sControl(SimulatedDevice device) {
        super(device);
    }

    /** Weighs the user (unit and user id are not used by the simulation). */
    public void measureOnline(int unit, int userId) {
        OnlineWeighing.weigh(this);
    }
}
