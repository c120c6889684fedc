/*
 * Runs the welcome screen's instance-code, e-mail, password and device-button steps against a
 * PlatformServer on loopback, seeded with one instance code, users, device models, configurations
 * and a minimum version. Tests type into each step and click its button, then poll with waitFor
 * while network replies reach the main looper. They check fragments found by tag, preference
 * values and the next started activity. Preferences redirect the instance and version lookups to
 * the server, and setUp raises Constants.LaunchFromBPApplication so that a device choice can be
 * seen clearing it. The last test works directly on the DAOs and the content provider that keep
 * login data.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.database.AccountDAO;
import com.velraria.bepatient.bepatientdevice.database.ActivityModelDAO;
import com.velraria.bepatient.bepatientdevice.database.DeviceDAO;
import com.velraria.bepatient.bepatientdevice.database.InstanceDAO;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.entities.Data;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.entities.Instance;
import com.velraria.bepatient.bepatientdevice.provider.InstanceContentProvider;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * The login without a calling app (instance code, e-mail, password, device buttons) and the version
 * check, against the platform stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Robolectric's application, used for preferences, strings, permissions, the DAOs and the
     * content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new server is started for each test in setUp and stopped in tearDown.
     */
    private PlatformServer server;
    /**
     * Default preferences, into which the login writes the token, the ids, the instance URL and
     * the chosen device.
     */
    private SharedPreferences sp;

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer();
        String url = server.start(0);
        // "clinic" is the only instance code the server knows, so any other code is rejected.
        server.addInstance("clinic", "Clinic platform");
        // The arguments are e-mail, password, user id, token and uuid, read back later as userID
        // "u7", token "tok7" and uuid "uuid7".
        server.addUser("jdoe@example.org", "secret", "u7", "tok7", "uuid7");
        // Two models for u7, bp5 and po3, so the login shows a buttons list instead of starting
        // one search.
        server.addModel("u7", "bp5", "/models/bp", "systolicpressure", "diastolicpressure", "heartrate");
        server.addModel("u7", "po3", "/models/oxy", "spo2", "heartrate");
        // This configuration JSON is later expected to appear as displayMeasuresInExtra "false" in
        // the preferences.
        server.setConfigurations("u7", "{\"display_measures_in_extra\":\"false\"}");
        // The minimum matches the app's version, so welcome() finds no update dialog left open.
        server.setMinVersion("1.2.11");
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Written with apply() before any activity is built, so the first lookups already go to
        // the server.
        sp.edit().putString("instancesURL", url + "/instances.json").putString("versionURL", url + "/extra.json").apply();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        // Set here so that a test can see the device click clear it.
        Constants.LaunchFromBPApplication = true;
    }

    @After
    public void tearDown() {
        server.stop();
        // The static flag is set back to the value that setUp gives it, for whatever runs next.
        Constants.LaunchFromBPApplication = true;
    }

    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 rounds of idle plus a 5 ms sleep, about ten seconds, which gives background
        // threads time to post their results between idles.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checks once more after the loop, so a timeout fails with a message naming what was
        // awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    private ActivityWelcome welcome() throws InterruptedException {
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        // Polls until the latest dialog, the one shown during the version check, is no longer
        // showing; this relies on some dialog having been shown.
        waitFor("the version check", () -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return welcome;
    }

    private static Fragment fragment(ActivityWelcome welcome, String tag) {
        // Returns null while no fragment with that tag is attached, which the waits and assertNull
        // checks rely on.
        return welcome.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void enterCode(ActivityWelcome welcome, String code) {
        ((TextView) welcome.findViewById(R.id.codeEditText)).setText(code);
        welcome.findViewById(R.id.buttonLoginInstance).performClick();
    }

    private static void enterLogin(ActivityWelcome welcome, String email, String password) throws InterruptedException {
        // The code reply arrives on another thread, so the e-mail step may not be attached yet.
        waitFor("the e-mail step", () -> fragment(welcome, "FragmentLoginID") != null);
        ((TextView) welcome.findViewById(R.id.loginEmailEditText)).setText(email);
        welcome.findViewById(R.id.buttonLoginID).performClick();
        // Idling lets the password step come up before its field is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((TextView) welcome.findViewById(R.id.passwordEditText)).setText(password);
        welcome.findViewById(R.id.buttonLoginPassword).performClick();
    }

    /** The popup the login shows over its steps, with the message it carries; the wait dialog is gone. */
    private static void assertPopup(ActivityWelcome welcome, int message) throws InterruptedException {
        // The popup follows a network reply, so it is polled for rather than expected at once.
        waitFor("the error popup", () -> fragment(welcome, "FragmentPopup") != null);
        TextView text = fragment(welcome, "FragmentPopup").getView().findViewById(R.id.textViewPopupMessage);
        assertEquals(welcome.getString(message), text.getText().toString());
        // The wait dialog must already be dismissed when the popup appears.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        fragment(welcome, "FragmentPopup").getView().findViewById(R.id.buttonPopup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the popup's button removes the fragment once the looper has run.
        assertNull(fragment(welcome, "FragmentPopup"));
    }

    @Test
    public void loginShowsOneButtonPerModelAndStartsTheSearch() throws Exception {
        ActivityWelcome welcome = welcome();
        enterCode(welcome, "clinic");
        enterLogin(welcome, "jdoe@example.org", "secret");

        // The buttons list appears only after the login and model replies have been processed.
        waitFor("the device buttons", () -> fragment(welcome, "DevicesListFragment") != null);
        View buttons = fragment(welcome, "DevicesListFragment").getView();
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.deviceButtonBP).getVisibility());
        assertEquals(View.VISIBLE, buttons.findViewById(R.id.deviceButtonOximeter).getVisibility());
        // Buttons with no matching model stay GONE; only bp5 and po3 were seeded for u7.
        assertEquals(View.GONE, buttons.findViewById(R.id.deviceButtonEvlaria).getVisibility());
        assertEquals(View.GONE, buttons.findViewById(R.id.deviceButtonScale).getVisibility());
        assertEquals("tok7", sp.getString("token", null));
        assertEquals("uuid7", sp.getString("uuid", null));
        assertEquals("u7", sp.getString("userID", null));
        // The stored instance URL must point at this server's port, which served the instances
        // list.
        assertEquals(server.port(), java.net.URI.create(sp.getString("instanceURL", "")).getPort());
        assertEquals("false", sp.getString("displayMeasuresInExtra", null));

        buttons.findViewById(R.id.deviceButtonOximeter).performClick();
        Intent search = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ActivitySearchDevice.class.getName(), search.getComponent().getClassName());
        assertEquals(Utils.Devices.po3, search.getSerializableExtra("device"));
        // The chosen device's key is stored as deviceKey.
        assertEquals("po3", sp.getString("deviceKey", null));
        // Choosing a device clears the flag that setUp raised.
        assertFalse(Constants.LaunchFromBPApplication);
    }

    @Test
    public void singleModelStartsTheScanAtOnce() throws Exception {
        server.addUser("solo@example.org", "pw", "u8", "tok8", "uuid8");
        // u8 gets exactly one model, shine2.
        server.addModel("u8", "shine2", "/models/steps", "steps");
        ActivityWelcome welcome = welcome();
        enterCode(welcome, "clinic");
        enterLogin(welcome, "solo@example.org", "pw");

        // With one model the search starts from the login reply without any click, so the test
        // polls for it.
        waitFor("the search", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Intent search = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Utils.Devices.shine2, search.getSerializableExtra("device"));
        // The buttons list is never shown in this case.
        assertNull(fragment(welcome, "DevicesListFragment"));
    }

    @Test
    public void wrongCodeAndWrongPasswordShowThePopup() throws Exception {
        ActivityWelcome welcome = welcome();
        // "elsewhere" is not a code the server knows.
        enterCode(welcome, "elsewhere");
        assertPopup(welcome, R.string.login_incorrect_code_message);

        enterCode(welcome, "clinic");
        enterLogin(welcome, "jdoe@example.org", "wrong");
        assertPopup(welcome, R.string.login_email_error_message);
        // A failed password stores no token and shows no device buttons.
        assertNull(sp.getString("token", null));
        assertNull(fragment(welcome, "DevicesListFragment"));
    }

    /** A login reply without the uuid, or the platform lost right after the login, ends the wait with a popup. */
    @Test
    public void aLoginReplyWithoutUuidOrAConnectionLostAfterItShowsThePopup() throws Exception {
        // A null uuid makes the login reply lack the uuid.
        server.addUser("nouuid@example.org", "pw", "u6", "tok6", null);
        ActivityWelcome welcome = welcome();
        enterCode(welcome, "clinic");
        enterLogin(welcome, "nouuid@example.org", "pw");
        assertPopup(welcome, R.string.login_email_error_message);

        // A fresh welcome screen for the second case, against the same server.
        ActivityWelcome again = welcome();
        enterCode(again, "clinic");
        waitFor("the e-mail step", () -> fragment(again, "FragmentLoginID") != null);
        // The platform holds the login until the welcome timers have run, and stops once it answered.
        synchronized (server) {
            enterLogin(again, "jdoe@example.org", "secret");
            Thread.sleep(1600);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits, at most about ten seconds, until work is queued on the main looper, then stops
        // the server so that the next request finds no connection.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        server.stop();
        assertPopup(again, R.string.login_no_connection);
        // The token from the answered login stays stored although the following call failed.
        assertEquals("tok7", sp.getString("token", null));
    }

    @Test
    public void platformMinimumAboveTheAppShowsTheUpdateDialog() throws Exception {
        // A build tag is read by its numbers: "1.2.11-rc1" equals the app, so no dialog.
        server.setMinVersion("1.2.11-rc1");
        // welcome() would time out if a dialog were still showing, so passing it shows that no
        // update dialog stayed up.
        welcome();
        // Raising the minimum one patch above the app's version must trigger the dialog on the
        // next welcome screen.
        server.setMinVersion("1.2.12");
        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class).setup().get();
        // Polls until the latest dialog is the one titled with the update string.
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && welcome.getString(R.string.popup_update_app_title).equals(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The update dialog carries a negative button.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** What a login stores is found by its exact id ('_' is no wildcard), and an inserted instance row by its URI. */
    @Test
    public void storedLoginDataIsFoundByExactIdAndRowUri() {
        InstanceDAO instances = new InstanceDAO();
        instances.init(app);
        // A fresh store has no current instance, so getInstance returns null.
        assertNull(instances.getInstance());
        instances.saveInstance(new Instance("abc", "A", "http://a"));
        instances.saveInstance(new Instance("a_c", "B", "http://b"));
        instances.setCurrentInstanceCode("a_c");
        assertEquals("http://b", instances.getInstance().getUrl());

        AccountDAO accounts = new AccountDAO();
        accounts.init(app);
        accounts.saveAccount("x@example.org", "ux1", instances.getInstance());
        accounts.saveAccount("ann@example.org", "u_1", instances.getInstance());
        // Accounts are keyed as instance code, '|' and user id, e.g. 'a_c|ux1'.
        assertEquals("x@example.org", accounts.getAccount("a_c|ux1").getLogin());
        ActivityModelDAO models = new ActivityModelDAO();
        models.init(app);
        ActivityModel model = new ActivityModel();
        model.setAccount(accounts.getAccount("a_c|ux1"));
        model.setModelKeyList(new ArrayList<>());
        model.setModelAbspath("/models/bp");
        model.setData(new Data("g1"));
        models.saveModelList(Collections.singletonList(model));
        // 'a_c|u_1' would hit 'a_c|ux1' under a wildcard match, so the empty list shows that the
        // model stayed with ux1 only.
        assertTrue(models.getModelList(accounts.getAccount("a_c|u_1")).isEmpty());
        DeviceDAO devices = new DeviceDAO();
        devices.init(app);
        devices.setDevice(new Device("iHealth", "bp5", "2.3.1", "unknown"));
        // 'bp_' finds nothing although 'bp5' is stored.
        assertNull(devices.getDevice("bp_"));

        ContentValues values = new ContentValues();
        values.put("instanceId", "xyz");
        values.put("instanceTitle", "Z");
        // insert returns the new row's URI, which the query below resolves to that row.
        Uri row = app.getContentResolver().insert(InstanceContentProvider.CONTENT_URI, values);
        try (Cursor cursor = app.getContentResolver().query(row, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("xyz", cursor.getString(cursor.getColumnIndex("instanceId")));
        }
        // The selection also matches title A, but the row URI limits the delete to the inserted
        // row, so the count is 1.
        assertEquals(1, app.getContentResolver().delete(row, "instanceTitle=? OR instanceTitle=?", new String[]{"Z", "A"}));
        try (Cursor cursor = app.getContentResolver().query(InstanceContentProvider.CONTENT_URI, null, null, null, null)) {
            // The 2 rows left match the count of instances saved through InstanceDAO earlier in
            // this test.
            assertEquals(2, cursor.getCount());
        }
    }
}
