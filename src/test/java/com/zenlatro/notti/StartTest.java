/*
 * Robolectric tests of app startup. The first test checks that the Application makes ACRA the
 * default uncaught-exception handler, starts WittiStartService and registers a receiver for the
 * listener broadcast. The other two check that SplashActivity reaches ScanActivity after a
 * main-looper delay: either by first sending the user to notification-access settings and a
 * runtime location request, or directly when both are already granted. Every test starts by
 * resetting LampHarness and then takes the Application it provides.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.yanzhenjie.permission.PermissionActivity;
import com.zenlatro.witti.WittiNotificationService;
import com.zenlatro.witti.WittiStartService;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Application app;

    @Before
    public void setUp() {
        LampHarness.reset();
        app = LampHarness.app();
    }

    @Test
    public void applicationStartsCrashReportingTheNotificationReceiverAndTheReconnectService() {
        // assertSame compares identity, so a handler that only wraps the ACRA reporter would fail
        // this check.
        assertSame(ACRA.getErrorReporter(), Thread.getDefaultUncaughtExceptionHandler());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(WittiStartService.class.getName(), service.getComponent().getClassName());
        boolean listening = false;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            // The results are OR-ed across all registered receivers, so one matching filter is
            // enough and the order of registration does not matter.
            listening |= w.getIntentFilter().hasAction("com.zenlatro.notti.NOTIFICATION_LISTENER_EXAMPLE");
        }
        assertTrue(listening);
    }

    @Test
    public void splashAsksForNotificationAccessAndLocationThenOpensTheScanScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With no listener recorded in secure settings, the first activity the splash starts is
        // the notification-access settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(splash).getNextStartedActivity().getAction());
        ComponentName listener = new ComponentName(app, WittiNotificationService.class);
        assertEquals("the listener service is revived", PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(listener));

        // Clicking the dialog's OK button is what leads to the runtime permission request through
        // PermissionActivity.
        LampHarness.clickText(splash.getWindow().getDecorView(), "OK");
        Intent ask = shadowOf(splash).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        LampHarness.allowLocation(splash, ask);
        // ScanActivity is posted with a delay, so the main looper is advanced 500 ms before its
        // start is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ScanActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void withAccessAndLocationGrantedTheSplashGoesStraightOn() {
        // Writing the flattened component name into enabled_notification_listeners makes
        // notification access read as granted.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WittiNotificationService.class).flattenToString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Null here shows that the splash opens no settings or permission screen, and that
        // ScanActivity is not started before the looper runs.
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(ScanActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
