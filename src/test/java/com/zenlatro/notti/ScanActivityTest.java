/*
 * Drives ScanActivity through Robolectric. The flows covered are the first-open trip to
 * notification access and the tutorial, the Bluetooth-enable request, discovery results in the
 * list, rescanning, single and group selection, and the hidden log menu. Found devices are fed in
 * as ACTION_FOUND broadcasts, and the list is laid out by hand so its adapter and rows can be
 * read. Started intents are taken from the activity's shadow. The group test goes on into
 * GroupMainActivity and checks that colour writes reach both FakeLamps.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import com.zenlatro.notti.LampHarness.FakeLamp;
import com.zenlatro.utils.RLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Kept so a test can pause and resume the same activity instance.
     */
    private ActivityController<ScanActivity> controller;
    private ScanActivity scan;

    @Before
    public void setUp() {
        LampHarness.reset();
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        scan = controller.get();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void discover(String name, String address) {
        // The shadow sets the device name because the list admits devices by name; "Phone" below
        // is left out.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        LampHarness.app().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling lets the broadcast be handled before the next device is sent.
        idle(10);
    }

    private ListView list() {
        ListView list = (ListView) scan.findViewById(R.id.scan_list);
        // The list is measured and laid out in a fixed 320 by 400 box so it has a size before its
        // rows are built or clicked.
        list.measure(0, 0);
        list.layout(0, 0, 320, 400);
        return list;
    }

    private String[] shownNames() {
        ListView list = list();
        String[] names = new String[list.getAdapter().getCount()];
        for (int i = 0; i < names.length; i++) {
            BluetoothDevice d = (BluetoothDevice) list.getAdapter().getItem(i);
            // Each entry becomes name@address, so order and duplicates can be compared as plain
            // strings.
            names[i] = d.getName() + "@" + d.getAddress();
        }
        return names;
    }

    private String nextStarted() {
        Intent next = shadowOf(scan).getNextStartedActivity();
        // Explicit intents give their short class name and implicit ones their action, so one
        // helper serves both.
        return next.getComponent() != null ? next.getComponent().getShortClassName() : next.getAction();
    }

    @Test
    public void firstOpenSendsToNotificationAccessThenTheTutorial() {
        // On first open the notification listener settings are started for a result; RESULT_OK
        // then leads on to the tutorial.
        Intent settings = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, settings.getAction());
        shadowOf(scan).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(".TutorialActivity", nextStarted());

        shadowOf(scan).clearNextStartedActivities();
        // A second ScanActivity starts nothing, so the first-open step is remembered beyond a
        // single activity instance.
        ActivityController<ScanActivity> again = Robolectric.buildActivity(ScanActivity.class).setup();
        assertEquals("only the first open", null, shadowOf(again.get()).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndARefusalClosesTheScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Pausing and resuming makes the activity notice Bluetooth is off. Other for-result
        // requests may be queued first, so the loop skips ahead to the enable request.
        controller.pause().resume();
        Intent enable = shadowOf(scan).getNextStartedActivityForResult().intent;
        while (!BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(enable.getAction())) {
            enable = shadowOf(scan).getNextStartedActivityForResult().intent;
        }
        // Refusing the enable request finishes the scan screen.
        shadowOf(scan).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertTrue(scan.isFinishing());
    }

    @Test
    public void discoveryListsOnlyLampsSortedByNameThenAddress() {
        // Order of arrival differs from the expected order. "Phone" is dropped by name, the
        // repeated 00:00:00:00:00:01 appears once, and sorting by name then address gives A@01,
        // A@03, B@02 although B was found first.
        discover("Notti-B", "00:00:00:00:00:02");
        discover("Notti-A", "00:00:00:00:00:03");
        discover("Phone", "00:00:00:00:00:04");
        discover("Notti-A", "00:00:00:00:00:01");
        discover("Notti-A", "00:00:00:00:00:01");
        assertEquals(Arrays.asList("Notti-A@00:00:00:00:00:01", "Notti-A@00:00:00:00:00:03",
                "Notti-B@00:00:00:00:00:02"), Arrays.asList(shownNames()));
        // The row at position 2 shows only its name, Notti-B, with no address text.
        View row = list().getAdapter().getView(2, null, list());
        assertEquals(Arrays.asList("Notti-B"), LampHarness.texts(row));
    }

    @Test
    public void rescanShowsProgressUntilTheScanEndsAndInfoOpensTheTutorial() {
        discover("Notti-A", "00:00:00:00:00:01");
        // Rescan empties the list and swaps the button for the progress bar; after 10000 ms the
        // scan has ended and they swap back.
        scan.findViewById(R.id.scan_btn).performClick();
        assertEquals(0, shownNames().length);
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanProgressBar).getVisibility());
        assertEquals(View.GONE, scan.findViewById(R.id.scan_btn).getVisibility());
        idle(10000);
        assertEquals(View.GONE, scan.findViewById(R.id.scanProgressBar).getVisibility());
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_btn).getVisibility());

        shadowOf(scan).clearNextStartedActivities();
        scan.findViewById(R.id.info_btn).performClick();
        assertEquals(".TutorialActivity", nextStarted());
        // Robolectric does not launch started intents, so TutorialActivity is built here
        // separately; its close button finishes it.
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        tutorial.findViewById(R.id.tutorial_close).performClick();
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void tappingALampInSingleModeOpensItsScreen() {
        discover("Notti-A", "00:00:00:00:00:01");
        shadowOf(scan).clearNextStartedActivities();
        // In single mode, tapping position 0 starts SingleMainActivity carrying the lamp's name
        // and address as extras.
        list().performItemClick(null, 0, 0);
        Intent open = shadowOf(scan).getNextStartedActivity();
        assertEquals(SingleMainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Notti-A", open.getStringExtra("DEVICE_NAME"));
        assertEquals("00:00:00:00:00:01", open.getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void groupOfTwoToFourLampsOpensTheGroupScreenWhichLightsEachLamp() {
        // Five lamps are found, but only the first two become FakeLamps, since only they remain in
        // the group.
        String[] addresses = {"00:00:00:00:00:01", "00:00:00:00:00:02", "00:00:00:00:00:03",
                "00:00:00:00:00:04", "00:00:00:00:00:05"};
        FakeLamp first = new FakeLamp("Notti-1", addresses[0]);
        FakeLamp second = new FakeLamp("Notti-2", addresses[1]);
        for (int i = 0; i < addresses.length; i++) {
            discover("Notti-" + (i + 1), addresses[i]);
        }
        // In group mode the enter button shows only for two to four selected lamps: one gives
        // GONE, two VISIBLE, five GONE. Tapping rows 4, 3 and 2 again deselects them, leaving the
        // first two.
        scan.findViewById(R.id.groupBtn).performClick();
        View enter = scan.findViewById(R.id.entergroup_btn);
        list().performItemClick(null, 0, 0);
        assertEquals("one lamp is no group", View.GONE, enter.getVisibility());
        list().performItemClick(null, 1, 1);
        assertEquals(View.VISIBLE, enter.getVisibility());
        for (int i = 2; i < 5; i++) {
            list().performItemClick(null, i, i);
        }
        assertEquals("five lamps are too many", View.GONE, enter.getVisibility());
        for (int i = 4; i >= 2; i--) {
            list().performItemClick(null, i, i);
        }

        shadowOf(scan).clearNextStartedActivities();
        enter.performClick();
        Intent group = shadowOf(scan).getNextStartedActivity();
        // The group intent carries exactly the two kept addresses.
        assertEquals(Arrays.asList(addresses[0], addresses[1]),
                Arrays.asList(group.getStringArrayExtra("GROUP_DEVICE_ADDRESS")));

        // The group screen is built from that intent. Once both lamps connect, the white box
        // writes fff3:0601FFFFFF to each.
        GroupMainActivity screen = Robolectric.buildActivity(GroupMainActivity.class, group).setup().get();
        first.connect();
        second.connect();
        screen.findViewById(R.id.set_cbwhite).performClick();
        first.awaitWrite("fff3:0601FFFFFF");
        second.awaitWrite("fff3:0601FFFFFF");
        ((GroupMusicFragment) screen.getSupportFragmentManager().findFragmentById(R.id.music_fragment))
                .updateVisualizer(new byte[128]);
        assertEquals("fff3:0601000000", first.last("fff3:0601"));
        assertEquals("fff3:0601000000", second.last("fff3:0601"));
    }

    /** Four quick taps on the logo of a newly opened scan screen; the menu's root. */
    private View openLogMenu() {
        // Each call builds a fresh scan screen and taps its logo four times.
        scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        for (int i = 0; i < 4; i++) {
            scan.findViewById(R.id.logo).performClick();
        }
        // The decor view is returned as the root that clickText searches for the menu item.
        return scan.getWindow().getDecorView();
    }

    @Test
    public void fourQuickTapsOnTheLogoOpenTheLogMenu() {
        // The log file sits under external storage at Notti/Notti.log.
        File log = new File(Environment.getExternalStorageDirectory(), "Notti/Notti.log");
        LampHarness.clickText(openLogMenu(), "Turn On Log");
        assertTrue(RLog.canWriteLog());
        RLog.d("test", "a line");
        // After "Turn On Log", a single RLog.d call leaves the file non-empty.
        assertTrue(log.length() > 0);

        View menu = openLogMenu();
        shadowOf(scan).clearNextStartedActivities();
        LampHarness.clickText(menu, "Email Log");
        // "Email Log" starts an ACTION_SEND_MULTIPLE intent with the type message/rfc822.
        Intent mail = shadowOf(scan).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());

        LampHarness.clickText(openLogMenu(), "Turn Off Log");
        assertFalse(RLog.canWriteLog());
        // "Turn Off Log" both stops logging and deletes the file.
        assertFalse(log.exists());
    }
}
