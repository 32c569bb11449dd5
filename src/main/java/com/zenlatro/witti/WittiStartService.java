/*
 * onBind returns null, so the service can only be started, not bound. Its handler is created with
 * the service on the main thread, and onCreate posts a single delayed reconnect to it.
 */
package com.zenlatro.witti;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.zenlatro.utils.RLog;

/**
 * Ten seconds after creation, asks the BLE manager to reconnect its notification device, unless
 * destroyed before then. Closes the manager when destroyed.
 */
public class WittiStartService extends Service {

    private static final String TAG = WittiStartService.class.getSimpleName();

    private volatile boolean isConnecting;
    private final Handler handler = new Handler();

    public WittiStartService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RLog.d(TAG, "start " + "WittiStartService");

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectLatestDevice();
            }
        }, 10000);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void connectLatestDevice() {
        try {
            // A failed reconnect is only logged and is not retried.
            WittiBLEManager.getInstance().connectNotificationDevice();
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Clearing every pending callback means a service stopped within ten seconds never
        // reconnects.
        handler.removeCallbacksAndMessages(null);

        try {
            RLog.d(TAG, "destroy " + "WittiStartService");
            WittiBLEManager.getInstance().close();
        } catch (Exception e) {
            RLog.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }
}
