/*
 * Shows the device-search panel inside ActivitySearchDevice: a loading indicator, a text switcher
 * that changes tips every five seconds, a GIF animation, and two buttons that both ask the
 * activity to stop scanning and close. onCreateView binds the widgets. onResume re-applies the
 * stored progress flag, then either shows the activity's final message or starts the tip timer.
 * onPause hides the indicator and cancels the timer. The timer ticks on a background thread and
 * posts each tip change to the UI thread, where getTip picks the strings for the activity's picked
 * device.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextSwitcher;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment for search device
 */
public class FragmentSearchDevice extends Fragment implements View.OnClickListener {

    /**
     * Log tag passed to every BPLogger call in this fragment.
     */
    private static final String TAG = "FragmentSearchDevice";

    // Widgets
    private TextSwitcher mTextSwitcher;
    private AVLoadingIndicatorView mLoadingIndicatorView;
    private GifImageView gifImageView;
    /**
     * Built in startTips from an animation chosen by the picked device, then set on gifImageView.
     */
    private GifDrawable mGifDrawable;

    // Timer used to switch between tips
    private Timer timer;
    // Whether the activity wants the progress bar (the layout shows it at first)
    private boolean mShowProgress = true;

    // Enum with tips
    private enum DeviceTips {
        /**
         * TipsTimerTask switches between these two values on each tick.
         */
        TIPS_1,
        TIPS_2
    }

    // Current tip showed
    protected DeviceTips mCurrentDeviceTips = DeviceTips.TIPS_1;

    /**
     * Constructor
     */
    public FragmentSearchDevice() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_search_device, container, false);

        // Load widgets
        mTextSwitcher = view.findViewById(R.id.textSwitcher);

        mLoadingIndicatorView = view.findViewById(R.id.loadingIndicator);

        // Find buttons
        view.findViewById(R.id.buttonStopDiscovery).setOnClickListener(this);
        // Both buttons use this fragment as listener, and onClick handles them the same way.
        view.findViewById(R.id.buttonCloseSearchPanel).setOnClickListener(this);

        // GIF for device
        gifImageView = view.findViewById(R.id.gifImageView2);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        BPLogger.i(TAG, "onResume");
        // Re-applies the last request, because onPause hides the indicator but keeps
        // mShowProgress, so a paused and resumed panel gets back its earlier state.
        showProgressBar(mShowProgress);

        // getActivity returns null while the fragment is detached; a non-null host is cast on the
        // assumption that it is an ActivitySearchDevice.
        ActivitySearchDevice searchDeviceActivity = (ActivitySearchDevice) getActivity();
        if (searchDeviceActivity != null) {
            String finalMessage = searchDeviceActivity.getFinalMessage();
            // A final message set by the activity takes priority, so a resumed panel keeps the
            // result instead of going back to cycling tips.
            if (finalMessage != null) {
                // A final message is available, show it instead of the tips
                setFinalTip(finalMessage);
            } else {
                // No final message, start tips
                startTips();
            }
        } else {
            startTips();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        BPLogger.i(TAG, "onPause");
        // Only the view is hidden; the flag is untouched so onResume can restore it.
        mLoadingIndicatorView.setVisibility(View.GONE);
        // Cancels the timer so no tick posts to a paused fragment; stopTips also nulls the field,
        // so the next onResume builds a new timer.
        stopTips();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.buttonCloseSearchPanel || id == R.id.buttonStopDiscovery) {
            BPLogger.v(TAG, "onClick - Cancel scan");
            ActivitySearchDevice searchDeviceActivity = (ActivitySearchDevice) getActivity();
            if (searchDeviceActivity != null) {
                // Stopping the scan and closing are left to the activity; the fragment only
                // forwards the click.
                searchDeviceActivity.stopScanAndClose();
            }
        }
    }

    /**
     * Show or hide the loading progress bar
     * @param showProgress true to show the progress bar, false otherwise
     */
    public void showProgressBar(boolean showProgress) {
        // The flag is saved before the null check, so a call made before onCreateView still takes
        // effect at the next onResume.
        mShowProgress = showProgress;
        // The view is null before onCreateView; the wish is then only kept for onResume.
        if (mLoadingIndicatorView != null) {
            BPLogger.v(TAG, "showProgressBar - Passed flag " + showProgress);
            if (showProgress) {
                mLoadingIndicatorView.setVisibility(View.VISIBLE);
            } else {
                mLoadingIndicatorView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stop switching tips and show a final tip
     */
    public void setFinalTip(String tip) {
        // Stopping the timer first keeps the next tick from overwriting the final text; any
        // exception, such as mTextSwitcher still being null, is swallowed.
        try {
            stopTips();
            mTextSwitcher.setText(tip);
        } catch (Exception ignored) {}
    }

    /**
     * Set a specific tip
     * @param text The text to show
     */
    public void setTip(String text) {
        try {
            // Unlike setFinalTip this leaves the timer running, so the next tick replaces this
            // text within five seconds.
            mTextSwitcher.setText(text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Set the tip value
     * @param tips The current tip
     * @return The string containing the tip
     */
    private String getTip(DeviceTips tips) {
        // Returns null when no device has been picked; otherwise it maps the device and tip to a
        // string resource.
        ActivitySearchDevice searchDeviceActivity = (ActivitySearchDevice) getActivity();
        Utils.Devices pickedDevice = searchDeviceActivity.getPickedDevice();

        // Check that we have pick our device
        if (pickedDevice == null) {
            BPLogger.w(TAG, "getTip - Picked device returned null!");
            return null;
        }

        String tipsString;
        // For example, bp550bt with TIPS_2 gives manager_text_kn_tips_2; a device not listed, such
        // as po3, falls to the generic device tips.
        switch (pickedDevice) {
            case hs4s:
                tipsString = getString(tips == DeviceTips.TIPS_1 ? R.string.manager_text_hs_tips_1 : R.string.manager_text_hs_tips_2);
                break;
            case shine2:
                tipsString = getString(tips == DeviceTips.TIPS_1 ? R.string.manager_text_shine_tips_1 : R.string.manager_text_shine_tips_2);
                break;
            case bp550bt:
                tipsString = getString(tips == DeviceTips.TIPS_1 ? R.string.manager_text_kn_tips_1 : R.string.manager_text_kn_tips_2);
                break;
            case bp5:
                tipsString = getString(tips == DeviceTips.TIPS_1 ? R.string.manager_text_bp_tips_1 : R.string.manager_text_bp_tips_2);
                break;
            default:
                tipsString = getString(tips == DeviceTips.TIPS_1 ? R.string.manager_text_device_tips_1 : R.string.manager_text_device_tips_2);
                break;
        }

        return tipsString;
    }

    /**
     * Start switching tips
     */
    private void startTips() {

        // The guard keeps a single timer, so repeated onResume calls while one is running add no
        // second tick source.
        if (timer != null) {
            BPLogger.v(TAG, "startTips - Timer already exist");
            return;
        }

        BPLogger.v(TAG, "startTips - Creating new timer");
        timer = new Timer();
        // Delay 0 makes the first tick run at once; because the task switches the tip before
        // showing it, starting from TIPS_1 the first text shown is TIPS_2, then TIPS_1 five
        // seconds later.
        timer.scheduleAtFixedRate(new TipsTimerTask(), 0, 5000);

        ActivitySearchDevice searchDeviceActivity = (ActivitySearchDevice) getActivity();

        Utils.Devices device = searchDeviceActivity.getPickedDevice();

        try {
            // Only hs4s gets the balance animation; every other device gets the generic search
            // animation.
            if (device.equals(Utils.Devices.hs4s)) {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.anim_search_balance);
            } else {
                mGifDrawable = new GifDrawable(getResources(), R.drawable.anim_search_device);
            }
            gifImageView.setImageDrawable(mGifDrawable);

        } catch (Exception e) {
            // A GIF load failure only prints the stack trace; the timer started above keeps
            // cycling tips.
            e.printStackTrace();
        }

    }

    /**
     * Stop switching tips
     */
    private void stopTips() {
        if (timer != null) {
            // Timer.cancel drops the pending ticks, but a run already in progress can still post
            // its Runnable, which the isAdded check covers.
            timer.cancel();
        }
        // A cancelled Timer cannot schedule again, so clearing the field lets startTips create a
        // fresh one.
        timer = null;
    }

    private class TipsTimerTask extends TimerTask {

        @Override
        public void run() {
            // TimerTask.run runs on the Timer's own thread, so the TextSwitcher change is posted
            // to the UI thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips the update if the fragment was removed between the tick and the moment
                    // the Runnable runs.
                    if (isAdded()) {
                        // mCurrentDeviceTips lives in the fragment, not the timer, so after a
                        // pause the switching resumes from the last tip shown.
                        switch (mCurrentDeviceTips) {
                            case TIPS_1:
                                mCurrentDeviceTips = DeviceTips.TIPS_2;
                                mTextSwitcher.setText(getTip(mCurrentDeviceTips));
                                break;
                            case TIPS_2:
                                mCurrentDeviceTips = DeviceTips.TIPS_1;
                                mTextSwitcher.setText(getTip(mCurrentDeviceTips));
                                break;
                        }
                    }
                }
            });
        }
    }

}
