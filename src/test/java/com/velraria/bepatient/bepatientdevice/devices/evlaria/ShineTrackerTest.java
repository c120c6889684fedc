/*
 * Tests the Shine tracker's whole path against simulated trackers: the search and identify steps,
 * the favourite shortcut, connecting, syncing, saving and sending the minutes. The search tests
 * start ActivitySearchDevice, answer its device-document lookup with a broadcast and check either
 * the list or a direct start of ActivityShine. The screen tests open ActivityShine through open()
 * and sync through sync(). They check the totals, the stored lists, the timeout and cancel paths,
 * leaving during a sync, and the retry after a damaged file. The rule tests call the parser, the
 * goal command and the calculator directly, with hand-built packets and the USER profile. Every
 * test relies on setUp saving permissions, user data and caller data, and tearDown resets the
 * static Constants fields that the tests change.
 */
package com.velraria.bepatient.bepatientdevice.devices.evlaria;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evlaria.ble.obfuscated.ActivityCalculator;
import com.evlaria.ble.obfuscated.GoalCommand;
import com.evlaria.ble.obfuscated.SyncDataParser;
import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.shine.sync.UserProfile;
import com.evlaria.ble.shine.sync.result.MinuteData;
import com.evlaria.ble.sim.SimulatedTracker;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.FragmentDeviceError;
import com.velraria.bepatient.bepatientdevice.entities.RawBluetoothDevice;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.util.Constants;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/** The Shine tracker is found, identified, connected and synced, through the simulated tracker. */
@RunWith(RobolectricTestRunner.class)
public class ShineTrackerTest {
    /**
     * This matches the user data that setUp saves, so totals worked out here equal the app's. The
     * height is saved as 175 and appears here as 1.75.
     */
    private static final UserProfile USER = new UserProfile(40, 1.75f, 70, 0);

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
                BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These flags are static and outlive one test, so each is set here and cleared in
        // tearDown. A favourite left over from one test would otherwise skip another test's list.
        Constants.AppVersionChecked = true;
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
        // By default, the caller data points at a local address with no platform behind it. Only
        // the sync-and-send test replaces it with a started PlatformServer.
        saveCaller("http://127.0.0.1:9");
        SPManager.saveUserData(app, "userAge", 40);
        SPManager.saveUserData(app, "userHeight", 175);
        SPManager.saveUserData(app, "userWeight", USER.getWeight());
        SPManager.saveUserData(app, "userGender", USER.getGender());
    }

    @After
    public void tearDown() {
        Constants.AppVersionChecked = false;
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
    }

    /** The calling app's data, as the splash saves it: the platform and the user the measures go to. */
    private void saveCaller(String instanceUrl) {
        Bundle caller = new Bundle();
        // instanceId and userAgent each get their key plus "-1" as a value. The other entries
        // carry the login, the IDs and the token that the PlatformServer user is later created
        // with.
        for (String key : new String[]{"instanceId", "userAgent"})
            caller.putString(key, key + "-1");
        caller.putString("instanceURL", instanceUrl);
        caller.putString("userLogin", "jdoe");
        caller.putString("userID", "u42");
        caller.putString("token", "tok42");
        caller.putString("uuid", "uuid42");
        caller.putString("deviceKey", "shine2");
        caller.putString("appPackageName", "com.example.caller");
        caller.putString("appURL", "caller://measure");
        // saveData returns true when the bundle is accepted. Asserting it here stops a test from
        // running on without caller data.
        assertTrue(SPManager.saveData(caller, app));
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds; the sync results are totalled on a background thread. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This runs at most 300 rounds, each sleeping 10 ms of real time for the background
        // totalling and then idling 100 ms of looper time. That is about 3 s real time and 30 s
        // looper time before the final assert fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Fragment fragment(Activity a, String tag) {
        return ((AppCompatActivity) a).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static SimulatedTracker tracker(int n) {
        // The number n is appended to the address and the serial, so it must be one digit to keep
        // both in the format used here. Tracker 1, for example, gets serial SH00000001.
        SimulatedTracker tracker = new SimulatedTracker("F0:0D:00:00:00:0" + n, "Shine", "SH0000000" + n, 2);
        // The tracker advertises before any screen opens, so a scan or connect started afterwards
        // can find it.
        tracker.advertise();
        return tracker;
    }

    // ------------------------------- the search -------------------------------

    /** Opens the search for shine2 and answers its device-document lookup as the platform service would. */
    private ActivitySearchDevice search(String lookupAnswer) {
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", Utils.Devices.shine2);
        ActivitySearchDevice sd = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup().get();
        idle(100);
        // The search first starts the service with the get_device_document action. The test checks
        // that call and then answers it with the broadcast action it was given.
        assertEquals("get_device_document", shadowOf(sd).getNextStartedService().getAction());
        app.sendBroadcast(new Intent(lookupAnswer));
        // This idles 21 s of looper time, which is enough in these tests for the search to finish
        // and show its result.
        idle(21000);
        return sd;
    }

    @Test
    public void twoTrackersAreListedBySerialAndIdentifyPlaysTheAnimationOnThatTracker() {
        SimulatedTracker first = tracker(1);
        SimulatedTracker second = tracker(2);
        // When the device settings are not available, no favourite is used, so both trackers are
        // listed.
        ActivitySearchDevice sd = search("device_settings_not_available");
        assertNotNull(fragment(sd, "FoundDeviceSFragment"));
        RecyclerView list = sd.findViewById(R.id.deviceFoundRecyclerView);
        assertEquals(2, list.getChildCount());
        View identify = null;
        for (int i = 0; i < 2; i++) {
            View button = list.getChildAt(i).findViewById(R.id.identifyTheDeviceButton);
            // The list order is not fixed, so the identify button is picked by the serial number
            // held in its tag.
            if (((RawBluetoothDevice) button.getTag()).getSerialNumber().equals(second.serialNumber)) identify = button;
        }
        assertEquals(View.VISIBLE, identify.getVisibility());
        identify.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog is showing while the tracker plays its animation, and it closes once the
        // looper has run.
        assertTrue(dialog.isShowing());
        idle(500);
        assertEquals(0, first.animationsPlayed);
        // Only the chosen tracker counts an animation, which shows that identify talks to that
        // tracker alone.
        assertEquals(1, second.animationsPlayed);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theFavouriteIsConnectedWithoutTheList() {
        tracker(1);
        SimulatedTracker favourite = tracker(2);
        Intent intent = new Intent(app, ActivitySearchDevice.class).putExtra("device", Utils.Devices.shine2);
        ActivitySearchDevice sd = Robolectric.buildActivity(ActivitySearchDevice.class, intent).setup().get();
        idle(100);
        // The favourite is set after the activity is set up but before the settings answer
        // arrives, which is the point where the search checks it.
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = favourite.serialNumber;
        app.sendBroadcast(new Intent("get_device_settings"));
        idle(21000);
        // With a favourite present, no list fragment is created. ActivityShine is started for the
        // favourite's address and serial, even though another tracker also advertises.
        assertNull(fragment(sd, "FoundDeviceSFragment"));
        Intent next = shadowOf(sd).getNextStartedActivity();
        assertEquals(ActivityShine.class.getName(), next.getComponent().getClassName());
        ShineDevice device = next.getParcelableExtra("device");
        assertEquals(favourite.serialNumber, device.getSerialNumber());
        assertEquals(favourite.address, device.getAddress());
    }

    // ------------------------------- the tracker screen -------------------------------

    private ActivityController<ActivityShine> shine;

    private ActivityShine open(SimulatedTracker tracker) {
        // The SDK is set up again before each screen, since a test may open a second screen with a
        // new tracker.
        SDKSetting.setUp(app, "device-user@solutions.example");
        ShineDevice device = new ShineDevice(tracker.address, tracker.name, tracker.serialNumber, tracker.family);
        // The controller is stored in the shine field, so the leaving test can pause, stop and
        // destroy the screen.
        shine = Robolectric.buildActivity(ActivityShine.class,
                new Intent(app, ActivityShine.class).putExtra("device", device)).setup();
        ActivityShine a = shine.get();
        // Half a second lets the connection complete, after which the measure button is enabled.
        idle(500);
        return a;
    }

    private void sync(ActivityShine a) {
        // The button must be enabled before it is clicked, so that a sync which never starts fails
        // here rather than at a later assertion.
        assertTrue(a.findViewById(R.id.takeMeasure).isEnabled());
        a.findViewById(R.id.takeMeasure).performClick();
        idle(500);
    }

    @Test
    public void connectingPlaysTheAnimationStoresTheBatteryAndWarnsWhenLow() {
        SimulatedTracker tracker = tracker(1);
        // A battery level of 10 counts as low here: it is stored as the string "10", a low-battery
        // toast is shown and the low-battery layout is visible. The measure button still stays
        // enabled.
        tracker.batteryLevel = 10;
        ActivityShine a = open(tracker);
        assertEquals(1, tracker.animationsPlayed);
        assertEquals("10", SPManager.getData(a, Constants.KEY_EVLARIA_BATTERY_LEVEL));
        assertEquals(a.getString(R.string.device_error_battery), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutLowBattery).getVisibility());
        assertTrue(a.findViewById(R.id.takeMeasure).isEnabled());
    }

    @Test
    public void aSyncShowsTheTotalsOfTheRecordedMinutesStoresEachMinuteAndValidateSendsThem() throws Exception {
        PlatformServer server = new PlatformServer();
        // The server starts on port 0, so a free port is chosen, and the URL it returns replaces
        // the one setUp saved.
        saveCaller(server.start(0));
        server.addUser("jdoe", "secret", "u42", "tok42", "uuid42");
        server.addModel("u42", "shine2", "/models/activity", "steps", "calories", "distance");
        SimulatedTracker tracker = tracker(1);
        long start = 1_700_000_000L;
        int[] steps = {120, 95, 40, 300};
        for (int i = 0; i < 3; i++) tracker.record(start + 60 * i, steps[i], 10 + i);
        // The fourth minute is an hour after the first, so the totals cover minutes that are not
        // next to each other.
        tracker.record(start + 3600, steps[3], 30);
        ActivityShine a = open(tracker);
        sync(a);
        // The totals are worked out on a background thread, so the test waits for the results
        // fragment rather than idling a fixed time.
        waitFor(() -> fragment(a, "ResultsFragment") != null);

        float kcal = 0, meters = 0;
        List<Long> stamps = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            long minute = i < 3 ? start + 60 * i : start + 3600;
            // Calories and distance are worked out one minute at a time and then summed, before
            // the sums are rounded below as the screen shows them.
            List<MinuteData> one = Collections.singletonList(new MinuteData(minute, steps[i], 0));
            kcal += ActivityCalculator.calories(USER, one);
            meters += ActivityCalculator.distance(USER, one);
            // Each stored timestamp marks the end of its minute in milliseconds. For example, a
            // minute starting at 1_700_000_000 s is stored as 1_700_000_059_000.
            stamps.add((minute + 59) * 1000);
        }
        // 120 + 95 + 40 + 300 gives 555 steps.
        assertEquals("555", text(a, R.id.textViewValue1));
        assertEquals(String.valueOf(Math.round(meters)), text(a, R.id.textViewValue2));
        assertEquals(String.valueOf(Math.round(kcal)), text(a, R.id.textViewValue3));
        assertEquals(Arrays.asList(120, 95, 40, 300), SPManager.getEvlariaIntegerData(a, "ShineTotalSteps"));
        assertEquals(stamps, SPManager.getEvlariaLongData(a, "ShineTotalTimestamp"));
        assertEquals(4, SPManager.getEvlariaFloatData(a, "ShineTotalCalories").size());
        assertNotNull(tracker.clock);
        // After a successful sync the tracker's clock has been set and its stored minutes are
        // empty, so a later sync would not count them twice.
        assertTrue(tracker.minutes.isEmpty());

        a.findViewById(R.id.validateMeasure).performClick();
        idle(100);
        Intent sent = shadowOf(a).getNextStartedService();
        assertEquals("send_data", sent.getAction());
        assertEquals("shine2", sent.getStringExtra("deviceKey"));
        // The send_data intent is handled on the test thread by MainService. The upload then
        // reaches the server, which is polled until all 4 activities arrive.
        Robolectric.buildIntentService(MainService.class, sent).create().handleIntent();
        try {
            waitFor(() -> server.activities().size() == 4);
            for (int i = 0; i < 4; i++) {
                @SuppressWarnings("unchecked")
                Map<String, Map<String, Object>> values = (Map<String, Map<String, Object>>) server.activities().get(i).get("values");
                // The steps value read back from the server compares equal as a double, so each
                // minute's steps are cast before the comparison.
                assertEquals((double) steps[i], values.get("steps").get("value"));
            }
        } finally {
            // The server is stopped in the finally block, so it is shut down even when a wait or
            // an assertion fails.
            server.stop();
        }
    }

    @Test
    public void aTrackerThatStopsAnsweringTimesOutAndALostLinkShowsConnectionLost() {
        SimulatedTracker tracker = tracker(1);
        tracker.record(1_700_000_000L, 10, 1);
        ActivityShine a = open(tracker);
        tracker.answering = false;
        sync(a);
        // Four seconds without answers is enough for the screen to give up and show the error
        // fragment with the timeout type.
        idle(4000);
        assertTrue(fragment(a, "DeviceErrorFragment") instanceof FragmentDeviceError);
        assertEquals(a.getString(R.string.device_error_type_timeout), text(a, R.id.textViewErrorType));

        SimulatedTracker other = tracker(2);
        ActivityShine b = open(other);
        // A link that drops after connecting shows the connection-lost description instead of a
        // timeout.
        other.disconnect();
        idle(500);
        assertEquals(b.getString(ActivityShine.ErrorType.CONNECTIONLOST.getDescription()), text(b, R.id.textViewError));
    }

    @Test
    public void aSyncThatTimesOutSendsTheTrackerTheCancel() {
        SimulatedTracker tracker = tracker(1);
        tracker.record(1_700_000_000L, 10, 1);
        ActivityShine a = open(tracker);
        a.findViewById(R.id.takeMeasure).performClick();
        // Tasks run one at a time only until the tracker's clock is set, so the sync is stopped
        // part-way, before the tracker stops answering.
        for (int i = 0; i < 200 && tracker.clock == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        tracker.answering = false;
        idle(30000);
        assertEquals(a.getString(R.string.device_error_type_timeout), text(a, R.id.textViewErrorType));
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tracker.address)).getBluetoothGatts().get(0);
        // After the timeout, the last bytes written on the tracker's first GATT connection are the
        // cancel message the test expects.
        assertArrayEquals(new byte[]{6, 0, 1}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void leavingDuringASyncThroughTheCancelDialogClosesTheLinkBeforeTheFileIsRead() {
        SimulatedTracker tracker = tracker(1);
        tracker.record(1_700_000_000L, 10, 1);
        ActivityShine a = open(tracker);
        a.findViewById(R.id.takeMeasure).performClick();
        // The sync is stopped at the same point as in the cancel test, after the clock is set and
        // before the file is read.
        for (int i = 0; i < 200 && tracker.clock == null; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(tracker.clock);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming the dialog, tasks run until the activity is finishing, at most 50 of
        // them.
        for (int i = 0; i < 50 && !a.isFinishing(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(a.isFinishing());
        shine.pause().stop().destroy();
        idle(5000);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(tracker.address)).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
        // The link is closed, the tracker still holds its one minute, and nothing is shown or
        // stored, so the leave dropped the sync instead of completing it.
        assertEquals(1, tracker.minutes.size());
        assertNull(fragment(a, "ResultsFragment"));
        assertNull(SPManager.getEvlariaIntegerData(a, "ShineTotalSteps"));
    }

    @Test
    public void aSyncAfterADamagedFileReadsTheFileAnew() throws Exception {
        SimulatedTracker tracker = tracker(1);
        tracker.record(1_700_000_000L, 10, 1);
        tracker.damagedFile = true;
        ActivityShine a = open(tracker);
        sync(a);
        assertTrue(fragment(a, "DeviceErrorFragment") instanceof FragmentDeviceError);
        tracker.damagedFile = false;
        tracker.record(1_700_000_060L, 20, 1);
        // The retry stays disabled during the error screen's minute-long wait, so a full minute is
        // idled before it is clicked.
        idle(60000);
        a.findViewById(R.id.retryAgain).performClick();
        waitFor(() -> fragment(a, "ResultsFragment") != null);
        // The screen shows 20, not 10 + 20, so only the minute recorded after the failed sync is
        // totalled.
        assertEquals("20", text(a, R.id.textViewValue1));
    }

    @Test
    public void aUserWithoutAnAgeGetsTheToastAndNoSync() {
        // With no age saved, the sync is refused with a toast before it reaches the tracker: the
        // clock is never set and the minute stays on the tracker.
        SPManager.deleteKeys(app, "userAge");
        SimulatedTracker tracker = tracker(1);
        tracker.record(1_700_000_000L, 10, 1);
        ActivityShine a = open(tracker);
        sync(a);
        assertEquals(a.getString(R.string.form_user_data_error), ShadowToast.getTextOfLatestToast());
        assertNull(tracker.clock);
        assertEquals(1, tracker.minutes.size());
    }

    // ------------------------------- the rules -------------------------------

    private static byte[] packet(long start, int... steps) {
        // Each packet is little-endian, with a 16-byte header followed by 4 bytes per minute. The
        // header holds the fixed value at 0, the type byte at 2, the checksum at 6, the minute
        // count at 4 and the start time at 8.
        ByteBuffer p = ByteBuffer.allocate(16 + 4 * steps.length).order(ByteOrder.LITTLE_ENDIAN);
        p.putShort(0, (short) 0x0101).put(2, (byte) 1).putShort(4, (short) steps.length).putLong(8, start);
        int sum = 0;
        for (int i = 0; i < steps.length; i++) {
            p.putShort(16 + 4 * i, (short) steps[i]);
            // The checksum adds the low and high byte of each step count. For packet(1000, 3, 4)
            // it is 3 + 4 = 7. Only 2 of each entry's 4 bytes are written, and the other 2 stay
            // zero.
            sum += (steps[i] & 0xff) + ((steps[i] >> 8) & 0xff);
        }
        return p.putShort(6, (short) sum).array();
    }

    private static void assertRejected(byte[] packet) {
        try {
            // The parser signals a malformed packet with IllegalStateException. Any other outcome,
            // including a normal return, fails the test.
            SyncDataParser.parse(Collections.singletonList(packet), USER, "u", 2, 0);
            fail("accepted a malformed packet");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void theParserReadsMinutesInTimeOrderAndRejectsMalformedPackets() {
        // The packets are given newest first, and the minutes come back sorted by time, 60 s apart
        // within a packet: 1000, 1060 and then 5000.
        List<MinuteData> minutes = SyncDataParser.parse(Arrays.asList(packet(5000, 7), packet(1000, 3, 4)),
                USER, "u", 2, 0).getMinuteData();
        assertEquals(3, minutes.size());
        assertEquals(1000, minutes.get(0).getStartTime());
        assertEquals(1060, minutes.get(1).getStartTime());
        assertEquals(4, minutes.get(1).getStep());
        assertEquals(5000, minutes.get(2).getStartTime());

        // A packet cut to 12 bytes is shorter than its header. A 20-byte packet that declares 2
        // minutes has room for only 1.
        assertRejected(Arrays.copyOf(packet(1000, 3), 12));
        assertRejected(Arrays.copyOf(packet(1000, 3, 4), 20));
        byte[] badSum = packet(1000, 3);
        // Changing the first step byte to 9 leaves the stored checksum of 3 wrong.
        badSum[16] = 9;
        assertRejected(badSum);
        byte[] otherType = packet(1000, 3);
        // A type byte of 2 is rejected, while the helper always writes 1.
        otherType[2] = 2;
        assertRejected(otherType);
    }

    @Test
    public void theGoalIsTheThreeBytesAfterTheCommandCode() {
        GoalCommand goal = new GoalCommand();
        // The last three bytes are read little-endian: 0x10, 0x27 and 0 give 0x2710, which is
        // 10000.
        goal.onNotify(null, new byte[]{3, 5, 0x10, 0x27, 0});
        assertEquals(10000, goal.getGoalResult().goal);
        goal.onNotify(null, new byte[]{3, 5, 0, 0, (byte) 0x80});
        // A high byte of 0x80 gives 0x800000, so the top byte is not treated as a sign.
        assertEquals(0x800000, goal.getGoalResult().goal);
    }

    @Test
    public void caloriesAndDistanceGrowWithStepsWeightAndHeight() {
        List<MinuteData> hundred = Collections.singletonList(new MinuteData(0, 100, 0));
        List<MinuteData> twoHundred = Collections.singletonList(new MinuteData(0, 200, 0));
        // Distance is steps × height × 0.415, so 100 steps at 1.75 m gives 72.625, and doubling
        // the steps doubles it.
        assertEquals(100 * 1.75f * 0.415f, ActivityCalculator.distance(USER, hundred), 0.001f);
        assertEquals(2 * ActivityCalculator.distance(USER, hundred), ActivityCalculator.distance(USER, twoHundred), 0.001f);
        // For 100 steps at 70 kg, calories are 70 × 0.072625 × 1.036, about 5.267.
        assertEquals(70 * 0.0726250f * 1.036f, ActivityCalculator.calories(USER, hundred), 0.001f);
        UserProfile heavier = new UserProfile(40, 1.75f, 90, 0);
        UserProfile taller = new UserProfile(40, 1.95f, 70, 0);
        UserProfile woman = new UserProfile(40, 1.75f, 70, 1);
        assertTrue(ActivityCalculator.calories(heavier, hundred) > ActivityCalculator.calories(USER, hundred));
        // Weight changes calories but not distance, height raises both, and gender 1 gives a
        // shorter distance at the same height.
        assertEquals(ActivityCalculator.distance(USER, hundred), ActivityCalculator.distance(heavier, hundred), 0f);
        assertTrue(ActivityCalculator.distance(taller, hundred) > ActivityCalculator.distance(USER, hundred));
        assertTrue(ActivityCalculator.calories(taller, hundred) > ActivityCalculator.calories(USER, hundred));
        assertTrue(ActivityCalculator.distance(woman, hundred) < ActivityCalculator.distance(USER, hundred));
    }
}
