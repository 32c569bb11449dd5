/*
 * Builds its whole view in the constructor after BaseDialog has inflated the layout, leaving
 * onCreateView empty: title and message are filled or hidden, then one button per option is added
 * in order. Each button closes the alert, then passes its index to the callback.
 */
package com.zenlatro.widget;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatro.notti.R;

/**
 * An alert with an optional title and message and one button per option. A tap closes it and
 * hands the option's index to the callback.
 */
public class WittiAlert extends BaseDialog {

    public WittiAlert(Context context, String title, String message, String[] options,
                      boolean sideBySide, final Callback callback) {
        super(context, R.layout.witti_alert, 100, 200);
        setText(R.id.alert_title, title);
        setText(R.id.alert_message, message);
        LinearLayout optionsLayout = (LinearLayout) findViewById(R.id.alert_options);
        optionsLayout.setOrientation(sideBySide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        for (int i = 0; i < options.length; i++) {
            // A final copy per button, so each listener reports its own index.
            final int option = i;
            Button button = new Button(context);
            button.setText(options[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fade-out starts before the callback runs, so the callback may show
                    // another alert at once.
                    closeDialog();
                    if (callback != null) {
                        callback.onOption(option);
                    }
                }
            });
            // Side by side, width 0 with weight 1 shares the row equally, so three options take a
            // third each; stacked, each spans the full width.
            optionsLayout.addView(button, sideBySide
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void setText(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        // Null hides the view; an empty string keeps it shown but empty.
        if (text == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(text);
        }
    }

    @Override
    protected void onCreateView(View v) {
    }

    public interface Callback {
        void onOption(int option);
    }
}
