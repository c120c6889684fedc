// Stand-in for the vendor device SDK (com.ihealth.communication): the device families a discovery
// looks for, each with the device type string it reports.
package com.ihealth.communication.manager;

public enum DiscoveryTypeEnum {
    PO3("PO3"), BP5("BP5"), BP550BT("KN-550BT"), HS2("HS2"), HS3("HS3"), HS4S("HS4S");

    final String deviceType;

    DiscoveryTypeEnum(String deviceType) {
        this.deviceType = deviceType;
    }
}
