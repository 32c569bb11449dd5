/*
 * Tests how phone notifications reach a lamp. WittiNotificationService turns posted and removed
 * notifications and call-state changes into broadcasts carrying a notification_event extra. The
 * app turns those events into fff3 writes on the lamp chosen as the notification lamp, and the
 * settings screens choose that lamp, its apps and their colours. Each test starts from
 * LampHarness.reset() and a fresh FakeLamp. A lamp is opened on screen with openLamp() or
 * connected without a screen by notificationLamp(). Events come in through the service or through
 * event(), and events() reads back the broadcasts that were sent.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.zenlatro.notti.LampHarness.FakeLamp;
import com.zenlatro.view.ColorPick2View;
import com.zenlatro.view.ColorTextView;
import com.zenlatro.witti.WittiBLEManager;
import com.zenlatro.witti.WittiNotificationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The extra key on the broadcasts; event() and events() both use it.
     */
    private static final String EVENT = "notification_event";
    private FakeLamp lamp;

    @Before
    public void setUp() {
        LampHarness.reset();
        lamp = new FakeLamp("Notti-Bed", "AA:BB:CC:00:00:07");
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The lamp screen opens first and opens the GATT, so lamp.connect() has one to take over.
     */
    private SingleMainActivity openLamp() {
        Intent intent = new Intent(LampHarness.app(), SingleMainActivity.class)
                .putExtra("DEVICE_NAME", "Notti-Bed").putExtra("DEVICE_ADDRESS", lamp.address);
        SingleMainActivity activity = Robolectric.buildActivity(SingleMainActivity.class, intent).setup().get();
        lamp.connect();
        return activity;
    }

    /** The lamp as notification lamp, connected with no screen in front, as after the app was left. */
    private void notificationLamp() throws Exception {
        WittiBLEManager manager = WittiBLEManager.getInstance();
        manager.setNotificationOn(lamp.address, true);
        NottiInfo.getNottiInfo(lamp.address).setNotificationOn(true);
        // Connects through the manager directly, with false as the second argument, so no activity
        // takes part.
        manager.connect(lamp.address, false);
        lamp.connect();
        // Returns only once an fff3 write starting 0602 has reached the lamp, so the connection is
        // in use before any event is sent.
        lamp.awaitWriteStarting("fff3:0602");
    }

    private void event(String event) {
        // Sends an event as a broadcast with this action and the EVENT extra, then runs 10 ms of
        // looper time so that receivers get it.
        LampHarness.app().sendBroadcast(new Intent("com.zenlatro.notti.NOTIFICATION_LISTENER_EXAMPLE")
                .putExtra(EVENT, event));
        idle(10);
    }

    private static StatusBarNotification post(String pkg, String ticker) {
        Notification n = new Notification.Builder(LampHarness.app(), "c").setTicker(ticker).build();
        // The package serves as both the package and the op package, with id 1 and the current
        // user; only the ticker carries text.
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, n, Process.myUserHandle(), null, 0);
    }

    private static List<String> events() {
        List<String> events = new ArrayList<String>();
        // The shadow keeps every broadcast the app sent since the test began, in order, and those
        // without the extra are skipped. Nothing clears this record, so later indexes count from
        // the start of the test, and events sent with event() are included too.
        for (Intent i : shadowOf(LampHarness.app()).getBroadcastIntents()) {
            if (i.hasExtra(EVENT)) {
                events.add(i.getStringExtra(EVENT));
            }
        }
        return events;
    }

    @Test
    public void masterSwitchMakesTheLampTheNotificationLampAndShowsTheEnabledApps() throws Exception {
        SingleMainActivity activity = openLamp();
        activity.findViewById(R.id.rb_notification).performClick();
        activity.findViewById(R.id.autoconnect_sbtn).performClick();
        lamp.awaitWrite("fff3:050AFF01");
        assertEquals(lamp.address, ((com.zenlatro.witti.BluetoothWriter) WittiBLEManager.getInstance()
                .getNotificationGattWrapper()).getDeviceAddress());
        assertEquals("5 system apps and 4 third-party apps", 9,
                ((LinearLayout) activity.findViewById(R.id.ll_conditions_bottom)).getChildCount());
        // A second click turns the mode off again, which also clears the flag in NottiInfo.
        activity.findViewById(R.id.autoconnect_sbtn).performClick();
        lamp.awaitWrite("fff3:050A0000");
        assertFalse(NottiInfo.getNottiInfo(lamp.address).isNotificationOn());
        new ColorTextView(activity).setBackgroundResource(0); // an icon cleared of its background
    }

    @Test
    public void customisingPicksColoursAndAtMostFourThirdPartyAppsThenSendsEachColour() {
        SingleMainActivity main = openLamp();
        // Earlier starts are cleared, so the next started activity is the one the customise button
        // opens.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.notify_customize_btn).performClick();
        Intent customise = shadowOf(main).getNextStartedActivity();
        assertEquals(AppsNotiSettingActivity.class.getName(), customise.getComponent().getClassName());
        AppsNotiSettingActivity settings = Robolectric.buildActivity(AppsNotiSettingActivity.class, customise)
                .setup().get();

        ColorPick2View strip = (ColorPick2View) settings.findViewById(R.id.notify_cp);
        // A touch at x 40, y 10 on the colour strip. After 200 ms of looper time, the picked
        // colour is written to the lamp as 060100A0FF.
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 10, 0));
        idle(200);
        lamp.awaitWrite("fff3:060100A0FF");

        ExpandableListView list = (ExpandableListView) settings.findViewById(R.id.appListView);
        ExpandableListAdapter apps = list.getExpandableListAdapter();
        // Child 4 of group 1 is the Messenger row. Ticking it as well makes five third-party apps,
        // one too many, so OK shows the toast and the screen stays open.
        View messenger = apps.getChildView(1, 4, false, null, list);
        messenger.findViewById(R.id.isChecked).performClick();
        messenger.findViewById(R.id.color_box).performClick();
        settings.findViewById(R.id.okBtn).performClick();
        assertEquals("Pick at most four third-party apps", ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        // Unticking the first row of the group brings the count back to four, and OK then finishes
        // with RESULT_OK.
        apps.getChildView(1, 0, false, null, list).findViewById(R.id.isChecked).performClick();
        settings.findViewById(R.id.okBtn).performClick();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(Arrays.asList("Twitter", "Whatsapp", "Wechat", "Facebook Messenger"),
                NottiInfo.getNottiInfo(lamp.address).getOtherAppsNotificationSetting());
        // One write per coloured app: the strip colour 00A0FF ends one write and 00FF00 ends the
        // other.
        lamp.awaitWrite("fff3:0B0700240300A0FF");
        lamp.awaitWrite("fff3:0B07002803" + "00FF00");
        assertTrue("the lamp became the notification lamp", NottiInfo.getNottiInfo(lamp.address).isNotificationOn());
    }

    @Test
    public void phoneEventsReachTheNotificationLampAsFlagsOfEnabledApps() throws Exception {
        notificationLamp();
        WittiNotificationService service = Robolectric.setupService(WittiNotificationService.class);
        // An SMS from com.android.mms gives 05210001. A Facebook post then gives 05211001, keeping
        // the earlier flag.
        service.onNotificationPosted(post("com.android.mms", "Ann: hi"));
        idle(10);
        lamp.awaitWrite("fff3:05210001");
        service.onNotificationPosted(post("com.facebook.katana", "Bob liked your photo"));
        idle(10);
        lamp.awaitWrite("fff3:05211001");
        // A real 510 ms sleep, not looper time, passes before the removal; after it, every flag is
        // written clear.
        Thread.sleep(510);
        service.onNotificationRemoved(post("com.facebook.katana", "Bob liked your photo"));
        idle(10);
        lamp.awaitWrite("fff3:05210000");
    }

    @Test
    public void thirdPartyPostReachesTheLampAndFlagsResetOnRemovalOnly() throws Exception {
        notificationLamp();
        // Events injected as broadcasts: Facebook gives 05211000, then Twitter gives 05213000, the
        // two flags combined.
        event("com.facebook.katana");
        lamp.awaitWrite("fff3:05211000");
        event("com.twitter.android");
        lamp.awaitWrite("fff3:05213000");
        // Skype is not among the enabled apps, so neither its post nor its removal changes the
        // last 0521 write. idle(100) gives any such write time to appear before the check.
        event("com.skype.raider");
        event("onNotificationRemoved:com.skype.raider");
        idle(100);
        assertEquals("an app that is not enabled changes nothing", "fff3:05213000", lamp.last("fff3:0521"));
        // Removing Twitter writes every flag clear, Facebook's included.
        event("onNotificationRemoved:com.twitter.android");
        lamp.awaitWrite("fff3:05210000");

        // While the user-control state is on, and later while notifications are off in NottiInfo,
        // a phone event writes nothing.
        WittiBLEManager.getInstance().setUserControlState(true);
        event("com.android.phone");
        idle(100);
        assertEquals("not while a screen controls the lamp", "fff3:05210000", lamp.last("fff3:0521"));
        WittiBLEManager.getInstance().setUserControlState(false);
        NottiInfo.getNottiInfo(lamp.address).setNotificationOn(false);
        event("com.android.phone");
        idle(100);
        assertEquals("not with notifications off", "fff3:05210000", lamp.last("fff3:0521"));
    }

    @Test
    public void callsGiveRingingRemovalAndMissedCallEventsAndRemovalsWaitOutThePhonePeriod() throws Exception {
        // No lamp takes part: only the broadcasts the service sends are checked.
        WittiNotificationService service = Robolectric.setupService(WittiNotificationService.class);
        TelephonyManager phone = (TelephonyManager) LampHarness.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing with an in-call notification, then going idle without an answer, gives the phone
        // event, its removal and a missed-call event, in that order.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550123");
        service.onNotificationPosted(post("com.android.incallui", "Incoming call 5550123"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550123");
        service.onNotificationRemoved(post("com.example.chat", "x"));
        assertEquals(Arrays.asList("com.android.phone", "onNotificationRemoved:com.android.phone",
                "com.android.misscall"), events());

        // A dialer post whose ticker reads as a missed call sends nothing but marks the dialer as
        // the call app, so its later removal is reported as the missed call's removal.
        service.onNotificationPosted(post("com.example.dialer", "Missed call from 5550123"));
        service.onNotificationPosted(post("com.example.chat", ""));
        assertEquals("the dialer is learned as the call app; an empty ticker is dropped", 3, events().size());
        // The removal comes after 510 ms of real time, as in the earlier flag test.
        Thread.sleep(510);
        service.onNotificationRemoved(post("com.example.dialer", "x"));
        assertEquals("onNotificationRemoved:com.android.misscall", events().get(3));

        // Ringing, then off-hook, then idle: an answered call gives the phone event and its
        // removal but no missed call, which are events 4 and 5 of six in all.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550123");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "5550123");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, "5550123");
        assertEquals("an answered call is no missed call", Arrays.asList("com.android.phone",
                "onNotificationRemoved:com.android.phone"), events().subList(4, 6));
        assertEquals(6, events().size());
    }

    @Test
    public void smsAppIsLearnedFromTheLatestMessage() {
        WittiNotificationService service = Robolectric.setupService(WittiNotificationService.class);
        // The latest SMS text is set first. A post whose ticker is a sender, a colon and that text
        // marks its package as the SMS app and sends nothing.
        WittiNotificationService.setLatestSMSContent("See you at eight, Ann");
        service.onNotificationPosted(post("com.example.sms", "Ann: See you at eight, Ann"));
        assertEquals(0, events().size());
        // Later posts from that package are reported as com.android.mms. Another package is
        // reported under its own name, even with similar text.
        service.onNotificationPosted(post("com.example.sms", "Bob: ok"));
        service.onNotificationPosted(post("com.example.other", "Ann: See you at eight"));
        assertEquals(Arrays.asList("com.android.mms", "com.example.other"), events());
    }
}
