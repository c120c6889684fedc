/*
 * Shows the closing screen of a measurement cycle for the device and measures passed in the
 * launching intent. onCreate reads the "device" and "measureList" extras, tints the layout and
 * sets the title for that device, and relabels the buttons from the
 * Constants.LaunchFromBPApplication flag. onClick reads the same flag again, so the flag decides
 * both the label of the continue button and what it does. When the flag is set, Continue hands the
 * collected measures back through checkApplicationToLaunch.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.ActivitiesLog;
import com.velraria.bepatient.logger.BPLogger;

/**
 * Activity to notify to the user the data has been sent to his platform.
 * The activity can be in different configs in function of the device.
 */
public class ActivityDataSent extends ActivityBase implements View.OnClickListener {

    private static final String TAG = "ActivityDataSent";

    /** Button to return to the Platform  */
    private Button buttonContinue;
    /** Button to restart the measurement cycle */
    private Button buttonNewMeasurement;
    /** Measured device */
    private Utils.Devices mDevice = null;
    /** Measures collected from different devices */
    private Bundle mMeasuresCollected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");
        setContentView(R.layout.activity_data_sent);

        Intent intent = getIntent();
        // The extra may be absent, leaving mDevice null; the else branch below then shows the
        // default title and leaves the colours as set in the layout.
        mDevice = (Utils.Devices) intent.getSerializableExtra("device");
        // The bundle is stored untouched and only used again in onClick, where it is passed to
        // checkApplicationToLaunch.
        mMeasuresCollected = intent.getBundleExtra("measureList");
        TextView titleTextView = findViewById(R.id.textViewTitleFinalUI);
        findViewById(R.id.buttonContinue).setOnClickListener(this);
        findViewById(R.id.buttonNewMeasurement).setOnClickListener(this);

        // These are the same views that got the click listener just above; they are kept as fields
        // so the launch-mode block below can relabel and reveal them.
        buttonContinue = findViewById(R.id.buttonContinue);
        buttonNewMeasurement = findViewById(R.id.buttonNewMeasurement);

        if (mDevice != null) {
            changeUIColor(mDevice);
            titleTextView.setText(getDeviceText(mDevice));
        } else {
            titleTextView.setText(R.string.measure_init_default);
        }

        //If this activity is initialized from the MAIN menu, the button button will be "Close",
        // and a button for restart the measurement cycle will be visible
        if (!Constants.LaunchFromBPApplication) {
            buttonContinue.setText(getString(R.string.dialog_close_app));
            buttonNewMeasurement.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Change UI color and image depending on the measured device.
     */
    private void changeUIColor(Utils.Devices deviceType) {
        // Both hold colour resource IDs, not colour values: viewColor is resolved through
        // ContextCompat.getColor, while primaryColor goes as an ID to changeStatusBarColor.
        int viewColor, primaryColor;
        ImageView wave = findViewById(R.id.centeredWave);

        switch (deviceType) {
            // hs3 and hs4s share one palette and one wave image, the same grouping getDeviceText
            // uses for their title.
            case hs3:
            case hs4s:
                viewColor = R.color.primary_2;
                primaryColor = R.color.primary_dark_2;
                wave.setImageResource(R.drawable.ic_wave_olive);
                break;
            case bp5:
                viewColor = R.color.primary_3;
                primaryColor = R.color.primary_dark_3;
                wave.setImageResource(R.drawable.ic_wave_rose);
                break;
            case shine2:
                viewColor = R.color.primary_4;
                primaryColor = R.color.primary_dark_4;
                wave.setImageResource(R.drawable.ic_wave_azul);
                break;
            case po3:
                viewColor = R.color.primary_5;
                primaryColor = R.color.primary_dark_5;
                wave.setImageResource(R.drawable.ic_wave_nude);
                break;
            // Any other device gets the button status colours, and the wave keeps the image from
            // the layout because none is set here.
            default:
                viewColor = R.color.button_status_normal;
                primaryColor = R.color.button_status_focused;
                break;
        }

        changeStatusBarColor(primaryColor);
        findViewById(R.id.mainConstraintLayout).setBackgroundColor(ContextCompat.getColor(this, viewColor));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.buttonContinue):

                // Outside the BP application the button reads as close, and System.exit(0) ends
                // the whole process rather than only this activity.
                if(Constants.LaunchFromBPApplication) {
                    // When this check is false, the activity only finishes: no counters are reset
                    // and no measures are sent.
                    boolean result = SPManager.checkCallerAppData(getApplicationContext());

                    BPLogger.d(TAG, "onClick - Sending data back");
                    if (result) {
                        // The ActivitiesLog counters are reset only on the hand-back path, not on
                        // finish or exit.
                        ActivitiesLog.resetCounters();
                        BPLogger.d(TAG, "onClick - Sending data back to APP caller");
                        // The device is passed by its enum constant name, for example "bp5".
                        checkApplicationToLaunch(mMeasuresCollected, mDevice.name());
                    } else
                        finish();
                }
                else
                    System.exit(0);

                break;
            case (R.id.buttonNewMeasurement):
                // Finishing drops this screen so the user returns to the activity below it in the
                // back stack and can run a new measurement.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Return the user friendly-name of the measured device.
     *
     * @param deviceType Measured device
     * @return Device name in String format
     */
    private String getDeviceText(Utils.Devices deviceType) {
        switch (deviceType) {
            case hs3:
            case hs4s:
                return getString(R.string.measure_init_balance);
            case bp5:
                return getString(R.string.measure_init_blood_pressure);
            case shine2:
                return getString(R.string.measure_init_activity_tracker);
            case po3:
                return getString(R.string.measure_init_oximeter);
            default:
                return getString(R.string.measure_init_default);
        }
    }
}
