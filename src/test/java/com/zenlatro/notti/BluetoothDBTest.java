/*
 * Checks BluetoothDB on a Robolectric database: adding, renaming, listing and removing lamp
 * addresses, and opening a version 1 file made by hand.
 */
package com.zenlatro.notti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import com.zenlatro.database.BluetoothDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDBTest {

    @Test
    public void storesRenamesListsAndRemovesLampAddresses() {
        BluetoothDB db = new BluetoothDB(LampHarness.app());
        // An empty table lists as null, not an empty array.
        assertNull(db.getConnectList());
        db.addMAC("AA:00", "Notti-1");
        db.addMAC("BB:00", "Notti-2");
        db.insertOrUpdate("AA:00", "Kitchen-Notti");
        // insertOrUpdate renames a stored address and adds one not yet stored.
        db.insertOrUpdate("CC:00", "Desk-Notti");
        assertEquals("Kitchen-Notti", db.getName("AA:00"));
        assertEquals("a lamp not yet stored is added", "Desk-Notti", db.getName("CC:00"));
        // Addresses list in the order they were stored.
        assertArrayEquals(new String[]{"AA:00", "BB:00", "CC:00"}, db.getConnectList());
        db.removeMAC("AA:00");
        assertArrayEquals(new String[]{"BB:00", "CC:00"}, db.getConnectList());
        db.clearmac();
        assertNull(db.getConnectList());
    }

    @Test
    public void upgradeFromVersionOneAddsTheNameColumnAndKeepsTheLamps() {
        // Builds the version 1 file by hand: the bluetooth table has no name column.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(LampHarness.app().getDatabasePath("notti"), null);
        old.execSQL("CREATE TABLE bluetooth (id INTEGER PRIMARY KEY AUTOINCREMENT, mac STRING)");
        old.execSQL("INSERT INTO bluetooth (mac) VALUES ('AA:00')");
        old.setVersion(1);
        old.close();

        // Opening through BluetoothDB must keep the stored lamp across the upgrade.
        BluetoothDB db = new BluetoothDB(LampHarness.app());
        assertArrayEquals(new String[]{"AA:00"}, db.getConnectList());
        // Naming works only if opening added the name column.
        db.insertOrUpdate("AA:00", "Notti-1");
        assertEquals("Notti-1", db.getName("AA:00"));
    }
}
