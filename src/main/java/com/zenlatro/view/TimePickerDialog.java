/*
 * Shows an hour and a minute picker prefilled from a Date; as with other BaseDialogs, onCreateView
 * runs inside super() to find the views and set ranges 0-23 and 0-59, then the constructor sets
 * the values and hides Off for countdowns. Any button closes the dialog before the answer is sent.
 */
package com.zenlatro.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.zenlatro.notti.R;
import com.zenlatro.widget.BaseDialog;

import java.util.Calendar;
import java.util.Date;

/**
 * Picks an hour and a minute: a time of day for the alarm, or the hours and minutes of a countdown.
 * OK answers option 1, Off (alarm only) option 2; Cancel closes without an answer.
 */
public class TimePickerDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Assigned in onCreateView during super(), so they must stay without initializers.
     */
    private NumberPicker hourPicker;
    private NumberPicker minutePicker;
    private Callback callback;

    public TimePickerDialog(Context context, Date start, boolean countdown, Callback callback) {
        super(context, R.layout.time_picker_dlg, 100, 200);
        this.callback = callback;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // HOUR_OF_DAY is 0-23 like the picker: 14:30 shows 14 and 30; seconds are dropped.
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE));
        findViewById(R.id.offbtn).setVisibility(countdown ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreateView(View v) {
        hourPicker = (NumberPicker) findViewById(R.id.hour_picker);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        minutePicker = (NumberPicker) findViewById(R.id.minute_picker);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        findViewById(R.id.okbtn).setOnClickListener(this);
        findViewById(R.id.offbtn).setOnClickListener(this);
        findViewById(R.id.cancelbtn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        closeDialog();
        // OK maps to 1, Off to 2, anything else to 0, which sends nothing.
        int option = v.getId() == R.id.okbtn ? 1 : v.getId() == R.id.offbtn ? 2 : 0;
        if (option != 0 && callback != null) {
            // The pickers still hold their values while the dialog fades out.
            callback.onOption(option, hourPicker.getValue(), minutePicker.getValue());
        }
    }

    public interface Callback {
        void onOption(int option, int hour, int min);
    }
}
