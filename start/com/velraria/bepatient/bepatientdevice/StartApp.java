package com.velraria.bepatient.bepatientdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.velraria.bepatient.bepatientdevice.ui.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import platform.PlatformServer;

/**
 * The start: Robolectric as the app's host. Launches ui.ActivitySplash as the launcher does, or, given
 * caller extras in -Dextras=key=value,key=value, as a calling app does; advances the main looper, follows
 * each activity the app starts and writes a PNG of each screen reached to target/screens/. -Dserver="args"
 * starts the platform stand-in (PlatformServer's main arguments), points the app's settings at it and
 * puts its URL in place of SERVER in the extras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ActivitySplash.class);
        String extras = System.getProperty("extras", "");
        String seeds = System.getProperty("server", "");
        if (!seeds.isEmpty()) {
            String url = PlatformServer.run(new PlatformServer(), seeds.split(" "));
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
        File dir = new File("target/screens");
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= 8; screen++) {
            Activity activity = Robolectric.buildActivity(resolve(intent), intent).setup().get();
            for (int i = 0; i < 20 && shadowOf(app).peekNextStartedActivity() == null && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            snapshot(activity, new File(dir, screen + "-" + activity.getClass().getSimpleName() + ".png"));
            intent = shadowOf(app).getNextStartedActivity();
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
