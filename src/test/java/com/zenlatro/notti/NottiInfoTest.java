/*
 * Checks the per-lamp settings object NottiInfo and the static AppsInfo tables that map app
 * package ids to tags and to two-byte lamp flags. Each test fetches a NottiInfo by lamp address
 * through NottiInfo.getNottiInfo. reloaded empties the in-memory cache so the next lookup reads
 * the lamp as it would after a restart, which is how saving is checked. The tests cover defaults,
 * choices surviving that reload, and which enabled apps yield which flag bytes.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

/** The per-lamp settings and the app tables that the notification jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class NottiInfoTest {
    /**
     * One fixed address for every test, so getNottiInfo and reloaded always reach the same lamp's
     * entry.
     */
    private static final String LAMP = "AA:BB:CC:00:00:0C";

    @Before
    public void setUp() {
        LampHarness.reset();
    }

    /** The same lamp's settings as read after the app restarts. */
    private static NottiInfo reloaded() {
        ((Map<?, ?>) LampHarness.getStatic(NottiInfo.class, "nottiInfoMap")).clear();
        return NottiInfo.getNottiInfo(LAMP);
    }

    @Test
    public void defaultsOfANewLamp() {
        NottiInfo info = NottiInfo.getNottiInfo(LAMP);
        // A new lamp pairs 255 flash times with steady-on being true, so the flash count only
        // matters once steady-on is turned off.
        assertEquals(255, info.getNotificationFlashTimes());
        assertTrue(info.isNotificationSteadyOn());
        assertFalse(info.isNotificationOn());
        assertEquals(Color.GREEN, info.getOnColor());
        assertEquals(Color.GREEN, info.getAlarmColor());
        assertFalse(info.isAlarmOn());
        assertTrue(info.isTurnOffLightTimerEnabled());
        // The default system list is the whole SysAppTags table, so every system app starts
        // enabled, while the third-party list starts with exactly four names.
        assertEquals(Arrays.asList(AppsInfo.SysAppTags), info.getSysAppsNotificationSetting());
        assertEquals(Arrays.asList("Facebook", "Twitter", "Whatsapp", "Wechat"), info.getOtherAppsNotificationSetting());
        assertEquals(5, info.getSystemColors().size());
        assertEquals(22, info.getOtherColors().size());
    }

    @Test
    public void savedColoursAndAppChoicesSurviveARestart() {
        NottiInfo info = NottiInfo.getNottiInfo(LAMP);
        // clearappcolor empties the system colour list first, so the reloaded list must be exactly
        // the two saved colours in save order rather than the five defaults plus two.
        info.clearappcolor();
        info.saveSysColor(Color.MAGENTA);
        info.saveSysColor(Color.rgb(1, 2, 3));
        info.saveOtherAppsNotificationSetting(Arrays.asList("Skype", "Line"));
        // Setting 6:45 and then removing it leaves hour 0 after reload, so the removal is what
        // gets stored.
        info.setAlarmTime(6, 45);
        info.removeAlarmTime();

        NottiInfo again = reloaded();
        assertEquals(Arrays.asList(Color.MAGENTA, Color.rgb(1, 2, 3)), again.getSystemColors());
        assertEquals(Arrays.asList("Skype", "Line"), again.getOtherAppsNotificationSetting());
        assertEquals(0, again.getAlarmHour());
        // The lookup goes from package id to tag and then to the saved list: Line is on because it
        // was saved, and Facebook, a default, is off once the list is replaced.
        assertTrue(again.isAppNotificationOnByAppId("jp.naver.line.android"));
        assertFalse(again.isAppNotificationOnByAppId("com.facebook.katana"));
    }

    @Test
    public void eachEnabledAppHasItsOwnFlag() {
        NottiInfo info = NottiInfo.getNottiInfo(LAMP);
        // Five apps are enabled, but only four of them carry a flag.
        info.saveOtherAppsNotificationSetting(Arrays.asList("Skype", "Line", "Kik", "Slack", "QQ"));
        // Each flagged third-party app sets one bit of the first byte, from 0x10 up to 0x80 in
        // turn, and leaves the second byte zero.
        assertArrayEquals(new byte[]{0x10, 0}, info.getAppNotificationCmd("com.skype.raider"));
        assertArrayEquals(new byte[]{0x20, 0}, info.getAppNotificationCmd("jp.naver.line.android"));
        assertArrayEquals(new byte[]{0x40, 0}, info.getAppNotificationCmd("kik.android"));
        assertArrayEquals(new byte[]{(byte) 0x80, 0}, info.getAppNotificationCmd("com.Slack"));
        // QQ is enabled yet gets null, so being in the list is not enough; an unknown id also
        // gives null.
        assertNull("only four third-party apps have a flag", info.getAppNotificationCmd("com.tencent.mobileqq"));
        assertNull(info.getAppNotificationCmd("com.example.unknown"));

        // System apps use both bytes: messaging sets 1 in the second byte, and the Samsung email
        // provider id gives 2 in the first.
        assertArrayEquals(new byte[]{0, 1}, info.getAppNotificationCmd("com.android.mms"));
        assertArrayEquals(new byte[]{2, 0}, info.getAppNotificationCmd("com.samsung.android.email.provider"));
        // With the system list saved as only "phone", messaging now gives null and phone gives 1
        // in the first byte, so system flags are filtered by the saved system list.
        info.saveSysAppsNotificationSetting(Arrays.asList("phone"));
        assertNull(info.getAppNotificationCmd("com.android.mms"));
        assertArrayEquals(new byte[]{1, 0}, info.getAppNotificationCmd("com.android.phone"));
    }

    @Test
    public void appTablesLookUpTagsAndIds() {
        // Failed tag and id lookups give an empty string, not null. One package id can sit in both
        // tables: gm is "mail" as a system tag and "Gmail" as an other-app tag.
        assertEquals("mail", AppsInfo.getSysAppTag("com.google.android.gm"));
        assertEquals("", AppsInfo.getSysAppTag("com.example.unknown"));
        assertEquals("com.android.phone", AppsInfo.getSysAppId("phone"));
        assertEquals("", AppsInfo.getSysAppId("fax"));
        assertEquals("Gmail", AppsInfo.getOtherAppTag("com.google.android.gm"));
        assertEquals("com.whatsapp", AppsInfo.getOtherAppId("Whatsapp"));
        assertEquals("", AppsInfo.getOtherAppId("Nothing"));
        assertArrayEquals(new byte[]{8, 0}, AppsInfo.getSysAppNotificationCmd("com.android.calendar"));
        // getSysAppNotificationCmd returns null for an id that is not a system app, even one with
        // a third-party flag.
        assertNull(AppsInfo.getSysAppNotificationCmd("com.whatsapp"));
    }
}
