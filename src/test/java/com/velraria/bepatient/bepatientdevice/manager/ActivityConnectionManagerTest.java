/*
 * Tests that turning a connection on, or refusing to, decides whether a device search goes on.
 * Each test turns one connection off, opens ActivitySearchDevice, and checks the for-result
 * request it starts. It then builds ActivityConnectionManager from that request's intent, acts
 * through taps, shadow state or system broadcasts, and hands the manager's result back with
 * returnResult. searchWentOn tells whether the search then reached the device SDK step, judged by
 * the dialog shown. setUp turns Bluetooth on and grants the permissions, so that each test
 * switches off only the connection it exercises.
 */
package com.velraria.bepatient.bepatientdevice.manager;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.CHANGE_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ihealth.communication.manager.iHealthDevicesManager;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Before a search, ActivityBase.checkAllConnections sends the user to ActivityConnectionManager
 * (request 77) when Bluetooth, the network or location is off; the search goes on when it returns
 * RESULT_OK. The test acts as the user (taps) and as the system (the adapter and network broadcasts).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityConnectionManagerTest {

    private Application app;
    private BluetoothAdapter adapter;
    private ConnectivityManager connectivity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The Wi-Fi permissions let the Wi-Fi screen read and change WifiManager's state in the
        // Wi-Fi test.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
                ACCESS_WIFI_STATE, CHANGE_WIFI_STATE);
        adapter = BluetoothAdapter.getDefaultAdapter();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Bluetooth is on by default; the tests that need it off turn it off before building the
        // search.
        shadowOf(adapter).setEnabled(true);
        // The static field is reset in tearDown so that later tests start from false.
        Constants.AppVersionChecked = true;
    }

    @After
    public void tearDown() {
        Constants.AppVersionChecked = false;
        // The searches registered with the device SDK stand-in, which outlives the test.
        iHealthDevicesManager.getInstance().clearSimulation();
    }

    private void idle(long millis) {
        // Advancing the looper clock runs the delayed tasks the screens post, such as the
        // manager's fragment transitions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivitySearchDevice search(Utils.Devices device) {
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", device);
        ActivitySearchDevice search = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup().get();
        // The 100 ms idle lets the search's connection check run and start its for-result request
        // before the test looks for it.
        idle(100);
        return search;
    }

    /** The screen the search opened for request 77; the user looks at it for a second before tapping. */
    private ActivityConnectionManager managerOpenedBy(ActivitySearchDevice search, String fragmentTag) {
        // This pops the next for-result request, so a second call sees only a later request. The
        // "FragmentTag" extra names the fragment the manager shows.
        ShadowActivity.IntentForResult request = shadowOf(search).getNextStartedActivityForResult();
        assertEquals(77, request.requestCode);
        assertEquals(ActivityConnectionManager.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(fragmentTag, request.intent.getStringExtra("FragmentTag"));
        ActivityConnectionManager manager = Robolectric.buildActivity(ActivityConnectionManager.class, request.intent)
                .setup().get();
        idle(1000);
        // After a second of idling, the named fragment must be resumed, meaning it is visible to
        // the user.
        assertTrue(manager.getSupportFragmentManager().findFragmentByTag(fragmentTag).isResumed());
        return manager;
    }

    /** Hands the finished manager's result back to the search, as the system does. */
    private int returnResult(ActivitySearchDevice search, ActivityConnectionManager manager) {
        // The result is read only from a finishing manager. An activity that never set a result
        // reports RESULT_CANCELED, which the ignore tests rely on.
        assertTrue(manager.isFinishing());
        int resultCode = shadowOf(manager).getResultCode();
        // The manager's own intent is passed as the request, matching the one the search started.
        shadowOf(search).receiveResult(manager.getIntent(), resultCode, shadowOf(manager).getResultIntent());
        idle(100);
        return resultCode;
    }

    /** With the connections up, the search goes on to the device SDK, whose licence the stand-in refuses. */
    private boolean searchWentOn() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This is true only when the latest dialog is showing with the manufacturer-service error
        // message; with no dialog, it is false.
        return dialog != null && dialog.isShowing() && app.getString(R.string.dialog_manufacturer_service_error)
                .equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        idle(100);
    }

    private void setNetwork(NetworkInfo.State state) {
        // A null state leaves no active network. Any other state installs a connected, available
        // Wi-Fi NetworkInfo carrying that state.
        shadowOf(connectivity).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void bluetoothOffOpensItsScreenWhoseButtonTurnsTheAdapterOnAndTheSearchGoesOn() {
        // Bluetooth is off before the search starts, so the check opens the manager on
        // ActivateBluetoothFragment.
        shadowOf(adapter).setEnabled(false);
        ActivitySearchDevice search = search(Utils.Devices.hs3);
        assertFalse(searchWentOn());
        ActivityConnectionManager manager = managerOpenedBy(search, "ActivateBluetoothFragment");

        // The tap enables the adapter at once, switches the tip to "enabling" and hides the
        // button. The screen stays open while waiting for the state broadcast.
        manager.findViewById(R.id.activateBluetooth).performClick();
        idle(100);
        assertTrue(adapter.isEnabled());
        assertEquals(app.getString(R.string.manager_enabling_bluetooth),
                ((TextView) manager.findViewById(R.id.bluetoothTipTextView)).getText().toString());
        assertEquals(View.GONE, manager.findViewById(R.id.activateBluetooth).getVisibility());
        // It leaves only once the adapter reports that it is on.
        assertFalse(manager.isFinishing());
        // STATE_TURNING_ON must not end the screen; only the STATE_ON broadcast that follows
        // finishes it with RESULT_OK.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON));
        assertFalse(manager.isFinishing());
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));

        assertEquals(Activity.RESULT_OK, returnResult(search, manager));
        assertTrue(searchWentOn());
        // After RESULT_OK, the search goes on to the SDK step and starts no further connection
        // request.
        assertNull(shadowOf(search).getNextStartedActivityForResult());

        // Turned on in the settings while the screen was shown: the tap returns at once.
        shadowOf(adapter).setEnabled(false);
        search = search(Utils.Devices.hs3);
        manager = managerOpenedBy(search, "ActivateBluetoothFragment");
        // The adapter is already on when the tap arrives, so the manager finishes at once with
        // RESULT_OK and no broadcast is needed.
        shadowOf(adapter).setEnabled(true);
        manager.findViewById(R.id.activateBluetooth).performClick();
        assertEquals(Activity.RESULT_OK, returnResult(search, manager));
    }

    @Test
    public void noNetworkOpensTheWifiScreenWhichTurnsWifiOnAndReturnsOnceConnected() {
        // With no active network and a ready SIM, the screen's text offers Wi-Fi or the mobile
        // operator, and its button opens a choice dialog.
        setNetwork(null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        ActivitySearchDevice search = search(Utils.Devices.hs3);
        assertFalse(searchWentOn());
        ActivityConnectionManager manager = managerOpenedBy(search, "ActivateWiFiFragment");
        TextView text = manager.findViewById(R.id.textViewActivateConnection);
        assertEquals(app.getString(R.string.manager_text_activate_wifi_or_operator), text.getText().toString());

        // With a SIM the button offers Wi-Fi or mobile data; the user picks Wi-Fi.
        manager.findViewById(R.id.activateConnection).performClick();
        idle(100);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // Choosing Wi-Fi turns WifiManager on, and the text changes to "enabling Wi-Fi".
        assertTrue(wifi.isWifiEnabled());
        assertEquals(app.getString(R.string.manager_enabling_wifi), text.getText().toString());

        // WIFI_STATE_ENABLED moves the text to "connecting". A connectivity broadcast flagged as
        // no connectivity keeps the screen open; the next one, with a connected active network,
        // finishes it.
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        assertEquals(app.getString(R.string.manager_connecting_to_network), text.getText().toString());
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        assertFalse(manager.isFinishing());
        setNetwork(NetworkInfo.State.CONNECTED);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        assertEquals(Activity.RESULT_OK, returnResult(search, manager));
        assertTrue(searchWentOn());
    }

    @Test
    public void eachIgnoreButtonLeavesWithoutResultAndTheSearchStops() {
        shadowOf(adapter).setEnabled(false);
        ActivitySearchDevice search = search(Utils.Devices.hs3);
        ActivityConnectionManager manager = managerOpenedBy(search, "ActivateBluetoothFragment");
        // Ignoring Bluetooth shows the no-Bluetooth toast and leaves the adapter off. The manager
        // returns RESULT_CANCELED, and the search neither goes on nor asks again.
        manager.findViewById(R.id.ignoreActivateBluetooth).performClick();
        idle(100);
        assertEquals(app.getString(R.string.manager_no_bluetooth_no_application), ShadowToast.getTextOfLatestToast());
        assertFalse(adapter.isEnabled());
        assertEquals(Activity.RESULT_CANCELED, returnResult(search, manager));
        assertFalse(searchWentOn());
        assertNull(shadowOf(search).getNextStartedActivityForResult());

        // Bluetooth is back on and the network is removed, so the same search now opens the
        // manager on the Wi-Fi fragment, whose ignore button behaves the same way.
        shadowOf(adapter).setEnabled(true);
        setNetwork(null);
        search = search(Utils.Devices.hs3);
        manager = managerOpenedBy(search, "ActivateWiFiFragment");
        manager.findViewById(R.id.ignoreActivateWiFi).performClick();
        idle(100);
        assertEquals(app.getString(R.string.manager_no_wifi_no_application), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, returnResult(search, manager));
        assertFalse(searchWentOn());
    }

    /**
     * The location button runs Play services' settings check, which cannot answer here: the screen
     * stays. The dialog result (request 55) is handed to ActivityConnectionManager as the system
     * would once the user answers it.
     */
    @Test
    public void theLocationDialogResultResumesOrStopsTheSearch() {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the po3 search opens the manager on ActivateGPSFragment.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivitySearchDevice search = search(Utils.Devices.po3);
        ActivityConnectionManager manager = managerOpenedBy(search, "ActivateGPSFragment");
        manager.findViewById(R.id.activateGPS).performClick();
        idle(1000);
        assertFalse(manager.isFinishing());
        // A cancelled answer to request 55 shows the no-GPS toast and finishes the manager with
        // RESULT_CANCELED.
        manager.onActivityResult(55, Activity.RESULT_CANCELED, null);
        idle(100);
        assertEquals(app.getString(R.string.manager_no_gps_no_application), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, returnResult(search, manager));
        assertFalse(searchWentOn());

        search = search(Utils.Devices.po3);
        manager = managerOpenedBy(search, "ActivateGPSFragment");
        // The provider is turned on before the RESULT_OK answer, so the manager finishes with
        // RESULT_OK and the search goes on.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        manager.onActivityResult(55, Activity.RESULT_OK, null);
        idle(100);
        assertEquals(Activity.RESULT_OK, returnResult(search, manager));
        assertTrue(searchWentOn());
    }
}
