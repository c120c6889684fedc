/*
 * Entry screen that decides whether the app was opened directly or by a caller app passing extras.
 * Without extras or a recognised "deviceKey", it plays a splash GIF. When the animation completes,
 * it opens the device list in debug builds or the welcome screen otherwise. With a valid device,
 * the extras are saved through SPManager and the search screen is started for that device. A
 * shine2 request with "online" set to false opens a blocking dialog instead. The launching intent
 * is also kept in Constants.DataIntent.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import java.io.IOException;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class ActivitySplash extends ActivityBase implements AnimationListener {

    private static final String TAG = ActivitySplash.class.getSimpleName();

    /**
     * Set when the splash GIF is prepared, so that the next onResume starts it exactly once.
     */
    private boolean mStartAnimation;

    private GifDrawable mGifDrawable;

    public ActivitySplash() {
        mStartAnimation = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        checkReceviedData();
    }

    public void checkReceviedData() {

        Intent intent = getIntent();

        // The launching intent goes into a shared static before any checks run, so it is stored
        // whether or not its extras are valid.
        Constants.DataIntent = getIntent();

        // A normal launch covers an intent with no extras and one whose "deviceKey" is missing or
        // is not an enum name; only the remaining case saves data.
        if ((intent != null && intent.getExtras() == null) || getTargetDevice(intent) == null) {

            launchApplicationNormally();

        } else {

            // checkData both saves the extras and reports success; when SPManager.saveData returns
            // false, the screen finishes without launching anything.
            if (checkData(intent)) {

                Utils.Devices targetDevice = getTargetDevice(intent);


                if (null == targetDevice) {
                    BPLogger.e(TAG,
                            "onCreate - Caller application didn't request a supported device:\n" + intent);
                    finish();
                } else {

                    boolean sendToPlatform = checkSendToPlatformFlag(intent);
                    // A shine2 request marked offline does not start the search; the user must
                    // acknowledge the dialog instead.
                    if (targetDevice == Utils.Devices.shine2 && !sendToPlatform) {

                        BPLogger.w(TAG,
                                "onCreate - Data from Evlaria device should be always sent to platform" +
                                        ": can't take measurement with OFFLINE mode!");
                        openSendDataToPlatformDialog();

                    } else {

                        BPLogger.v(TAG, "onCreate - Requesting to launch search for " + targetDevice);
                        Intent searchIntent = new Intent(this, ActivitySearchDevice.class);
                        // The enum is passed as a serializable extra under "device"; finishing the
                        // splash keeps back navigation from returning to it.
                        searchIntent.putExtra("device", targetDevice);
                        startActivity(searchIntent);
                        finish();
                    }
                }

            } else {

                BPLogger.e(TAG,
                        "onCreate - Caller application didn't given all mandatory data:\n" + intent);
                finish();
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume follows onCreate, so a GIF prepared in onCreate starts here. The flag is
        // cleared first so that later resumes do not restart the animation.
        if (mStartAnimation) {
            mStartAnimation = false;
            startAnimation();
        }
    }

    @Override
    public void onAnimationCompleted(int loopNumber) {
        stopAnimation();
        launchActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void launchApplicationNormally() {

        BPLogger.v(TAG,
                "launchApplicationNormally - Opening app normally, there is no data from Intent");

        mStartAnimation = true;
        GifImageView gifImageView = findViewById(R.id.gifImageViewSplash);
        // If the GIF resource cannot be loaded, mGifDrawable stays null, and startAnimation and
        // stopAnimation do nothing.
        try {
            mGifDrawable = new GifDrawable(getResources(), R.drawable.anim_splash);
            gifImageView.setImageDrawable(mGifDrawable);
            mGifDrawable.addAnimationListener(this);
        } catch (IOException e) {
            BPLogger.w(TAG, "launchApplicationNormally - Can't create gif drawable");
            e.printStackTrace();
        }
    }

    /**
     * Debug builds also dump all saved preferences and go to the device list; other builds go to
     * the welcome screen. Both paths finish the splash.
     */
    private void launchActivity() {
        if (Constants.DEBUG) {
            BPLogger.v(TAG, "launchActivity - App is in debug mode");
            SPManager.printAllDataSaved(this);
            Intent loginIntent = new Intent(this, ActivityDeviceList.class);
            startActivity(loginIntent);
            finish();
        } else {
            BPLogger.v(TAG, "launchActivity - App is in NOT debug mode");
            Intent loginIntent = new Intent(this, ActivityWelcome.class);
            startActivity(loginIntent);
            finish();
        }
    }

    private void startAnimation() {

        if (mGifDrawable != null) {
            mGifDrawable.start();
        }
    }

    private void stopAnimation() {
        if (mGifDrawable != null) {
            mGifDrawable.stop();
        }
    }

    public boolean checkData(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            BPLogger.w(TAG, "checkData - Intent has no bundle!");
            return false;
        } else {
            return SPManager.saveData(bundle, this);
        }
    }

    /**
     * Returns null for missing extras, a missing key, or a name that Utils.Devices.valueOf
     * rejects. The match is exact: "bp5" gives Utils.Devices.bp5, while "BP5" throws and returns
     * null.
     */
    private Utils.Devices getTargetDevice(Intent intent) {

        Bundle bundle = intent.getExtras();

        Log.d(TAG, "" + bundle);

        if (bundle == null) {
            BPLogger.v(TAG, "getTargetDevice - Bundle is null!");
            return null;
        }

        if (!bundle.containsKey("deviceKey")) {
            BPLogger.e(TAG, "getTargetDevice - Bundle does not contains device key!");
            return null;

        } else {
            String deviceType = bundle.getString("deviceKey");

            BPLogger.i(TAG, "getTargetDevice - Raw device name is " + deviceType);

            Utils.Devices targetDevice;
            try {
                targetDevice = Utils.Devices.valueOf(deviceType);
            } catch (IllegalArgumentException e) {
                BPLogger.e(TAG, "getTargetDevice - Device " + deviceType + " is not supported!");
                return null;
            }

            BPLogger.v(TAG, "getTargetDevice - Returning " + targetDevice);

            return targetDevice;
        }
    }

    private boolean checkSendToPlatformFlag(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Boolean.valueOf is true only for "true" in any letter case, so "TRUE" gives true,
            // while "yes" or "1" give false. A missing key, or one holding a non-string value,
            // falls back to "true".
            return Boolean.valueOf(
                    bundle.getString("online", "true"));
        }
        return true;
    }

    private void openSendDataToPlatformDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_wrong_config_title);
        builder.setMessage(R.string.dialog_wrong_config_message);
        // The dialog cannot be cancelled, so this button is the only way out; it hands control to
        // checkApplicationToLaunch with null arguments.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkApplicationToLaunch(null, null);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
}
