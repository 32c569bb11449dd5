/*
 * Walks the first launch step by step: builds the launcher activity, grants notification access if
 * it was asked for, taps OK, allows location, lets delayed work run, then builds whichever
 * activity was started next. Started intents are read from the splash activity in the order it
 * issued them, so the reads must keep that order.
 */
package com.zenlatro.notti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.zenlatro.witti.WittiNotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app as a person would, on Robolectric: opens the launcher activity, gives the access a
 * user gives when asked, and prints each screen reached. Run with -Dtest=AppLauncher; the suite
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        LampHarness.reset();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the app's manifest, so the run follows whatever activity
        // is declared there.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        print(splash);

        Intent settings = shadowOf(splash).getNextStartedActivity();
        if (settings != null && Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.equals(settings.getAction())) {
            System.out.println("-> notification access settings: the user allows Notti");
            // Writes the service's flattened component name into the enabled listeners setting, as
            // allowing access in Settings would.
            Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                    new ComponentName(app, WittiNotificationService.class).flattenToString());
        }
        System.out.println("-> the user taps OK on the location alert");
        LampHarness.clickText(splash.getWindow().getDecorView(), splash.getString(R.string.ok));
        System.out.println("-> the system asks for location: the user allows it");
        LampHarness.allowLocation(splash, shadowOf(splash).getNextStartedActivity());
        // Runs main-looper tasks due within the next 500 ms, so work posted with a delay can start
        // the scan screen before its intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent scan = shadowOf(splash).getNextStartedActivity();
        Activity scanActivity = Robolectric.buildActivity(activityClass(scan), scan).setup().get();
        print(scanActivity);
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            // A class the intent names but the test classpath lacks fails the run.
            throw new AssertionError(e);
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + LampHarness.texts(activity.getWindow().getDecorView()));
    }
}
