/*
 * Builds the dialog's view once in the constructor and moves it in and out of a parent: showDialog
 * adds it full size with a fade-in, closeDialog fades it out and removes it. The parent field
 * doubles as the shown flag, null before show and from the start of a close.
 */
package com.zenlatro.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatro.utils.Utils;

/**
 * A dialog drawn inside the activity: its layout is laid over the activity's content, fading in
 * when shown and out when closed.
 */
public abstract class BaseDialog {
    protected Context context;
    private View dialogView;
    private ViewGroup parent;
    private int showDuration;
    private int hideDuration;

    public BaseDialog(Context context, int layoutId, int showDuration, int hideDuration) {
        this.context = context;
        this.showDuration = showDuration;
        this.hideDuration = hideDuration;
        dialogView = LayoutInflater.from(context).inflate(layoutId, null);
        // The layer takes every touch, so the screen below stays still while the dialog shows.
        dialogView.setClickable(true);
        // Called from the constructor, before subclass constructors and field initializers run.
        onCreateView(dialogView);
    }

    protected abstract void onCreateView(View v);

    public View findViewById(int id) {
        return dialogView.findViewById(id);
    }

    /** Shows the dialog over the activity that is its context. */
    public void show() {
        // context must be an Activity, or the cast throws.
        showDialog(Utils.getRootView((Activity) context));
    }

    public void showDialog(View root) {
        parent = (ViewGroup) root;
        parent.addView(dialogView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialogView.setAlpha(0f);
        dialogView.animate().alpha(1f).setDuration(showDuration);
    }

    public void closeDialog() {
        if (parent == null) {
            return;
        }
        final ViewGroup from = parent;
        // Cleared before the fade, so a second close during it does nothing; from keeps the parent
        // for the removal.
        parent = null;
        dialogView.animate().alpha(0f).setDuration(hideDuration).withEndAction(new Runnable() {
            @Override
            public void run() {
                from.removeView(dialogView);
            }
        });
    }
}
