package com.velraria.bepatient.bepatientdevice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.ihealth.communication.manager.SimulatedDevice;
import com.ihealth.communication.manager.iHealthDevicesManager;
import com.sun.net.httpserver.HttpServer;
import com.velraria.bepatient.bepatientdevice.R;
import com.velraria.bepatient.bepatientdevice.devices.ihealth.ActivityBP5;
import com.velraria.bepatient.bepatientdevice.entities.ActivityModel;
import com.velraria.bepatient.bepatientdevice.entities.Device;
import com.velraria.bepatient.bepatientdevice.entities.Measure;
import com.velraria.bepatient.bepatientdevice.entities.Value;
import com.velraria.bepatient.bepatientdevice.provider.ActivityContentProvider;
import com.velraria.bepatient.bepatientdevice.ui.ActivityDataSent;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySearchDevice;
import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;
import com.velraria.bepatient.bepatientdevice.util.SPManager;
import com.velraria.bepatient.logger.ActivitiesLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import platform.PlatformServer;

/**
 * A calling app's BP5 measure (three readings from the simulated device): stored and sent to the
 * platform stand-in, handed back offline, and sent again by the routine after a failure.
 * The service package is instrumented so that its clock is Robolectric's: the routine's timer and
 * its "sent more than half a period ago" rule then follow the looper time the test advances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velraria.bepatient.bepatientdevice.service",
        shadows = SendMeasureTest.ShadowStartIfNeeded.class)
public class SendMeasureTest {

    private static final String MAC = "8CDE52000001";
    private static final String CALLER = "com.example.caller";
    private static final int[][] READINGS = {{120, 80, 70}, {118, 79, 72}, {121, 81, 69}};

    private final Application app = RuntimeEnvironment.getApplication();
    private PlatformServer server;
    private String url;

    /**
     * Activity.startActivityIfNeeded under Robolectric starts nothing; here it starts the intent as
     * on a phone, but answers false: on true the app ends its process (System.exit), and with it
     * the test JVM.
     */
    @Implements(Activity.class)
    public static class ShadowStartIfNeeded extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
            activity.startActivity(intent);
            return false;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PlatformServer();
        url = server.start(0);
        server.addUser("jdoe", "secret", "u42", "tok42", "uuid42");
        server.addModel("u42", "bp5", "/models/blood_pressure", "systolicpressure", "diastolicpressure", "heartrate");

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        PackageInfo caller = new PackageInfo();
        caller.packageName = CALLER;
        shadowOf(app.getPackageManager()).installPackage(caller);

        iHealthDevicesManager.getInstance().clearSimulation();
        SimulatedDevice bp5 = iHealthDevicesManager.getInstance().simulate("BP5", MAC, -50);
        bp5.readings.addAll(Arrays.asList(READINGS));
        iHealthDevicesManager.getInstance().connectDevice("jdoe", MAC, "BP5");
        idle(1);
    }

    @After
    public void tearDown() {
        server.stop();
        iHealthDevicesManager.getInstance().clearSimulation();
    }

    private Intent callerIntent(String online) {
        return new Intent("com.bepatient.take_measurement")
                .putExtra("deviceKey", "bp5").putExtra("online", online)
                .putExtra("appPackageName", CALLER).putExtra("appURL", "caller://measure")
                .putExtra("callbackPath", "/back").putExtra("instanceId", "inst1")
                .putExtra("instanceURL", url).putExtra("userLogin", "jdoe").putExtra("userID", "u42")
                .putExtra("token", "tok42").putExtra("uuid", "uuid42").putExtra("userAgent", "CallerApp/1.0");
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Idles the main looper until the condition holds (work also runs on OkHttp and routine threads). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** The caller starts the app: the splash saves its data and opens the device search. */
    private void startFromCaller(Intent intent) {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        assertEquals(ActivitySearchDevice.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** On the BP5 screen of the connected device: three readings, each validated, then continue. */
    private ActivityBP5 measureThreeReadings() {
        ActivityBP5 bp5 = Robolectric.buildActivity(ActivityBP5.class, new Intent().putExtra("mac", MAC)).setup().get();
        idle(1);
        // The guide's "don't show again".
        bp5.findViewById(R.id.checkboxShowGuide).performClick();
        assertTrue(SPManager.getDisplayGuide(bp5));
        bp5.findViewById(R.id.understoodButton).performClick();
        idle(1);
        bp5.findViewById(R.id.takeMeasure).performClick();
        for (int reading = 1; reading <= 3; reading++) {
            idle(10);
            int[] shown = {R.id.textViewValue1, R.id.textViewValue2, R.id.textViewValue3};
            for (int v = 0; v < 3; v++) {
                TextView value = bp5.findViewById(shown[v]);
                assertEquals(String.valueOf(READINGS[reading - 1][v]), value.getText().toString());
            }
            if (reading < 3) {
                idle(61);
            }
            bp5.findViewById(R.id.validateMeasure).performClick();
        }
        idle(1);
        return bp5;
    }

    /** Starts the service intent the screen asked for (Robolectric does not run services by itself). */
    private void runStartedService() {
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("send_data", service.getAction());
        Robolectric.buildIntentService(MainService.class, service).create().handleIntent();
    }

    private int storedActivities() {
        try (Cursor cursor = app.getContentResolver().query(ActivityContentProvider.CONTENT_URI, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    /** The caller's intent among those the screen started (the store page follows it, see above). */
    private static Intent assertBackToCaller(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !CALLER.equals(intent.getPackage()));
        assertNotNull(intent);
        assertEquals("caller://measure?device=bp5", intent.getDataString());
        assertEquals(Arrays.asList("120", "118", "121"), intent.getStringArrayListExtra("BP5HighMeasure"));
        assertEquals(Arrays.asList("80", "79", "81"), intent.getStringArrayListExtra("BP5LowMeasure"));
        assertEquals(Arrays.asList("70", "72", "69"), intent.getStringArrayListExtra("BP5Pulse"));
        assertEquals("/back", intent.getStringExtra("callbackPath"));
        return intent;
    }

    @Test
    public void onlineMeasureIsSentAndDataSentScreenReturnsToCaller() throws Exception {
        // Background tasks run at once on the routine's thread: the batch is in flight before the
        // routine returns, and its outcome must still count.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A Shine sync elaborated its data earlier in this process (14 Nov 2023).
        ActivitiesLog.setStartElaborateDataTimestamp(1700000000000L);
        ActivitiesLog.setStopElaborateDataTimestamp(1700000000000L);
        startFromCaller(callerIntent("true"));
        ActivityBP5 bp5 = measureThreeReadings();
        runStartedService();
        waitFor("the send logged", () -> ShadowLog.getLogsForTag("MainService").stream()
                .anyMatch(log -> log.msg.startsWith("dispatchSendMeasure")));
        assertTrue(ShadowLog.getLogsForTag("MainService").stream().noneMatch(log -> log.msg.contains("tok42")));

        waitFor("the data-sent screen", () -> shadowOf(bp5).peekNextStartedActivity() != null);
        List<Map<String, Object>> sent = server.activities();
        assertEquals(3, sent.size());
        for (int i = 0; i < 3; i++) {
            Map<String, Object> activity = sent.get(i);
            assertEquals("bp5", activity.get("device"));
            assertEquals("/models/blood_pressure", activity.get("activity_model_id"));
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> values = (Map<String, Map<String, Object>>) activity.get("values");
            assertEquals(3, values.size());
            assertEquals((double) READINGS[i][0], values.get("systolicpressure").get("value"));
            assertEquals((double) READINGS[i][1], values.get("diastolicpressure").get("value"));
            assertEquals((double) READINGS[i][2], values.get("heartrate").get("value"));
            assertEquals("mmperhg", values.get("systolicpressure").get("unit"));
        }
        assertEquals(0, storedActivities());

        Intent dataSent = shadowOf(bp5).getNextStartedActivity();
        assertEquals(ActivityDataSent.class.getName(), dataSent.getComponent().getClassName());
        ActivityDataSent done = Robolectric.buildActivity(ActivityDataSent.class, dataSent).setup().get();
        done.findViewById(R.id.buttonContinue).performClick();
        Intent back = assertBackToCaller(done);
        assertEquals("tok42", back.getStringExtra("token"));
        assertEquals("u42", back.getStringExtra("userID"));
        // Handing the measures back starts a new cycle: its log holds none of the earlier times.
        ActivitiesLog.saveLog(app);
        assertFalse(ActivitiesLog.getLog(app).contains("2023-11-1"));
    }

    @Test
    public void offlineMeasureGoesBackToCallerAndNothingIsStored() {
        startFromCaller(callerIntent("false"));
        ActivityBP5 bp5 = measureThreeReadings();

        assertBackToCaller(bp5);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, storedActivities());
        assertTrue(server.activities().isEmpty());
    }

    @Test
    public void measureNotSentWhileServerIsDownIsSentByTheRoutineLater() throws Exception {
        // Background tasks are held, so the server can go down between the models and the batch.
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Set<Looper> earlier = new HashSet<>(ShadowLooper.getAllLoopers());

        startFromCaller(callerIntent("true"));
        measureThreeReadings();
        runStartedService();
        waitFor("the batch task", () -> !held.isEmpty());
        assertEquals(3, storedActivities());

        int port = server.port();
        server.stop();
        new Thread(held.remove(0)).start();
        waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.dialog_data_not_sent), message.getText().toString());
        assertEquals(3, storedActivities());
        waitFor("the next routine scheduled", () -> ShadowLooper.getAllLoopers().stream().anyMatch(looper ->
                !earlier.contains(looper) && looper.getThread().getName().equals("ActivityRoutineHandlerThread")
                        && !shadowOf(looper).getNextScheduledTaskTime().isZero()));

        // The routine comes back after its timer (doubled after the failure) with the server up.
        server.start(port);
        idle(5 * 60);
        assertTrue(held.isEmpty());
        idle(5 * 60 + 1);
        waitFor("the routine's batch task", () -> !held.isEmpty());
        new Thread(held.remove(0)).start();
        waitFor("the activities on the server", () -> server.activities().size() == 3);
        waitFor("the local table emptied", () -> storedActivities() == 0);
    }

    /** The service stays up between intents: a second caller login takes over the last account. */
    @Test
    public void aSecondLoginOnTheRunningServiceBecomesTheLastAccount() {
        MainService service = Robolectric.buildIntentService(MainService.class,
                callerIntent("true").setAction("none")).create().handleIntent().get();
        assertEquals("jdoe", service.ensureAccountService().getLastAccount().getLogin());
        service.onHandleIntent(callerIntent("true").setAction("none")
                .putExtra("userLogin", "asmith").putExtra("userID", "u43"));
        assertEquals("asmith", service.ensureAccountService().getLastAccount().getLogin());
    }

    /**
     * The stored reading is gone when its batch task fetches it: the run still ends and reports.
     * Then a list whose first entry has no values: the valid entry after it is stored and sent.
     */
    @Test
    public void emptyFetchEndsTheRunAndAListKeepsItsValidEntries() throws Exception {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        // One reading sent by the BP5 screen, the caller's data saved as the splash does.
        Intent intent = callerIntent("true").setAction("send_data")
                .putStringArrayListExtra("BP5HighMeasure", new ArrayList<>(Arrays.asList("120")))
                .putStringArrayListExtra("BP5LowMeasure", new ArrayList<>(Arrays.asList("80")))
                .putStringArrayListExtra("BP5Pulse", new ArrayList<>(Arrays.asList("70")));
        assertTrue(SPManager.saveData(intent.getExtras(), app));
        // The routine takes rows last sent half a period ago, and a new row counts as sent at 0.
        idle(3 * 60);
        MainService service = Robolectric.buildIntentService(MainService.class, intent).create().handleIntent().get();
        waitFor("the batch task", () -> !held.isEmpty());
        app.getContentResolver().delete(ActivityContentProvider.CONTENT_URI, null, null);
        new Thread(held.remove(0)).start();
        waitFor("the run reported", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> "measure_sent".equals(sent.getAction())));

        ActivityModel model = service.getActivityModelService().getActivityModelMap().get("/models/blood_pressure");
        Device device = new Device("iHealth", "bp5", "2.3.1", "unknown");
        long now = System.currentTimeMillis();
        service.getActivityService().onNewActivity(new ArrayList<>(Arrays.asList(
                new Measure(model, device, new ArrayList<>(), now, now),
                new Measure(model, device, Collections.singletonList(new Value("heartrate", 70, "bpm")), now, now))));
        assertEquals(1, storedActivities());
        waitFor("the next batch task", () -> !held.isEmpty());
        new Thread(held.remove(0)).start();
        waitFor("the valid entry on the platform", () -> server.activities().size() == 1);
        waitFor("the local table emptied", () -> storedActivities() == 0);
    }

    @Test
    public void batchAnswerCutShortIsReportedAsNotSent() throws Exception {
        List<Runnable> held = new CopyOnWriteArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        startFromCaller(callerIntent("true"));
        measureThreeReadings();
        runStartedService();
        waitFor("the batch task", () -> !held.isEmpty());

        // On the platform's port, a 200 whose body ends before its announced length.
        int port = server.port();
        server.stop();
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cut.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write('{');
            exchange.close();
        });
        cut.start();
        try {
            new Thread(held.remove(0)).start();
            waitFor("the failure dialog", () -> ShadowDialog.getLatestDialog() != null);
            TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(app.getString(R.string.dialog_data_not_sent), message.getText().toString());
        } finally {
            cut.stop(0);
            server.start(port);
        }
    }

    @Test
    public void callerWithoutTokenOnlyClosesTheSplash() {
        Intent intent = callerIntent("true");
        intent.removeExtra("token");
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intent).setup().get();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
