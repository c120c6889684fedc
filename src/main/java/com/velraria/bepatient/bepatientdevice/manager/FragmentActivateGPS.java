/*
 * Shows a screen that asks Google Play services to check location settings for a high-accuracy
 * request that also needs BLE, and lets the system show its enable-location dialog when the check
 * says the user can resolve it. That dialog is started against the host activity with
 * Constants.REQUEST_GPS, so the answer reaches ActivityConnectionManager.onActivityResult, which
 * returns to the caller on RESULT_OK and calls denySearch on RESULT_CANCELED. A GoogleApiClient
 * field lives from the first accepted tap until onDestroy disconnects it. The ignore button shows
 * a toast and leaves through returnToUI.
 */
package com.velraria.bepatient.bepatientdevice.manager;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.logger.BPLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/**
 * Class for enabling GPS only!
 *
 * @see com.google.android.gms.location
 */
public class FragmentActivateGPS extends Fragment
                                 implements View.OnClickListener {

    private static final String TAG = FragmentActivateGPS.class.getSimpleName();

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
        // No view is kept in a field because nothing here changes the layout after inflation.
        View view = inflater.inflate(R.layout.fragment_activate_gps, container, false);

        view.findViewById(R.id.ignoreActivateGPS).setOnClickListener(this);
        view.findViewById(R.id.activateGPS).setOnClickListener(this);
        view.findViewById(R.id.imageButtonGPS).setOnClickListener(this);

        return view;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // ActivityBase is enough for the ignore branch, which only needs returnToUI.
        ActivityBase activity = (ActivityBase) getActivity();
        switch (v.getId()) {

            // The empty block falls through, so the text button and the image button share one
            // handler.
            case R.id.activateGPS: { }
            case R.id.imageButtonGPS: {
                // A tap within 1000 ms of the last accepted one is dropped; taps at 8000 ms and
                // 8400 ms differ by 400, so the second is ignored. mLastClickTime starts at 0.
                if ((SystemClock.elapsedRealtime() - mLastClickTime) < 1000)
                    return;
                mLastClickTime = SystemClock.elapsedRealtime();

                BPLogger.i(TAG, "onClick - GPS is going to be enabled");
                // Each accepted tap runs a new settings check, so the dialog can be offered again
                // after the user declined it.
                activateGPS();
                break;
            }

            case R.id.ignoreActivateGPS: {
                if (activity != null) {
                    Toast.makeText(getActivity(), R.string.manager_no_gps_no_application, Toast.LENGTH_LONG).show();
                    activity.returnToUI();
                }
                break;
            }

            default: { break; }
        }
    }

    //----------------------------------------------------------------------------------------------

    /**
     * Check the location settings and ask the user to enable them when needed. The user's choice
     * is delivered to the activity's onActivityResult.
     */
    private void activateGPS() {

        // One client per fragment, built on the first tap and disconnected in onDestroy. Its
        // callbacks only log. The settings check below does not wait for the connection.
        if (mApiClient == null) mApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        BPLogger.v(TAG, "onConnected");
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                        BPLogger.v(TAG, "onConnectionSuspended");
                    }
                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                BPLogger.v(TAG, "onConnectionFailed");
            }
        })
                .build();
        // Called on every accepted tap; GoogleApiClient does nothing when the client is already
        // connected or connecting.
        mApiClient.connect();

        // The intervals are milliseconds, 10 s wanted and 5 s fastest; they only shape which
        // settings the check demands, as no location updates are requested here.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);
        // setNeedBle(true) makes the check also require BLE scanning, so the resolution dialog can
        // ask for it together with location.
        builder.setNeedBle(true);

        // setAlwaysShow(true) asks that the resolution dialog be shown each time the settings are
        // not met.
        builder.setAlwaysShow(true);

        SettingsClient settingsClient = LocationServices.getSettingsClient(getActivity());
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        // Runs once the check completes; getResult(ApiException.class) rethrows a failed check as
        // ApiException so its status code can be switched on.
        task.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
            @Override
            public void onComplete(Task<LocationSettingsResponse> task) {
                try {
                    LocationSettingsResponse response = task.getResult(ApiException.class);
                    // All location settings are satisfied.
                    BPLogger.v(TAG, "onComplete - All location settings are satisfied, response is " + response.toString());
                } catch (ApiException exception) {
                    switch (exception.getStatusCode()) {
                        case LocationSettingsStatusCodes.SUCCESS: {
                            // All location settings are satisfied.
                            BPLogger.v(TAG, "onComplete - All location settings are satisfied");
                            break;
                        }
                        // Starting the resolution from the activity, not the fragment, is what
                        // sends the result to the activity's onActivityResult. If starting it
                        // fails, only a warning is logged and the screen stays as it is.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED: {
                            // Location settings are not satisfied. But could be fixed by showing the
                            // user a dialog.
                            try {
                                // Cast to a resolvable exception.
                                ResolvableApiException resolvable = (ResolvableApiException) exception;
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult() (request code 55).
                                resolvable.startResolutionForResult(getActivity(),
                                        Constants.REQUEST_GPS);
                            } catch (Exception e) {
                                BPLogger.w(TAG, "onComplete - An error occurred when user action was required " + e.toString());
                            }
                            break;
                        }
                        // Nothing is shown to the user here; status codes not listed in this
                        // switch are ignored, and the screen waits for ignore or back.
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE: {
                            // Location settings are not satisfied. However, we have no way to fix the
                            // settings so we won't show the dialog.
                            BPLogger.w(TAG, "onComplete - Location settings are not available!");
                            break;
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null when no tap was ever accepted, since the client is built on the first one.
        if (mApiClient != null) mApiClient.disconnect();
    }

    //----------------------------------------------------------------------------------------------

    private long mLastClickTime;
    private GoogleApiClient mApiClient;

    //----------------------------------------------------------------------------------------------
}
