/*
 * Saves and loads Device records through DeviceDatabaseManager and the device content provider,
 * converting between Device fields and the four device columns. init must be called first to
 * supply the Context that every call uses. Reads build new Device objects from cursor columns:
 * getDevice looks one up by device model, and getDevices returns every stored row.
 */
package com.velraria.bepatient.bepatientdevice.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velraria.bepatient.bepatientdevice.database.DeviceDatabase.DeviceEntry;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.provider.DeviceContentProvider;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.List;

public class DeviceDAO {
    private static final String TAG = DeviceDAO.class.getSimpleName();
    private Context mContext;

    public DeviceDAO () {}

    public void init(Context context) {
        BPLogger.i(TAG, "Initialize DeviceDAO - start");
        this.mContext = context;
        BPLogger.d(TAG, "Initialize DeviceDAO - end");
    }

    /**
     * Writes one row from the device's model, manufacturer, SDK version and serial number. The
     * devices table uses deviceModel as its primary key, so a second device with the same model
     * collides with the stored row.
     */
    public void setDevice (Device device) {
        // Save device
        ContentValues valuesDevice = new ContentValues();
        valuesDevice.put(DeviceEntry.COLUMN_NAME_DEVICE_MODEL, device.getDeviceModel());
        valuesDevice.put(DeviceEntry.COLUMN_NAME_MANUFACTURER, device.getManufacturer());
        valuesDevice.put(DeviceEntry.COLUMN_NAME_SDK_VERSION, device.getSdkVersion());
        valuesDevice.put(DeviceEntry.COLUMN_NAME_SERIAL_NUMBER, device.getSerialNumber());
        long rowId = DeviceDatabaseManager.insert(mContext, valuesDevice);
        // -1 from the manager counts as a failed save and is only logged; nothing is reported back
        // to the caller.
        if (rowId==-1) {
            BPLogger.w(TAG, "Device " + device.toString() + " not saved on database.");
        }else {
            BPLogger.v(TAG, "Save device (row " + rowId + "): " + valuesDevice.toString());
        }
    }

    /**
     * Returns null when no row has exactly this device model. Only the first matching row is read.
     */
    public Device getDevice(String deviceModel) {

        //Retrieve device from given device model
        BPLogger.v(TAG, "Get device from given- start");
        // The device model binds to the single ? of the equality selection.
        String [] selectionArgs = {deviceModel};
        Cursor cursor = DeviceDatabaseManager.query(
                mContext,
                DeviceContentProvider.CONTENT_URI,
                null,
                DeviceEntry.COLUMN_NAME_DEVICE_MODEL+ " = ?",
                selectionArgs,
                null);
        Device device = null;
        if(cursor.getCount() > 0) {
            // Take the first matching device
            cursor.moveToFirst();
            device = new Device();

            // The model is taken from the argument, not read from the row, because the selection
            // has already matched it exactly.
            device.setDeviceModel(deviceModel);

            device.setManufacturer(cursor.getString(
                    cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_MANUFACTURER)));

            device.setSdkVersion(cursor.getString(
                    cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_SDK_VERSION)));

            device.setSerialNumber(cursor.getString(
                    cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_SERIAL_NUMBER)));
        }
        cursor.close();
        BPLogger.v(TAG, "Retrieve device from given device model - end");
        return device;
    }

    /**
     * Returns every stored device in whatever order the provider yields, since no sort order is
     * passed. An empty table gives an empty list, not null.
     */
    public List<Device> getDevices () {

        //Retrieve all saved devices
        BPLogger.v(TAG, "Retrieve all devices - start");
        // A null selection and null arguments select every row of the table.
        Cursor cursor = DeviceDatabaseManager.query(
                mContext,
                DeviceContentProvider.CONTENT_URI,
                null,
                null,
                null,
                null);
        List<Device> deviceList = new ArrayList<>();
        if(cursor.getCount() > 0) {
            while(cursor.moveToNext()) {
                Device device = new Device();
                device.setDeviceModel(cursor.getString(
                        cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_DEVICE_MODEL)));

                device.setManufacturer(cursor.getString(
                        cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_MANUFACTURER)));

                device.setSdkVersion(cursor.getString(
                        cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_SDK_VERSION)));

                device.setSerialNumber(cursor.getString(
                        cursor.getColumnIndex(DeviceEntry.COLUMN_NAME_SERIAL_NUMBER)));

                deviceList.add(device);
            }
        }
        // The cursor is closed only after all rows are copied, so the returned list does not
        // depend on it.
        cursor.close();
        BPLogger.v(TAG, "Retrieve all devices - end");
        return deviceList;
    }

}
