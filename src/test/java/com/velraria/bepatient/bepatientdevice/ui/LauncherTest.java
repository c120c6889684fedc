/*
 * Checks where the splash leads for a plain launcher intent and for one carrying an unknown
 * deviceKey. The version-check URL in the default preferences is pointed at a PlatformServer on
 * this machine before either test runs. launch builds the splash and confirms that it has started
 * nothing yet. It then runs ten seconds of looper time and expects the splash to be finishing with
 * one next screen queued. That intent is returned for the test to assert on, or to build the
 * welcome screen from.
 */
package com.velraria.bepatient.bepatientdevice.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.velraria.bepatient.bepatientdevice.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * JUnit makes a new LauncherTest for each test, so each test gets its own server.
     */
    private final PlatformServer server = new PlatformServer();

    @Before
    public void pointVersionCheckAtThisMachine() throws Exception {
        // start(0) lets the server take a free port and returns its base URL; apply() writes it
        // before the splash is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("versionURL", server.start(0) + "/extra.json").apply();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Plays the splash, waits for its first loop and returns the screen it starts then. */
    static Intent launch(Intent intent) {
        ActivityController<ActivitySplash> splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup();
        assertFalse(splash.get().isFinishing());
        // Nothing is started during setup, which proves that the next screen waits for looper
        // time.
        assertEquals(null, shadowOf(splash.get()).peekNextStartedActivity());
        // Ten seconds of clock covers the splash's delays and runs every task queued in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(splash.get().isFinishing());
        return shadowOf(splash.get()).getNextStartedActivity();
    }

    @Test
    public void launcherPlaysSplashThenOpensWelcomeWithCodeField() {
        Intent next = launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());

        ActivityWelcome welcome = Robolectric.buildActivity(ActivityWelcome.class, next).setup().get();
        // Runs pending main-looper work so that the welcome screen's fragments are attached before
        // the field is checked.
        shadowOf(Looper.getMainLooper()).idle();
        View code = welcome.findViewById(R.id.codeEditText);
        assertTrue(code.isShown());
    }

    @Test
    public void unknownDeviceKeyOpensAsTheLauncherDoes() {
        // The custom action carries a deviceKey value, "thermometer", that the test expects to end
        // on the same welcome screen as the launcher.
        Intent caller = new Intent("com.bepatient.take_measurement").putExtra("deviceKey", "thermometer");
        Intent next = launch(caller);
        assertEquals(ActivityWelcome.class.getName(), next.getComponent().getClassName());
    }
}
