/*
 * Stores known Bluetooth devices by MAC address and name in one SQLite table through NowtoSQLite.
 * The database name and version come from the application profile. createTable and upgradeTable
 * return the SQL for building and upgrading the table, and version 2 adds the device_name column.
 * insertOrUpdate, getName, getConnectList, removeMAC and clearmac work on rows directly, and
 * several of these readers close the database they opened.
 */
package com.zenlatro.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenlatro.utils.RLog;
import com.zenlatro.witti.WittiApplication;

import nowto.lib.base.NowtoSQLite;

public class BluetoothDB extends NowtoSQLite {
    private static final String TABLE_NAME = "bluetooth";

    private static final String ID = "id";

    private static final String MAC = "mac";

    private static final String DEVICE_NAME = "device_name";

    public BluetoothDB(Context context) {
        super(context, WittiApplication.getApplication().getProfile().getDBName(), WittiApplication.getApplication().getProfile().getDBVersion(), TABLE_NAME);
        RLog.d("TAG", String.format("BluetoothDBT: name: %s ver: %d", WittiApplication.getApplication().getProfile().getDBName(), WittiApplication.getApplication().getProfile().getDBVersion()));
    }

    @Override
    protected String createTable() {

        String sql = "CREATE TABLE  IF NOT EXISTS " + TABLE_NAME + " (";
        sql += ID + " INTEGER PRIMARY KEY AUTOINCREMENT , ";
        sql += MAC + " STRING , ";
        sql += DEVICE_NAME + " STRING ";
        sql += " )";

        return sql;
    }

    @Override
    protected String upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {

        String sql = null;
        // Only an upgrade from 1 to 2 yields ALTER SQL. From version 2 the result is an empty
        // string, and from any other old version it is null.
        if (oldVersion == 0x0001) {
            sql = "";
            switch (newVersion) {
                case 0x0002:
                    sql += "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + DEVICE_NAME + " STRING";

            }
        }

        if (oldVersion == 0x0002) {
            sql = "";
        }
        return sql;
    }

    /**
     * Despite its name this returns nothing; it only logs how many rows the table holds.
     */
    public void getRowCount() {

        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "Select " + MAC + " FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(sql, null);
        int rowCount = cursor.getCount();

        RLog.d("Total row is ", String.valueOf(rowCount));
        cursor.close();
        db.close();
    }

    public void clearmac() {

        SQLiteDatabase db = this.getReadableDatabase();
        // Deletes every row. The table stays, and because the id is AUTOINCREMENT, new ids keep
        // counting up instead of restarting.
        String query = "delete from bluetooth";
        db.execSQL(query);
        db.close();
    }

    public void addMAC(String addr, String deviceName) {
        ContentValues values = new ContentValues();
        values.put(MAC, addr);
        values.put(DEVICE_NAME, deviceName);
        insert(TABLE_NAME, values);
    }

    public void insertOrUpdate(String addr, String deviceName) {

        ContentValues values = new ContentValues();
        values.put(DEVICE_NAME, deviceName);

        // Changes the rows that already hold this MAC; a MAC not yet stored gets a new row.
        if (getWritableDatabase().update(TABLE_NAME, values, MAC + "= ?", new String[]{String.valueOf(addr)}) == 0) {
            addMAC(addr, deviceName);
        }

        RLog.d(deviceName, "address is:" + addr);
    }

    /**
     * Deletes every row holding this MAC, including duplicates; a MAC that isn't stored changes
     * nothing.
     */
    public void removeMAC(String addr) {
        getWritableDatabase().delete(TABLE_NAME, MAC + "=?", new String[]{String.valueOf(addr)});
    }

    public String getName(String mac) {
        String sql = "Select " + DEVICE_NAME + " FROM " + TABLE_NAME +" WHERE " +MAC+" = ?";

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(mac)});
        String name = null;
        int rowCount = cursor.getCount();
        // Returns the device name from the first matching row, or null when no row has this MAC.
        if (rowCount > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < rowCount; i++) {
                name = cursor.getString(cursor.getColumnIndex(DEVICE_NAME));
            }
        }
        cursor.close();
        db.close();
        return name;
    }


    public String[] getConnectList(){
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "Select "+ MAC +" FROM " + TABLE_NAME;
        Cursor cursor = db.rawQuery(sql,null);
        // With an empty table this stays null rather than becoming an empty array, so callers must
        // check for null.
        String[] listMAC = null;
        int rowCount = cursor.getCount();
        if(rowCount > 0){
            listMAC = new String[rowCount];
            cursor.moveToFirst();
            // The cursor moves one row per pass, so the array holds every stored MAC in query
            // order, duplicates included.
            for (int i=0; i < rowCount; i++){
                listMAC[i] = cursor.getString(cursor.getColumnIndex(MAC));
                cursor.moveToNext();
            }
        }
        cursor.close();
        db.close();
        return listMAC;
    }
}
