/*
 * Shows the error panel after a scan or bind attempt. The count in the "NBDeviceFound" argument
 * selects the message. The stored "deviceKey" value supplies the device wording and controls
 * whether the change-device button is visible. Its three buttons pass control back to
 * ActivitySearchDevice, or to FavoriteDeviceManager for the shine2 device.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

public class FragmentBindError extends Fragment implements View.OnClickListener {

    public static final String TAG = FragmentBindError.class.getSimpleName();

    String currentDevice;

    @SuppressLint("StringFormatMatches")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");

        final View view = inflater.inflate(R.layout.fragment_bind_contact, container, false);

        final String currentDeviceStr = getArguments().getString("device");
        // Must be read before the message is built, because getConnectedDeviceName on the next
        // lines uses it.
        currentDevice = SPManager.getData(getContext(), "deviceKey");

        final int deviceCount = getArguments().getInt("NBDeviceFound");
        final TextView textView = view.findViewById(R.id.textViewError);
        // With 0 devices, the message names the device kind. Otherwise the bind-fail text is used
        // with the "device" argument: a count of 3 gives "3 devices have" and a count of 1 gives
        // "1 device has".
        textView.setText(deviceCount == 0 ? getString(R.string.manager_no_device_found, getConnectedDeviceName()) : getString(R.string.manager_bind_fail_message, deviceCount == 1 ? "1 device has" :
                deviceCount + " devices have", currentDeviceStr));

        if (view != null) {
            view.findViewById(R.id.buttonCloseErrorPanel).setOnClickListener(this);
            view.findViewById(R.id.buttonRestartDiscovery).setOnClickListener(this);
            view.findViewById(R.id.buttonAskIfChangeDevice).setOnClickListener(this);
            // The change-device button stays invisible unless the stored device is shine2, which
            // is the device its click hands to FavoriteDeviceManager.
            view.findViewById(R.id.buttonAskIfChangeDevice).setVisibility(!currentDevice.equals(Utils.Devices.shine2.toString()) ? View.INVISIBLE : View.VISIBLE);
        }

        return view;
    }

    /**
     * Maps the stored key to display text. shine2 gives the bracelet text, bp5 or bp550bt the
     * blood pressure text, and hs2, hs3 or hs4s the scale text. Any other key gives the literal
     * "device".
     */
    public String getConnectedDeviceName() {
        return
                currentDevice.equals(Utils.Devices.shine2.toString()) ?
                        getString(R.string.device_bracelet) : currentDevice.equals(Utils.Devices.bp5.toString()) || currentDevice.equals(Utils.Devices.bp550bt.toString()) ?
                                getString(R.string.device_blood_pressure) : currentDevice.equals(Utils.Devices.hs2.toString()) || currentDevice.equals(Utils.Devices.hs3.toString()) || currentDevice.equals(Utils.Devices.hs4s.toString()) ?
                                getString(R.string.device_scale) : "device";
    }

    @Override
    public void onClick(View v) {
        // Null when the fragment is not attached; the first two buttons check for that, while the
        // third passes the value on as it is.
        final ActivitySearchDevice activitySearchDevice = (ActivitySearchDevice) getActivity();

        switch (v.getId()) {
            case R.id.buttonCloseErrorPanel:
                if (activitySearchDevice != null) {
                    activitySearchDevice.returnToUI();
                }
                break;
            case R.id.buttonRestartDiscovery:
                if (activitySearchDevice != null) {
                    activitySearchDevice.retryScan();
                }
                break;
            case R.id.buttonAskIfChangeDevice:
                FavoriteDeviceManager.KillAppAfterDeleteDevice(getContext(), Utils.Devices.shine2, getString(R.string.device_delete_msg_from_scan), activitySearchDevice);
                break;

        }

    }
}
