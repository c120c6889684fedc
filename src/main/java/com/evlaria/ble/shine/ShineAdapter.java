/*
 * Scans for trackers over Bluetooth LE and lists the ones already connected. startScanning wraps
 * each caller's ShineScanCallback in a platform ScanCallback that filters on the tracker's service
 * UUID. fromAdvert turns each advert into a ShineDevice and records it by address in the static
 * knownDevices map, which every adapter in the process shares. getConnectedShines reads that map,
 * so a connected tracker is listed only once some adapter has seen it advertise. The scans map
 * ties each caller's callback to its platform callback, so stopScanning can find it and a second
 * scan with the same callback is refused.
 */
package com.evlaria.ble.shine;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.evlaria.ble.obfuscated.ShineUuids;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds trackers: a Bluetooth LE scan for the tracker's service, and the trackers already
 * connected. A tracker advertises its name and, as service data of its service, its device family
 * (one byte) followed by its serial number (ASCII).
 */
public class ShineAdapter {

    public enum ScanFailedErrorCode {
        ALREADY_STARTED, APPLICATION_REGISTRATION_FAILED, INTERNAL_ERROR, FEATURE_UNSUPPORTED, BLUETOOTH_OFF
    }

    public interface ShineRetrieveCallback {
        void onConnectedShinesRetrieved(List<ShineDevice> devices);
    }

    public interface ShineScanCallback {
        void onScanResult(ShineDevice device, int rssi);

        void onScanFailed(ScanFailedErrorCode errorCode);
    }

    /**
     * Trackers seen advertising, by address, so connected ones can be named later.
     */
    private static final Map<String, ShineDevice> knownDevices = new HashMap<>();

    private final BluetoothManager manager;
    private final BluetoothAdapter adapter;
    /**
     * One entry per running scan, keyed by the caller's callback object. An entry is removed by
     * stopScanning, or when the platform reports that the scan failed.
     */
    private final Map<ShineScanCallback, ScanCallback> scans = new HashMap<>();

    private ShineAdapter(BluetoothManager manager, BluetoothAdapter adapter) {
        this.manager = manager;
        this.adapter = adapter;
    }

    /**
     * @return the adapter, or null on a device without Bluetooth
     */
    public static ShineAdapter getDefaultAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A phone without Bluetooth hardware has no adapter, so no ShineAdapter is made for it.
        if (manager == null || manager.getAdapter() == null) {
            return null;
        }
        return new ShineAdapter(manager, manager.getAdapter());
    }

    /**
     * Hands over the trackers that are connected to this phone and were seen advertising.
     */
    public void getConnectedShines(ShineRetrieveCallback callback) {
        List<ShineDevice> devices = new ArrayList<>();
        // Only addresses that fromAdvert has recorded are kept; any other GATT-connected device is
        // skipped.
        for (BluetoothDevice device : manager.getConnectedDevices(BluetoothProfile.GATT)) {
            synchronized (knownDevices) {
                if (knownDevices.containsKey(device.getAddress())) {
                    devices.add(knownDevices.get(device.getAddress()));
                }
            }
        }
        // The callback runs at once on the calling thread, with an empty list when nothing
        // matches.
        callback.onConnectedShinesRetrieved(devices);
    }

    public boolean startScanning(final ShineScanCallback callback) {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // This check comes before the duplicate test, so while Bluetooth is off every call reports
        // BLUETOOTH_OFF.
        if (scanner == null || !adapter.isEnabled()) {
            callback.onScanFailed(ScanFailedErrorCode.BLUETOOTH_OFF);
            return false;
        }
        // A callback object that is already mapped gets ALREADY_STARTED, and no second platform
        // scan is started.
        if (scans.containsKey(callback)) {
            callback.onScanFailed(ScanFailedErrorCode.ALREADY_STARTED);
            return false;
        }
        ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Adverts that fromAdvert rejects are dropped without telling the caller.
                ShineDevice device = fromAdvert(result.getDevice().getAddress(), result.getScanRecord());
                if (device != null) {
                    callback.onScanResult(device, result.getRssi());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    // Batched results are fed one by one through the same single-result path.
                    onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The mapping is dropped, so the same callback can start a new scan later.
                scans.remove(callback);
                ScanFailedErrorCode[] codes = ScanFailedErrorCode.values();
                // Platform codes 1 to 4 map onto the first four values in declaration order; for
                // example, 2 gives APPLICATION_REGISTRATION_FAILED. Any other code becomes
                // INTERNAL_ERROR, and BLUETOOTH_OFF comes only from the check at the top.
                callback.onScanFailed(errorCode >= 1 && errorCode <= 4 ? codes[errorCode - 1] : ScanFailedErrorCode.INTERNAL_ERROR);
            }
        };
        // The mapping is recorded before the scan starts, so stopScanning can find it.
        scans.put(callback, scanCallback);
        List<ScanFilter> filters = Arrays.asList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(ShineUuids.SERVICE_UUIDS[0])).build());
        // Low-latency mode scans with the highest duty cycle, so trackers are found quickly at the
        // cost of more power.
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(filters, settings, scanCallback);
        return true;
    }

    public boolean stopScanning(ShineScanCallback callback) {
        ScanCallback scanCallback = scans.remove(callback);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // Returns false for a callback that was not scanning, or when the scanner is gone (for
        // example, with Bluetooth off). In both cases the mapping has already been removed.
        if (scanCallback == null || scanner == null) {
            return false;
        }
        scanner.stopScan(scanCallback);
        return true;
    }

    /**
     * The tracker an advert comes from, or null when it is not a tracker's.
     */
    static ShineDevice fromAdvert(String address, ScanRecord record) {
        if (record == null) {
            return null;
        }
        byte[] serviceData = record.getServiceData(new ParcelUuid(ShineUuids.SERVICE_UUIDS[0]));
        // The service data needs the family byte plus at least one serial byte. For example, 03 41
        // 42 gives family 3 and serial "AB". The family byte is signed, so a value above 0x7F
        // arrives as a negative int.
        if (serviceData == null || serviceData.length < 2) {
            return null;
        }
        String serialNumber = new String(serviceData, 1, serviceData.length - 1, StandardCharsets.US_ASCII);
        // A record without a name yields an empty string rather than null.
        String name = record.getDeviceName() == null ? "" : record.getDeviceName();
        ShineDevice device = new ShineDevice(address, name, serialNumber, serviceData[0]);
        synchronized (knownDevices) {
            // This replaces any earlier entry for the address, so the latest advert wins.
            knownDevices.put(address, device);
        }
        return device;
    }
}
