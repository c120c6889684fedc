/*
 * Holds four text fields describing a measuring device. The four-argument constructor or the
 * setters fill them, and toString prints them in constructor order. No field is checked, so any of
 * them may be null.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import androidx.annotation.NonNull;

/**
 * Class representing a measuring device. deviceModel holds the device key (bp5, po3, ...).
 */
public class Device {
    private String manufacturer;
    private String deviceModel;
    private String sdkVersion;
    private String serialNumber;

    /**
     * Leaves every field null until a setter runs.
     */
    public Device() {
    }

    public Device(String manufacturer, String deviceModel, String sdkVersion, String serialNumber) {
        this.manufacturer = manufacturer;
        this.deviceModel = deviceModel;
        this.sdkVersion = sdkVersion;
        this.serialNumber = serialNumber;
    }

    @NonNull
    @Override
    public String toString() {
        // A null field prints as the word null. For example, a device with only its model set to
        // bp5 prints Device(null, bp5, null, null).
        return "Device(" + manufacturer + ", " + deviceModel + ", " + sdkVersion + ", " + serialNumber + ")";
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
