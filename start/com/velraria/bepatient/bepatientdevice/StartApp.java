package com.velraria.bepatient.bepatientdevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.evlaria.ble.sim.SimulatedTracker;
import com.ihealth.communication.manager.SimulatedDevice;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.velraria.bepatient.bepatientdevice.service.MainService;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.bepatientdevice.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;

import platform.PlatformServer;

/**
 * The start: Robolectric as the app's host. Launches ui.ActivitySplash as the launcher does, or, given
 * caller extras in -Dextras=key=value,key=value, as a calling app does; advances the main looper, follows
 * each activity the app starts and writes a PNG of each screen reached to target/screens/. -Dserver="args"
 * starts the platform stand-in (PlatformServer's main arguments), points the app's settings at it and
 * puts its URL in place of SERVER in the extras. -Ddevice=TYPE,field=value,... puts a simulated device of
 * the vendor SDK stand-in in range with those readings; its licence check refuses, so the run starts the
 * search's scan as a granted licence would. -Dtaps=viewId,... are the views the user taps, each once it
 * is on screen (and enabled). Services the app starts are run, as the phone would. -Dtracker=SERIAL,steps,...
 * puts the Shine tracker stand-in in range with those steps recorded in the last minutes, one a minute.
 * At the end it prints the activities the platform stand-in holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone: Bluetooth and location on, and the permissions the app asks for granted by the user.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Intent intent = new Intent(app, ActivitySplash.class);
        String extras = System.getProperty("extras", "");
        String seeds = System.getProperty("server", "");
        PlatformServer server = new PlatformServer();
        if (!seeds.isEmpty()) {
            String url = PlatformServer.run(server, seeds.split(" "));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("instancesURL", url + "/instances.json").putString("versionURL", url + "/extra.json").apply();
            extras = extras.replace("SERVER", url);
        }
        if (!extras.isEmpty()) {
            intent.setAction("com.bepatient.take_measurement");
            for (String pair : extras.split(",")) {
                String[] kv = pair.split("=", 2);
                intent.putExtra(kv[0], kv[1]);
            }
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String[] device = System.getProperty("device", "").split(",");
        if (!device[0].isEmpty()) {
            SimulatedDevice simulated = iHealthDevicesManager.getInstance().simulate(device[0], "8CDE52000001", -50);
            for (int i = 1; i < device.length; i++) {
                String[] kv = device[i].split("=", 2);
                SimulatedDevice.class.getField(kv[0]).set(simulated, Integer.valueOf(kv[1]));
            }
        }
        String[] tracker = System.getProperty("tracker", "").split(",");
        if (!tracker[0].isEmpty()) {
            SimulatedTracker simulated = new SimulatedTracker("F0:0D:00:00:00:01", "Shine", tracker[0], 2);
            long minute = System.currentTimeMillis() / 60000 * 60 - 60L * tracker.length;
            for (int i = 1; i < tracker.length; i++) {
                simulated.record(minute + 60 * i, Integer.parseInt(tracker[i]), 0);
            }
            simulated.advertise();
        }
        ArrayDeque<String> taps = new ArrayDeque<>(Arrays.asList(System.getProperty("taps", "").split(",")));
        taps.remove("");
        File dir = new File("target/screens");
        dir.mkdirs();
        for (File old : dir.listFiles()) {
            old.delete();
        }
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            Activity activity = Robolectric.buildActivity(resolve(intent), intent).setup().get();
            if (activity instanceof ActivitySearchDevice && !device[0].isEmpty()) {
                ((ActivitySearchDevice) activity).startScan((Utils.Devices) intent.getSerializableExtra("device"));
            }
            for (int i = 0; i < 120 && shadowOf(app).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
                View tap = taps.isEmpty() ? null : activity.findViewById(app.getResources().getIdentifier(taps.peek(), "id", app.getPackageName()));
                if (tap != null && tap.isShown() && tap.isEnabled()) {
                    taps.remove();
                    tap.performClick();
                }
                Intent service = shadowOf(app).getNextStartedService();
                if (service != null) {
                    Robolectric.buildIntentService(MainService.class, service).create().handleIntent();
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                Thread.sleep(100);
            }
            snapshot(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (!seeds.isEmpty()) {
            System.out.println("platform: " + server.activities().size() + " activities held");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private static void snapshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
