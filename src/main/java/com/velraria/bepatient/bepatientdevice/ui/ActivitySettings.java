/*
 * Settings screen that shows the devices saved as favorites, with their battery levels and serial
 * number, and lets the user delete them. onCreate caches the four device rows. Every onResume then
 * picks which device section to show from the stored "deviceKey", fills the debug-only caller
 * fields, and rebuilds the favorite rows from SPManager values, hiding rows that have no stored
 * favorite. Layout buttons route through deleteData: an edit toggle reveals or hides the delete
 * buttons, and each delete button passes its device to FavoriteDeviceManager before the rows are
 * rebuilt. mEditEnabled is the mutable state shared between the click handler and changeButtons.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;
import com.velraria.bepatient.logger.BPLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;

public class ActivitySettings extends ActivityBase {

    /**
     * Rows for each favorite device, looked up once in onCreate so initFavoriteDevicesInfo can
     * hide them on every resume; they stay null until init_iHealthComponent runs.
     */
    private ConstraintLayout CL_HS4S;
    private ConstraintLayout CL_HS3;
    private ConstraintLayout CL_BP5;
    private ConstraintLayout CL_PO3;

    /**
     * Whether the delete buttons are in edit mode; it starts false, so the first press of the edit
     * button turns editing on.
     */
    private boolean mEditEnabled = false;

    private static final String TAG = ActivitySettings.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        BPLogger.i(TAG, "onCreate - creating activity");

        setContentView(R.layout.activity_settings);

        changeStatusBarColor(R.color.primary_dark);

        init_iHealthComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the section shown follows whatever "deviceKey" is stored at
        // that moment.
        SettingsVisibility();

        // Caller details and the login button are made visible only in debug builds; otherwise
        // they keep the visibility the layout gives them.
        if (Constants.DEBUG) {

            initCallerAppInfo();
            findViewById(R.id.appCallerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.appCallerDivider).setVisibility(View.VISIBLE);
            findViewById(R.id.buttonLogin).setVisibility(View.VISIBLE);
        }

        // Rebuilt on each resume, so values changed while the screen was paused show up.
        initFavoriteDevicesInfo();

        TextView textViewAppVersion = findViewById(R.id.textViewAppVersion);
        textViewAppVersion.setText(
                getString(R.string.settings_app_version, "1.2.11"));
    }

    /**
     * Each favorite is read from the key "favorite" plus the enum name, e.g. Utils.Devices.bp5
     * gives "favoritebp5". A missing value comes back as "---", and that same value decides
     * whether the row is hidden.
     */
    private void initFavoriteDevicesInfo() {

        // HS4S
        TextView textViewFavoriteHS4S = findViewById(R.id.textViewFavoriteHS4S);
        textViewFavoriteHS4S.setText(getString(R.string.settings_favorite_hs,
                getReadableData("favorite" + Utils.Devices.hs4s.name())));

        setVisiblityOfiHealthComponent(CL_HS4S, getReadableData("favorite" + Utils.Devices.hs4s.name()));

        // HS3
        TextView textViewFavoriteHS3 = findViewById(R.id.textViewFavoriteHS3);
        textViewFavoriteHS3.setText(getString(R.string.settings_favorite_hs3,
                getReadableData("favorite" + Utils.Devices.hs3.name())));

        setVisiblityOfiHealthComponent(CL_HS3, getReadableData("favorite" + Utils.Devices.hs3.name()));

        // BP5
        TextView textViewFavoriteBP5 = findViewById(R.id.textViewFavoriteBP5);
        textViewFavoriteBP5.setText(getString(R.string.settings_favorite_bp5,
                getReadableData("favorite" + Utils.Devices.bp5.name())));

        TextView textViewBP5Battery = findViewById(R.id.textViewBP5Battery);
        String bp5Battery = getReadableData(Constants.KEY_BP5_BATTERY_LEVEL);
        // The percent sign is appended after formatting, so a missing level shows as "---%".
        textViewBP5Battery.setText(getString(R.string.settings_favorite_battery_status, bp5Battery) + "%");

        setVisiblityOfiHealthComponent(CL_BP5, getReadableData("favorite" + Utils.Devices.bp5.name()));

        // PO3
        TextView textViewFavoritePO3 = findViewById(R.id.textViewFavoritePO3);
        textViewFavoritePO3.setText(getString(R.string.settings_favorite_po3,
                getReadableData("favorite" + Utils.Devices.po3.name())));

        TextView textViewPO3Battery = findViewById(R.id.textViewPO3Battery);
        String po3Battery = getReadableData(Constants.KEY_PO3_BATTERY_LEVEL);
        textViewPO3Battery.setText(getString(R.string.settings_favorite_battery_status, po3Battery) + "%");

        setVisiblityOfiHealthComponent(CL_PO3, getReadableData("favorite" + Utils.Devices.po3.name()));

        // SHINE2 DEVICE INFO
        // SHINE2
        TextView textViewFavoriteShine = findViewById(R.id.textViewFavoriteShine);
        // The shine2 label is filled from a constant rather than from storage and is then hidden
        // at once; only its battery and serial number lines stay visible.
        textViewFavoriteShine.setText(getString(R.string.settings_favorite_shine2,
                Constants.FAVORITE_EVLARIA_ADDRESS_MAC));

        textViewFavoriteShine.setVisibility(View.GONE);

        // BATTERY
        TextView textViewShine2Battery = findViewById(R.id.textViewShine2Battery);
        String shine2Battery = getReadableData(Constants.KEY_EVLARIA_BATTERY_LEVEL);
        textViewShine2Battery.setText(
                getString(R.string.settings_favorite_battery_status, shine2Battery) + "%");

        // SERIAL NUMBER
        TextView textViewShine2SN = findViewById(R.id.textViewShine2SN);
        String shine2SN = getReadableData(Constants.KEY_EVLARIA_SN);
        textViewShine2SN.setText(getString(R.string.settings_favorite_serial_number, shine2SN));
    }

    /**
     * Fills the caller fields from keys read through SPManager, and each missing key shows "---".
     * It is run again after the caller data is deleted, so the fields show what remains.
     */
    private void initCallerAppInfo() {

        TextView textViewInstanceID = findViewById(R.id.textViewInstanceID);
        textViewInstanceID.setText(getString(R.string.settings_instance_id, getReadableData("instanceId")));

        TextView textViewInstanceURL = findViewById(R.id.textViewInstanceURL);
        textViewInstanceURL.setText(getString(R.string.settings_instance_url, getReadableData("instanceURL")));

        TextView textViewUserLogin = findViewById(R.id.textViewUserLogin);
        textViewUserLogin.setText(getString(R.string.settings_user_mail, getReadableData("userLogin")));

        TextView textViewUserID = findViewById(R.id.textViewUserID);
        textViewUserID.setText(getString(R.string.settings_user_id, getReadableData("userID")));

        TextView textViewDeviceType = findViewById(R.id.textViewDeviceType);
        textViewDeviceType.setText(getString(R.string.settings_device_requested, getReadableData("device")));

        TextView textViewAppPackageName = findViewById(R.id.textViewAppPackageName);
        textViewAppPackageName.setText(getString(R.string.settings_app_caller, getReadableData("appPackageName")));
    }

    /**
     * Maps a missing preference to "---". Callers rely on that exact string, because
     * setVisiblityOfiHealthComponent compares against it to hide rows.
     */
    private String getReadableData(String key) {

        String readableData = SPManager.getData(this, key);

        if (readableData == null) {
            readableData = "---";
        }
        return readableData;
    }

    private String getTotalEvlariaDevice(String key) {

        String rawData = SPManager.getData(this, key);

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();

        HashMap<String, String> devices = new Gson().fromJson(rawData, type);

        if (devices == null) {
            return "" + 0;
        } else {
            return "" + devices.size();
        }
    }

    /**
     * Shared click handler for the edit and delete buttons, dispatched by view id; ids that are
     * not listed are ignored.
     */
    public void deleteData(View view) {

        int id = view.getId();

        switch (id) {

            case R.id.deleteAPPCallerDataButton:

                // After SPManager.deleteReceivedData runs, the fields are refilled from storage so
                // the screen matches what is left.
                SPManager.deleteReceivedData(this);
                initCallerAppInfo();
                break;

            case R.id.editFavoriteDevice:

                // Each press flips the mode: one press turns editing on and relabels the button to
                // end editing, and the next press turns it off again.
                mEditEnabled = !mEditEnabled;
                Button ButtonEdit = findViewById(R.id.editFavoriteDevice);

                if (mEditEnabled) {
                    ButtonEdit.setText(getResources().getText(R.string.settings_end_edit));
                } else {
                    ButtonEdit.setText(getResources().getText(R.string.settings_edit));
                }

                changeButtons();
                break;

            case R.id.deleteHS4SButton:

                // Each delete passes the device and a message to FavoriteDeviceManager, then
                // rebuilds the rows from storage. Only the shine2 case passes this activity as the
                // last argument; the others pass null.
                FavoriteDeviceManager.KillAppAfterDeleteDevice(
                        this,
                        Utils.Devices.hs4s,
                        getString(R.string.device_delete_msg), null);

                initFavoriteDevicesInfo();
                break;

            case R.id.deleteHS3Button:

                FavoriteDeviceManager.KillAppAfterDeleteDevice(
                        this,
                        Utils.Devices.hs3,
                        getString(R.string.device_delete_msg), null);

                initFavoriteDevicesInfo();
                break;

            case R.id.deleteBP5Button:

                FavoriteDeviceManager.KillAppAfterDeleteDevice(
                        this,
                        Utils.Devices.bp5,
                        getString(R.string.device_delete_msg), null);

                initFavoriteDevicesInfo();
                break;

            case R.id.deletePO3Button:

                FavoriteDeviceManager.KillAppAfterDeleteDevice(
                        this,
                        Utils.Devices.po3,
                        getString(R.string.device_delete_msg), null);

                initFavoriteDevicesInfo();
                break;

            case R.id.deleteShineButton:

                FavoriteDeviceManager.KillAppAfterDeleteDevice(
                        this,
                        Utils.Devices.shine2,
                        getString(R.string.device_delete_msg), this);

                initFavoriteDevicesInfo();
                break;
        }
    }

    /**
     * Applies mEditEnabled to all five delete buttons: VISIBLE with alpha 1 when editing,
     * INVISIBLE with alpha 0 otherwise. INVISIBLE, unlike GONE, keeps each button's space, so the
     * rows do not shift when editing is toggled.
     */
    private void changeButtons() {

        int visibility;
        float alpha;

        if (mEditEnabled) {
            visibility = View.VISIBLE;
            alpha = 1;
        } else {
            visibility = View.INVISIBLE;
            alpha = 0;
        }

        ImageButton deleteHS4SButton = findViewById(R.id.deleteHS4SButton);
        // The alpha change is animated, while visibility is set straight away on the next line.
        deleteHS4SButton.animate().alpha(alpha);
        deleteHS4SButton.setVisibility(visibility);

        ImageButton deleteHS3Button = findViewById(R.id.deleteHS3Button);
        deleteHS3Button.animate().alpha(alpha);
        deleteHS3Button.setVisibility(visibility);

        ImageButton deleteBP5Button = findViewById(R.id.deleteBP5Button);
        deleteBP5Button.animate().alpha(alpha);
        deleteBP5Button.setVisibility(visibility);

        ImageButton deletePO3Button = findViewById(R.id.deletePO3Button);
        deletePO3Button.animate().alpha(alpha);
        deletePO3Button.setVisibility(visibility);

        ImageButton deleteShineButton = findViewById(R.id.deleteShineButton);
        deleteShineButton.animate().alpha(alpha);
        deleteShineButton.setVisibility(visibility);
    }

    /**
     * Click handler matched by view id; only the close button finishes the screen.
     */
    public void close(View view) {
        int id = view.getId();

        if (id == R.id.closeSettings) {
            finish();
        }
    }

    //region iHealth component

    private void SettingsVisibility() {
        // The device type requested by the caller. When it is absent, DeviceTypeCheck receives
        // null and the "evlaria" section is shown.
        String type = SPManager.getData(getApplicationContext(), "deviceKey");

        LinearLayout iHealthComponent = findViewById(R.id.CL_IHEALTH);
        View evlaRiaComponent = findViewById(R.id.CL_EVLARIA);
        // Exactly one of the two sections ends up VISIBLE, because DeviceTypeCheck returns one of
        // two labels; the other section is GONE.
        iHealthComponent.setVisibility(DeviceTypeCheck(type).equals("ihealth") ? View.VISIBLE : View.GONE);
        evlaRiaComponent.setVisibility(DeviceTypeCheck(type).equals("evlaria") ? View.VISIBLE : View.GONE);
    }

    /**
     * Only ever hides a row, when its value is the "---" placeholder; it never sets a row back to
     * VISIBLE.
     */
    private void setVisiblityOfiHealthComponent(View layout, String componentStatus) {
        if (componentStatus.equals("---"))
            layout.setVisibility(View.GONE);
    }

    /**
     * Must run after setContentView, because findViewById returns null for these rows before the
     * layout is set.
     */
    private void init_iHealthComponent() {
        CL_HS4S = findViewById(R.id.CL_HS4S);
        CL_HS3 = findViewById(R.id.CL_HS3);
        CL_BP5 = findViewById(R.id.CL_BP5);
        CL_PO3 = findViewById(R.id.CL_PO3);
    }

    /**
     * Check if it is an iHealth device
     **/
    public String DeviceTypeCheck(String type) {
        // Compares by toString, so null or any name outside these six, such as shine2, yields
        // "evlaria". For example, "hs2" yields the other label even though this screen has no hs2
        // row.
        if (Utils.Devices.bp5.toString().equals(type) ||
                Utils.Devices.hs2.toString().equals(type) ||
                Utils.Devices.hs3.toString().equals(type) ||
                Utils.Devices.po3.toString().equals(type) ||
                Utils.Devices.hs4s.toString().equals(type) ||
                Utils.Devices.bp550bt.toString().equals(type)) {
            return "ihealth";
        } else
            return "evlaria";
    }
    //endregion
}
