/*
 * Base for one Bluetooth action: run carries it out through a BluetoothWriter.
 */
package com.zenlatro.blecmd;

import com.zenlatro.witti.BluetoothWriter;

public abstract class BLECommand {
    public abstract boolean run(BluetoothWriter writer);
}
