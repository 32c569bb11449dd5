/*
 * Run sets a fixed byte array on a GATT characteristic, passes it to the BluetoothWriter, then
 * runs an optional callback. It returns true in every case, even when the characteristic is null
 * and nothing is written. toString shows the bytes in hex for logging.
 */
package com.zenlatro.blecmd;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zenlatro.utils.Utils;
import com.zenlatro.witti.BluetoothWriter;

/**
 * Writes a byte[] to a characteristic.
 */
public class SimpleCommand extends BLECommand {

    private BluetoothGattCharacteristic charac;
    private byte[] data;
    private Runnable callback;

    public SimpleCommand(BluetoothGattCharacteristic charac, byte[] data) {
        this(charac, data, null);
    }

    public SimpleCommand(BluetoothGattCharacteristic charac, byte[] data, Runnable callback) {
        this.charac = charac;
        this.data = data;
        this.callback = callback;
    }

    @Override
    public boolean run(BluetoothWriter writer) {
        if (charac != null) {
            charac.setValue(data);
            writer.writeCharacteristic(charac, "SimpleCommand");
        }
        // The callback runs even when charac is null and no write happened.
        if (callback != null) {
            callback.run();
        }
        return true;
    }

    @Override
    public String toString() {
        // With null data, only the class name is shown, so bytesToHexString is never given null.
        if (data == null) {
            return getClass().getName();
        }
        return getClass().getName() + ":" + Utils.bytesToHexString(data);
    }
}
