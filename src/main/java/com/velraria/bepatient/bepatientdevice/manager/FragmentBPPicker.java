/*
 * Shows a device-choice screen and ends its host activity with a result that tells the caller
 * which blood pressure device to use. Choosing a device puts a Utils.Devices value under the
 * "device" extra and finishes; the KN image first turns the screen into a yes/no question whose
 * answers both name the same device and differ only by result code. The stop and close buttons
 * leave without a device, through returnToCallerActivity or returnToUI depending on
 * Constants.LaunchFromBPApplication.
 */
package com.velraria.bepatient.bepatientdevice.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivityBase;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

/**
 * Fragment to choose the device used for measuring.
 *
 */
public class FragmentBPPicker extends Fragment
        implements View.OnClickListener {

    private static final String TAG = FragmentBPPicker.class.getSimpleName();

    //----------------------------------------------------------------------------------------------

    private View mView = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_bp_picker, container, false);
        // Kept so the KN branch can change the layout's views after onCreateView has returned.
        mView = view;

        view.findViewById(R.id.imageButtonBP).setOnClickListener(this);
        view.findViewById(R.id.imageButtonKN).setOnClickListener(this);

        view.findViewById(R.id.buttonStopDiscovery).setOnClickListener(this);
        view.findViewById(R.id.buttonCloseSearchPanel).setOnClickListener(this);

        view.findViewById(R.id.buttonYes).setOnClickListener(this);
        view.findViewById(R.id.buttonNo).setOnClickListener(this);

        return view;
    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {

        // Filled and sent only by the branches that finish with a device; the others ignore it.
        Intent result = new Intent();
        switch (v.getId()) {
            case R.id.imageButtonBP: {
                result.putExtra("device", Utils.Devices.bp5);
                // setResult comes before finish so the caller receives this intent and its extra.
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                break;
            }

            case R.id.buttonStopDiscovery: { }
            case R.id.buttonCloseSearchPanel: {
                // returnToCallerActivity hands back RESULT_OK with the activity's starting intent,
                // so no device extra is added here; the other branch goes through returnToUI
                // instead.
                if (!Constants.LaunchFromBPApplication) {
                    ActivityConnectionManager activity = (ActivityConnectionManager) getActivity();
                    if (activity != null) {
                        activity.returnToCallerActivity();
                    }
                } else { /* finish application */
                    ActivityBase activity = (ActivityBase) getActivity();
                    if (activity != null) {
                        activity.returnToUI();
                    }
                }
                break;
            }

            case R.id.imageButtonKN: {
                ((TextView)mView.findViewById(R.id.textViewBPModel)).setText(R.string.manager_measure_question);
                mView.findViewById(R.id.buttonNo).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.buttonYes).setVisibility(View.VISIBLE);
                mView.findViewById(R.id.imageButtonKN).setVisibility(View.GONE);
                mView.findViewById(R.id.imageButtonBP).setVisibility(View.GONE);
                mView.findViewById(R.id.textViewBP).setVisibility(View.GONE);
                mView.findViewById(R.id.textViewKN).setVisibility(View.GONE);
                break;
            }

            case R.id.buttonYes: {
                result.putExtra("device", Utils.Devices.bp550bt);
                getActivity().setResult(Activity.RESULT_OK, result);
                getActivity().finish();
                break;
            }

            // Same device as Yes; the caller tells the answers apart only by result code.
            case R.id.buttonNo: {
                result.putExtra("device", Utils.Devices.bp550bt);
                // RESULT_FIRST_USER is the first code free for custom use, distinct from RESULT_OK
                // and RESULT_CANCELED.
                getActivity().setResult(Activity.RESULT_FIRST_USER, result);
                getActivity().finish();
                break;
            }
            default: {
                break;
            }
        }
    }

}
