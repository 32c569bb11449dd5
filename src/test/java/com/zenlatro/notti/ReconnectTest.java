/*
 * Checks how WittiBLEManager and WittiStartService keep lamps connected. Three cases are covered:
 * the start service reconnecting the saved notification lamp after a fixed delay, a dropped lamp
 * being retried in the background and again on screen-on, and the notification role passing
 * between lamps marked for notifications. The test drives each FakeLamp's connect and drop itself
 * and reads its connectionAttempts. It also advances the main looper by hand to pin down timing.
 */
package com.zenlatro.notti;

import static com.zenlatro.notti.LampHarness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zenlatro.notti.LampHarness.FakeLamp;
import com.zenlatro.utils.Utils;
import com.zenlatro.witti.BluetoothWriter;
import com.zenlatro.witti.WittiBLEManager;
import com.zenlatro.witti.WittiStartService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** Keeping the notification lamp and the lamps in use connected. */
@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    private FakeLamp a;
    private FakeLamp b;

    @Before
    public void setUp() {
        LampHarness.reset();
        a = new FakeLamp("Notti-A", "AA:BB:CC:00:00:0A");
        b = new FakeLamp("Notti-B", "AA:BB:CC:00:00:0B");
    }

    private static String notificationLamp() throws Exception {
        // The notification gatt wrapper is cast to BluetoothWriter to read which lamp address
        // currently holds the notification role.
        return ((BluetoothWriter) WittiBLEManager.getInstance().getNotificationGattWrapper()).getDeviceAddress();
    }

    @Test
    public void startServiceReconnectsTheSavedNotificationLampAfterTenSeconds() {
        // The saved address list puts b before a, but only a has the NOTIFICATION_ value "1". The
        // service must therefore choose by that flag, not by list order, which b's zero count
        // confirms.
        Utils.saveSPValue(LampHarness.app(), "WittiBLEManager", "LATEST_DEVICE_ADDRESS", b.address + "," + a.address);
        Utils.saveSPValue(LampHarness.app(), "WittiBLEManager", "NOTIFICATION_" + a.address, "1");
        Robolectric.setupService(WittiStartService.class);
        // Idling 9900 ms and then 100 ms more pins the delay to ten seconds: no attempt before it,
        // exactly one at 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(0, a.connectionAttempts());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, a.connectionAttempts());
        assertEquals(0, b.connectionAttempts());
    }

    /** The lamps' command workers alive now that were not alive before. */
    private static long newCommandWorkers(Set<Thread> before) {
        // Only threads absent from the snapshot and whose class name contains
        // "WitiBLECommandManager" are counted, so threads left by earlier tests are ignored.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && t.getClass().getName().contains("WitiBLECommandManager")).count();
    }

    @Test
    public void droppedLampIsRequeuedAndRetriedOnScreenOn() throws Exception {
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        WittiBLEManager.getInstance().connect(a.address, false);
        a.connect();
        a.drop();
        // The first connect and drop leads to an automatic retry, making two attempts.
        waitFor("the daemon reconnects", () -> a.connectionAttempts() == 2);
        a.connect();
        a.drop();
        // After the second drop, 100 ms of looper time brings no new try, so the third attempt can
        // only come from the screen-on broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("the daemon waits a minute between tries", 2, a.connectionAttempts());
        LampHarness.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor("screen-on retries at once", () -> a.connectionAttempts() == 3);
        // Three attempts but a single new worker thread: each attempt's worker replaces the last
        // instead of piling up.
        waitFor("each attempt's worker replaces the last", () -> newCommandWorkers(before) == 1);
    }

    @Test
    public void droppedNotificationLampHandsOverToTheNextOne() throws Exception {
        WittiBLEManager manager = WittiBLEManager.getInstance();
        // Both lamps are marked; connectNotificationDevice takes a first. Dropping a hands the
        // role to b, and switching b off hands it back to a, which makes a's second attempt.
        manager.setNotificationOn(b.address, true);
        manager.setNotificationOn(a.address, true);
        manager.connectNotificationDevice();
        a.connect();
        assertEquals(a.address, notificationLamp());
        a.drop();
        waitFor("the next notification lamp is connected", () -> b.connectionAttempts() == 1);
        b.connect();
        assertEquals(b.address, notificationLamp());

        manager.setNotificationOn(b.address, false);
        waitFor("switching the head off connects the next", () -> a.connectionAttempts() == 2);
        assertEquals(a.address, notificationLamp());
    }
}
