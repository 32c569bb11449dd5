/*
 * Base SQLiteOpenHelper for one table: subclasses supply the create and upgrade SQL, and the
 * constructor runs the create statement when sqlite_master has no table of that name. insert and
 * update each open a writable database and close it afterwards.
 */
package nowto.lib.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;

public abstract class NowtoSQLite extends SQLiteOpenHelper {
	public NowtoSQLite(Context context, String name, int version, String tableName) {
		super(context, name, null, version);

		SQLiteDatabase db;

		if ((db = getReadableDatabase()) != null) {
			Cursor cursor = db
					.rawQuery(
							"SELECT name FROM sqlite_master WHERE type='table' AND name=?",
							new String[] { tableName });
			
			// Create the table if it does not exist yet
			if (cursor.getCount() == 0) {
				// An existing database file lacking this table never triggers onCreate, so it is
				// called directly here.
				onCreate(getWritableDatabase());
			}
			cursor.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String str = upgradeTable(db, oldVersion, newVersion);

		if (str != null && !"".equals(str)) {
			db.execSQL(upgradeTable(db, oldVersion, newVersion));
		}

		// The create SQL runs after any upgrade SQL, so it must succeed whether or not the upgrade
		// dropped the table.
		onCreate(db);
	}

	protected void insert(String tableName, ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.insert(tableName, null, values);
		db.close();
	}

	protected void update(String tableName, ContentValues values,
			HashMap<String, String> whereParam) {
		String str = null;
		String[] args = null;

		if (whereParam != null && whereParam.size() > 0) {
			args = new String[whereParam.size()];

			int i = 0;

			for (String key : whereParam.keySet()) {
				// For keys a and b this builds "a= ? and b= ? ", with args in the same key order;
				// a null or empty map updates every row.
				str = (i > 0 ? (str + " and ") : "") + key + "= ? ";
				args[i++] = whereParam.get(key);
			}
		}

		SQLiteDatabase db = getWritableDatabase();

		db.update(tableName, values, str, args);
		db.close();
	}

	protected abstract String createTable();

	protected abstract String upgradeTable(SQLiteDatabase db, int oldVersion,
			int newVersion);
}
