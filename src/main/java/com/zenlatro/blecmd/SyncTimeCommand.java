/*
 * Sends the phone's current local time to the device as five bytes: 6, a second byte, then hour,
 * minute and second. The second byte is 2 when the application profile is named Notti, in any
 * letter case, and 9 otherwise. With a null characteristic nothing is sent, and run returns true
 * either way.
 */
package com.zenlatro.blecmd;

import android.bluetooth.BluetoothGattCharacteristic;

import com.zenlatro.witti.BluetoothWriter;
import com.zenlatro.witti.WittiApplication;

import java.util.Calendar;

public class SyncTimeCommand extends BLECommand {

    private BluetoothGattCharacteristic charac;

    public SyncTimeCommand(BluetoothGattCharacteristic charac) {
        this.charac = charac;
    }

    @Override
    public boolean run(BluetoothWriter writer) {
        if (charac != null) {



            Calendar nowCalendar = Calendar.getInstance();
            // Hour 0 to 23 and minute and second 0 to 59 all fit in a byte without loss.
            byte hours = (byte) nowCalendar.get(Calendar.HOUR_OF_DAY);
            byte minutes = (byte) nowCalendar.get(Calendar.MINUTE);
            byte seconds = (byte) nowCalendar.get(Calendar.SECOND);
            if ("Notti".equalsIgnoreCase(WittiApplication.getApplication().getProfile().getName())) {
                // Example: at 14:05:30 with the Notti profile, the bytes are {6, 2, 14, 5, 30}.
                byte data[] = new byte[]{6, 2, hours, minutes, seconds};
                charac.setValue(data);
            } else {
                byte data[] = new byte[]{6, 9, hours, minutes, seconds};
                charac.setValue(data);
            }
            writer.writeCharacteristic(charac,"SyncTimeCommand");
        }
        return true;
    }
}
