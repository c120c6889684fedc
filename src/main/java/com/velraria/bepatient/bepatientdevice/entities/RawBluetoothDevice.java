/*
 * Snapshot of a Bluetooth device seen during scanning, before any connection. It keeps the
 * address, serial number, name, signal strength and device type. It implements Parcelable so it
 * can cross Android component boundaries, and Comparable so a list of discovered devices can be
 * sorted by signal strength.
 */
package com.velraria.bepatient.bepatientdevice.entities;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.velraria.bepatient.bepatientdevice.util.Utils;

/**
 * Implementation of a raw Bluetooth device. It is used before to connect to physical devices to know
 * when a new one appears in the surrounding. It contains some useful information used to compare
 * devices between them
 */
public class RawBluetoothDevice implements Parcelable, Comparable<RawBluetoothDevice> {
    // MAC address
    private String macAddress;
    // Serial number
    private String serialNumber;
    // Original name
    private String originalName;
    // Signal strength (RSSI)
    private int rssi;
    // Device type
    private Utils.Devices deviceType;

    public RawBluetoothDevice(String macAddress, String serialNumber, String originalName, int rssi, Utils.Devices deviceType) {
        this.macAddress = macAddress;
        this.serialNumber = serialNumber;
        this.originalName = originalName;
        this.rssi = rssi;
        this.deviceType = deviceType;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * The short form depends on the device type; unlisted types return the full address. Math.max
     * keeps short strings whole. For an hs2 with "0123456789", the result is "6789", and for a bp5
     * it is "456789". A three-character string "ABC" stays "ABC".
     */
    public String getShortMacAddress() {
        switch (deviceType) {
            case hs2:
            case hs3:
            case hs4s:
                // Last four characters
                return macAddress.substring(Math.max(0, macAddress.length() - 4));
            case bp5:
            case bp550bt:
                // Last six characters
                return macAddress.substring(Math.max(0, macAddress.length() - 6));
            default:
                return macAddress;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getOriginalName() {
        return originalName;
    }

    /**
     * Returns the RSSI captured at construction. It is never updated afterwards.
     */
    public int getRSSI() {
        return rssi;
    }

    public Utils.Devices getDeviceType() {
        return deviceType;
    }

    @NonNull
    @Override
    public String toString() {
        return "RawBluetoothDevice{" +
                "macAddress='" + macAddress + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", originalName='" + originalName + '\'' +
                ", rssi='" + rssi + '\'' +
                ", deviceType=" + deviceType +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the private Parcel constructor must read back
        // in exactly the same order. Reordering either side corrupts the data.
        dest.writeString(this.macAddress);
        dest.writeString(this.serialNumber);
        dest.writeString(this.originalName);
        dest.writeInt(this.rssi);
        // The enum is written as a Serializable and cast back on read.
        dest.writeSerializable(this.deviceType);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    private RawBluetoothDevice(Parcel in) {
        this.macAddress = in.readString();
        this.serialNumber = in.readString();
        this.originalName = in.readString();
        this.rssi = in.readInt();
        this.deviceType = (Utils.Devices) in.readSerializable();
    }

    /**
     * Android locates this field by the name CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<RawBluetoothDevice> CREATOR = new Parcelable.Creator<RawBluetoothDevice>() {
        @Override
        public RawBluetoothDevice createFromParcel(Parcel source) {
            return new RawBluetoothDevice(source);
        }

        @Override
        public RawBluetoothDevice[] newArray(int size) {
            return new RawBluetoothDevice[size];
        }
    };

    @Override
    public int compareTo(@NonNull RawBluetoothDevice d) {
        // Orders devices by ascending RSSI. For example, -70 compared with -40 gives a negative
        // result, so a sorted list ends with the strongest signal.
        return Integer.compare(rssi, d.rssi);
    }
}
