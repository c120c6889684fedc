/*
 * Shows a device error screen hosted in ActivityDevice and drives recovery from it. The activity
 * calls showError to set the texts and buttons for each error type. For a failed shine2
 * measurement it starts a countdown whose remaining time is kept in the static
 * Constants.timeToWaitToSync, so the countdown outlives a recreated fragment. The static counter
 * Constants.N_EVLARIA_PROBLEME is raised when the countdown ends and on resume. It decides what
 * the retry button does: restart through the splash screen, pop back and measure again, or, once
 * above 1, hand over to the activity's permanent-problem routine, whose progress returns through
 * setProgressVal.
 */
package com.velraria.bepatient.bepatientdevice.devices;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.evlaria.ble.shine.ShineDevice;

public class FragmentDeviceError extends Fragment implements View.OnClickListener {

    private final static String TAG = FragmentDeviceError.class.getSimpleName();
    private TextView textViewError, textViewErrorType;
    /**
     * errorSyncCountTimer is the retry countdown and is null when none runs; countDownRestartBLE
     * delays turning Bluetooth back on.
     */
    private CountDownTimer errorSyncCountTimer, countDownRestartBLE;
    private Button retryAgainButton, goBackButton;
    private ProgressBar permanent_prb_progressBar;
    private TextView permanent_prb_text;
    private LinearLayout LLProbleme_permanent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateViewFragmentDeviceError");
        View rootView = inflater.inflate(R.layout.fragment_device_error, container, false);
        textViewError = rootView.findViewById(R.id.textViewError);
        textViewErrorType = rootView.findViewById(R.id.textViewErrorType);

        retryAgainButton = rootView.findViewById(R.id.retryAgain);
        retryAgainButton.setOnClickListener(this);

        final ActivityDevice mActivity = ((ActivityDevice) getActivity());
        // The fragment must be hosted by ActivityDevice and created with a Serializable
        // "errorType" argument; both are cast without checks.
        final ActivityDevice.ErrorType currentError = (ActivityDevice.ErrorType) getArguments().getSerializable("errorType");

        goBackButton = rootView.findViewById(R.id.backbutton);
        // Back is offered only for shine2 when the connection wasn't lost; showError hides it
        // again for CONNECTIONLOST and in the default case.
        goBackButton.setVisibility((mActivity.mCurrentDevice == Utils.Devices.shine2 && currentError != ActivityDevice.ErrorType.CONNECTIONLOST) ? View.VISIBLE : View.INVISIBLE);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDevice currentActivity = ((ActivityDevice) getActivity());
                // Ignored while the device is busy; otherwise it returns to the instructions
                // screen for the device named by the activity's "device" extra and re-enables
                // syncing.
                if (!currentActivity.isDeviceBusy()) {
                    Intent iDevice = getActivity().getIntent();
                    Parcelable device;
                    device = iDevice.getParcelableExtra("device");
                    String deviceType = getDeviceType(currentActivity, device);
                    currentActivity.OpenInstructionsFragment(deviceType);
                    currentActivity.EnableButtonSync();
                }
            }
        });

        LLProbleme_permanent = rootView.findViewById(R.id.LLProbleme_permanent);
        LLProbleme_permanent.setVisibility(View.INVISIBLE);

        permanent_prb_text = rootView.findViewById(R.id.permanent_prb_text);
        permanent_prb_progressBar = rootView.findViewById(R.id.permanent_prb_progressBar);
        permanent_prb_progressBar.setScaleY(1.0f);
        // With a max of 1000, setProgressVal expects progress values from 0 to 1000.
        permanent_prb_progressBar.setMax(1000);

        return rootView;
    }

    /**
     * Fills the error screen for errorType; a null errorType leaves it unchanged. errorCodeType is
     * read only for COMMUNICATIONERROR, where it must be non-null.
     */
    public void showError(ActivityDevice activityDevice, ActivityDevice.ErrorType errorType, String errorCodeType) {
        if (errorType != null) {
            switch (errorType) {
                case CONNECTIONLOST:
                    // Cancels any running countdown and resets the wait to 60000 ms before
                    // offering a connection restart.
                    stopCountErrorSyncTimer();
                    textViewError.setText(getString(errorType.getDescription()));
                    goBackButton.setVisibility(View.INVISIBLE);

                    LLProbleme_permanent.setVisibility(View.INVISIBLE);

                    retryAgainButton.setEnabled(true);
                    retryAgainButton.setText(R.string.measure_restart_connection);
                    // A pending unsent measure is sent once, as a bundle holding only the shine2
                    // device key, and the flag is then cleared so later calls don't send it again.
                    if (Constants.DATA_DIDNT_SENT) {
                        Bundle bundle = new Bundle();
                        bundle.putString("deviceKey", Utils.Devices.shine2.name());
                        activityDevice.sendMeasure(bundle, 1);
                        Constants.DATA_DIDNT_SENT = false;
                    }
                    break;
                case MEASUREMENTFAILED:
                    // Devices other than hs3, hs4s and shine2 keep whatever error text was already
                    // shown.
                    if (activityDevice.mCurrentDevice == Utils.Devices.hs3 || activityDevice.mCurrentDevice == Utils.Devices.hs4s) {
                        textViewError.setText(getString(R.string.measure_balance_error));
                    } else if (activityDevice.mCurrentDevice == Utils.Devices.shine2) {
                        // Only on the first problem (counter 0) does shine2 show the countdown;
                        // with timeToWaitToSync at 45000 the text reads "00:45".
                        // startCountErrorSyncTimer does nothing if a timer already runs.
                        if (Constants.N_EVLARIA_PROBLEME == 0) {
                            textViewError.setText(getString(R.string.measure_at_no_new_measure, "00:" + String.format("%02d", Constants.timeToWaitToSync / 1000)));
                            BPLogger.d(TAG, "startCountErrorSyncTimer");
                            startCountErrorSyncTimer();
                        }
                    }
                    break;
                case COMMUNICATIONERROR:
                    // Known codes map to a localized label; an unknown code leaves the label
                    // empty.
                    if (errorCodeType.equals("")) {
                        textViewErrorType.setText("");
                    } else {
                        String error = "";
                        if (errorCodeType.equals("TIMED_OUT")) {
                            error = getString(R.string.device_error_type_timeout);
                        } else if (errorCodeType.equals("INTERNAL_ERROR")) {
                            error = getString(R.string.device_error_type_internal_error);
                        } else if (errorCodeType.equals("INTERRUPTED")) {
                            error = getString(R.string.device_error_type_interrupted);
                        } else if (errorCodeType.equals("UNSUPPORTED")) {
                            error = getString(R.string.device_error_type_unsupported);
                        }
                        textViewErrorType.setText(error + "");
                    }
                    // No break follows, so this case runs on into default, which sets the
                    // description text and hides the back button and the permanent-problem panel.
                    retryAgainButton.setText(getString(R.string.measure_restart_connection));
                    retryAgainButton.setEnabled(true);

                default:
                    textViewError.setText(getString(errorType.getDescription()));
                    goBackButton.setVisibility(View.INVISIBLE);

                    LLProbleme_permanent.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Turns the adapter off if it is on, then turns it back on when a 3000 ms timer ends; the 1000
     * ms ticks do nothing. Exceptions from enable are swallowed.
     */
    private void RestartBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
        int timetowait = 3000;
        int interval = 1000;
        countDownRestartBLE = new CountDownTimer(timetowait, interval) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    mBluetoothAdapter.enable();
                    if (countDownRestartBLE != null) {
                        countDownRestartBLE.cancel();
                    }
                    countDownRestartBLE = null;
                } catch (Exception ignored) {
                }

            }
        };
        countDownRestartBLE.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A retry label other than the restart-connection one means no connection error is shown.
        // With the counter at 0, retry stays disabled until the countdown ends. Otherwise the
        // countdown is dropped, the permanent-problem text is shown and the counter is raised, for
        // example from 1 to 2, which sends the next retry click down the permanent-problem path.
        if (!retryAgainButton.getText().equals(getString(R.string.measure_restart_connection))) {
            if (Constants.N_EVLARIA_PROBLEME == 0) {
                retryAgainButton.setEnabled(false);
            } else {
                stopCountErrorSyncTimer();
                retryAgainButton.setText(R.string.click_here);
                textViewError.setText(R.string.dialog_permanent_problem);
                Constants.N_EVLARIA_PROBLEME++;
            }
        }
    }

    @Override
    public void onDestroy() {
        // PauseTimer cancels without resetting timeToWaitToSync, so a later countdown resumes from
        // the remaining time.
        PauseTimer();
        super.onDestroy();
    }

    /**
     * Creates and starts a countdown from the stored remaining time, ticking each second. Each
     * tick writes the remaining ms back to Constants.timeToWaitToSync and updates the text. When
     * it ends, retry is enabled, the timer is cleared and the counter is raised, for example from
     * 0 to 1. Exceptions in both callbacks are swallowed.
     */
    public void InitErrorSyncTimer() {
        retryAgainButton.setEnabled(false);
        errorSyncCountTimer = new CountDownTimer(Constants.timeToWaitToSync, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                try {
                    Constants.timeToWaitToSync = millisUntilFinished;
                    textViewError.setText(getString(R.string.measure_at_no_new_measure, "00:" + String.format("%02d", Constants.timeToWaitToSync / 1000)));
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFinish() {
                try {
                    textViewError.setText(getString(R.string.measure_at_no_new_measure_auto));
                    retryAgainButton.setEnabled(true);
                    if (errorSyncCountTimer != null) {
                        errorSyncCountTimer.cancel();
                    }
                    errorSyncCountTimer = null;
                    Constants.N_EVLARIA_PROBLEME++;
                } catch (Exception ignored) {
                }
            }
        };
        errorSyncCountTimer.start();
    }

    /**
     * Starts a countdown only when none exists, so repeated MEASUREMENTFAILED calls don't restart
     * it.
     */
    public void startCountErrorSyncTimer() {
        if (errorSyncCountTimer == null) {
            InitErrorSyncTimer();
        }
    }

    public void PauseTimer() {
        if (errorSyncCountTimer != null) {
            errorSyncCountTimer.cancel();
        }
    }

    /**
     * Unlike PauseTimer, this also clears the timer and resets the wait to 60000 ms, but only if a
     * timer existed.
     */
    public void stopCountErrorSyncTimer() {
        if (errorSyncCountTimer != null) {
            errorSyncCountTimer.cancel();
            errorSyncCountTimer = null;
            Constants.timeToWaitToSync = 60000;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.retryAgain) {
            ActivityDevice activityDevice = ((ActivityDevice) getActivity());
            // Asked once: isDeviceBusy shows the "please wait" toast each time it answers true.
            boolean busy = activityDevice.isDeviceBusy();
            // From the second problem on (counter above 1), and only when the device is idle,
            // retry hands over to the activity's permanent-problem routine. It then shows that
            // routine's progress panel and disables both buttons.
            if (Constants.N_EVLARIA_PROBLEME > 1 && !busy) {
                activityDevice.permanent_probleme_solution();
                permanent_prb_progressBar.setVisibility(View.VISIBLE);
                LLProbleme_permanent.setVisibility(View.VISIBLE);
                permanent_prb_text.setText(R.string.dialog_resolving_problem);
                retryAgainButton.setEnabled(false);
                goBackButton.setEnabled(false);
            } else {
                // Non-shine2 devices proceed even while busy; shine2 waits until idle.
                if (activityDevice.mCurrentDevice != Utils.Devices.shine2 || !busy) {
                    if (activityDevice != null && (activityDevice.getCurrentError() == ActivityDevice.ErrorType.CONNECTIONLOST || activityDevice.getCurrentError() == ActivityDevice.ErrorType.COMMUNICATIONERROR)) {
                        BPLogger.d(TAG, "connectDevice restart");
                        // Connection errors restart from the splash screen using the shared
                        // Constants.DataIntent, retargeted to ActivitySplash, and this activity is
                        // finished.
                        Intent splashIntent = Constants.DataIntent;
                        splashIntent.setClass(getContext(), ActivitySplash.class);
                        startActivity(splashIntent);
                        getActivity().finish();
                    } else if (activityDevice != null) {
                        // Other errors drop back one fragment and start a new measure.
                        activityDevice.getSupportFragmentManager().popBackStack();
                        activityDevice.startMeasure();
                    }
                }
            }
        }
    }

    /**
     * For shine2 the parcelable must be a ShineDevice, and its name is returned; other devices get
     * an empty string.
     */
    public String getDeviceType(ActivityDevice activityDevice, Parcelable dev) {
        Boolean is_evlaria = activityDevice.mCurrentDevice.equals(Utils.Devices.shine2);
        if (is_evlaria) {
            return ((ShineDevice) dev).getName();
        } else {
            return "";
        }
    }

    public void setProgressVal(int progress) {
        permanent_prb_progressBar.setProgress(progress);
    }
}
