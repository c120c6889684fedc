/*
 * Shows a screen that gets the device onto a network and returns to ActivityConnectionManager once
 * connectivity is reported. onCreateView asks the activity whether a SIM is usable and stores the
 * answer as a Boolean tag on the activate button, which onClick reads to choose between enabling
 * WiFi at once and offering a dialog with WiFi or the operator's data settings. The receiver,
 * registered in onResume and removed in onPause, updates the text when WiFi is enabled and calls
 * returnToCallerActivity on a connectivity broadcast that does not report loss of connectivity.
 * The ignore button shows a toast and leaves through returnToUI.
 */
package com.velraria.bepatient.bepatientdevice.manager;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.logger.BPLogger;
import com.wang.avi.AVLoadingIndicatorView;

/**
 * Fragment for enabling data connection.
 *
 * @see WifiManager
 */
public class FragmentActivateConnection extends Fragment
                                          implements View.OnClickListener {

    private static final String TAG = FragmentActivateConnection.class.getSimpleName();

    /**
     * Assigned in onCreateView; the tag on mActivateConnection carries the WiFi-only choice into
     * onClick.
     */
    private AVLoadingIndicatorView mLoadingIndicator = null;
    private TextView mTextView = null;
    private Button mActivateConnection = null;

    /**
     * Handles the two actions added in onResume: a WiFi state change only updates the waiting
     * text, while a connectivity broadcast decides whether to leave the screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            switch (intent.getAction()) {
                case WifiManager.WIFI_STATE_CHANGED_ACTION: {
                    switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
                        case WifiManager.WIFI_STATE_ENABLED: {
                            BPLogger.v(TAG, "onReceive - WiFi state ENABLED");
                            // The indicator ends up visible while the device joins a network, even
                            // when WiFi was switched on outside this screen.
                            showProgressBar(false);
                            showProgressBar(true);
                            mTextView.setText(R.string.manager_connecting_to_network);
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                case ConnectivityManager.CONNECTIVITY_ACTION: {
                    // EXTRA_NO_CONNECTIVITY defaults to false when absent, so a broadcast without
                    // it counts as connected and returns to the caller.
                    boolean DISCONNECTED =
                            intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (!DISCONNECTED) {
                        showProgressBar(false);
                        // The cast requires the host to be ActivityConnectionManager; a detached
                        // fragment gets null and does nothing.
                        ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
                        if (activity != null) {
                            activity.returnToCallerActivity();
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
        View view = inflater.inflate(R.layout.fragment_activate_wifi, container, false);
        mLoadingIndicator = view.findViewById(R.id.loadingIndicator);

        mTextView = view.findViewById(R.id.textViewActivateConnection);

        mActivateConnection = view.findViewById(R.id.activateConnection);
        mActivateConnection.setOnClickListener(this);

        // checkMobileData is true for SIM states READY, PIN required, PUK required and network
        // locked; then the tag is false and a tap offers both WiFi and operator data.
        ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
        if (activity != null && activity.checkMobileData()) {
            mTextView.setText(R.string.manager_text_activate_wifi_or_operator);
            mActivateConnection.setTag(false);
        } else { /* only activating WiFi if simcard has no network. */
            mTextView.setText(R.string.manager_text_activate_wifi);
            mActivateConnection.setTag(true);
        }

        view.findViewById(R.id.ignoreActivateWiFi).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BPLogger.i(TAG, "onResume");

        /* register to WiFi state and connectivity changes to return to the caller once
         * a network is available. */
        IntentFilter filter = new IntentFilter();
        // Both actions share one receiver, so the single unregister in onPause removes both.
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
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
        switch (v.getId()) {

            // The empty block falls through so both ids share the handler; onCreateView sets this
            // listener only on activateConnection and the ignore button.
            case R.id.activateConnection: { }
            case R.id.imageButtonWiFi: {

                /* the tag tells whether only WiFi can be activated; missing tag means WiFi */
                boolean activateWiFi = true;
                // A null tag fails when unboxed to boolean and a non-Boolean tag fails the cast;
                // the exception is dropped and the default true stays.
                try {
                    activateWiFi = (boolean) v.getTag();
                } catch (Exception exception) { }
                if (activateWiFi) {
                    activateWiFi();
                } else {
                    // The two dialog buttons route to activateWiFi or activateOperator; dismissing
                    // the dialog runs neither, and the activate button stays visible for another
                    // try.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.manager_text_activate_wifi_or_operator)
                            .setPositiveButton(R.string.manager_button_activate_wifi, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activateWiFi();
                                }
                            })
                            .setNegativeButton(R.string.manager_button_activate_operator, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activateOperator();
                                }
                            })
                            .show();
                }
                break;
            }

            case R.id.ignoreActivateWiFi: {
                ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
                if (activity != null) {
                    Toast.makeText(getActivity(), R.string.manager_no_wifi_no_application, Toast.LENGTH_LONG).show();
                    activity.returnToUI();
                }
                break;
            }

            default: { break; }
        }
    }

    /**
     * Opens the system data usage screen by explicit component name. Where that component is
     * missing, startActivity throws, the catch shows a toast and the indicator is not shown.
     */
    private void activateOperator() {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
            getActivity().startActivity(intent);
            showProgressBar(true);
        } catch (Exception exception) {
            BPLogger.w(TAG, "Can't access to operator settings: " + exception.toString());
            Toast.makeText(getActivity(), R.string.manager_operator_settings_not_available, Toast.LENGTH_LONG).show();
        }
    }

    private void activateWiFi() {
        ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
        // A second WiFi request within 1000 ms of the last accepted one is dropped, whether it
        // comes from the button or the dialog; mLastClickTime starts at 0.
        if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000)
            return;
        mLastClickTime = SystemClock.elapsedRealtime();

        showProgressBar(true);
        mTextView.setText(R.string.manager_enabling_wifi);
        // Hiding the button keeps the dialog from being opened again while waiting for the
        // broadcasts.
        mActivateConnection.setVisibility(View.GONE);

        // enableWifi is false when there is no WifiManager or setWifiEnabled refuses; then only a
        // warning is logged and the waiting text and indicator set above stay.
        if (activity != null && !activity.enableWifi()) {
            BPLogger.w(TAG, "onClick - Can't enable WiFi!");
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
