/*
 * Shows Bluetooth devices found by a scan as cards. Each card holds the manufacturer, a name built
 * from the original name and the short MAC, the serial number, a last-use phrase, and a near or
 * far label taken from signal strength. The list belongs to the caller and is read at bind time,
 * so changes reach the screen only after the caller notifies the adapter. The last-use time comes
 * from FavoriteDeviceManager, keyed by full MAC, and is turned into days elapsed. Clicks on the
 * card and on the identify button both go through the holder, which calls the matching listener
 * method, and each view carries the device object as its tag.
 */
package com.velraria.bepatient.bepatientdevice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Adapter to manage the content of the {@link androidx.recyclerview.widget.RecyclerView} for the found devices as
 * {@link com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice}.
 */
public class FoundDeviceAdapter extends RecyclerView.Adapter<FoundDeviceAdapter.ViewHolder> {
    private static final String TAG = FoundDeviceAdapter.class.getSimpleName();
    /**
     * Kept by reference, not copied, so items the caller adds or removes show up in getItemCount
     * and in binding.
     */
    private ArrayList<RawBluetoothDevice> mDataSet;
    private ViewHolder.ViewHolderClicks mClickListener;
    /**
     * Used to look up string resources and to load the stored last sync time.
     */
    private final Context mContext;
    /**
     * Set once at construction. Every bound card shows or hides its identify button according to
     * this flag.
     */
    private boolean mShowIdentifyButton;

    /**
     * Constructor
     *
     * @param context            of the recycler view
     * @param dataSet            for the recycler view
     * @param listener           to handle the clicks
     * @param showIdentifyButton whether the identify button is visible
     */
    public FoundDeviceAdapter(Context context, ArrayList<RawBluetoothDevice> dataSet, ViewHolder.ViewHolderClicks listener, boolean showIdentifyButton) {
        mContext = context;
        mDataSet = dataSet;
        mClickListener = listener;
        mShowIdentifyButton = showIdentifyButton;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.card_device_found, parent, false),
                mClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // The short MAC is shown in the name. The stored last sync time is keyed by the full MAC.
        String deviceMac = mDataSet.get(position).getShortMacAddress();
        //DEVICETYPEXX-MAC
        String deviceName = mDataSet.get(position).getOriginalName().toUpperCase() + "-" + deviceMac;

        // Device Manufacturer ============================================================================================================
        holder.getDeviceManufacturerTextView().setText(getManufacturer(mDataSet.get(position).getDeviceType()));
        // Device Type
        holder.getDeviceTypeTextView().setText(deviceName);
        // Device Serial Number ===========================================================================================================
        holder.getDeviceSNTextView().setText(mContext.getString(R.string.settings_favorite_serial_number, mDataSet.get(position).getSerialNumber()));
        // Time last used =================================================================================================================
        long timestampLastUsed = FavoriteDeviceManager.loadLastSync(mContext, mDataSet.get(position).getMacAddress());

        BPLogger.v(TAG, "onBindViewHolder - Loaded last sync for " + deviceName + " (position = " + position + ") is " + timestampLastUsed);
        holder.getDeviceLastUsageTextView().setText(elaborateText(timestampLastUsed));
        // Device Location ================================================================================================================
        holder.getDeviceLocationTextView().setText(getDeviceLocationText(holder.getCardView().getContext(), mDataSet.get(position).getRSSI()));

        // INVISIBLE, unlike GONE, keeps the button's space, so the card layout stays the same
        // either way.
        int visibility = mShowIdentifyButton ? View.VISIBLE : View.INVISIBLE;
        holder.getIdentifyTheDeviceButton().setVisibility(visibility);

        // Tagging both views with the whole device object lets the listener read it back with
        // getTag(), whichever view was clicked.
        holder.getCardView().setTag(mDataSet.get(position));
        holder.getIdentifyTheDeviceButton().setTag(mDataSet.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Returns a fixed literal, not a localized resource. The four measuring devices share one
     * value, shine2 has its own, and any other constant gets Unknown.
     */
    private String getManufacturer(Utils.Devices device) {
        String manufacturer;

        switch (device) {
            case hs3:
            case hs4s:
            case po3:
            case bp5:
                manufacturer = "iHealth";
                break;
            case shine2:
                manufacturer = "Evlaria";
                break;
            default:
                manufacturer = "Unknown";
                break;
        }

        return manufacturer;
    }

    /**
     * Turns a stored millisecond timestamp into a phrase based on whole days elapsed. A value of 0
     * gives the today text, 1 to 30 uses the day count, 31 to 90 gives a month phrase, and
     * anything else, negatives included, gives the never phrase. For example, a sync 36 hours ago
     * is 129,600,000 ms, which truncates to 1 day. A timestamp of 0 gives thousands of days and so
     * the never text.
     */
    private String elaborateText(long timestampLastTimeUsed) {
        // Get current timestamp
        long currentTimestamp = System.currentTimeMillis();
        String textToSet;
        // TimeUnit.convert truncates toward zero, so a timestamp up to just under a day in the
        // future also gives 0 and the today text.
        long difference = getDateDiff(new Date(timestampLastTimeUsed), new Date(currentTimestamp), TimeUnit.DAYS);
        // Throws instead of wrapping if the day count leaves int range, which needs a gap of more
        // than about 1.8e17 ms.
        int differenceConverted = safeLongToInt(difference);
        BPLogger.d(TAG, "elaborateText - TimestampLastTimeUsed = " + timestampLastTimeUsed + "\n" +
                "currentTimestamp = " + currentTimestamp + "\n" +
                "difference = " + difference + "\n" +
                "differenceConverted = " + differenceConverted);

        if (differenceConverted == 0) {
            // 0 day
            textToSet = mContext.getString(R.string.dialog_item_last_time_used_today);
        } else if (differenceConverted >= 1 && differenceConverted <= 30) {
            // 1-30 days
            textToSet = mContext.getString(R.string.dialog_item_last_time_used, differenceConverted);
        } else if (differenceConverted >= 31 && differenceConverted <= 90) {
            // 31-90 days
            textToSet = mContext.getString(R.string.dialog_item_last_time_used_month);
        } else {
            // 91+ or never
            textToSet = mContext.getString(R.string.dialog_item_last_time_used_never);
        }

        return textToSet;
    }

    /**
     * Narrows a long only when it fits in an int, so a wrapped value can never land in the day
     * ranges used by elaborateText.
     */
    private static int safeLongToInt(long l) {
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            throw new IllegalArgumentException
                    (l + " cannot be cast to int without changing its value.");
        }
        return (int) l;
    }

    /**
     * Subtracts date1 from date2, so the result is positive when date1 is earlier. It then
     * converts the milliseconds to the given unit, truncating any remainder.
     */
    private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMilliseconds = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Maps RSSI to a label: -1 to -50 is near, anything below -50 is far, and 0 or any positive
     * value is unknown. For example, -50 gives near and -51 gives far.
     */
    private String getDeviceLocationText(Context context, int deviceRSSI) {
        String deviceLocation;
        if (deviceRSSI < 0 && deviceRSSI >= -50) {
            deviceLocation = context.getString(R.string.manager_signal_near);
        } else if (deviceRSSI < -50) {
            deviceLocation = context.getString(R.string.manager_signal_far);
        } else {
            deviceLocation = context.getString(R.string.manager_signal_unknown);
        }
        return deviceLocation;
    }

    public void hideIdentifyButton() {

    }

    /**
     * Class for caching references to individual views
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewHolderClicks mListener;
        private final CardView cardView;
        private final TextView deviceManufacturerTextView;
        private final TextView deviceTypeTextView;
        private final TextView deviceSNTextView;
        private final TextView deviceLastUsageTextView;
        private final TextView deviceLocationTextView;
        private final Button identifyTheDeviceButton;


        /**
         * Finds each view once. The card and the identify button both use this holder as their
         * click listener.
         */
        ViewHolder(View view, ViewHolderClicks listener) {
            super(view);
            mListener = listener;

            cardView = view.findViewById(R.id.deviceFoundCardView);

            deviceManufacturerTextView = view.findViewById(R.id.deviceManufacturerTextView);
            deviceTypeTextView = view.findViewById(R.id.deviceTypeTextView);
            deviceSNTextView = view.findViewById(R.id.deviceSerialNumberTextView);
            deviceLastUsageTextView = view.findViewById(R.id.deviceLastUsageTextView);
            deviceLocationTextView = view.findViewById(R.id.locationTextView);
            identifyTheDeviceButton = view.findViewById(R.id.identifyTheDeviceButton);

            cardView.setOnClickListener(this);
            identifyTheDeviceButton.setOnClickListener(this);
        }

        CardView getCardView() {
            return cardView;
        }

        TextView getDeviceManufacturerTextView() {
            return deviceManufacturerTextView;
        }

        TextView getDeviceTypeTextView() {
            return deviceTypeTextView;
        }

        TextView getDeviceSNTextView() {
            return deviceSNTextView;
        }

        TextView getDeviceLastUsageTextView() {
            return deviceLastUsageTextView;
        }

        TextView getDeviceLocationTextView() {
            return deviceLocationTextView;
        }

        Button getIdentifyTheDeviceButton() {
            return identifyTheDeviceButton;
        }

        @Override
        public void onClick(View v) {
            // The type check tells the two registered views apart. The card goes to itemClicked,
            // the button goes to identifyTheDevice, and any other view is ignored.
            if (v instanceof CardView) {
                mListener.itemClicked((CardView) v);
            } else if (v instanceof Button) {
                mListener.identifyTheDevice((Button) v);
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

            /**
             * Method that will be called when we request the device to identify itself
             *
             * @param button clicked
             */
            void identifyTheDevice(Button button);
        }
    }
}
