/*
 * Shows the connection-failure panel inside ActivitySearchDevice and forwards its two buttons to
 * that activity: close calls returnToUI, restart calls retryScan. onCreateView inflates the layout
 * and sets this fragment as the click listener of both buttons.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.logger.BPLogger;

public class FragmentSearchFailed extends Fragment  implements View.OnClickListener {

    /**
     * Used here as the log tag; its value differs from Constants.FRAGMENT_SEARCH_FAILED.
     */
    public final static String TAG = "FragmentSearchFailed";

    /**
     * Constructor
     */
    public FragmentSearchFailed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_connection_fail, container, false);

        // Find buttons
        view.findViewById(R.id.buttonCloseErrorPanel).setOnClickListener(this);
        view.findViewById(R.id.buttonRestartDiscovery).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        // getActivity is null once the fragment is detached, so each branch checks it before
        // calling the activity.
        ActivitySearchDevice searchDeviceActivity = (ActivitySearchDevice) getActivity();
        int id = v.getId();

        if (id == R.id.buttonCloseErrorPanel) {
            if (searchDeviceActivity != null) {
                searchDeviceActivity.returnToUI();
            }
        } else if (id == R.id.buttonRestartDiscovery) {
            if (searchDeviceActivity != null) {
                searchDeviceActivity.retryScan();
            }
        }
    }
}
