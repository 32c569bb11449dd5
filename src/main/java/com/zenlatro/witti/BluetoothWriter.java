/*
 * Lets command code talk to one lamp without holding the connection: raw hex writes to a
 * characteristic, whole BLECommand sends, the lamp's address and its F3UUID characteristic.
 */
package com.zenlatro.witti;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zenlatro.blecmd.BLECommand;

/**
 * One lamp's GATT connection as the commands see it.
 */
public interface BluetoothWriter {
    void writeCharacteristic(BluetoothGattCharacteristic characteristic, String hexData);

    void sendBLECommand(BLECommand cmd);

    String getDeviceAddress();

    BluetoothGattCharacteristic getF3UUID();
}
