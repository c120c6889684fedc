/*
 * Shows a screen that turns the Bluetooth adapter on at the user's request and hands control back
 * to ActivityConnectionManager once the adapter is on. A tap on either activate view switches the
 * screen to a waiting state and calls enable on the default adapter. The receiver, registered in
 * onResume and removed in onPause, then sees the STATE_ON broadcast and calls
 * returnToCallerActivity, which sets RESULT_OK with the starting intent and finishes. If the
 * adapter is already on, the click handler returns at once instead, and the ignore button leaves
 * through returnToUI after a toast.
 */
package com.velraria.bepatient.bepatientdevice.manager;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.logger.BPLogger;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Class for enabling Bluetooth only!
 * 
 * @see BluetoothAdapter
 */
public class FragmentActivateBluetooth extends Fragment
                                       implements View.OnClickListener {

    private static final String TAG = FragmentActivateBluetooth.class.getSimpleName();

    /**
     * Assigned in onCreateView; showProgressBar checks the indicator for null so it can be called
     * before the view exists.
     */
    private AVLoadingIndicatorView mLoadingIndicator = null;
    private TextView mTipTextView = null;
    private Button mActivateButton = null;

    /**
     * Only STATE_ON acts; every other state, including the ERROR default used when the extra is
     * missing, leaves the waiting screen as it is, so a TURNING_ON broadcast changes nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                        case BluetoothAdapter.STATE_ON: {
                            BPLogger.v(TAG, "onReceive - BT state ON, starting discovery");
                            showProgressBar(false);
                            // The cast requires the host to be ActivityConnectionManager;
                            // getActivity is null once the fragment is detached, and then the
                            // return is skipped.
                            ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
                            if (activity != null) { // NOT NULL when activity active e.g. on Resume
                                activity.returnToCallerActivity();
                            }
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                    break;
                }

                default: {
                    break;
                }
            }
        }
    };

    //----------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_activate_bluetooth, container, false);
        mLoadingIndicator = view.findViewById(R.id.loadingIndicator);

        view.findViewById(R.id.ignoreActivateBluetooth).setOnClickListener(this);
        mActivateButton = view.findViewById(R.id.activateBluetooth);
        mActivateButton.setOnClickListener(this);
        view.findViewById(R.id.imageButtonBluetooth).setOnClickListener(this);

        mTipTextView = view.findViewById(R.id.bluetoothTipTextView);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BPLogger.i(TAG, "onResume");

        /* register to Bluetooth adapter state changes to return to the caller once it is on. */
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Paired with the unregister in onPause, so broadcasts only reach this fragment while it
        // is resumed.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        BPLogger.i(TAG, "onPause");
        showProgressBar(false);
        // Must match the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        getActivity().unregisterReceiver(mReceiver);
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        switch(v.getId()) {

            // The empty block falls through, so the text button and the image button share one
            // handler.
            case R.id.activateBluetooth: { }
            case R.id.imageButtonBluetooth: {
                // A tap within 1000 ms of the last accepted one is dropped: taps at 5000 ms and
                // 5600 ms differ by 600, so only the first acts. mLastClickTime starts at 0, so
                // the first tap passes once the device has been up over a second.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();

                // The activate button is hidden so it cannot be pressed again while waiting; the
                // indicator stays visible until the receiver or onPause hides it.
                showProgressBar(true);
                mTipTextView.setText(R.string.manager_enabling_bluetooth);
                mActivateButton.setVisibility(View.GONE);

                /* enable BT adapter in here ! */
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (!adapter.isEnabled()) {
                    adapter.enable(); // the receiver returns to the caller once the state is ON
                    BPLogger.i(TAG, "onClick - Bluetooth is going to be enabled");
                } else {
                    // Already on (e.g. turned on in the settings): no broadcast will come.
                    ((ActivityConnectionManager) getActivity()).returnToCallerActivity();
                }
                break;
            }

            case R.id.ignoreActivateBluetooth: {
                // Only ActivityBase is needed here because returnToUI is reached through it; the
                // toast is shown before leaving.
                ActivityBase activity = (ActivityBase) getActivity();
                if (activity != null) {
                    Toast.makeText(getActivity(), R.string.manager_no_bluetooth_no_application, Toast.LENGTH_LONG).show();
                    activity.returnToUI();
                }
                break;
            }

            default: { break; }
        }
    }

    //----------------------------------------------------------------------------------------------

    public void showProgressBar(boolean show) {
        // The null check covers calls made before onCreateView has assigned the indicator.
        if (mLoadingIndicator != null) {
            BPLogger.v(TAG, "showProgressBar - Passed flag " + show);
            if (show) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            } else {
                mLoadingIndicator.setVisibility(View.GONE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------

    private long mLastClickTime;

    //----------------------------------------------------------------------------------------------
}
