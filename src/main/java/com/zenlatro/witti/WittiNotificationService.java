/*
 * Turns system notifications and phone call-state changes into broadcast events, each sent as a
 * "notification_event" extra on an intent whose action comes from the application profile. A
 * phone-state listener registered in onCreate reports ringing, answered and missed calls.
 * onNotificationPosted and onNotificationRemoved map each posting package to an SMS, missed-call
 * or per-package event. The service also learns which package is the device's call or SMS app by
 * searching ticker text for the last ringing number or contact name, and for the prefix stored by
 * setLatestSMSContent; a learned package goes into a static map, so its later posts and removals
 * use the generic event.
 */
package com.zenlatro.witti;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenlatro.utils.RLog;
import com.zenlatro.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WittiNotificationService extends NotificationListenerService {
    public final static String NOTIFICATION_SMS = "com.android.mms";
    public final static String NOTIFICATION_MISSCALL = "com.android.misscall";
    public final static String NOTIFICATION_PHONE = "com.android.phone";
    public final static String NOTIFICATION_REMOVE = "onNotificationRemoved";
    private static final String TAG = WittiNotificationService.class.getSimpleName();
    /**
     * Set once a package is matched as the SMS app; after that setLatestSMSContent stops recording
     * and posts are no longer tested against the prefix. Being static, it holds for the whole
     * process, across service instances.
     */
    private static boolean hasConfirmSMSAppId = false;
    /**
     * At most the first 10 characters of the latest SMS text, searched for in the ticker of
     * unknown packages.
     */
    private static String latestSMSContent;
    /**
     * Packages treated as the SMS app; entries learned at runtime are static and so last for the
     * process, shared by every instance.
     */
    private static Map<String, String> smsAppMap = new HashMap();
    /**
     * Posts from these packages are ignored, but their removals reach the per-package branch of
     * onNotificationRemoved, which checks only smsAppMap and callAppMap.
     */
    private static Map<String, String> incallAppMap = new HashMap();
    /**
     * Packages treated as the call app: their posts are ignored because the phone listener reports
     * calls itself, and their removals become a missed-call removal event.
     */
    private static Map<String, String> callAppMap = new HashMap();

    static {
        smsAppMap.put("com.android.mms", NOTIFICATION_SMS);
        smsAppMap.put("com.google.android.apps.messaging", NOTIFICATION_SMS);
        smsAppMap.put("com.htc.sense.mms", NOTIFICATION_SMS);
        smsAppMap.put("com.verizon.messaging.vzmsgs", NOTIFICATION_SMS);
        smsAppMap.put("com.samsung.android.messaging", NOTIFICATION_SMS);

        incallAppMap.put("com.android.incallui", NOTIFICATION_PHONE);
        incallAppMap.put("com.samsung.android.incallui", NOTIFICATION_PHONE);

        callAppMap.put("com.android.phone", NOTIFICATION_MISSCALL);
        callAppMap.put("com.android.server.telecom", NOTIFICATION_MISSCALL);
        callAppMap.put("com.android.phone", NOTIFICATION_MISSCALL);
    }

    /**
     * Number and contact display name of the first ring captured while the call app is unknown;
     * onNotificationPosted looks for either in ticker text.
     */
    private String latestCallNumber;
    private String latestContactName;
    /**
     * An instance field, unlike the SMS flag, so a new service instance tries to learn again,
     * while packages already put in the static callAppMap stay there.
     */
    private boolean hasConfirmCallAppId = false;
    /**
     * True from a captured ring until the next ticker-bearing post from a package outside the
     * three maps and OtherAppIds; that post clears it whether or not it matches.
     */
    private boolean hasCall = false;
    /**
     * Set on OFFHOOK and cleared on every IDLE.
     */
    private boolean callReceived = false;
    /**
     * Set on RINGING and cleared only on the missed-call path in IDLE.
     */
    private boolean ring = false;

    private TelephonyManager telephonyManager;
    private PhoneStateListener callStateListener;
    private Handler mHandler;

    /**
     * Wall-clock time of the last call-state change; onNotificationRemoved drops removals in the
     * 500 ms after it.
     */
    private long latestPhoneEventTime;

    /**
     * 24 entries, matching OtherAppNames and OtherAppIds in count and order.
     */
    public static String[] OtherAppTags = {"Facebook",
            "Twitter", "Whatsapp", "Wechat", "Facebook Messenger",
            "QQ", "Line", "Weibo", "Skype", "Google+",
            "Instagram", "Viber", "IFTTT", "Hangouts",
            "Kakaotalk", "Telegram", "Snapchat", "Outlook",
            "Pushover", "PagerDuty", "Tasker", "Kik",
            "Slack", "Gmail"};

    public static String[] OtherAppNames = {"Facebook", "Twitter", "Whatsapp",
            "Wechat", "Facebook Messenger", "QQ", "Line", "Weibo", "Skype",
            "Google+", "Instagram", "Viber", "IFTTT",
            "Hangouts", "Kakaotalk", "Telegram", "Snapchat",
            "Outlook", "Pushover", "PagerDuty", "Tasker", "Kik", "Slack", "Gmail"};

    /**
     * Posts from these packages are forwarded without being tested as the SMS or call app.
     */
    public static String[] OtherAppIds = {
            "com.facebook.katana", "com.twitter.android", "com.whatsapp", "com.tencent.mm", "com.facebook.orca",
            "com.tencent.mobileqq", "jp.naver.line.android", "com.sina.weibo", "com.skype.raider",
            "com.google.android.apps.plus", "com.instagram.android", "com.viber.voip", "com.ifttt.ifttt",
            "com.google.android.talk", "com.kakao.talk", "org.telegram.messenger", "com.snapchat.android",
            "com.microsoft.office.outlook", "net.superblock.pushover", "com.pagerduty.android",
            "net.dinglisch.android.taskerm", "kik.android", "com.Slack", "com.google.android.gm"};

    @Override
    public void onCreate() {
        super.onCreate();
        // On API 26 and later, creates a high-importance channel named after the profile, without
        // lights or badge and private on the lock screen, then runs in the foreground; earlier
        // versions skip this.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            String channelId = getPackageName();
            NotificationChannel channel = new NotificationChannel(channelId, ((WittiApplication)getApplication()).getProfile().getName(), NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(false);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager nm = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(channel);
            Notification notification = new Notification.Builder(this, channelId).build();
            // The channel is created first because the notification passed to startForeground is
            // built on that channel id.
            startForeground(((WittiApplication) getApplication()).getProfile().getNotificationId(), notification);
        }
        RLog.d(TAG, "start " + "WittiNotificationService");

        mHandler = new Handler();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, final String incomingNumber) {
                RLog.d("PhoneStateListener", state + "------" + incomingNumber);

                // Stamped before any state is handled, so every state change, including a repeated
                // one, opens the 500 ms removal blackout.
                latestPhoneEventTime = System.currentTimeMillis();

                // The number is captured only for the first ring while the call app is unknown.
                // Empty numbers are skipped because they cannot be matched.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    //ringing
                    RLog.d("incoming call", incomingNumber);
                    // Sent on every RINGING callback, whether or not the number is captured below.
                    sendNotification(NOTIFICATION_PHONE, false);
                    ring = true;
                    if (!hasCall && !hasConfirmCallAppId && !Utils.isEmptyString(incomingNumber)) {
                        hasCall = true;
                        latestCallNumber = incomingNumber;
                        // The lookup can return null for a number not in contacts; matching then
                        // relies on the number alone.
                        latestContactName = getContactName(getApplicationContext(), incomingNumber);
                    }
                }

                // The ringing event is withdrawn, and callReceived marks the call as answered.
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    sendNotification(NOTIFICATION_PHONE, true);
                    callReceived = true;
                    RLog.d("OFFHOOK", incomingNumber);
                }

                // A ring that ends without offhook is a missed call: first the ringing removal,
                // then the missed-call event.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (ring == true && callReceived == false) {
                        RLog.d("Missed Call", incomingNumber);
                        ring = false;
                        sendNotification(NOTIFICATION_PHONE, true);
                        sendNotification(NOTIFICATION_MISSCALL, false);
                    }
                    // Cleared on every idle, so the next call starts out unanswered.
                    callReceived = false;
                }
            }
        };

        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        RLog.d(TAG, "destroy " + "WittiNotificationService");
        // Passing the same listener object with LISTEN_NONE stops its call-state callbacks once
        // the service ends.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * SMS packages produce one generic SMS event, and known call and in-call packages produce
     * nothing here.
     * Any other package is forwarded under its own name unless it has no ticker text.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        RLog.i(TAG, "onNotificationPosted>: " + "ID :" + sbn.getId() + " -- " + sbn.getPackageName());

        // Decides whether the per-package event is sent at the end.
        boolean ignore = false;

        String pkName = sbn.getPackageName();

        if (smsAppMap.containsKey(pkName)) {
            // Same action and extra that sendNotification(NOTIFICATION_SMS, false) would send.
            sendBroadcast(new Intent(WittiApplication.getApplication().getProfile().getNotificationListenerId())
                    .putExtra("notification_event", NOTIFICATION_SMS));
            ignore = true;
        } else if (callAppMap.containsKey(pkName) || incallAppMap.containsKey(pkName)) {
            ignore = true;
        } else {
            // A null ticker becomes an empty string, so both cases count as no ticker and are
            // ignored.
            String notificationTicker = "";
            if (sbn.getNotification().tickerText != null) {
                notificationTicker = sbn.getNotification().tickerText.toString();
            }

            if (Utils.isEmptyString(notificationTicker)) {
                ignore = true;
            } else if (!Utils.isInArray(OtherAppIds, pkName)) {
                // Example: a ring from 5551234 stored in contacts as "Home" sets hasCall; a ticker
                // such as "Missed call Home" from an unknown package puts that package in
                // callAppMap and suppresses this post. Only the first ticker post after the ring
                // is tested.
                if (hasCall && !hasConfirmCallAppId) {
                    if ((!Utils.isEmptyString(latestCallNumber) && notificationTicker.contains(latestCallNumber))
                            || (!Utils.isEmptyString(latestContactName) && notificationTicker.contains(latestContactName))) {
                        callAppMap.put(pkName, NOTIFICATION_MISSCALL);
                        hasConfirmCallAppId = true;
                        ignore = true;
                    }

                    hasCall = false;
                }

                // Example: setLatestSMSContent("Your code is 4821") stores "Your code i"; a ticker
                // containing that text marks its package as the SMS app and is not forwarded. Both
                // learning steps can fire on one post.
                if (!hasConfirmSMSAppId) {
                    if (!Utils.isEmptyString(latestSMSContent) && !Utils.isEmptyString(latestSMSContent) && notificationTicker.contains(latestSMSContent)) {
                        smsAppMap.put(pkName, NOTIFICATION_SMS);
                        hasConfirmSMSAppId = true;
                        ignore = true;
                    }
                }
            }
        }

        // Reached for tickered posts that matched no learned app, including OtherAppIds packages;
        // the event is the package name.
        if (!ignore) {
            sendNotification(pkName, false);
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        RLog.i(TAG, "onNOtificationRemoved>" + " ID :" + sbn.getId() + "\t" + sbn.getPackageName());
        // Drops any removal, from any package, less than 500 ms after the last call-state change;
        // a change at t=1000 ms drops removals up to t=1499 ms.
        if (System.currentTimeMillis() - latestPhoneEventTime < 500) {
            RLog.i(TAG, "Inside phone period");
            return;
        }

        // SMS and call-app packages map to generic removal events; every other package, in-call
        // packages included, sends its own name.
        if (smsAppMap.containsKey(sbn.getPackageName())) {
            sendNotification(NOTIFICATION_SMS, true);
        } else if (callAppMap.containsKey(sbn.getPackageName())) {
            sendNotification(NOTIFICATION_MISSCALL, true);
        } else {
            sendNotification(sbn.getPackageName(), true);
        }
    }

    /**
     * Removal events carry the prefix "onNotificationRemoved:" (NOTIFICATION_REMOVE plus a colon),
     * so a removed SMS post arrives as "onNotificationRemoved:com.android.mms".
     */
    private void sendNotification(String notification, boolean isRemoved) {
        if (isRemoved) {
            Intent intent = new Intent(WittiApplication.getApplication().getProfile().getNotificationListenerId());
            intent.putExtra("notification_event", "onNotificationRemoved:" + notification);
            sendBroadcast(intent);
        } else {
            Intent intent = new Intent(WittiApplication.getApplication().getProfile().getNotificationListenerId());
            intent.putExtra("notification_event", notification);
            sendBroadcast(intent);
        }
    }

    /**
     * Keeps at most 10 characters; a 25-character text stores its first 10. Once the SMS app is
     * confirmed the call does nothing; until then the argument must be non-null, as length() is
     * called on it.
     */
    public static void setLatestSMSContent(String latestSMSContent) {
        if (!hasConfirmSMSAppId) {
            WittiNotificationService.latestSMSContent = latestSMSContent.length() > 10 ? latestSMSContent.substring(0, 10) : latestSMSContent;
        }
    }

    /**
     * Queries the contacts phone-lookup filter URI for the number and returns the first row's
     * display name. Returns null when there is no cursor, no row or any exception.
     */
    private static String getContactName(final Context context, final String phoneNumber) {
        try {
            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

            if (cursor == null) {
                return null;
            }

            String contactName = null;
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            return contactName;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks through the running services for this component. It counts only if its pid is this
     * process's id; if no entry qualifies, it calls toggleNotificationListenerService. A null
     * service list returns without action.
     */
    private void ensureCollectorRunning() {
        ComponentName collectorComponent = new ComponentName(this, WittiNotificationService.class);
        RLog.i(TAG, "ensureCollectorRunning collectorComponent: " + collectorComponent);
        boolean collectorRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices == null) {
            RLog.i(TAG, "ensureCollectorRunning() runningServices is NULL");
            return;
        }
        for (ActivityManager.RunningServiceInfo service : runningServices) {
            if (service.service.equals(collectorComponent)) {
                RLog.i(TAG, "ensureCollectorRunning service - pid: " + service.pid + ", currentPID: " +
                        android.os.Process.myPid() + ", clientPackage: " + service.clientPackage + ", clientCount: " +
                        service.clientCount + ", clientLabel: " +
                        ((service.clientLabel == 0) ? "0" : "(" + getResources().getString(service.clientLabel) + ")"));
                if (service.pid == android.os.Process.myPid()) {
                    collectorRunning = true;
                }
            }
        }
        if (collectorRunning) {
            RLog.i(TAG, "ensureCollectorRunning: collector is running");
            return;
        }
        RLog.i(TAG, "ensureCollectorRunning: collector not running, reviving...");

        toggleNotificationListenerService();
    }

    private void toggleNotificationListenerService() {
        RLog.i(TAG, "toggleNotificationListenerService() called");

        ComponentName thisComponent = new ComponentName(this, WittiNotificationService.class);

        PackageManager pm = getPackageManager();

        // Disabling then re-enabling, in this order, leaves the component enabled; DONT_KILL_APP
        // keeps the process alive through both changes.
        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        pm.setComponentEnabledSetting(thisComponent,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }
}
