/*
 * Opens SettingViewActivity as the app does, by clicking the setting button on a
 * SingleMainActivity whose FakeLamp is connected. It then exercises the settings dialogs:
 * on-colour, renaming, the notification flash count, the links and back. The open dialog is taken
 * as the last child of the content view. A chosen value is checked in up to three places: the
 * settings screen, the NottiInfo of the main activity, and the lamp's writes.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zenlatro.notti.LampHarness.FakeLamp;
import com.zenlatro.view.ColorBoxView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SettingViewActivityTest {
    private FakeLamp lamp;
    private SingleMainActivity main;
    private SettingViewActivity settings;

    @Before
    public void openSettings() {
        LampHarness.reset();
        lamp = new FakeLamp("Notti-Desk", "AA:BB:CC:00:00:09");
        Intent open = new Intent(LampHarness.app(), SingleMainActivity.class)
                .putExtra("DEVICE_NAME", "Notti-Desk").putExtra("DEVICE_ADDRESS", lamp.address);
        main = Robolectric.buildActivity(SingleMainActivity.class, open).setup().get();
        // The lamp connects and reports version 1 before settings open; with version 0 the
        // notification row is hidden, as the last test shows.
        lamp.connect();
        lamp.reportVersion(1);
        main.findViewById(R.id.setting_btn).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingViewActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the main activity actually started, so it carries the same extras.
        settings = Robolectric.buildActivity(SettingViewActivity.class, next).setup().get();
    }

    /** The dialog laid over the screen. */
    private View dialog() {
        ViewGroup content = (ViewGroup) settings.findViewById(android.R.id.content);
        // The most recently added child of android.R.id.content is taken as the open dialog.
        return content.getChildAt(content.getChildCount() - 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void defaultOnColourIsPickedAndSentToTheLamp() {
        // Opening the box, picking the default on-colour and pressing done sends a write ending
        // FFFFFF. Both the box and NottiInfo then hold 0xFFFFFFFF.
        settings.findViewById(R.id.set_cbv).performClick();
        dialog().findViewById(R.id.set_oncolor).performClick();
        dialog().findViewById(R.id.donebtn).performClick();
        idle();
        lamp.awaitWrite("fff3:0B07000003FFFFFF");
        assertEquals(0xFFFFFFFF, ((ColorBoxView) settings.findViewById(R.id.set_cbv)).getBoxColor());
        assertEquals(0xFFFFFFFF, main.getNottiInfo().getOnColor());
    }

    @Test
    public void renameGoesThroughTheAlertOnceThenTheNameDialogAndSendsTheNameOnF5() {
        assertEquals("Notti-Desk", text(R.id.name));
        settings.findViewById(R.id.name).performClick();
        // The first rename shows the "Rename lamp" alert; "Don't show again" moves on to the name
        // dialog filled with the current name.
        assertTrue(LampHarness.texts(dialog()).contains("Rename lamp"));
        LampHarness.clickText(dialog(), "Don't show again");
        idle();
        EditText field = (EditText) dialog().findViewById(R.id.name);
        assertEquals("Notti-Desk", field.getText().toString());
        field.setText("Kitchen");
        dialog().findViewById(R.id.okbtn).performClick();
        idle();
        // "Kitchen" is saved as "Kitchen-Notti" and sent on fff5 as 0F02 followed by the name's
        // bytes in hex.
        assertEquals("Kitchen-Notti", text(R.id.name));
        lamp.awaitWrite("fff5:0F02" + LampHarness.hex("Kitchen-Notti".getBytes()));

        // A second tap skips the alert and shows "Kitchen" with the suffix stripped. Entering
        // "Notti" is kept as is, with no suffix added.
        settings.findViewById(R.id.name).performClick();
        field = (EditText) dialog().findViewById(R.id.name);
        assertEquals("no alert the second time; the suffix is left out for editing", "Kitchen",
                field.getText().toString());
        field.setText("Notti");
        dialog().findViewById(R.id.okbtn).performClick();
        idle();
        assertEquals("Notti", text(R.id.name));
    }

    @Test
    public void notificationFlashOfNewLampsIsChosenStoredAndSent() {
        assertEquals(View.VISIBLE, settings.findViewById(R.id.notificationRow).getVisibility());
        // A new lamp shows "Always on". The steps below turn that off, pick 3 flashes, go back
        // from the picker and confirm.
        assertEquals("Always on", text(R.id.notificaionLightFlash));
        settings.findViewById(R.id.notificaionLightFlash).performClick();
        ((CheckBox) dialog().findViewById(R.id.always_on)).setChecked(false);
        ((NumberPicker) dialog().findViewById(R.id.flash_picker)).setValue(3);
        dialog().findViewById(R.id.return_back).performClick();
        dialog().findViewById(R.id.okbtn).performClick();
        idle();
        // Both writes must appear. Afterwards the row text and the stored flash count show 3.
        lamp.awaitWrite("fff3:032203");
        lamp.awaitWrite("fff3:032500");
        assertEquals("Flashes 3 times, then returns", text(R.id.notificaionLightFlash));
        assertEquals(3, main.getNottiInfo().getNotificationFlashTimes());
    }

    @Test
    public void linksOpenTheWebsiteAndMailAndBackCloses() {
        shadowOf(main).clearNextStartedActivities();
        settings.findViewById(R.id.domain).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        settings.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        settings.findViewById(R.id.settingback).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void oldLampsHaveNoFlashSettings() {
        // After the lamp reports version 0, a new settings screen built without the intent hides
        // the notification row.
        lamp.reportVersion(0);
        Activity old = Robolectric.buildActivity(SettingViewActivity.class).setup().get();
        assertEquals(View.GONE, old.findViewById(R.id.notificationRow).getVisibility());
    }
}
