/*
 * Lists the Bluetooth devices found by a scan and lets the user connect to one or identify it.
 * onCreate takes the devices from the "deviceMap" argument. onCreateView sorts them, builds the
 * adapter, and shows either the list or an empty-state text. Taps on a card or its identify button
 * go through the adapter's click listener to ActivitySearchDevice, and the undo and restart
 * buttons stop or retry the scan there. onCreate must run before onCreateView, since the sort
 * reads the map that onCreate stores.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.adapter.FoundDeviceAdapter;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class FragmentFoundDevices extends Fragment implements View.OnClickListener {

    private static final String TAG = FragmentFoundDevices.class.getSimpleName();
    private static final String KEY_LAYOUT_MANAGER = "layoutManager";
    /**
     * One column, so the grid lays the devices out as a single list.
     */
    private static final int SPAN_COUNT = 1;
    protected LayoutManagerType mCurrentLayoutManagerType;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected FoundDeviceAdapter mAdapter;
    /**
     * Filled in onCreate from the arguments; only its values are shown, and its keys are not used
     * here.
     */
    private HashMap<String, RawBluetoothDevice> mDeviceMap;
    private RecyclerView mRecyclerView;
    private FoundDeviceAdapter.ViewHolder.ViewHolderClicks mClickListener = new FoundDeviceAdapter.ViewHolder.ViewHolderClicks() {
        @Override
        public void itemClicked(CardView view) {
            final RawBluetoothDevice rawDevice = (RawBluetoothDevice) view.getTag();
            BPLogger.v(TAG, "itemClicked - Device selected " + rawDevice.toString());
            final Bundle extras = new Bundle();
            // These three keys are what connectToDevice receives: the device type as a
            // Serializable, plus the MAC address and the serial number as strings.
            extras.putSerializable("device", rawDevice.getDeviceType());
            extras.putString("mac", rawDevice.getMacAddress());
            extras.putString("serialNumber", rawDevice.getSerialNumber());

            ActivitySearchDevice activity = (ActivitySearchDevice) getActivity();
            // The favorite data is sent and the serial number stored in Constants before
            // connectToDevice is called, in that order on every pick.
            activity.sendFavoriteDeviceData();

            Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = rawDevice.getSerialNumber();
            if (activity != null) {
                activity.connectToDevice(extras);
            }
        }

        @Override
        public void identifyTheDevice(Button view) {
            final RawBluetoothDevice rawDevice = (RawBluetoothDevice) view.getTag();

            ActivitySearchDevice activity = (ActivitySearchDevice) getActivity();
            activity.playanimation(rawDevice.getSerialNumber());


        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BPLogger.d(TAG, "onCreate");

        // The caller must store a HashMap of RawBluetoothDevice under "deviceMap";
        // sortDetectedBluetoothDevices reads this field later in onCreateView.
        mDeviceMap = (HashMap<String, RawBluetoothDevice>) getArguments().getSerializable("deviceMap");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        BPLogger.i(TAG, "onCreateView");
        final View view = inflater.inflate(R.layout.fragment_found_device, container, false);

        mRecyclerView = view.findViewById(R.id.deviceFoundRecyclerView);
        TextView empty_view = view.findViewById(R.id.emptyTextView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mCurrentLayoutManagerType = LayoutManagerType.GRID_LAYOUT_MANAGER;

        if (savedInstanceState != null) {
            // Restore saved layout manager type.
            mCurrentLayoutManagerType = (LayoutManagerType) savedInstanceState
                    .getSerializable(KEY_LAYOUT_MANAGER);
        }
        setRecyclerViewLayoutManager(mCurrentLayoutManagerType);

        final ArrayList<RawBluetoothDevice> deviceList = sortDetectedBluetoothDevices();
        final Utils.Devices currentDevice = ((ActivitySearchDevice) getActivity()).getCurrentDevice();
        // For a shine2 search, the adapter is told to list only serial numbers.
        boolean onlySNListed = currentDevice.equals(Utils.Devices.shine2);
        mAdapter = new FoundDeviceAdapter(this.getActivity().getApplicationContext(), deviceList, mClickListener, onlySNListed);
        mRecyclerView.setAdapter(mAdapter);

        // An empty scan result hides the list and shows the empty text; otherwise the reverse.
        if (deviceList.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            empty_view.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            empty_view.setVisibility(View.GONE);
        }

        view.findViewById(R.id.dialogUndoButton).setOnClickListener(this);
        view.findViewById(R.id.restartSearch).setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        final ActivitySearchDevice activitySearchDevice = (ActivitySearchDevice) getActivity();

        switch (v.getId()) {
            case R.id.dialogUndoButton:
                if (activitySearchDevice != null) {
                    activitySearchDevice.stopScanAndClose();
                }
                break;
            case R.id.restartSearch:
                if (activitySearchDevice != null) {
                    activitySearchDevice.retryScan();
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save currently selected layout manager.
        savedInstanceState.putSerializable(KEY_LAYOUT_MANAGER, mCurrentLayoutManagerType);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Copies the map values into a new list and sorts it with RawBluetoothDevice.compareTo, since
     * HashMap values come in no defined order; the map itself is left unchanged.
     */
    private ArrayList<RawBluetoothDevice> sortDetectedBluetoothDevices() {
        final ArrayList<RawBluetoothDevice> deviceList = new ArrayList<>(mDeviceMap.values());
        Collections.sort(deviceList, new Comparator<RawBluetoothDevice>() {
            @Override
            public int compare(RawBluetoothDevice lhs, RawBluetoothDevice rhs) {
                return lhs.compareTo(rhs);
            }
        });

        return deviceList;
    }

    /**
     * Keeps the first fully visible position across the swap. The cast works for the grid as well,
     * because GridLayoutManager extends LinearLayoutManager.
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
            default:
                mLayoutManager = new LinearLayoutManager(getActivity());
                mCurrentLayoutManagerType = LayoutManagerType.LINEAR_LAYOUT_MANAGER;
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.scrollToPosition(scrollPosition);
    }

    private enum LayoutManagerType {
        GRID_LAYOUT_MANAGER,
        LINEAR_LAYOUT_MANAGER,
    }
}
