/*
 * Reads the lamp's name and address from the intent extras, connects through the shared
 * WittiBLEManager, and turns its user-control state on in onResume and off in onPause; F3UUID and
 * F5UUID look up that lamp's characteristics by address.
 */
package com.zenlatro.witti;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zenlatro.utils.RLog;

/**
 * Base of the screen that controls one lamp: connects the lamp that the scan screen handed on and
 * keeps the lamp under user control while the screen is in front.
 */
public class WittiControlActivity extends MyActivity {
    private static final String TAG = WittiControlActivity.class.getSimpleName();

    protected String mDeviceAddress;
    protected String mDeviceName;
    /**
     * Stays null when getInstance throws; onResume and onPause then skip their calls.
     */
    protected WittiBLEManager wittiBLEManager;

    @Override
    protected void initView() {
        super.initView();
        mDeviceName = getIntent().getStringExtra("DEVICE_NAME");
        // Null when the extra is absent.
        mDeviceAddress = getIntent().getStringExtra("DEVICE_ADDRESS");
        try {
            wittiBLEManager = WittiBLEManager.getInstance();
            wittiBLEManager.connect(mDeviceAddress, false);
        } catch (Exception e) {
            // A failure is only logged, so the screen still opens without a connection.
            RLog.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wittiBLEManager != null) {
            wittiBLEManager.setUserControlState(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wittiBLEManager != null) {
            wittiBLEManager.setUserControlState(false);
        }
    }

    protected BluetoothGattCharacteristic F3UUID() {
        return wittiBLEManager.getF3UUID(mDeviceAddress);
    }

    protected BluetoothGattCharacteristic F5UUID() {
        return wittiBLEManager.getF5UUID(mDeviceAddress);
    }
}
