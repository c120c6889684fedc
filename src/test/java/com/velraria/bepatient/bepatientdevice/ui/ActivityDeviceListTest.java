/*
 * Drives the splash, the device list and its card clicks under Robolectric, with location, storage
 * and phone-state permissions granted, Bluetooth on and Constants.DEBUG set. Each test builds
 * activities with Robolectric and advances the paused main looper's clock through idle, so that
 * delayed tasks and the gap between taps elapse. It then reads the intents each activity started
 * from its shadow. getNextStartedActivity pops the queue it reads, so consecutive assertions must
 * match consecutive launches in order.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.manager.ActivityConnectionManager;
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

import java.time.Duration;

/** With Constants.DEBUG the splash opens the device list, whose cards start the search for their device. */
@RunWith(RobolectricTestRunner.class)
public class ActivityDeviceListTest {

    /**
     * Robolectric's application for the running test, used to grant permissions, read strings and
     * reach system services.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so the screens find these permissions already held
        // when they start.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, WRITE_EXTERNAL_STORAGE, READ_PHONE_STATE);
        // Turns on the shadow default Bluetooth adapter for every test in this class.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Static flag shared by the whole JVM, so tearDown must clear it or later test classes
        // would inherit it.
        Constants.DEBUG = true;
    }

    @After
    public void tearDown() {
        Constants.DEBUG = false;
    }

    private void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due in that span,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private ActivityDeviceList deviceList(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // laid out before the caller looks them up.
        ActivityDeviceList list = Robolectric.buildActivity(ActivityDeviceList.class, intent).setup().get();
        // The user looks at the list a moment before tapping (taps are debounced by a second).
        idle(1000);
        return list;
    }

    private View card(ActivityDeviceList list, Utils.Devices device) {
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Scrolling first makes the RecyclerView bind the card; findViewHolderForAdapterPosition
        // returns null for an unbound position and the itemView access would then throw. Positions
        // are enum ordinals, so the list must follow Utils.Devices order.
        recycler.scrollToPosition(device.ordinal());
        // Lets the scroll and the layout pass run before the holder is looked up.
        idle(100);
        return recycler.findViewHolderForAdapterPosition(device.ordinal()).itemView;
    }

    private void assertStarted(Activity from, Class<?> expected) {
        // Pops the next started intent; if nothing was started it is null and getComponent throws,
        // failing the test.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
    }

    @Test
    public void theSplashOpensTheListWithACardPerDeviceAndTheSettingsButton() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, new Intent()).setup().get();
        // Runs 1100 ms of the splash's delayed work so that it can start the next screen.
        idle(1100);
        // peek leaves the intent queued so that assertStarted can still pop it, and the same
        // intent then opens the list as the splash would.
        Intent next = shadowOf(splash).peekNextStartedActivity();
        assertStarted(splash, ActivityDeviceList.class);

        ActivityDeviceList list = deviceList(next);
        RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // One adapter item per Utils.Devices constant, e.g. each enum value adds one card.
        assertEquals(Utils.Devices.values().length, recycler.getAdapter().getItemCount());
        for (Utils.Devices device : Utils.Devices.values()) {
            // Each card's tag is its device's enum name, checked card by card in enum order.
            assertEquals(device.name(), card(list, device).getTag());
        }
        assertEquals(app.getString(R.string.main_connected_oximeter),
                ((TextView) card(list, Utils.Devices.po3).findViewById(R.id.deviceTextView)).getText().toString());

        View settings = list.findViewById(R.id.settingsButton);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // The click runs synchronously, so the settings screen must already be the next launch.
        settings.performClick();
        assertStarted(list, ActivitySettings.class);
    }

    @Test
    public void aCardStartsTheSearchForItsDeviceOnceTheConnectionsAreUp() {
        // Builds the list directly, without going through the splash.
        ActivityDeviceList list = deviceList(new Intent(app, ActivityDeviceList.class));
        card(list, Utils.Devices.hs4s).performClick();
        Intent search = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivitySearchDevice.class.getName(), search.getComponent().getClassName());
        // The device travels as a serializable extra under the key "device".
        assertEquals(Utils.Devices.hs4s, search.getSerializableExtra("device"));

        // The oximeter needs location: the list asks for it first (request 77), then retries.
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is switched off so that the po3 tap cannot start the search straight away.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Lets a second pass after the hs4s tap before the next click.
        idle(1000);
        card(list, Utils.Devices.po3).performClick();
        // The location request goes through ActivityConnectionManager, which is started for a
        // result.
        assertStarted(list, ActivityConnectionManager.class);
        ShadowActivity.IntentForResult request = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(77, request.requestCode);
        // The FragmentTag extra names the fragment the connection manager is asked to show.
        assertEquals("ActivateGPSFragment", request.intent.getStringExtra("FragmentTag"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS now on, RESULT_OK for request 77 leads the list to start the po3 search;
        // request.intent serves as both the request and the result data.
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, request.intent);
        search = shadowOf(list).getNextStartedActivity();
        assertEquals(ActivitySearchDevice.class.getName(), search.getComponent().getClassName());
        assertEquals(Utils.Devices.po3, search.getSerializableExtra("device"));
    }
}
