/*
 * Base activity for Bluetooth discovery that lists only devices whose name contains the profile
 * name. onCreate checks for BLE support and an adapter, registers a receiver for connection and
 * discovery broadcasts, and on first launch opens the notification-listener settings. onResume
 * asks to turn Bluetooth on if needed and starts a scan; a delayed runnable ends it after
 * SCAN_PERIOD. Found and already-connected devices flow into a subclass-supplied
 * LeDeviceListAdapter, which drops duplicate addresses and keeps its list sorted. onPause cancels
 * the pending stop and ends the scan; unless scanpause is set, it also asks the BLE manager to
 * reconnect its notification device.
 */
package com.zenlatro.witti;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zenlatro.utils.RLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@SuppressLint("NewApi")
public abstract class WittiScanActivity extends MyActivity {

    private static final String TAG = WittiScanActivity.class.getSimpleName();

    /**
     * Request code for the settings screen, kept distinct from REQUEST_ENABLE_BT (1).
     */
    private static final int NOTIFICATION_SETTING = 1000;

    /**
     * 0 lets onPause reconnect the notification device. It becomes 1 when the Bluetooth prompt is
     * shown or onEnterControlAcitvity runs, and is reset on each resume. Static, so shared by
     * every instance.
     */
    protected static int scanpause = 0;

    /**
     * The stop pending for the current scan. A newer scan or onPause marks the old one ignored
     * rather than removing it from the handler, so when a stale runnable fires it does nothing.
     */
    private StopScanRunnable stopScanRunnable;

    private class StopScanRunnable implements Runnable {
        private volatile boolean isIgnore;

        @Override
        public void run() {
            if (!isIgnore) {
                mScanning = false;
                mBluetoothAdapter.cancelDiscovery();
                onStopScan();
                // Refreshes the options menu so it can reflect mScanning.
                invalidateOptionsMenu();
            }
        }

        public void ignore() {
            isIgnore = true;
        }
    }

    protected SharedPreferences mPreferences;
    /**
     * Reloaded from the "FIRST_TIME" preference, default true, in each onCreate.
     */
    protected static boolean firstOpen = true;

    /**
     * Hook run when the settings screen opened on first launch returns; empty by default.
     */
    protected void onFirstOpen() {
    }

    protected BluetoothAdapter mBluetoothAdapter;
    protected boolean mScanning;
    protected Handler mHandler;

    // Stops scanning after 10 seconds.
    protected static final long SCAN_PERIOD = 10000;

    protected static final int REQUEST_ENABLE_BT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the early-exit checks because onDestroy unregisters it
        // unconditionally, and onDestroy still runs after finish().
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());

        mHandler = new Handler();

// Use this check to determine whether BLE is supported on the device.
        // Then you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

// Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mPreferences = getSharedPreferences(
                WittiApplication.getApplication().getProfile().getSPName(), Context.MODE_PRIVATE);
        firstOpen = mPreferences.getBoolean("FIRST_TIME", true);
        // The flag is committed as false before the settings screen opens, so the prompt appears
        // only once until app data is cleared, even if the user backs out.
        if (firstOpen) {
            firstOpen = false;
            Editor edit = mPreferences.edit();
            edit.putBoolean("FIRST_TIME", firstOpen);
            edit.commit();
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            startActivityForResult(intent, NOTIFICATION_SETTING);
        }

        // Subclass hook, reached only when both Bluetooth checks pass.
        initView();
    }

    @Override
    protected abstract void initView();

    @Override
    public void onResume() {
        super.onResume();
        scanpause = 0;

        RLog.d("scan on resume", "resume");

        try {
            // A failure here is only logged; the scan below still runs.
            WittiBLEManager.getInstance().resetActiveDevices();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // When Bluetooth is off, the prompt is started and scanpause=1 keeps the next onPause from
        // reconnecting; scanning is still started below.
        if (!mBluetoothAdapter.isEnabled()) {
            // Prompt user to turn on bluetooth
            final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            scanpause = 1;
        }

        scanLeDevice(true);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining Bluetooth closes the activity, and super is not called on that path.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
            return;
        } else if (requestCode == NOTIFICATION_SETTING) {
            onFirstOpen();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (stopScanRunnable != null) {
            stopScanRunnable.ignore();
            stopScanRunnable = null;
        }
        scanLeDevice(false);
        // Empties the list so the next resume starts from a fresh scan.
        getLeDeviceListAdapter().clear();

        RLog.d("scan device", "on pause");
        // Reconnects only when no Bluetooth prompt or control screen set scanpause during this
        // resume.
        if (scanpause == 0) {
            try {
                WittiBLEManager.getInstance().connectNotificationDevice();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mGattUpdateReceiver);
        RLog.d("scan onDestroy", "YES");
    }

    /**
     * Marks the pause as intentional so onPause skips the reconnect, and stops a running scan; the
     * pending stop runnable is left in place.
     */
    protected void onEnterControlAcitvity() {
        scanpause = 1;
        if (mScanning) {
            mBluetoothAdapter.cancelDiscovery();
            mScanning = false;
            onStopScan();
        }
    }

    protected void onStopScan() {
    }

    protected void onStartScan() {

    }

    protected abstract LeDeviceListAdapter getLeDeviceListAdapter();

    /**
     * With enable=true it replaces the pending stop, clears the list and then, if the BLE manager
     * reports unnamed devices, closes it. Otherwise it seeds the list with connected devices, then
     * starts discovery. enable=false only stops discovery. Both paths refresh the menu.
     */
    protected void scanLeDevice(final boolean enable) {
        if (enable) {
// Stops scanning after a pre-defined scan period.
            if (stopScanRunnable != null) {
                stopScanRunnable.ignore();
            }
            stopScanRunnable = new StopScanRunnable();
            mHandler.postDelayed(stopScanRunnable, SCAN_PERIOD);
            getLeDeviceListAdapter().clear();
            try {
                if (WittiBLEManager.getInstance().hasNoNameDevices()) {
                    WittiBLEManager.getInstance().close();
                } else {
                    for (BluetoothDevice device : WittiBLEManager.getInstance().getConnectedDevices()) {
                        getLeDeviceListAdapter().addDevice(device);
                    }
                    getLeDeviceListAdapter().notifyDataSetChanged();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            mScanning = true;
            mBluetoothAdapter.startDiscovery();
            onStartScan();
        } else {
            mScanning = false;
            mBluetoothAdapter.cancelDiscovery();
            onStopScan();
        }
        invalidateOptionsMenu();
    }

    //Callback for getting new device
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Moves to the UI thread before the adapter is changed.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RLog.d(TAG, device + " > " + device.getName());
                    getLeDeviceListAdapter().addDevice(device);
                    getLeDeviceListAdapter().notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Holds devices whose name contains the profile name, unique by address and sorted; subclasses
     * supply getView.
     */
    protected abstract class LeDeviceListAdapter extends BaseAdapter {
        protected ArrayList<BluetoothDevice> mLeDevices;
        protected LayoutInflater mInflator;

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<BluetoothDevice>();
            mInflator = WittiScanActivity.this.getLayoutInflater();
        }

        /**
         * Rejects null, equal and same-address devices, and never adds a device with a null name.
         * Example, for profile name P: "P-2" then "P-1" sort as P-1, P-2, and equal names order by
         * address string. Callers notify the adapter themselves.
         */
        public synchronized void addDevice(BluetoothDevice device) {
            if (device == null || mLeDevices.contains(device))
                return;
            for (BluetoothDevice ifd : mLeDevices) {
                if (ifd.getAddress().equals(device.getAddress())) {
                    return;
                }
            }
            if (device.getName() != null && device.getName().contains(WittiApplication.getApplication().getProfile().getName())) {
                mLeDevices.add(device);
                // Re-sorted after every insert; the comparator can call getName() safely because
                // only named devices get this far.
                Collections.sort(mLeDevices, new Comparator<BluetoothDevice>() {
                    public int compare(BluetoothDevice device1, BluetoothDevice device2) {
                        if (device1.getName().equals(device2.getName())) {
                            return device1.getAddress().compareTo(device2.getAddress());
                        }
                        return device1.getName().compareTo(device2.getName());
                    }
                });
            }
        }

        /**
         * Removes only the first device with the address and does not notify the adapter.
         */
        public synchronized void removeDevice(String address) {
            for (int i = 0; i < mLeDevices.size(); i++) {
                if (mLeDevices.get(i).getAddress().equals(address)) {
                    mLeDevices.remove(i);
                    break;
                }
            }
        }


        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        /**
         * Unlike addDevice and removeDevice, notifies the adapter itself.
         */
        public synchronized void clear() {
            mLeDevices.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids shift whenever an insert re-sorts the list.
            return i;
        }

    }

    /**
     * Only connection and discovery broadcasts change the list; disconnect, services-discovered
     * and data events are received but do nothing, so a disconnected device stays listed until the
     * next scan clears it.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (WittiBLEManager.ACTION_GATT_CONNECTED.equals(action)) {
                try {
                    for (BluetoothDevice device : WittiBLEManager.getInstance().getConnectedDevices()) {
                        getLeDeviceListAdapter().addDevice(device);
                    }
                    getLeDeviceListAdapter().notifyDataSetChanged();
                } catch (Exception e) {
                    RLog.e(TAG, e.getMessage());
                }
            } else if (WittiBLEManager.ACTION_GATT_DISCONNECTED.equals(action)) {
            } else if (WittiBLEManager.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
            } else if (WittiBLEManager.ACTION_DATA_AVAILABLE.equals(action)) {
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                RLog.d(TAG, device + " > " + device.getName());
                // addDevice drops the device unless its name contains the profile name.
                getLeDeviceListAdapter().addDevice(device);
                getLeDeviceListAdapter().notifyDataSetChanged();
            }
        }
    };

    /**
     * Lists the same actions that mGattUpdateReceiver checks.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WittiBLEManager.ACTION_GATT_CONNECTED);
        intentFilter.addAction(WittiBLEManager.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(WittiBLEManager.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(WittiBLEManager.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        return intentFilter;
    }
}
