/*
 * Tests that each iHealth measuring screen and the device search behave correctly, using
 * iHealthDevicesManager's simulation under Robolectric. setUp clears the shared simulation and
 * saves a caller's data through SPManager, and tearDown resets the Constants globals the screens
 * write. Each test simulates devices, connects them with open() or drives ActivitySearchDevice
 * through search(), and moves the main looper's clock forward with idle(). It then checks the
 * texts, the fragments by tag, and the intents the screens start. A measure being sent shows up as
 * a "send_data" service intent, which sent() pops and checks.
 */
package com.velraria.bepatient.bepatientdevice.devices.ihealth;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ihealth.communication.manager.SimulatedDevice;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.adapter.DeviceManagerAdapter;
import com.velraria.bepatient.bepatientdevice.adapter.FoundDeviceAdapter;
import com.velraria.bepatient.bepatientdevice.devices.FragmentDeviceError;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.bepatientdevice.manager.ActivityConnectionManager;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.service.SendMeasureTest;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.FavoriteDeviceManager;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.bepatientdevice.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** The iHealth devices take their measurements, through the SDK stand-in's simulation. */
@RunWith(RobolectricTestRunner.class)
public class IHealthDevicesTest {
    /**
     * Two distinct addresses let one test register two devices of the same model, so the search
     * lists two cards.
     */
    private static final String MAC = "8CDE52A1B2C3";
    private static final String MAC2 = "8CDE52D4E5F6";

    private Application app;
    /**
     * The manager is a singleton that outlives each test, so setUp and tearDown both clear its
     * simulated devices.
     */
    private iHealthDevicesManager sdk;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting these in the shadow application makes the screens' permission checks pass, so
        // no test stops at a permission request.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        sdk = iHealthDevicesManager.getInstance();
        // Clearing before the test drops any device that an earlier test in the same JVM left
        // registered.
        sdk.clearSimulation();
        // The field is static, so tearDown sets it back to false to keep it from leaking into the
        // next test.
        Constants.AppVersionChecked = true;
        // The measures go to the platform through MainService with the caller's data.
        Bundle caller = new Bundle();
        // Each key gets a distinct non-empty value, for example "token" becomes "token-1", so
        // every caller field is present when a screen hands measures on.
        for (String key : new String[]{"instanceId", "instanceURL", "userLogin", "userID", "token", "uuid", "userAgent"})
            caller.putString(key, key + "-1");
        caller.putString("deviceKey", "bp5");
        caller.putString("appPackageName", "com.example.caller");
        caller.putString("appURL", "caller://measure");
        // saveData reports whether the bundle was stored; the assertion stops the test here rather
        // than letting a later send fail for lack of caller data.
        assertTrue(SPManager.saveData(caller, app));
    }

    @After
    public void tearDown() {
        // The found-devices card stores the picked serial ("---" for iHealth) in this global.
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
        Constants.AppVersionChecked = false;
        sdk.clearSimulation();
    }

    private void idle(long millis) {
        // idleFor advances the looper's clock and runs every task due in that window, including
        // delayed ones, so the timed steps of the screens run in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The 100 ms pause lets the work posted by the click run before the caller inspects the
        // screen.
        idle(100);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Connects the simulated device as the search would, then opens its screen with its "mac". */
    private <T extends Activity> T open(Class<T> screen, SimulatedDevice device, Utils.Devices hsType) {
        // The device is connected before the screen is built, and the 500 ms idle delivers the
        // connection callbacks first, as it would happen after a real search.
        assertTrue(sdk.connectDevice("device-user@login.example", device.mac, device.type));
        idle(500);
        Intent intent = new Intent(app, screen).putExtra("mac", device.mac);
        // Only screens that serve several scale types receive "hs_type"; tests pass null for the
        // others.
        if (hsType != null) intent.putExtra("hs_type", hsType);
        // setup() takes the activity through create, start and resume, so its fragments exist once
        // the 100 ms idle has run.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    private Fragment fragment(Activity a, String tag) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The intent that hands the measures to MainService for sending. */
    private Intent sent(Activity a) {
        // Each call pops the oldest started service intent, so two calls in one test would check
        // two different sends.
        Intent sent = shadowOf(a).getNextStartedService();
        assertEquals("send_data", sent.getAction());
        return sent;
    }

    @Test
    public void bp550btDownloadsItsStoredReadingsOrShowsNoMeasures() {
        SimulatedDevice kn = sdk.simulate("KN-550BT", MAC, -40);
        // The three numbers of a reading appear as systolic, diastolic and pulse: the first
        // reading's 131 shows in sys_first_text, the second's 92 in dya_second_text, and the
        // pulses 61 and 62 are sent.
        kn.readings.add(new int[]{131, 91, 61});
        kn.readings.add(new int[]{132, 92, 62});
        ActivityBP550BT a = open(ActivityBP550BT.class, kn, null);
        idle(3000);
        assertEquals("131", text(a, R.id.sys_first_text));
        assertEquals("92", text(a, R.id.dya_second_text));
        // With only two readings stored, the third pulse slot shows the "---" placeholder.
        assertEquals("---", text(a, R.id.pulse_third_text));
        click(a, R.id.validateMeasure);
        Intent sent = sent(a);
        // The sent lists keep the download order, first reading first.
        assertEquals(Arrays.asList("131", "132"), sent.getStringArrayListExtra("BP5HighMeasure"));
        assertEquals(Arrays.asList("61", "62"), sent.getStringArrayListExtra("BP5Pulse"));

        // A second device with no stored readings: its download ends on FragmentNoMeasures under
        // the error tag.
        SimulatedDevice empty = sdk.simulate("KN-550BT", MAC2, -40);
        ActivityBP550BT b = open(ActivityBP550BT.class, empty, null);
        idle(3000);
        assertTrue(fragment(b, "DeviceErrorFragment") instanceof ActivityBP550BT.FragmentNoMeasures);

        // An empty download while the measuring screen shows: the toast, and no results screen.
        SimulatedDevice emptied = sdk.simulate("KN-550BT", "8CDE52000003", -40);
        emptied.readings.add(new int[]{133, 93, 63});
        ActivityBP550BT c = open(ActivityBP550BT.class, emptied, null);
        // The device holds a reading, but an empty "historicaldata_bp" answer is pushed while the
        // measuring screen shows. The screen must toast "no new measure" instead of opening
        // results.
        emptied.send("historicaldata_bp", "{\"data\":[]}");
        idle(3000);
        assertEquals(c.getString(R.string.measure_bp_no_new_measure), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(c, "ResultsFragment"));
    }

    @Test
    public void hs4sWeighsOnceTheScaleReadsZeroAndSendsTheWeight() {
        SimulatedDevice scale = sdk.simulate("HS4S", MAC, -40);
        scale.weight = 72.4f;
        ActivityHS a = open(ActivityHS.class, scale, Utils.Devices.hs4s);
        idle(3000);
        // The float 72.4f is shown with one decimal, and the same value is sent under
        // "HS4SMeasure".
        assertEquals("72.4", text(a, R.id.textViewValue));
        click(a, R.id.validateMeasure);
        assertEquals(72.4f, sent(a).getFloatExtra("HS4SMeasure", 0), 0.001f);
    }

    @Test
    public void hs3ReadsTheWeightFromItsMemoryAfterTheInstructions() {
        SimulatedDevice scale = sdk.simulate("HS3", MAC, -40);
        scale.weight = 80.5f;
        ActivityHS3 a = open(ActivityHS3.class, scale, null);
        idle(1000);
        // One second in, the results are not yet shown; by six seconds in total, the weight read
        // from memory is on screen.
        assertNull(fragment(a, "ResultsFragment"));
        idle(5000);
        assertEquals("80.5", text(a, R.id.textViewValue));
        click(a, R.id.validateMeasure);
        assertEquals(80.5f, sent(a).getFloatExtra("HS3Measure", 0), 0.001f);
    }

    @Test
    public void hs3RecreatedKeepsOneInstructionsScreenAndShowsAScaleError() {
        SimulatedDevice scale = sdk.simulate("HS3", MAC, -40);
        assertTrue(sdk.connectDevice("device-user@login.example", MAC, scale.type));
        idle(500);
        // A controller is kept instead of the activity so that the test can call recreate() on it.
        ActivityController<ActivityHS3> c = Robolectric.buildActivity(ActivityHS3.class,
                new Intent(app, ActivityHS3.class).putExtra("mac", MAC)).setup();
        c.recreate();
        // After recreation, the fragment manager holds a single fragment, not a second copy of the
        // instructions.
        assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
        // The error is set only after recreation, so it is the recreated activity that must show
        // the scale error text.
        scale.error = 1;
        idle(6000);
        assertEquals(c.get().getString(R.string.measure_balance_error), text(c.get(), R.id.textViewError));
    }

    @Test
    public void po3ShowsSpo2AndPulseAndSendsThem() {
        SimulatedDevice oximeter = sdk.simulate("PO3", MAC, -40);
        oximeter.spo2 = 96;
        oximeter.pulse = 68;
        ActivityPO3 a = open(ActivityPO3.class, oximeter, null);
        idle(1000);
        // A measure started and then stopped removes MeasuringFragment and gives no results even
        // after three seconds. Only the second start produces the 96 and 68.
        click(a, R.id.takeMeasure);
        click(a, R.id.stopMeasure);
        assertNull(fragment(a, "MeasuringFragment"));
        idle(3000);
        assertNull(fragment(a, "ResultsFragment"));
        click(a, R.id.takeMeasure);
        idle(3000);
        assertEquals("96", text(a, R.id.textViewValue2));
        assertEquals("68", text(a, R.id.textViewValue3));
        click(a, R.id.validateMeasure);
        Intent sent = sent(a);
        assertEquals(96, sent.getIntExtra("PO3OxygenSaturation", 0));
        assertEquals(68, sent.getIntExtra("PO3Pulse", 0));
        assertTrue(a.checkRawDataConsistency(99, 70));
    }

    @Test
    public void lowBatteryWarnsDeviceErrorShowsItsTextAndLostConnectionShows() {
        SimulatedDevice bp = sdk.simulate("BP5", MAC, -40);
        // Battery level 10 triggers the low-battery toast and is stored under
        // KEY_BP5_BATTERY_LEVEL as "10".
        bp.battery = 10;
        // The device reports error 3 when a measure starts, and the screen shows it as the
        // pneumatic-blocked text.
        bp.error = 3;
        SPManager.setShouldShowGuideFlag(app, true);
        ActivityBP5 a = open(ActivityBP5.class, bp, null);
        idle(1000);
        assertEquals(a.getString(R.string.device_error_battery), ShadowToast.getTextOfLatestToast());
        assertEquals("10", SPManager.getData(a, Constants.KEY_BP5_BATTERY_LEVEL));
        click(a, R.id.takeMeasure);
        idle(2000);
        assertTrue(fragment(a, "DeviceErrorFragment") instanceof FragmentDeviceError);
        assertEquals(a.getString(R.string.device_error_pneumatic_blocked), text(a, R.id.textViewError));

        SimulatedDevice oximeter = sdk.simulate("PO3", MAC2, -40);
        ActivityPO3 b = open(ActivityPO3.class, oximeter, null);
        // The disconnect comes after the screen is open, and the 500 ms idle lets the
        // lost-connection text reach textViewError.
        oximeter.disconnect();
        idle(500);
        assertEquals(b.getString(R.string.device_error_connection_lost), text(b, R.id.textViewError));
    }

    // ------------------------------- the search -------------------------------

    /** Opens the search for hs3 (no location needed); the licence is refused, so the test starts the scan. */
    private ActivitySearchDevice search() {
        // With Bluetooth on, the search does not first send the user to the connection screen.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", Utils.Devices.hs3);
        ActivitySearchDevice sd = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup().get();
        idle(100);
        // The scan is started by hand for the same model; the 4 s idle covers the scan and the
        // step that opens the device screen.
        sd.startScan(Utils.Devices.hs3);
        idle(4000);
        return sd;
    }

    private void assertOpened(ActivitySearchDevice sd, String mac) {
        // The next started activity must be ActivityHS3 for the expected "mac", and that mac must
        // now be saved as the hs3 favourite.
        Intent next = shadowOf(sd).getNextStartedActivity();
        assertNotNull("no device screen was opened", next);
        assertEquals(ActivityHS3.class.getName(), next.getComponent().getClassName());
        assertEquals(mac, next.getStringExtra("mac"));
        assertEquals(mac, FavoriteDeviceManager.loadFavoriteDevice(app, Utils.Devices.hs3));
    }

    @Test
    public void twoDevicesFoundAreListedAndThePickedCardConnectsToItsOwnMac() {
        sdk.simulate("HS3", MAC, -80);
        sdk.simulate("HS3", MAC2, -40);
        // A last sync stamped now makes MAC2's card read "last used today"; the other card is kept
        // to be clicked later.
        FavoriteDeviceManager.saveLastSync(app, MAC2, System.currentTimeMillis());
        ActivitySearchDevice sd = search();
        assertNotNull(fragment(sd, "FoundDeviceSFragment"));
        RecyclerView list = sd.findViewById(R.id.deviceFoundRecyclerView);
        assertEquals(2, list.getChildCount());
        View far = null;
        for (int i = 0; i < 2; i++) {
            View card = list.getChildAt(i).findViewById(R.id.deviceFoundCardView);
            // Each card's tag holds its RawBluetoothDevice, which is how the loop tells the two
            // cards apart.
            if (((RawBluetoothDevice) card.getTag()).getMacAddress().equals(MAC2))
                assertEquals(sd.getString(R.string.dialog_item_last_time_used_today),
                        ((TextView) list.getChildAt(i).findViewById(R.id.deviceLastUsageTextView)).getText().toString());
            else
                far = card;
        }
        // Another adapter built meanwhile leaves each list its own devices.
        ArrayList<RawBluetoothDevice> own = new ArrayList<>();
        // The adapters built next, with their own lists, must not share storage with the found
        // list. Adding to one adapter grows only its list, and the on-screen adapter still counts
        // 2.
        DeviceManagerAdapter manager = new DeviceManagerAdapter(own, null);
        new DeviceManagerAdapter(new ArrayList<>(), null);
        new FoundDeviceAdapter(app, new ArrayList<>(), null, false);
        manager.add((RawBluetoothDevice) far.getTag());
        assertEquals(1, own.size());
        assertEquals(2, list.getAdapter().getItemCount());
        // Clicking the card of MAC must open the hs3 screen for MAC, not for the device with the
        // stronger entry.
        far.performClick();
        idle(500);
        assertOpened(sd, MAC);
    }

    /** Offline, the pick sends no device document: no MainService run ends the app. */
    @Test
    @Config(shadows = SendMeasureTest.ShadowStartIfNeeded.class)
    public void offlineThePickedCardMeasuresAndTheWeightGoesBackToTheCaller() {
        // The bp5 data saved by setUp is deleted, so only this offline hs3 caller bundle is
        // stored.
        SPManager.deleteReceivedData(app);
        Bundle caller = new Bundle();
        caller.putString("online", "false");
        caller.putString("deviceKey", "hs3");
        caller.putString("appPackageName", "com.example.caller");
        caller.putString("appURL", "caller://measure");
        assertTrue(SPManager.saveData(caller, app));
        // The caller's package is installed so that the intent handed back to it can be matched by
        // package.
        PackageInfo callerApp = new PackageInfo();
        callerApp.packageName = "com.example.caller";
        shadowOf(app.getPackageManager()).installPackage(callerApp);
        sdk.simulate("HS3", MAC, -80).weight = 64.5f;
        sdk.simulate("HS3", MAC2, -40).weight = 64.5f;
        ActivitySearchDevice sd = search();
        RecyclerView list = sd.findViewById(R.id.deviceFoundRecyclerView);
        list.getChildAt(0).findViewById(R.id.deviceFoundCardView).performClick();
        idle(500);
        // Robolectric runs no service by itself, so each queued service intent is run through
        // MainService until none remain.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildIntentService(MainService.class, service).create().handleIntent();
        Intent next = shadowOf(sd).getNextStartedActivity();
        assertEquals(ActivityHS3.class.getName(), next.getComponent().getClassName());
        ActivityHS3 a = Robolectric.buildActivity(ActivityHS3.class, next).setup().get();
        idle(6000);
        click(a, R.id.validateMeasure);
        Intent back;
        // Other started activities are skipped until one targets the caller's package; that one
        // carries the 64.5 weight.
        do back = shadowOf(a).getNextStartedActivity(); while (!"com.example.caller".equals(back.getPackage()));
        assertEquals(64.5f, back.getFloatExtra("HS3Measure", -1), 0.001f);
    }

    @Test
    public void theFavouriteIsConnectedWithoutTheList() {
        // With MAC saved as the hs3 favourite, the search opens it directly and shows no
        // found-devices list, even with MAC2 also present.
        FavoriteDeviceManager.saveFavoriteDevice(app, MAC, Utils.Devices.hs3);
        sdk.simulate("HS3", MAC, -80);
        sdk.simulate("HS3", MAC2, -40);
        ActivitySearchDevice sd = search();
        assertNull(fragment(sd, "FoundDeviceSFragment"));
        assertOpened(sd, MAC);
    }

    @Test
    public void bpPickerKnWithNoShowsTheKnGuideWhoseLastPageSearchesTheKn550bt() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Unlike the hs3 search, this bp5 search is given both Bluetooth and the GPS provider
        // turned on.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sdk.simulate("KN-550BT", MAC, -60);
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", Utils.Devices.bp5);
        ActivitySearchDevice sd = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup().get();
        // The bp5 search first starts ActivityConnectionManager for a result; that intent is used
        // to build the picker.
        Intent pick = shadowOf(sd).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(ActivityConnectionManager.class, pick).setup().get();
        click(picker, R.id.imageButtonKN);
        click(picker, R.id.buttonNo);
        assertTrue(picker.isFinishing());
        // The finished picker's result code and intent are delivered back to the search, as the
        // system would do.
        shadowOf(sd).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle(100);
        assertTrue(fragment(sd, "GuideFragment") instanceof FragmentKNGuide);
        // Three taps on understoodButton go through the KN guide's pages; after the last one, the
        // picked device is bp550bt.
        for (int page = 0; page < 3; page++) click(sd, R.id.understoodButton);
        assertEquals(Utils.Devices.bp550bt, sd.getPickedDevice());
        sd.startScan(Utils.Devices.bp550bt);
        idle(4000);
        Intent next = shadowOf(sd).getNextStartedActivity();
        assertEquals(ActivityBP550BT.class.getName(), next.getComponent().getClassName());
        assertEquals(MAC, next.getStringExtra("mac"));
    }

    @Test
    public void theRefusedLicenceShowsTheSdkLoginFailedDialog() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", Utils.Devices.hs3);
        // The controller is kept so that this first search can be paused, stopped and destroyed
        // later.
        ActivityController<ActivitySearchDevice> c = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup();
        idle(100);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(c.get().getString(R.string.dialog_manufacturer_service_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The user leaves and searches again: only the new search hears the device.
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The first search is destroyed before the device exists. The new search must open the
        // device screen, while the destroyed one starts nothing.
        c.pause().stop().destroy();
        sdk.simulate("HS3", MAC, -40);
        assertOpened(search(), MAC);
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }
}
