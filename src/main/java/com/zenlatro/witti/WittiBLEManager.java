/*
 * Manages Bluetooth LE links to several devices at once through one process-wide instance, keeping
 * a GattWrapper per address inside GattContainer. Each wrapper owns its BluetoothGatt, a callback,
 * a 35 s timeout runnable and a command worker that runs queued commands one at a time, waiting
 * for onCharacteristicWrite after each. Connection events and received data go out as app
 * broadcasts. A daemon thread takes addresses from a queue and reconnects them with pauses, and a
 * screen-on broadcast can trigger one extra attempt. Recent names, recent addresses and per-device
 * notification flags persist in shared preferences, and paths that lock both objects take the
 * manager's lock before the container's.
 */
package com.zenlatro.witti;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.zenlatro.blecmd.BLECommand;
import com.zenlatro.blecmd.SimpleCommand;
import com.zenlatro.blecmd.SyncTimeCommand;
import com.zenlatro.utils.RLog;
import com.zenlatro.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WittiBLEManager {
    private static final String TAG = WittiBLEManager.class.getSimpleName();
    /**
     * Lazily created by getInstance and never cleared afterwards.
     */
    private static WittiBLEManager manager;
    /**
     * These strings are built when the class initializes, so WittiApplication.getApplication() and
     * its profile must already exist the first time this class is touched; each action carries the
     * profile name as a prefix.
     */
    public static final String ACTION_GATT_CONNECTED = WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED =WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_CONNECT_START = WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.ACTION_CONNECT_START";
    public static final String EXTRA_DATA = WittiApplication.getApplication()
            .getProfile().getName() + "com.example.bluetooth.le.EXTRA_DATA";
    /**
     * Compared with the exact string from UUID.toString() in onServicesDiscovered, which is
     * lower-case, so these constants must stay lower-case to match.
     */
    public static final String UUID_FFF3 = "0000fff3-0000-1000-8000-00805f9b34fb";
    public static final String UUID_FFF4= "0000fff4-0000-1000-8000-00805f9b34fb";
    public static final String UUID_FFF5 = "0000fff5-0000-1000-8000-00805f9b34fb";
    /**
     * Same string as BluetoothAdapter.ACTION_STATE_CHANGED.
     */
    public static final String ACTION_BLUETOOTH_CHANGE = "android.bluetooth.adapter.action.STATE_CHANGED";

    /**
     * Values for GattWrapper.mConnectionState; the GATT callback sets them through updateState and
     * closeGatt.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final boolean CAN_SCAN = false;
    /**
     * Passed as autoConnect for group connects, notification-device connects and daemon
     * reconnects; while false, closeGatt also closes and drops the gatt on every disconnect.
     */
    private static final boolean BG_USE_AUTOCONNECT = false;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private GattContainer gattContainer = new GattContainer();

    private BLEConnectionDaemon connectionDaemon;
    /**
     * Index 0 is the device getNotificationGattWrapper returns and connectNotificationDevice
     * connects; only addresses whose stored flag is on are added, and saveLatestDevice,
     * setNotificationOn and tryReconnect reorder it.
     */
    private List<String> notificationDevicesAddress = new LinkedList<String>();
    /**
     * Addresses the daemon re-queues after a disconnect; connect and connectGroup add without
     * checking, so duplicates are possible, and only resetActiveDevices empties it.
     */
    private List<String> activeDeviceAddressList = new ArrayList<String>();

    private volatile boolean isInControl;
    private long lastScreenOnTime;

    private final BroadcastReceiver mAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            RLog.d(TAG, action);
            // Reconnect when the screen turns on, at most once a minute
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // The timestamp is updated on every screen-on, so a reconnect needs a gap of more
                // than a minute since the previous screen-on: on at 0 s reconnects, at 50 s and
                // 100 s it does not, at 200 s it does.
                if (lastScreenOnTime == 0  || System.currentTimeMillis() - lastScreenOnTime > 60 * 1000) {
                    connectionDaemon.doReconnect();
                }
                lastScreenOnTime = System.currentTimeMillis();
            }
        }
    };
    /**
     * Created with no Looper argument, so it posts to the looper of the thread that first calls
     * getInstance; that thread must have a Looper, and the connect timeout and the 2 s retry both
     * run there.
     */
    private Handler mHandler;

    /**
     * Order matters: the daemon and notification list exist before the daemon thread starts, and
     * the receiver is registered last because its onReceive uses connectionDaemon. A missing
     * BluetoothManager or adapter throws RuntimeException.
     */
    private WittiBLEManager() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) WittiApplication.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            RLog.e(TAG, "Unable to initialize BluetoothManager.");
            throw new RuntimeException("Unable to initialize BluetoothManager.");
        }
        // This local shadows the field of the same name; the field is assigned only after both
        // checks pass.
        final BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            RLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
            throw new RuntimeException("Unable to obtain a BluetoothAdapter.");
        }
        this.mBluetoothManager = bluetoothManager;
        this.mBluetoothAdapter = mBluetoothAdapter;
        this.connectionDaemon = new BLEConnectionDaemon();
        mHandler = new Handler();
        initNotificationDevicesAddress();
        Thread th = new Thread(connectionDaemon);
        th.setDaemon(true);
        th.start();

        // register ACTION_SCREEN_ON for reconnection
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        WittiApplication.getApplication().registerReceiver(mAppReceiver, intentFilter);
    }

    /**
     * If the constructor throws, manager stays null, so the next call tries to build it again.
     */
    public static synchronized WittiBLEManager getInstance() throws Exception {
        if (manager == null) {
            manager = new WittiBLEManager();
        }
        return manager;
    }

    public synchronized BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Null when no address has notifications on or when no wrapper is kept for the first one.
     */
    public synchronized GattWrapper getNotificationGattWrapper() {
        if (notificationDevicesAddress.size() > 0) {
            String deviceAddress = notificationDevicesAddress.get(0);
            return gattContainer.getGattWrapper(deviceAddress);
        }
        return null;
    }

    public synchronized void setUserControlState(boolean isOnControl) {
        this.isInControl = isOnControl;
    }

    public synchronized boolean isInUserControl() {
        return isInControl;
    }

    /**
     * Only forgets the addresses; open connections stay, but their later disconnects are no longer
     * re-queued unless the address is the first notification device.
     */
    public synchronized void resetActiveDevices() {
        activeDeviceAddressList.clear();
    }

    /**
     * All addresses are recorded as active before connecting, and a failed connect for one address
     * is dropped silently while it stays in the active list.
     */
    public synchronized void connectGroup(List<String> addressList) {
        activeDeviceAddressList.addAll(addressList);
        for (String address : addressList) {
            gattContainer.connectGatt(address, BG_USE_AUTOCONNECT);
        }
    }

    /**
     * The address is recorded as active even when the connect fails; true also means a connection
     * was already up or in progress for it.
     */
    public synchronized boolean connect(String address, boolean autoConnect) {
        if (Utils.isEmptyString(address)) {
            return false;
        }
        activeDeviceAddressList.add(address);
        return gattContainer.connectGatt(address, autoConnect) != null;
    }

    public synchronized void connectNotificationDevice() {
        // connect notification
        if (notificationDevicesAddress.size() > 0) {
            gattContainer.connectGatt(notificationDevicesAddress.get(0), BG_USE_AUTOCONNECT);
        }
    }

    /**
     * Closes every wrapper and empties the container; the active and notification lists are kept
     * and the daemon thread keeps running, so queued addresses can still reconnect.
     */
    public synchronized void close() {
        gattContainer.closeAllGatt();
    }

    /**
     * Null until service discovery has found an FFF3 characteristic on that device, or when no
     * wrapper exists.
     */
    public synchronized BluetoothGattCharacteristic getF3UUID(String deviceAddress) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(deviceAddress);
        if (gattWrapper != null) {
            return gattWrapper.mF3UUID;
        }
        return null;
    }

    public synchronized BluetoothGattCharacteristic getF4UUID(String deviceAddress) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(deviceAddress);
        if (gattWrapper != null) {
            return gattWrapper.mF4UUID;
        }
        return null;
    }

    public synchronized BluetoothGattCharacteristic getF5UUID(String deviceAddress) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(deviceAddress);
        if (gattWrapper != null) {
            return gattWrapper.mF5UUID;
        }
        return null;
    }

    public synchronized List<BluetoothDevice> getConnectedDevices() {
        return gattContainer.getConnectedDevices();
    }

    /**
     * True if any kept wrapper is not connected or its device has an empty name; false when the
     * container is empty.
     */
    public synchronized boolean hasNoNameDevices() {
        return gattContainer.hasNoNameDevices();
    }

    /**
     * Not synchronized on the manager; the container's own lock covers the lookup.
     */
    public void clearCommands(String address) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(address);
        if (gattWrapper != null) {
            gattWrapper.clearCommands();
        }
    }

    /**
     * Queued on the wrapper's worker thread; dropped with no error when the address has no wrapper
     * or its command manager is not yet created.
     */
    public void sendBLECommand(String address, BLECommand cmd) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(address);
        if (gattWrapper != null) {
            gattWrapper.sendBLECommand(cmd);
        }
    }

    /**
     * Runs on the caller's thread, outside the queue, and blocks until the command's run returns
     * true.
     */
    public void sendDirectBLECommand(String address, BLECommand cmd) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(address);
        if (gattWrapper != null) {
            gattWrapper.sendDirectBLECommand(cmd);
        }
    }

    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    private void setCharacteristicNotification(
            BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Both guards return silently, and the result of gatt.setCharacteristicNotification is not
        // checked.
        if (mBluetoothAdapter == null) {
            RLog.d(TAG, "BluetoothAdapter not initialized");
            return;
        }
        if (gatt == null) {
            RLog.d(TAG, "BluetoothGatt not initialized");
            return;
        }
        gatt.setCharacteristicNotification(characteristic, enabled);

    }

    /**
     * versionNum is reset to 0 on every connect and set by a three-byte notification {0x03, 36,
     * n}; with n = 5 this returns true. As a signed byte, n from 0x80 to 0xFF reads negative and
     * gives false.
     */
    public synchronized boolean isNewDotti(String address) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(address);
        return gattWrapper != null && gattWrapper.versionNum > 0;
    }

    /**
     * Same rule and result as isNewDotti for the same address.
     */
    public synchronized boolean isNewNotti(String address) {
        return isNewDotti(address);
    }

    /**
     * Reached from the GATT callback after discovery and from GattWrapper.connect when the link is
     * already up, so the two startup commands are queued again in that case. If a UUID appears
     * more than once, the last characteristic seen is kept.
     */
    private void onServicesDiscovered(BluetoothGatt gatt) {
        GattWrapper gattWrapper = gattContainer.getGattWrapper(gatt.getDevice().getAddress());
        if (gattWrapper == null) return; // already closed
        List<BluetoothGattService> gattServices = gatt.getServices();
        for (BluetoothGattService gattService : gattServices) {
            RLog.d(TAG, "service uuid: " + gattService.getUuid());
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().toString().equals(UUID_FFF3)) {
                    gattWrapper.mF3UUID = gattCharacteristic;
                    setCharacteristicNotification(gatt, gattWrapper.mF3UUID, true);
                } else if (gattCharacteristic.getUuid().toString().equals(UUID_FFF4)) {
                    gattWrapper.mF4UUID = gattCharacteristic;
                    setCharacteristicNotification(gatt, gattWrapper.mF4UUID, true);
                } else if (gattCharacteristic.getUuid().toString().equals(UUID_FFF5)) {
                    gattWrapper.mF5UUID = gattCharacteristic;
                }
            }
        }
        // The queue is FIFO, so these two run first, in this order; without an FFF3 characteristic
        // both are built with null.
        gattWrapper.sendBLECommand(new SimpleCommand(gattWrapper.mF3UUID, new byte[]{0x2, 35}));
        gattWrapper.sendBLECommand(new SyncTimeCommand(gattWrapper.mF3UUID));
        // Sent after queueing, so commands a listener queues on this broadcast run behind the two
        // above.
        broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gattWrapper.getDeviceAddress());
    }

    /**
     * Receivers find the device under the extra key "address".
     */
    private void broadcastUpdate(final String action, String deviceAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra("address", deviceAddress);
        WittiApplication.getApplication().sendBroadcast(intent);
    }

    /**
     * Carries no address extra, so receivers cannot tell which device the data came from.
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);

        // Writes the data as text followed by its HEX form.
        final byte[] data = characteristic.getValue();
        // Empty or null data sends the intent with no EXTRA_DATA; otherwise the extra is the bytes
        // decoded as text, a newline, then two-digit hex per byte with a trailing space, e.g.
        // {0x03, 0x24, 0x05} gives "03 24 05 ".
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X ", byteChar));
            intent.putExtra(EXTRA_DATA, (new String(data)) + "\n" + stringBuilder.toString());
        }
        WittiApplication.getApplication().sendBroadcast(intent);
    }

    /**
     * Keeps most-recent-first comma-separated lists in preferences: stored "B,A" and saving A
     * gives [B] after remove, then "A,B". Reached from GattWrapper.connect, whose callers in this
     * file already hold the manager lock before the container's, so this re-enters that lock
     * rather than reversing the order.
     */
    private synchronized void saveLatestDevice(String dName, String dAddress) {
        if (!Utils.isEmptyString(dName)) {
            String deviceNameString;
            String deviceNames = Utils.getSPValue(WittiApplication.getApplication(), TAG,
                    "LATEST_DEVICE_NAME");
            if (Utils.isEmptyString(deviceNames)) {
                deviceNameString = dName;
            } else {
                List<String> deviceNameList = Utils.arrayToList(deviceNames.split(","));
                deviceNameList.remove(dName);
                deviceNameList.add(0, dName);
                deviceNameString = Utils.join(deviceNameList, ",");
            }
            Utils.saveSPValue(WittiApplication.getApplication(), TAG, "LATEST_DEVICE_NAME",
                    deviceNameString);
        }

        if (!Utils.isEmptyString(dAddress)) {
            String deviceAddressString;
            String deviceAddresses = Utils.getSPValue(WittiApplication.getApplication(), TAG,
                    "LATEST_DEVICE_ADDRESS");
            if (Utils.isEmptyString(deviceAddresses)) {
                deviceAddressString = dAddress;
            } else {
                List<String> deviceAddressList = Utils.arrayToList(deviceAddresses.split(","));
                deviceAddressList.remove(dAddress);
                deviceAddressList.add(0, dAddress);
                deviceAddressString = Utils.join(deviceAddressList, ",");
            }
            Utils.saveSPValue(WittiApplication.getApplication(), TAG, "LATEST_DEVICE_ADDRESS",
                    deviceAddressString);
            // A reconnected device with notifications on becomes the front notification device.
            if (isNotificationOn(dAddress)) {
                if (notificationDevicesAddress.contains(dAddress)) {
                    notificationDevicesAddress.remove(dAddress);
                }
                notificationDevicesAddress.add(0, dAddress);
            }
        }
    }

    /**
     * Called from the constructor before the daemon thread starts, so it runs without the lock; it
     * keeps the stored recent-address order, filtered to flagged devices.
     */
    private void initNotificationDevicesAddress() {
        notificationDevicesAddress.clear();
        String deviceAddresses = Utils.getSPValue(WittiApplication.getApplication(), TAG,
                "LATEST_DEVICE_ADDRESS");
        if (!Utils.isEmptyString(deviceAddresses)) {
            for (String deviceAddress : deviceAddresses.split(",")) {
                if (isNotificationOn(deviceAddress)) {
                    notificationDevicesAddress.add(deviceAddress);
                }
            }
        }
    }

    /**
     * The flag persists as "1" or "0" under "NOTIFICATION_" plus the address. Turning off the
     * front device hands the role to the next one and connects it: [A,B] with A off becomes [B]
     * and B is connected; the device turned off is not disconnected here.
     */
    public synchronized void setNotificationOn(String device, boolean isNotificationOn) {
        Utils.saveSPValue(WittiApplication.getApplication(), TAG,
                "NOTIFICATION_" + device, isNotificationOn ? "1" : "0");
        if (isNotificationOn) {
            if (notificationDevicesAddress.contains(device)) {
                notificationDevicesAddress.remove(device);
            }
            notificationDevicesAddress.add(0, device);
        } else {
            if (notificationDevicesAddress.size() > 0) {
                String activeDeivce = notificationDevicesAddress.get(0);
                notificationDevicesAddress.remove(device);
                if (activeDeivce.equals(device)) {
                    connectNotificationDevice();
                }
            }
        }
    }

    /**
     * A missing preference counts as off; only the exact string "1" is on.
     */
    public boolean isNotificationOn(String device) {
        return "1".equals(Utils.getSPValue(WittiApplication.getApplication(), TAG,
                "NOTIFICATION_" + device));
    }

    /**
     * A new instance is made on each GattWrapper.connect and runs commands for that wrapper on its
     * own daemon thread.
     */
    class WitiBLECommandManager {
        private final String TAG = WitiBLECommandManager.class.getSimpleName();
        /**
         * Milliseconds for each wait on a write response, both between retries and after a command
         * succeeds.
         */
        private final int CMD_TIMEOUT = 3000;
        private BlockingQueue<BLECommand> cmdQueue = new LinkedBlockingQueue<BLECommand>();
        /**
         * Capacity one: holds at most the latest write status, and a stale one is cleared before
         * each command.
         */
        private BlockingQueue<Object> cmdRespQueue = new ArrayBlockingQueue<Object>(1);
        private boolean isRunning = true;
        private GattWrapper gattWrapper;
        private final Thread runThread;

        public WitiBLECommandManager(GattWrapper gattWrapper) {
            this.gattWrapper = gattWrapper;
            runThread = new Thread() {
                public void run() {
                    // isRunning is checked before each take(). stop() also interrupts the worker,
                    // which ends a take() or a wait for a write response.
                    while (isRunning) {
                        try {
                            // For each command, a false from run means wait up to CMD_TIMEOUT for
                            // a write response and try again; once it returns true, the worker
                            // waits once more before the next command. Example: false, false, true
                            // gives up to three 3 s waits, 9 s in all.
                            BLECommand bleCommand = cmdQueue.take();
                            RLog.d(TAG, "run BLE Command:" + bleCommand);
                            try {
                                cmdRespQueue.clear();
                                while (!bleCommand.run(WitiBLECommandManager.this.gattWrapper)) {
                                    // The status value is never examined; any write response,
                                    // success or failure, ends the wait early.
                                    cmdRespQueue.poll(CMD_TIMEOUT, TimeUnit.MILLISECONDS);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            cmdRespQueue.poll(CMD_TIMEOUT, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            runThread.setDaemon(true);
            runThread.start();
        }

        /**
         * Calls run repeatedly with no pause and no response wait, and can overlap with the worker
         * thread using the same wrapper.
         */
        public void execDirectCommand(BLECommand bleCommand) {
            while (!bleCommand.run(gattWrapper)) ;
        }

        public void execCommand(BLECommand bleCommand) {
            try {
                cmdQueue.put(bleCommand);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Called from onCharacteristicWrite; if a status is already pending it waits at most 10 ms
         * and then drops the new one.
         */
        public void setCmdResponse(int status) {
            try {
                cmdRespQueue.offer(status, 10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * The interrupt ends a take() at once; queued commands stay in cmdQueue but are never run
         * once the worker exits.
         */
        public void stop() {
            isRunning = false;
            runThread.interrupt();
        }

        public void clearCommands() {
            cmdQueue.clear();
        }
    }

    /**
     * Every method locks the container itself, and callers in this file that also hold the manager
     * lock take it first.
     */
    private class GattContainer {
        private Map<String, GattWrapper> gatts = new HashMap<String, GattWrapper>();

        public synchronized GattWrapper getGattWrapper(String deviceAddress) {
            return gatts.get(deviceAddress);
        }

        public synchronized boolean isGattInUsed(String deivceAddress) {
            return gatts.containsKey(deivceAddress);
        }

        /**
         * Reuses the kept wrapper for the address when one exists; a failed connect, e.g. with the
         * adapter off, removes and closes the wrapper and returns null.
         */
        public synchronized GattWrapper connectGatt(String deviceAddress, boolean autoConnect) {
            GattWrapper gattWrapper = gatts.get(deviceAddress);
            if (gattWrapper == null) {
                gattWrapper = new GattWrapper(deviceAddress);
            }
            if (gattWrapper.connect(autoConnect)) {
                gatts.put(deviceAddress, gattWrapper);
            } else {
                gatts.remove(deviceAddress);
                gattWrapper.close();
                gattWrapper = null;
            }
            return gattWrapper;
        }

        /**
         * Reconnects the wrapper kept for the address.
         *
         * @param deviceAddress
         * @return false if no wrapper is kept for the address
         */
        public synchronized boolean reconnectGatt(String deviceAddress) {
            GattWrapper gattWrapper = gatts.get(deviceAddress);
            if (gattWrapper != null) {
                gattWrapper.connect(false);
                return true;
            }
            return false;
        }

        /**
         * Closes first, then removes by the wrapper's own address.
         */
        public synchronized void closeGatt(GattWrapper gattwp) {
            if (gattwp != null) {
                gattwp.close();
                gatts.remove(gattwp.getDeviceAddress());
            }
        }

        public synchronized void closeAllGatt() {
            for (GattWrapper gattwp : gatts.values()) {
                gattwp.close();
            }
            gatts.clear();
        }

        /**
         * Goes through isConnected, so a device counts only if both the wrapper state and the
         * system's GATT list say connected.
         */
        public synchronized List<BluetoothDevice> getConnectedDevices() {
            List<BluetoothDevice> connectedDeviceList = new ArrayList<BluetoothDevice>();
            for (GattWrapper gattwp : gatts.values()) {
                if (gattwp.isConnected()) {
                    connectedDeviceList.add(gattwp.device);
                }
            }
            return connectedDeviceList;
        }

        public synchronized boolean hasNoNameDevices() {
            for (GattWrapper gattwp : gatts.values()) {
                if (!gattwp.isConnected() || Utils.isEmptyString(gattwp.device.getName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Holds everything for one address; its synchronized methods lock the wrapper, separate from
     * the manager and container locks.
     */
    private class GattWrapper implements BluetoothWriter {
        private String mBluetoothDeviceAddress;              //设备连接地址
        private int mConnectionState = STATE_DISCONNECTED;  //连接状态
        private boolean autoConnect = BG_USE_AUTOCONNECT;   //是否设置后台自动重连
        private BluetoothDevice device;                     //蓝牙设备
        private BluetoothGatt mBluetoothGatt;               //Gatt实例，用于服务搜索
        private MyBluetoothGattCallback mGattCallback;      //Gatt操作回调
        private BluetoothGattCharacteristic mF3UUID;        //数据交互通道F3
        private BluetoothGattCharacteristic mF4UUID;
        private BluetoothGattCharacteristic mF5UUID;
        /**
         * Signed byte, reset in connect and written by onCharacteristicChanged.
         */
        private byte versionNum;
        private WitiBLECommandManager bleCommandManager;
        private TimeoutProcess timeoutProcess;              // 连接超时处理进程

        public GattWrapper(String deviceAddress) {
            mBluetoothDeviceAddress = deviceAddress;
        }

        /**
         * Connects to the GATT server hosted on the Bluetooth LE device.
         *
         * @return Return true if the connection is initiated successfully. The connection result
         * is reported asynchronously through the
         * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
         * callback.
         */
        public synchronized boolean connect(boolean autoConnect) {
            RLog.d(TAG, "connecting to:" + mBluetoothDeviceAddress);
            if (!mBluetoothAdapter.isEnabled()) {
                return false;
            }
            // Previously connected device.  Try to reconnect.
            if (mBluetoothDeviceAddress != null && mBluetoothGatt != null) {
                RLog.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (isConnected()) {
                    mConnectionState = STATE_CONNECTED;
                    onServicesDiscovered(mBluetoothGatt);
                    return true;
                }
            }
            if (isConnecting()) {
                RLog.d(TAG, "Device is connecting, just return.");
                return true;
            }
            // With isClosing false, the gatt and callback survive only if the previous autoConnect
            // was true, which is what allows the plain gatt.connect() reuse below.
            close(false);
            device = mBluetoothAdapter.getRemoteDevice(mBluetoothDeviceAddress);
            if (device == null) {
                RLog.e(TAG, "Device not found.  Unable to connect.");
                return false;
            }
            discardTimeoutProcess();
            timeoutProcess = new TimeoutProcess(GattWrapper.this); // 35秒以后进行超时处理
            mHandler.postDelayed(timeoutProcess, 35000);
            // Reuse needs both the requested and the previous autoConnect to be true; any other
            // case makes a new callback, and callbacks from the replaced one then fail the
            // identity check in closeGatt.
            if (mBluetoothGatt != null && autoConnect && this.autoConnect) {
                mBluetoothGatt.connect();
            } else {
                mGattCallback = new MyBluetoothGattCallback(GattWrapper.this);
                mBluetoothGatt = device.connectGatt(WittiApplication.getApplication(), autoConnect,
                        mGattCallback);
            }
            RLog.d(TAG, "Trying to create a new connection. -- " + device.getName());
            this.autoConnect = autoConnect;
            mConnectionState = STATE_CONNECTING;
            // Cleared so isNewDotti reads false until the device reports a version on this
            // connection.
            versionNum = 0;
            bleCommandManager = new WitiBLECommandManager(GattWrapper.this);
            saveLatestDevice(device.getName(), device.getAddress());
            return true;
        }

        /**
         * Calls the hidden refresh method by reflection and returns false on any exception or
         * missing method.
         */
        private boolean refreshDeviceCache(BluetoothGatt gatt) {
            try {
                Method method = gatt.getClass().getMethod("refresh");
                if (method != null) {
                    return ((Boolean) method.invoke(gatt)).booleanValue();
                }
            } catch (Exception e) {
                RLog.e(TAG, "An exception occured while refreshing device");
            }
            return false;
        }

        /**
         * The runnable stays posted on the handler; marking it discarded makes it do nothing when
         * it fires.
         */
        public synchronized void discardTimeoutProcess() {
            if (timeoutProcess != null) {
                timeoutProcess.discard();
                timeoutProcess = null;
            }
        }

        /**
         * After using a given BLE device, the app must call this method to ensure resources are
         * released properly.
         */
        public synchronized void close() {
            close(true);
        }

        /**
         * isClosing true always releases the gatt; false keeps it when autoConnect is set.
         */
        public synchronized void close(boolean isClosing) {
            closeGatt(mGattCallback, isClosing);
            if (bleCommandManager != null) {
                bleCommandManager.stop();
                bleCommandManager = null;
            }
        }

        /**
         * Acts only for the wrapper's current callback and returns whether it did, so each stale
         * callback neither closes the new gatt nor queues a reconnect. close passes mGattCallback
         * itself, so it always passes the check.
         */
        private synchronized boolean closeGatt(MyBluetoothGattCallback gattCallback, boolean isClosing) {
            if (gattCallback == mGattCallback) { // only the current callback may close the gatt
                mConnectionState = STATE_DISCONNECTED;
                if (mBluetoothGatt != null) {
                    /**
                     * BluetoothGatt#disconnect(). Cancels an ongoing connection attempt or
                     * disconnects an established connection. The disconnection result is reported
                     * asynchronously through the
                     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
                     * callback.
                     */
                    mBluetoothGatt.disconnect();
                    if (isClosing || !autoConnect) {
                        /**
                         * BluetoothGatt.close() After disconnection, release all resources by
                         * calling BluetoothGatt#close()
                         */
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        mGattCallback = null;
                    }
                }
                return true;
            }
            return false;
        }

        public synchronized void updateState(int newState) {
            mConnectionState = newState;
        }

        public synchronized boolean isConnecting() {
            return mConnectionState == STATE_CONNECTING;
        }

        /**
         * Needs both this wrapper's state and the system's list of GATT-connected devices to
         * agree, so a link the system has dropped reads as disconnected before any callback
         * arrives.
         */
        public synchronized boolean isConnected() {
            if (mConnectionState != STATE_CONNECTED) {
                return false;
            }
            List<BluetoothDevice> connectedDevices = mBluetoothManager
                    .getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice bd : connectedDevices) {
                if (bd.getAddress().equals(mBluetoothDeviceAddress)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Clear the BLE command list.
         */
        public synchronized void clearCommands() {
            if (bleCommandManager != null) {
                bleCommandManager.clearCommands();
            }
        }

        /**
         * 写字符特征
         *
         * @param characteristic
         * @param hexData
         */
        @Override
        public void writeCharacteristic(BluetoothGattCharacteristic characteristic,
                                        String hexData) {
            if (mBluetoothAdapter == null) {
                RLog.d(TAG, "BluetoothAdapter not initialized");
                return;
            }
            if (mBluetoothGatt == null) {
                RLog.d(TAG, "BluetoothGatt not initialized");
                return;
            }
            mBluetoothGatt.writeCharacteristic(characteristic);
        }

        @Override
        public void sendBLECommand(BLECommand cmd) {
            // Read once into a local because close can set the field to null from another thread
            // between the check and the call.
            WitiBLECommandManager commandManager = bleCommandManager;
            if (commandManager != null) {
                commandManager.execCommand(cmd);
            }
        }

        public void sendDirectBLECommand(BLECommand cmd) {
            WitiBLECommandManager commandManager = bleCommandManager;
            if (commandManager != null) {
                commandManager.execDirectCommand(cmd);
            }
        }

        @Override
        public String getDeviceAddress() {
            return mBluetoothDeviceAddress;
        }

        @Override
        public BluetoothGattCharacteristic getF3UUID() {
            return mF3UUID;
        }

        /**
         * Posted with a 35 s delay by connect; it is discarded by discoverServices results and by
         * successful state changes, but not on the failure branch of onConnectionStateChange.
         */
        private class TimeoutProcess implements Runnable {
            private GattWrapper gattWrapper;
            private boolean isDiscarded;

            TimeoutProcess(GattWrapper wrapper) {
                gattWrapper = wrapper;
            }

            public void discard() {
                RLog.d(TAG, "Discard TimeoutProcess");
                isDiscarded = true;
            }

            @Override
            public void run() {
                // On firing while not connected: closes the wrapper, broadcasts a disconnect and
                // asks the daemon to queue a reconnect.
                if (!isDiscarded && !gattWrapper.isConnected()) {
                    final String intentAction = ACTION_GATT_DISCONNECTED;
                    RLog.i(TAG, "Timeout -- Disconnected from GATT server.");
                    gattWrapper.close();
                    broadcastUpdate(intentAction, gattWrapper.getDeviceAddress());
                    connectionDaemon.tryReconnect(GattWrapper.this.getDeviceAddress());
                }
            }
        }
    }

    /**
     * Runs on one daemon thread started by the manager's constructor; the queue may hold the same
     * address more than once.
     */
    private class BLEConnectionDaemon implements Runnable {

        private BlockingQueue<String> addressQueue = new LinkedBlockingQueue<String>();
        /**
         * Counts attempts, not successes: attempts one to three sleep one minute, the fourth
         * resets the count and sleeps fifteen minutes.
         */
        volatile int tryTimes = 0;

        public void tryReconnect(String address) {
            // The lists belong to the manager, so its lock guards them here too.
            synchronized (WittiBLEManager.this) {
                // put to queue and try reconnect
                try {
                    if (Utils.isEmptyString(address)) {
                        return;
                    }
                    boolean reconnectFirst = false;
                    // Active addresses are always queued, and reconnectFirst records that so the
                    // lone notification device below is not queued twice.
                    if (activeDeviceAddressList.contains(address)) {
                        reconnectFirst = true;
                        RLog.d(TAG, "pending reconnect device :" + address);
                        addressQueue.put(address);
                    }
                    if (notificationDevicesAddress.size() > 0) {
                        String deviceAddress = notificationDevicesAddress.get(0);
                        if (deviceAddress.equals(address)) {
                            // mark notification device is the last
                            if (notificationDevicesAddress.size() > 1) {
                                notificationDevicesAddress.remove(0);
                                String nd = notificationDevicesAddress.get(0);
                                notificationDevicesAddress.add(address);
                                RLog.d(TAG, "pending reconnect device :" + nd);
                                addressQueue.put(nd);
                            } else if (!reconnectFirst) {
                                RLog.d(TAG, "pending reconnect device :" + address);
                                addressQueue.put(address);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * For screen on reconnection
         */
        public void doReconnect() {
            String poll = addressQueue.poll();
            if (!Utils.isEmptyString(poll)) {
                // Takes the manager's lock before the container's, as every other path does.
                synchronized (WittiBLEManager.this) {
                    if (!gattContainer.reconnectGatt(poll)) {
                        gattContainer.connectGatt(poll, BG_USE_AUTOCONNECT);
                    }
                }
            }
        }

        @Override
        public void run() {
            while (true) {
                try {
                    String address = addressQueue.take();
                    RLog.d(TAG, "try reconnect device :" + address);
                    // With the adapter off the address goes back to the tail, and the attempt
                    // still counts toward tryTimes and the sleep.
                    if (!mBluetoothAdapter.isEnabled()) {
                        addressQueue.put(address);
                    } else {
                        // The manager's lock first, then the container's (see doReconnect).
                        synchronized (WittiBLEManager.this) {
                            if (!gattContainer.reconnectGatt(address)) {
                                gattContainer.connectGatt(address, BG_USE_AUTOCONNECT);
                            }
                        }
                    }
                    tryTimes++;
                    if (tryTimes > 3) {
                        tryTimes = 0;
                        Thread.sleep(15 * 60 * 1000); // 15 minutes sleep
                    } else {
                        Thread.sleep(60 * 1000); // 1 minute sleep
                    }
                } catch (Throwable th) {
                    RLog.e(TAG, th.getMessage());
                }
            }
        }
    }

    /**
     * One instance per new gatt, bound to the wrapper that created it.
     */
    private class MyBluetoothGattCallback extends BluetoothGattCallback {
        private GattWrapper gattWrapper;

        public MyBluetoothGattCallback(GattWrapper wrapper) {
            gattWrapper = wrapper;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            RLog.d(TAG, "onConnectionStateChange received: " + status);
            String intentAction;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gattWrapper.discardTimeoutProcess();
                // The check is by address, not wrapper identity: it only requires the container to
                // still hold some wrapper for this device.
                if (!gattContainer.isGattInUsed(gattWrapper.getDeviceAddress())
                        || !gattWrapper.getDeviceAddress().equals(gatt.getDevice().getAddress())) {
                    return; // gatt not in use or for another device
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    intentAction = ACTION_GATT_CONNECTED;
                    gattWrapper.updateState(STATE_CONNECTED);
                    broadcastUpdate(intentAction, gattWrapper.getDeviceAddress()); // connected event
                    RLog.i(TAG, "Connected to GATT server.");
                    // Attempts to discover services after successful connection.
                    RLog.i(TAG, "Attempting to start service discovery:"
                            + gattWrapper.mBluetoothGatt.discoverServices());
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // still connected
                    if (gattWrapper.isConnected()) return;
                    // Only reached when isConnected is false; closeGatt with true releases the
                    // gatt even when autoConnect is set.
                    intentAction = ACTION_GATT_DISCONNECTED;
                    RLog.i(TAG, "Disconnected from GATT server.");
                    broadcastUpdate(intentAction, gattWrapper.getDeviceAddress());
                    if (gattWrapper.closeGatt(this, true)) {
                        connectionDaemon.tryReconnect(gatt.getDevice().getAddress());
                    }
                }
            } else {
                // Connection failed: close and retry after 2 seconds unless connecting again
                if (gattWrapper.closeGatt(this, true)) {
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (!gattWrapper.isConnecting() && !gattWrapper.isConnected()) {
                                connectionDaemon.tryReconnect(gatt.getDevice().getAddress());
                            }
                        }
                    }, 2000);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            gattWrapper.discardTimeoutProcess();
            RLog.i(TAG, "onServicesDiscovered received: " + status);
            // A failed discovery is treated like a dropped link: close the current gatt, then
            // queue a reconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                WittiBLEManager.this.onServicesDiscovered(gatt);
            } else {
                RLog.i(TAG, "Failed to discover services: " + status);
                if (gattWrapper.closeGatt(this, true)) {
                    connectionDaemon.tryReconnect(gatt.getDevice().getAddress());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {
            RLog.d(TAG, "onCharacteristicWrite: " + status);
            // Ends the worker's wait for this write; responses for an address no longer held in
            // the container are dropped.
            if (gattContainer.isGattInUsed(gattWrapper.getDeviceAddress())
                    && gattWrapper.getDeviceAddress().equals(gatt.getDevice().getAddress())) {
                WitiBLECommandManager commandManager = gattWrapper.bleCommandManager;
                if (commandManager != null) {
                    commandManager.setCmdResponse(status);
                }
            } else {
                return; // gatt not in use or for another device
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            // Unlike the other data path, no address check is done before broadcasting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (gattContainer.isGattInUsed(gattWrapper.getDeviceAddress())
                    && gattWrapper.getDeviceAddress().equals(gatt.getDevice().getAddress())) {
                byte[] data = characteristic.getValue();
                // Example: {0x03, 36, 7} sets versionNum to 7; every notification is broadcast
                // whether or not it matched.
                if (data != null && data.length == 3 && data[0] == 0x03 && data[1] == 36) {
                    gattWrapper.versionNum = data[2];
                }
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            } else {
                return; // gatt not in use or for another device
            }
        }
    }

    /**
     * Receives scan results and discards them all.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int i, byte[] bytes) {
        }
    };
}
