/*
 * Keeps the running instance in a static so code without a Context can reach it, starts crash
 * reporting, then starts WittiStartService; subclasses supply the lamp profile and handle each
 * notification with the characteristic and writer it came on.
 */
package com.zenlatro.witti;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.util.Log;

import org.acra.ACRA;

/**
 * Base of the app's Application: keeps the running instance, starts crash reporting and the
 * service that reconnects the notification lamp.
 */
public abstract class WittiApplication extends Application {
    /**
     * Null until onCreate runs, so getApplication returns null before then.
     */
    private static WittiApplication application;

    public static WittiApplication getApplication() {
        return application;
    }

    public abstract WittiProfile getProfile();

    public abstract void onNotification(String notification,
            BluetoothGattCharacteristic characteristic, BluetoothWriter writer);

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
        // Before anything logs: RLog reads ACRA's reporter when it loads.
        ACRA.init(this);
        try {
            startService(new Intent(this, WittiStartService.class));
        } catch (IllegalStateException e) {
            // A process started in the background may not start services.
            Log.w("WittiApplication", "WittiStartService not started: " + e.getMessage());
        }
    }
}
