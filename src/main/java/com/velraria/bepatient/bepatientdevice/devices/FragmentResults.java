/*
 * Base class for measurement result screens, where subclasses build the measure bundle. The shared
 * click handler either validates the measure, which disconnects the device, hides the button and
 * sends the bundle through ActivityDevice, or skips it and returns to the UI. The iHealth device
 * control is static, so one setiHealthDevice call serves every instance.
 */
package com.velraria.bepatient.bepatientdevice.devices;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.ihealth.communication.control.DeviceControl;
import com.wang.avi.AVLoadingIndicatorView;

public abstract class FragmentResults extends Fragment implements View.OnClickListener {
    private final static String TAG = FragmentResults.class.getSimpleName();
    /**
     * Shared by all result fragments; until setiHealthDevice is called it is null, and
     * disconnectDevice does nothing.
     */
    private static DeviceControl iHealthDevice;

    public static void setiHealthDevice(DeviceControl aiHealthDevice) {
        iHealthDevice = aiHealthDevice;
    }

    /**
     * Returning null makes sendMeasurement log a warning and send nothing.
     */
    public abstract Bundle createBundleOfMeasures();

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.validateMeasure) {
            // A bp5 stays connected when a measure is validated; skipping still disconnects it.
            if (!SPManager.getData(getContext(), "deviceKey").equals(Utils.Devices.bp5.toString()))
                disconnectDevice();
            updateView(view);
            sendMeasurement();
        } else if (id == R.id.buttonSkip) {
            disconnectDevice();
            skipMeasurement();
        }
    }

    public void updateView(View view) {
        String deviceKey = SPManager.getData(getContext(), "deviceKey");

        AVLoadingIndicatorView loadingIndicator = getActivity().findViewById(R.id.loadingIndicatorValidation);
        loadingIndicator.setVisibility(View.VISIBLE);

        // bp550bt keeps the button's layout space (INVISIBLE); other devices collapse it (GONE).
        // The loading indicator is looked up in the activity's layout, not in this fragment's.
        if (deviceKey.equals(Utils.Devices.bp550bt.toString())) {
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public void disconnectDevice() {
        if (iHealthDevice != null) {
            iHealthDevice.disconnect();
            BPLogger.d(TAG, "Disconnect iHealth device!");
        }
    }

    public void sendMeasurement() {
        Bundle bundle = createBundleOfMeasures();
        if (bundle == null) {
            BPLogger.w(TAG, "sendMeasurement - Measurement NOT SENT, bundle of measures is null!");
            return;
        }
        ActivityDevice activityDevice = (ActivityDevice) getActivity();
        if (activityDevice != null) {
            // The host must be an ActivityDevice; the cast above fails for any other activity.
            activityDevice.sendMeasure(bundle, 1);
        } else {
            BPLogger.w(TAG, "sendMeasurement - Measurement NOT SENT, can't find ActivityDevice");
        }
    }

    public void skipMeasurement() {
        ActivityBase activityBase = (ActivityBase) getActivity();
        if (activityBase != null) {
            activityBase.returnToUI();
        }
    }
}
