package com.velraria.bepatient.bepatientdevice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;

/**
 * Adapter to manage the content of the {@link androidx.recyclerview.widget.RecyclerView} for the bluetooth devices found
 */
public class DeviceManagerAdapter extends RecyclerView.Adapter<DeviceManagerAdapter.ViewHolder> {
    private static final String TAG = DeviceManagerAdapter.class.getSimpleName();
    private ArrayList<RawBluetoothDevice> mDataSet;
    private ViewHolder.ViewHolderClicks mClickListener;

    /**
     * Constructor
     * @param dataSet list of bluetooth devices found
     * @param listener click listener for the cards
     */
    public DeviceManagerAdapter(ArrayList<RawBluetoothDevice> dataSet, ViewHolder.ViewHolderClicks listener) {
        mDataSet = dataSet;
        mClickListener = listener;
    }

    /**
     * Substitutes the data set of the recyclerview
     * @param dataSet the new data set
     */
    public void swapDateSet(ArrayList<RawBluetoothDevice> dataSet){
        // Only the reference changes. Rows already bound keep showing old content until they are
        // rebound.
        mDataSet = dataSet;
    }

    /**
     * Adds a device to the data set of the recycler view
     * @param device to add
     */
    public void add(RawBluetoothDevice device) {
        mDataSet.add(device);
    }

    /**
     * Removes a device from the data set of the recycler view
     * @param device to remove
     */
    public void remove(RawBluetoothDevice device) {
        // Relies on RawBluetoothDevice equality; only the first match is removed, and nothing
        // happens if there is no match.
        mDataSet.remove(device);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_device_manager, parent, false),
                mClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        RawBluetoothDevice currentDevice = mDataSet.get(position);
        BPLogger.v(TAG, "onBindViewHolder - Device at " + position + " is " + currentDevice);

        holder.getDeviceTextView().setText(currentDevice.getOriginalName());
        // The distance label comes only from RSSI, mapped in getDeviceLocationText.
        holder.getDeviceLocationTextView().setText(getDeviceLocationText(holder.getCardView().getContext(), currentDevice.getRSSI()));

        // The tag is the MAC address, and the click listener reads it to tell the device.
        holder.getCardView().setTag(currentDevice.getMacAddress());
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Maps RSSI in dBm to a label. -1 to -50 is near, so -50 is near and -51 is far. Below -50 is
     * far, and 0 or any positive value stays unknown.
     */
    private String getDeviceLocationText(Context context, int deviceRSSI) {
        String deviceLocation = context.getString(R.string.manager_signal_unknown);
        if (deviceRSSI < 0 &&  deviceRSSI >= -50) {
            deviceLocation = context.getString(R.string.manager_signal_near);
        } else if (deviceRSSI < -50) {
            deviceLocation = context.getString(R.string.manager_signal_far);
        }
        return deviceLocation;
    }


    /**
     * Class for caching references to individual views
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolderClicks mListener;
        private final CardView cardView;
        private final TextView deviceTextView;
        private final TextView deviceLocationTextView;


        ViewHolder(View view, ViewHolderClicks listener) {
            super(view);
            mListener = listener;

            cardView = view.findViewById(R.id.deviceManagerCardView);
            deviceTextView = view.findViewById(R.id.deviceTextView);
            deviceLocationTextView = view.findViewById(R.id.deviceLocationTextView);

            cardView.setOnClickListener(this);
        }

        CardView getCardView() {
            return cardView;
        }

        TextView getDeviceTextView() {
            return deviceTextView;
        }

        TextView getDeviceLocationTextView() {
            return deviceLocationTextView;
        }

        @Override
        public void onClick(View v) {
            if (v instanceof CardView) {
                mListener.itemClicked((CardView) v);
            }
        }

        /**
         * Interface to define the method that will be called for the click
         */
        public interface ViewHolderClicks {
            /**
             * Method that will be Called when the item will be clicked
             *
             * @param cardView clicked
             */
            void itemClicked(CardView cardView);

        }
    }
}
