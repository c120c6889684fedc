// Stand-in for the vendor device SDK (com.ihealth.communication): the HS2 scale, weighing online.
package com.ihealth.communication.control;

import com.ihealth.communication.manager.SimulatedDevice;

public class Hs2Control extends DeviceControl {

    public Hs2Control(SimulatedDevice device) {
        super(device);
    }

    /** Weighs the user (unit and user id are not used by the simulation). */
    public void measureOnline(int unit, int userId) {
        OnlineWeighing.weigh(this);
    }
}
