/*
 * Tests the Shine screen's repair path, which uploads the firmware asset to a simulated tracker.
 * The setUp method gives the tracker a damaged activity file, so that two syncs fail and the error
 * screen offers the repair. Each test then starts from that screen. The tests check the resolving
 * text, the busy toasts, the full progress bar, the restart dialog and the uploaded bytes. They
 * also check the failure text and the resumed repair, the error texts per type, and the rejection
 * of an empty image. All tests share the fields app, tracker, controller and activity, and
 * tearDown resets a static counter that the setUp path depends on.
 */
package com.velraria.bepatient.bepatientdevice.devices;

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
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.evlaria.ble.setting.SDKSetting;
import com.evlaria.ble.shine.ShineDevice;
import com.evlaria.ble.sim.SimulatedTracker;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.evlaria.ActivityShine;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.bepatientdevice.util.Constants;
import com.velraria.bepatient.bepatientdevice.util.SPManager;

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

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;

/** After repeated failures the error screen's retry repairs the Shine with the firmware asset (OTA). */
@RunWith(RobolectricTestRunner.class)
public class ShineOtaTest {
    /**
     * The application and the simulated tracker are set once per test in setUp, and the tests then
     * change the tracker's flags to steer the repair.
     */
    private Application app;
    private SimulatedTracker tracker;
    /**
     * The controller is kept so that a test can drive the lifecycle, as the error-type test does
     * with pause and stop.
     */
    private ActivityController<ActivityShine> controller;
    private ActivityShine activity;

    /**
     * Connects to a tracker whose activity file arrives damaged: the sync fails, and once the error
     * screen's wait is over its retry syncs the next recorded minute and fails again, so the screen
     * offers the repair.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE,
                BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The SDK must be set up before the activity is built, because the screen connects to the
        // tracker as soon as it is created.
        SDKSetting.setUp(app, "device-user@solutions.example");
        int[] user = {40, 175, 70, 0};
        String[] keys = {"userAge", "userHeight", "userWeight", "userGender"};
        // Age, height, weight and gender are saved under the keys the app reads, so that a sync is
        // not refused for missing user data.
        for (int i = 0; i < 4; i++) SPManager.saveUserData(app, keys[i], user[i]);
        tracker = new SimulatedTracker("F0:0D:00:00:00:07", "Shine", "SH00000007", 2);
        tracker.record(1_700_000_000L, 10, 1);
        // With a damaged file, every sync on this tracker fails, which is what leads the screen to
        // the repair.
        tracker.damagedFile = true;
        tracker.advertise();
        ShineDevice device = new ShineDevice(tracker.address, tracker.name, tracker.serialNumber, tracker.family);
        controller = Robolectric.buildActivity(ActivityShine.class,
                new Intent(app, ActivityShine.class).putExtra("device", device)).setup();
        activity = controller.get();
        // This gives the looper half a second, so the connection to the advertising tracker
        // completes before the measure button is pressed.
        idle(500);
        activity.findViewById(R.id.takeMeasure).performClick();
        idle(500);
        // After the first failure, the screen asks the user to wait, showing 00:59, and keeps the
        // retry button disabled until the wait is over.
        assertEquals(activity.getString(R.string.measure_at_no_new_measure, "00:59"), text(R.id.textViewError));
        assertFalse(activity.findViewById(R.id.retryAgain).isEnabled());
        // A second minute is recorded so that the retry has a new minute to sync. With the file
        // still damaged, that sync fails as well.
        tracker.record(1_700_000_060L, 10, 1);
        // This idles a full minute of looper time, so the wait ends and the retry button is
        // enabled again.
        idle(60000);
        activity.findViewById(R.id.retryAgain).performClick();
        idle(500);
        // The second failure switches the error screen to the permanent-problem text, and the
        // retry button's label becomes the click-here text that starts the repair.
        assertEquals(activity.getString(R.string.dialog_permanent_problem), text(R.id.textViewError));
        assertEquals(activity.getString(R.string.click_here), text(R.id.retryAgain));
    }

    @After
    public void tearDown() {
        // The static counter outlives one test, so resetting it to 0 lets the next test's setUp
        // reach the same error screen.
        Constants.N_EVLARIA_PROBLEME = 0;
    }

    private void idle(long millis) {
        // This advances the main looper's clock by the given time and runs every task that falls
        // due, including delayed ones such as the error screen's wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String dialogMessage() {
        // This reads the message of the most recent dialog. It assumes that dialog is an AndroidX
        // AlertDialog, as the screen's repair dialogs are.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theRepairUploadsTheAssetFillsTheBarAndRestartsWhileBackAndRetryAskToWait() throws Exception {
        // On the permanent-problem screen, the retry button starts the repair instead of another
        // sync.
        activity.findViewById(R.id.retryAgain).performClick();
        idle(1000);
        assertEquals(activity.getString(R.string.dialog_resolving_problem), text(R.id.permanent_prb_text));
        String wait = activity.getString(R.string.dialog_evlaria_busy_app);
        // The toast shadow is reset before each action, so each assertion sees only the toast that
        // this action produced.
        ShadowToast.reset();
        activity.findViewById(R.id.backbutton).performClick();
        assertEquals(wait, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        activity.findViewById(R.id.retryAgain).performClick();
        assertEquals(wait, ShadowToast.getTextOfLatestToast());
        // While the upload runs, the Back key is consumed with false, and the error fragment stays
        // in the container instead of being replaced.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(activity.getFragmentDeviceError(), activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));

        // Ten seconds of looper time is enough for the whole upload in these tests. The bar then
        // ends at its maximum, and the screen shows the restart dialog.
        idle(10000);
        ProgressBar bar = activity.findViewById(R.id.permanent_prb_progressBar);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(activity.getString(R.string.dialog_msg_restart_app), dialogMessage());
        // The restart dialog cannot be cancelled, so the user can only leave through its button.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open("evlaria_firmware.bin")) {
            byte[] buffer = new byte[1024];
            // The asset is read in 1 KB chunks until read returns -1, so that the whole image is
            // compared against what the tracker stored.
            for (int n; (n = in.read(buffer)) != -1; ) asset.write(buffer, 0, n);
        }
        assertArrayEquals(asset.toByteArray(), tracker.firmware);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The dialog's positive button starts the splash activity, so the app begins again after
        // the repair.
        assertEquals(ActivitySplash.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTrackerThatRejectsTheImageEndsInTheFailureText() {
        // When the tracker refuses the image at its final check, the screen shows the OTA-problem
        // text, and the tracker keeps no firmware.
        tracker.failVerification = true;
        activity.findViewById(R.id.retryAgain).performClick();
        idle(10000);
        assertEquals(activity.getString(R.string.measure_at_ota_problem), dialogMessage());
        assertNull(tracker.firmware);

        // The next repair resumes after the bytes the tracker holds, so only the check is left.
        tracker.failVerification = false;
        // The repair is called directly here. Within one second the tracker holds the firmware,
        // because the bytes it already has are not sent again.
        activity.permanent_probleme_solution();
        idle(1000);
        assertNotNull(tracker.firmware);
    }

    @Test
    public void eachErrorShowsItsOwnTypeAlsoOnceTheScreenIsStopped() {
        // Without a type argument, only the main error text is set.
        activity.switchToErrorFragment(ActivityDevice.ErrorType.COMMUNICATIONERROR);
        assertEquals(activity.getString(R.string.device_error_communication), text(R.id.textViewError));
        activity.switchToErrorFragment(ActivityDevice.ErrorType.COMMUNICATIONERROR, "TIMED_OUT");
        assertEquals(activity.getString(R.string.device_error_type_timeout), text(R.id.textViewErrorType));
        activity.switchToErrorFragment(ActivityDevice.ErrorType.COMMUNICATIONERROR);
        // A later error without a type clears the type text left by the previous timeout error,
        // instead of keeping it.
        assertEquals("", text(R.id.textViewErrorType));
        // After pause and stop, switching the error fragment still updates the texts, so errors
        // that arrive while the screen is stopped are shown.
        controller.pause().stop();
        activity.switchToErrorFragment(ActivityDevice.ErrorType.CONNECTIONLOST);
        assertEquals(activity.getString(R.string.device_error_connection_lost), text(R.id.textViewError));
    }

    @Test
    public void anEmptyFirmwareIsRefusedWithInvalidData() throws Exception {
        // The method is private and declared on ActivityShine itself, so it is fetched with
        // getDeclaredMethod and made accessible before it is invoked.
        Method selected = ActivityShine.class.getDeclaredMethod("onFirmwareSelected", InputStream.class);
        selected.setAccessible(true);
        selected.invoke(activity, new ByteArrayInputStream(new byte[0]));
        idle(1000);
        // An empty stream is refused with the "Invalid data" toast, and no dialog is opened, so no
        // upload starts.
        assertEquals("Invalid data", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
