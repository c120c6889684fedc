/*
 * Fills a RecyclerView with one card per constant of Utils.Devices, in declaration order. The
 * constructor stores each constant's name. Binding turns the name back into the constant, picks a
 * label string and an icon from it, and tags the card with the name. Positions 0 and 1 use a
 * separate first-row layout. Card clicks pass through the holder to the listener given at
 * construction.
 */
package com.velraria.bepatient.bepatientdevice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;

/**
 * Adapter to manage the content of the {@link androidx.recyclerview.widget.RecyclerView} for the devices
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {
    private static final String TAG = DeviceAdapter.class.getSimpleName();

    private static final int FIRST_ROW_TYPE = 1;
    /**
     * Static, so one list is shared by every instance of this adapter, and each constructor call
     * replaces it with a fresh list of all device names.
     */
    private static ArrayList<String> mDataSet;
    /**
     * Handed to every holder this adapter creates, and the holder forwards card clicks to it.
     */
    private ViewHolder.ViewHolderClicks mClickListener;

    /**
     * Constructor
     * @param listener click listener for the cards
     */
    public DeviceAdapter(ViewHolder.ViewHolderClicks listener) {
        mDataSet = new ArrayList<>();
        // Names are stored rather than constants, and onBindViewHolder converts them back with
        // valueOf, so list positions follow the order of Utils.Devices.values().
        for (Utils.Devices device : Utils.Devices.values()) {
            BPLogger.v(TAG, "Adding device: " + device.name());
            mDataSet.add(device.name());
        }

        mClickListener = listener;
    }

    /**
     * The first two positions get FIRST_ROW_TYPE (1) and every later position gets the base value
     * 0, so a list of five items gets view types 1, 1, 0, 0, 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 2) {
            // The first two positions use the first-row layout.
            return FIRST_ROW_TYPE;
        }
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BPLogger.v(TAG, "onCreateViewHolder - viewType " + viewType);
        ViewHolder newViewHolder;

        // Any type other than 1 inflates the standard card. Both layouts must contain
        // deviceCardView, deviceImageView and deviceTextView, because the holder looks these up.
        if (viewType != FIRST_ROW_TYPE) {
            newViewHolder = new ViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.card_device, parent, false),
                    mClickListener);
        } else {
            newViewHolder = new ViewHolder(LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.card_device_first_row, parent, false),
                    mClickListener);
        }
        return newViewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        BPLogger.v(TAG, "Element " + position + " set.");

        String deviceStr = mDataSet.get(position);
        // valueOf throws IllegalArgumentException for a name that is not in the enum, but every
        // stored name comes from values(), so it always matches.
        Utils.Devices device = Utils.Devices.valueOf(deviceStr);

        // A constant with no case here gets no new image or text from this call.
        switch (device) {
            case hs3:
                addLayout(holder.getImageView(), holder.getTextView(),
                        R.string.main_connected_balance_1, R.drawable.ic_device_balance);
                break;
            case hs4s:
                addLayout(holder.getImageView(), holder.getTextView(),
                        R.string.main_connected_balance_2, R.drawable.ic_device_balance);
                break;
            case bp5:
                addLayout(holder.getImageView(), holder.getTextView(),
                        R.string.main_connected_blood_pressure, R.drawable.ic_device_blood_pressure);
                break;
            case po3:
                addLayout(holder.getImageView(), holder.getTextView(),
                        R.string.main_connected_oximeter, R.drawable.ic_device_oximeter);
                break;
            case shine2:
                addLayout(holder.getImageView(), holder.getTextView(),
                        R.string.main_connected_activity_tracker, R.drawable.ic_device_activity_tracker);
                break;
        }

        // The enum name stored as the tag lets the click listener tell which device the clicked
        // card shows.
        holder.getCardView().setTag(deviceStr);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Sets the icon from the drawable ID and the label from the string ID. Note that the text
     * resource comes before the drawable in the parameter list.
     */
    private void addLayout(ImageView imageView, TextView textView, int intResource, int drawableResource) {
        imageView.setImageResource(drawableResource);
        textView.setText(intResource);
    }

    /**
     * Class for caching references to individual views
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolderClicks mListener;
        private final CardView cardView;
        private final ImageView imageView;
        private final TextView textView;

        /**
         * Looks up the three views once so binding needs no repeated findViewById calls. Only the
         * card gets this holder as its click listener.
         */
        ViewHolder(View view, ViewHolderClicks listener) {
            super(view);
            mListener = listener;
            cardView = view.findViewById(R.id.deviceCardView);
            imageView = view.findViewById(R.id.deviceImageView);
            textView = view.findViewById(R.id.deviceTextView);

            cardView.setOnClickListener(this);
        }

        CardView getCardView() {
            return cardView;
        }

        ImageView getImageView() {
            return imageView;
        }

        TextView getTextView() {
            return textView;
        }

        @Override
        public void onClick(View v) {
            // Only the card is registered, so clicks from it always pass this check, and any other
            // view is ignored.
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
