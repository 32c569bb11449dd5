/*
 * Edits a lamp's notification flash settings: the BaseDialog constructor inflates the layout and
 * calls onCreateView, which finds the views and sets the picker range, and only then does this
 * constructor fill them from NottiInfo. OK closes the dialog and reports the values through
 * Callback; cancel just closes it.
 */
package com.zenlatro.view;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.zenlatro.notti.NottiInfo;
import com.zenlatro.notti.R;
import com.zenlatro.widget.BaseDialog;

/**
 * Sets how a notification shows on the lamp: a number of flashes or always on (255), and whether
 * the light stays on or returns afterwards.
 */
public class SetNotificationFlashDlg extends BaseDialog implements View.OnClickListener {
    /**
     * 255 marks always on; the picker stops at 254, so a picked count never reads as always on.
     */
    private static final int ALWAYS_ON = 255;

    /**
     * These fields have no initializers because onCreateView assigns them during super(); an
     * initializer would run afterwards and reset them to null.
     */
    private NumberPicker flashPicker;
    private CheckBox alwaysOn;
    private RadioButton stayOn;
    private Callback callback;

    public SetNotificationFlashDlg(Context context, NottiInfo info, Callback callback) {
        super(context, R.layout.set_flash_dlg, 100, 200);
        this.callback = callback;
        int flashTimes = info.getNotificationFlashTimes();
        alwaysOn.setChecked(flashTimes == ALWAYS_ON);
        if (flashTimes != ALWAYS_ON) {
            flashPicker.setValue(flashTimes);
        }
        // Both radio buttons are set, one the opposite of the other.
        stayOn.setChecked(info.isNotificationSteadyOn());
        ((RadioButton) findViewById(R.id.return_back)).setChecked(!info.isNotificationSteadyOn());
    }

    @Override
    protected void onCreateView(View v) {
        flashPicker = (NumberPicker) findViewById(R.id.flash_picker);
        flashPicker.setMinValue(1);
        flashPicker.setMaxValue(ALWAYS_ON - 1);
        alwaysOn = (CheckBox) findViewById(R.id.always_on);
        stayOn = (RadioButton) findViewById(R.id.stay_on);
        findViewById(R.id.okbtn).setOnClickListener(this);
        findViewById(R.id.cancelbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        closeDialog();
        if (v.getId() == R.id.okbtn && callback != null) {
            // With always on checked, 255 is sent whatever the picker shows.
            callback.onUpdateNotificationFlash(alwaysOn.isChecked() ? ALWAYS_ON : flashPicker.getValue(),
                    stayOn.isChecked());
        }
    }

    public interface Callback {
        void onUpdateNotificationFlash(int flashTimes, boolean steadyOn);
    }
}
