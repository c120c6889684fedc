/*
 * Shows the supported device kinds in a two-column grid and starts a search for the kind the user
 * taps. Each card's tag holds a Utils.Devices constant name. The click listener debounces taps,
 * converts the tag and calls ActivityDeviceList.launchSearch, or shows a snackbar if the name is
 * unknown. The layout manager type is saved in the instance state and restored in onCreateView
 * before setRecyclerViewLayoutManager applies it. A settings button appears only when
 * Constants.DEBUG is set.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.adapter.DeviceAdapter;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.google.android.material.snackbar.Snackbar;

/**
 * A fragment containing a list view.
 */
public class FragmentDeviceList extends Fragment {

    private static final String TAG = FragmentDeviceList.class.getSimpleName();
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    private static final int SPAN_COUNT = 2;
    protected LayoutManagerType mCurrentLayoutManagerType;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected DeviceAdapter mAdapter;
    /**
     * Time of the last accepted tap, on the elapsedRealtime clock; ignored taps do not update it.
     */
    private long mLastClickTime;
    private RecyclerView mRecyclerView;

    private DeviceAdapter.ViewHolder.ViewHolderClicks mClickListener = new DeviceAdapter.ViewHolder.ViewHolderClicks() {
        @Override
        public void itemClicked(CardView view) {

            // Ignores taps within 1000 ms of the last accepted one. With an accepted tap at 5000,
            // a tap at 5600 returns early and one at 6100 goes through, because the ignored tap
            // left mLastClickTime at 5000.
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            final String deviceString = (String) view.getTag();
            BPLogger.v(TAG, "itemClicked - Raw device is " + deviceString);
            Utils.Devices deviceType;
            try {
                // valueOf throws IllegalArgumentException for a name that isn't a Utils.Devices
                // constant, and NullPointerException for a null tag; the catch handles both with
                // the snackbar.
                deviceType = Utils.Devices.valueOf(deviceString);
                BPLogger.d(TAG, "itemClicked - Picked device is " + deviceType);
            } catch (Exception e) {
                BPLogger.e(TAG, "Device not supported " + deviceString + " " + e.toString());
                Snackbar.make(mRecyclerView, R.string.manager_device_not_supported, Snackbar.LENGTH_LONG).show();
                return;
            }

            // Assumes the host is an ActivityDeviceList; any other host throws ClassCastException
            // here.
            final ActivityDeviceList deviceListActivity = (ActivityDeviceList) getActivity();
            deviceListActivity.launchSearch(deviceType);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        BPLogger.i(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        if (Constants.DEBUG) {
            final ImageButton settingsButton = view.findViewById(R.id.settingsButton);
            settingsButton.setVisibility(View.VISIBLE);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), ActivitySettings.class));
                }
            });
        }

        mRecyclerView = view.findViewById(R.id.recyclerView);

        mLayoutManager = new LinearLayoutManager(getActivity());
        // Default when nothing was saved, giving a grid with SPAN_COUNT columns.
        mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        mAdapter = new DeviceAdapter(mClickListener);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Swaps the layout manager while keeping the first fully visible item in view. The cast to
     * LinearLayoutManager works for both types because GridLayoutManager extends it.
     */
    public void setRecyclerViewLayoutManager(LayoutManagerType layoutManagerType) {
        int scrollPosition = 0;

        // If a layout manager has already been set, get current scroll position.
        if (mRecyclerView.getLayoutManager() != null) {
            scrollPosition =
                    ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
        }

        switch (layoutManagerType) {
            case GRID_LAYOUT_MANAGER:
                mLayoutManager = new GridLayoutManager(getActivity(), SPAN_COUNT);
                mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;
                break;
            case LINEAR_LAYOUT_MANAGER:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
                break;
            // Any enum value not named above falls back to a linear list.
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Stored with putSerializable, which enums support, so the choice survives recreation of the
     * fragment.
     */
    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER,
    }
}
