package com.evlaria.ble.shine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.evlaria.ble.setting.SDKSetting;

/**
 * A tracker as found by a scan: its Bluetooth address, its advertised name, its serial number and
 * its device family.
 */
public class ShineDevice implements Parcelable {
    private final String address;
    private final String name;
    private final String serialNumber;
    private final int deviceFamily;

    public ShineDevice(String address, String name, String serialNumber, int deviceFamily) {
        this.address = address;
        this.name = name;
        this.serialNumber = serialNumber;
        this.deviceFamily = deviceFamily;
    }

    protected ShineDevice(Parcel in) {
        address = in.readString();
        name = in.readString();
        serialNumber = in.readString();
        deviceFamily = in.readInt();
    }

    public static final Creator<ShineDevice> CREATOR = new Creator<ShineDevice>() {
        @Override
        public ShineDevice createFromParcel(Parcel in) {
            return new ShineDevice(in);
        }

        @Override
        public ShineDevice[] newArray(int size) {
            return new ShineDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(name);
        dest.writeString(serialNumber);
        dest.writeInt(deviceFamily);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public int getDeviceFamily() {
        return deviceFamily;
    }

    /**
     * A device without a usable address or serial number cannot be connected; scan for it again.
     */
    public boolean isInvalid() {
        return !BluetoothAdapter.checkBluetoothAddress(address) || TextUtils.isEmpty(serialNumber);
    }

    /**
     * Opens a link to the tracker. The callback hears CONNECTED once it takes commands.
     *
     * @return the profile, or null when the link cannot be opened
     * @throws IllegalStateException when SDKSetting is not set up or Bluetooth is off
     */
    public ShineProfile connectProfile(Context context, boolean autoConnect, ShineProfile.ConnectionCallback callback) {
        SDKSetting.validateSettings();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IllegalStateException("Bluetooth is off");
        }
        ShineProfile profile = new ShineProfile(context, this, callback);
        return profile.connect(adapter.getRemoteDevice(address), autoConnect) ? profile : null;
    }
}
