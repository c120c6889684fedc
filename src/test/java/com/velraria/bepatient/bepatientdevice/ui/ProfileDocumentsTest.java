/*
 * Robolectric tests that drive the app's screens against a local PlatformServer and check the
 * ".settings" and ".device" documents it stores under the user's uuid. setUp seeds a user and a
 * shine2 model on the server and points the app's versionURL preference at it. It also grants the
 * permissions, turns Bluetooth and GPS on, resets the static Constants and builds the caller
 * intent that a measuring app would send. Each test starts the splash, follows it into the search,
 * and uses waitFor to run the MainService intents that the screens queue until the expected
 * document or local value appears. Constants is static and outlives a test, so it is reset in both
 * setUp and tearDown.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evlaria.ble.sim.SimulatedTracker;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.evlaria.ActivityShine;
import com.velraria.bepatient.bepatientdevice.service.MainService;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * The user's profile (".settings") and the favourite Shine (".device") kept on the platform stand-in
 * while searching for the Shine, the form that fills the profile, and forgetting the favourite in
 * the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileDocumentsTest {

    /**
     * The uuid sent in the caller's extras and registered with the server's user; server.document
     * looks documents up by it.
     */
    private static final String UUID = "uuid9";

    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private Intent caller;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer();
        // The returned URL serves both as the versionURL base and as the caller's instanceURL
        // extra, so every platform call the app makes reaches this server.
        String url = server.start(0);
        // The login, user id, token and uuid given here are the ones the caller intent repeats, so
        // the server recognises the app's requests as this user's.
        server.addUser("ann@example.org", "pw", "u9", "tok9", UUID);
        server.addModel("u9", "shine2", "/models/steps", "steps", "calories", "distance");
        server.setMinVersion("1.2.11");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("versionURL", url + "/extra.json").apply();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
                BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // These statics are changed by the app while it runs; setting them here keeps a value left
        // by an earlier test from steering this one.
        Constants.AppVersionChecked = false;
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
        Constants.LaunchFromBPApplication = true;
        // The extras a calling app sends with take_measurement: the device key shine2, the server
        // URL and the credentials of the user added above.
        caller = new Intent("com.bepatient.take_measurement")
                .putExtra("deviceKey", "shine2").putExtra("online", "true")
                .putExtra("appPackageName", "com.example.caller").putExtra("appURL", "caller://measure")
                .putExtra("instanceId", "inst9").putExtra("instanceURL", url).putExtra("userLogin", "ann@example.org")
                .putExtra("userID", "u9").putExtra("token", "tok9").putExtra("uuid", UUID).putExtra("userAgent", "Caller/1.0");
    }

    @After
    public void tearDown() {
        server.stop();
        Constants.AppVersionChecked = false;
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
        Constants.LaunchFromBPApplication = true;
    }

    /** Runs the service intents the screens started, as the system would, until the condition holds. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // At most 2000 rounds with a 5 ms sleep, so roughly ten seconds or more before giving up.
        // Robolectric does not run started services by itself, so each round drains them and runs
        // each one synchronously through MainService.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildIntentService(MainService.class, service).create().handleIntent();
            }
            // Work the services posted back to the main thread only runs once the main looper is
            // idled.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // The message names what was awaited, so a timeout says which step stalled.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The caller opens the app for the Shine: the splash hands over to the search. */
    private ActivityController<ActivitySearchDevice> search() {
        // setup() takes the splash through create, start and resume; the search intent it starts
        // is taken off its queue and used to build the search screen.
        Activity splash = Robolectric.buildActivity(ActivitySplash.class, caller).setup().get();
        Intent search = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(ActivitySearchDevice.class, search).setup();
    }

    /**
     * Looks only among the fragments currently attached to the form, so the wanted page must
     * already be showing.
     */
    private static Fragment page(ActivityForm form, Class<? extends Fragment> type) {
        for (Fragment fragment : form.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment;
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static void fill(ActivityForm form, Class<? extends Fragment> type, String value, int field) {
        // Idling first lets the fragment transaction from the previous confirm finish, so the next
        // page is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View page = page(form, type).getView();
        ((TextView) page.findViewById(field)).setText(value);
        page.findViewById(R.id.buttonConfirm).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void missingProfileOpensTheFormWhoseValuesThePlatformKeepsAndGivesBack() throws Exception {
        ActivityController<ActivitySearchDevice> first = search();
        // While the platform is asked for the tracker, the search shows its progress, also after a pause.
        for (int i = 0; i < 2000 && shadowOf(app).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        first.pause().resume();
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.loadingIndicator).getVisibility());
        // The form only opens after the queued service has run and the search has found that the
        // user has no profile.
        waitFor("the form", () -> shadowOf(first.get()).peekNextStartedActivity() != null);
        Intent formIntent = shadowOf(first.get()).getNextStartedActivity();
        assertEquals(ActivityForm.class.getName(), formIntent.getComponent().getClassName());

        ActivityForm form = Robolectric.buildActivity(ActivityForm.class, formIntent).setup().get();
        page(form, ActivityForm.GenderFragment.class).getView().findViewById(R.id.imageButtonWoman).performClick();
        // An age typed, then cleared, is refused.
        fill(form, ActivityForm.AgeFragment.class, "4", R.id.ageEditText);
        // Confirming the age moved on to the next page, so this steps back to the age page to
        // enter the empty value.
        form.previousPage();
        fill(form, ActivityForm.AgeFragment.class, "", R.id.ageEditText);
        // The empty age is refused by setting an error on the field, and the form stays on the age
        // page.
        assertNotNull(((TextView) page(form, ActivityForm.AgeFragment.class).getView().findViewById(R.id.ageEditText)).getError());
        fill(form, ActivityForm.AgeFragment.class, "42", R.id.ageEditText);
        // Feet and pounds are kept in centimetres and kilograms.
        shadowOf(Looper.getMainLooper()).idle();
        // The unit button switches the height to feet: 6 ft × 30.48 = 182.88 cm, which is stored
        // as 183.
        page(form, ActivityForm.HeightFragment.class).getView().findViewById(R.id.buttonUnit).performClick();
        fill(form, ActivityForm.HeightFragment.class, "6", R.id.heightEditText);
        shadowOf(Looper.getMainLooper()).idle();
        // The unit button switches the weight to pounds: 143 lb × 0.4536 ≈ 64.86 kg, which is
        // stored as 65.
        page(form, ActivityForm.WeightFragment.class).getView().findViewById(R.id.buttonUnit).performClick();
        fill(form, ActivityForm.WeightFragment.class, "143", R.id.weightEditText);
        // The weight page is the last one, so confirming it finishes the form with RESULT_OK.
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

        waitFor("the .settings document", () -> server.document(UUID, ".settings") != null);
        Map<String, Object> settings = server.document(UUID, ".settings");
        // The numbers come back from the document as doubles, hence 42.0 and not 42; the woman
        // button stores gender 1.
        assertEquals(42.0, settings.get("userAge"));
        assertEquals(183.0, settings.get("userHeight"));
        assertEquals(65.0, settings.get("userWeight"));
        assertEquals(1.0, settings.get("userGender"));

        // The info screen reads the profile saved on the phone and formats it with the app's
        // strings, with the cm and kg units appended.
        Activity info = Robolectric.buildActivity(ActivityUserInfo.class).setup().get();
        assertEquals(info.getString(R.string.settings_user_age, "42"), text(info, R.id.textViewUserAge));
        assertEquals(info.getString(R.string.settings_user_height, "183") + " " + info.getString(R.string.settings_height_cm),
                text(info, R.id.textViewUserHeight));
        assertEquals(info.getString(R.string.settings_user_weight, "65") + " " + info.getString(R.string.settings_weight_kg),
                text(info, R.id.textViewUserWeight));
        assertEquals(info.getString(R.string.form_female), text(info, R.id.textViewUserGender));

        // A new search on a phone that holds no profile reads it back from the platform.
        first.pause().stop().destroy();
        // Deleting the local profile means that only the server's .settings document can supply it
        // to the second search.
        SPManager.deleteUserData(app);
        ActivityController<ActivitySearchDevice> second = search();
        waitFor("the profile read back", () -> SPManager.getUserData(app, "userGender") == 1);
        assertEquals(42, SPManager.getUserData(app, "userAge"));
        assertEquals(183, SPManager.getUserData(app, "userHeight"));
        assertEquals(65, SPManager.getUserData(app, "userWeight"));
        // With the profile restored from the platform, the second search opens no form.
        assertNull(shadowOf(second.get()).peekNextStartedActivity());
    }

    /** A first search finds one tracker and binds it, which stores the .device document. */
    private SimulatedTracker bind() throws Exception {
        // Storing all four profile fields beforehand keeps the search from opening the form, as it
        // did when the profile was missing.
        for (String key : new String[]{"userAge", "userHeight", "userWeight", "userGender"}) {
            SPManager.saveUserData(app, key, 1);
        }
        SimulatedTracker tracker = new SimulatedTracker("F0:0D:00:00:00:09", "Shine", "SH00000009", 2);
        // Puts the simulated tracker in range, so the search's Bluetooth scan can find it.
        tracker.advertise();
        ActivityController<ActivitySearchDevice> search = search();
        // Last synced from this phone at some time (ActivityShine keeps it under the tracker's address).
        FavoriteDeviceManager.saveLastSync(app, tracker.address, 1700000000000L);
        ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // The scan starts only after the search has run its own start-up steps, so this waits
        // until the shadow scanner reports an active scan.
        waitFor("the scan", () -> !scanner.getActiveScans().isEmpty());
        // Moves the main looper's clock forward 21 seconds, so the delayed steps that the search
        // posted after starting the scan run now instead of in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(ActivityShine.class.getName(),
                shadowOf(search.get()).getNextStartedActivity().getComponent().getClassName());
        // The .device document is written in the background after ActivityShine is started, so it
        // is awaited instead of checked at once.
        waitFor("the .device document", () -> server.document(UUID, ".device") != null);
        return tracker;
    }

    @Test
    public void bindingStoresTheDeviceDocumentAndALaterSearchRestoresTheFavourite() throws Exception {
        SimulatedTracker tracker = bind();
        Map<String, Object> device = server.document(UUID, ".device");
        assertEquals(tracker.serialNumber, device.get("serialNumber"));
        assertEquals(tracker.address, device.get("mac"));
        // The last-sync time saved in bind() before the search, returned as a double.
        assertEquals(1700000000000.0, device.get("ShineTimestamp"));

        // The same user on a phone that knows nothing of the tracker, which is out of reach this time.
        SPManager.deleteKeys(app, "favorite" + Utils.Devices.shine2.name(), Constants.KEY_EVLARIA_SN, "ann@example.org" + tracker.address);
        Constants.FAVORITE_EVLARIA_SERIAL_NUMBER = "";
        search();
        // With Bluetooth off the tracker cannot be reached, so the favourite and its last sync can
        // only come back from the .device document.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Both the favourite serial and a non-zero last sync must be back before the check goes
        // on; either one alone is not enough.
        waitFor("the favourite restored", () -> tracker.serialNumber.equals(
                FavoriteDeviceManager.loadFavoriteDevice(app, Utils.Devices.shine2))
                && FavoriteDeviceManager.loadLastSync(app, tracker.address) != 0);
        assertEquals(tracker.serialNumber, Constants.FAVORITE_EVLARIA_SERIAL_NUMBER);
        assertEquals(1700000000000L, FavoriteDeviceManager.loadLastSync(app, tracker.address));
    }

    @Test
    public void forgettingTheShineInSettingsDeletesItsDocumentAndRestartsAtTheSplash() throws Exception {
        bind();
        // A BP5 battery level is stored next to the Shine's, so the test can show that forgetting
        // the Shine clears only the Shine's keys.
        SPManager.setData(app, Constants.KEY_BP5_BATTERY_LEVEL, "55");
        SPManager.setData(app, Constants.KEY_EVLARIA_BATTERY_LEVEL, "80");
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        settings.findViewById(R.id.editFavoriteDevice).performClick();
        settings.findViewById(R.id.deleteShineButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing the positive button confirms the deletion; without it nothing is removed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("the .device document deleted", () -> server.document(UUID, ".device") == null);
        assertNull(SPManager.getData(app, "favorite" + Utils.Devices.shine2.name()));
        assertNull(SPManager.getData(app, Constants.KEY_EVLARIA_SN));
        assertNull(SPManager.getData(app, Constants.KEY_EVLARIA_BATTERY_LEVEL));
        // The BP5 battery level survives, so the clearing is limited to the Shine's keys.
        assertEquals("55", SPManager.getData(app, Constants.KEY_BP5_BATTERY_LEVEL));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), restart.getComponent().getClassName());
        // The restart keeps the Shine as the device to set up again.
        assertEquals("shine2", restart.getStringExtra("deviceKey"));
    }

    /** Started from the launcher, no MainService intent has run yet, so the app holds no document client. */
    @Test
    public void forgettingTheShineBeforeAnyServiceRunClearsItsFavouriteAndRestartsAtTheSplash() {
        // With REST_DOC cleared, nothing but the local favourite can be removed when the Shine is
        // forgotten.
        Constants.REST_DOC = null;
        // Saves the caller's login extras as the app would keep them, so the settings screen has a
        // user; saveData reports success with true.
        assertTrue(SPManager.saveData(caller.getExtras(), app));
        FavoriteDeviceManager.saveFavoriteDevice(app, "SH00000009", Utils.Devices.shine2);
        Intent welcome = LauncherTest.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity home = Robolectric.buildActivity(ActivityWelcome.class, welcome).setup().get();
        home.findViewById(R.id.buttonSettings).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, open).setup().get();
        settings.findViewById(R.id.editFavoriteDevice).performClick();
        settings.findViewById(R.id.deleteShineButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the confirmation posted to the main thread before the favourite is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(FavoriteDeviceManager.loadFavoriteDevice(app, Utils.Devices.shine2));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), restart.getComponent().getClassName());
        // The restart intent, run through the same launch path as the launcher intent, leads to
        // the welcome screen again.
        assertEquals(ActivityWelcome.class.getName(), LauncherTest.launch(restart).getComponent().getClassName());
    }
}
