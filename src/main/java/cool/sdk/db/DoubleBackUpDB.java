/*
 * Keeps string key/value pairs in two SQLite files: one in the app's private files directory and
 * one under a caller-given external directory. Writes go to the private copy first and then to the
 * external copy, but only while external storage is mounted. Reads try the private copy and fall
 * back to the external one only when the private copy has no value. Each call opens the database,
 * makes sure the table exists, does its work and closes it again, all under one lock per instance.
 * Numbers are stored as decimal strings, and a null value deletes the key.
 */
package cool.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;

public class DoubleBackUpDB {

	/**
	 * Set to the module name; it is used as the table name and is placed directly into the CREATE
	 * statement and the queries.
	 */
	String TBL_NAME;
	/**
	 * Default file-name suffix, replaced when the constructor is given a non-null DbName.
	 */
	private String DB_NAME = ".DoubleBackUpDB.db";
	String CREATE_TBL;
	/**
	 * Per-instance lock; two instances pointing at the same files do not share it.
	 */
	private Object syncObj = new Object();//同步锁

	public final String sdcardDbPath;
	public final String privateDbPath;

	/**
	 * Opens the database, which creates the directories, the file and the table, then closes it at
	 * once; any failure is ignored.
	 */
	void createDb(String dbPath) {
		SQLiteDatabase db = null;
		try {
			db = getDatabase(dbPath);
		} catch (Exception e) {

		}
		if (db != null) {
			try {
				db.close();
			} catch (Exception e) {
			}
		}
	}

	public DoubleBackUpDB(Context context, String sdcardPath, String moduleName)
	{
		// A null DbName keeps the default suffix.
		this(context, sdcardPath, moduleName, null);
	}

	public DoubleBackUpDB(Context context, String sdcardPath, String moduleName, String DbName)
	{
		TBL_NAME = moduleName;
		if (DbName != null) DB_NAME = DbName;

		// 建表语句
		CREATE_TBL = "create table if not exists " + TBL_NAME + "("
				+ "key text primary key not null," + "value text"
				+ ")";

		// For example, module "user" gives <filesDir>/user.DoubleBackUpDB.db.
		privateDbPath = context.getFilesDir().getAbsolutePath() + "/" + moduleName + DB_NAME;

		String dbPath = sdcardPath;
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// For example, path "/sdcard/x", package "a.b", version "1.2" and module "user" give
			// "/sdcard/x/a.b1.2user.DoubleBackUpDB.db", so a new version name means a new file.
			dbPath = dbPath + "/" + pInfo.packageName + pInfo.versionName + moduleName + DB_NAME;
		}
		catch (Exception e)
		{
			// When the package lookup throws, the name is built without the version name.
			dbPath = dbPath + "/" + context.getPackageName() + moduleName + DB_NAME;
		}


		sdcardDbPath = dbPath;
	}

	/**
	 * Returns an open database that the caller must close, or null on any failure; a failed CREATE
	 * is ignored, so a database without the table can still be returned.
	 */
	private SQLiteDatabase getDatabase(String dbPath) {
		SQLiteDatabase db = null;
		try {
			// A path with no "/" makes substring throw, which is caught, so the method returns
			// null.
			String path = dbPath.substring(0, dbPath.lastIndexOf("/"));

			File pathFile = new File(path);
			pathFile.mkdirs();

			db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
			try {
				db.execSQL(CREATE_TBL);
			} catch (Exception e) {
			}

			return db;
		} catch (Exception e) {
		}

		return null;
	}


	public void setValue(String key, Integer value) {
		// The Integer is widened to Long and stored as a string; a null value passes through and
		// deletes the key.
		setValue(key, value != null ? Long.valueOf(value.longValue()) : null);
	}

	public void setValue(String key, Long value) {
		setValue(key, value != null ? value.toString() : null);
	}

	public void setValue(String key, String value) {
		synchronized (syncObj)
		{
			setStringToDB(privateDbPath, key, value);
			if (IsCanUseSdCard())
			{
				setStringToDB(sdcardDbPath, key, value);
			}
		}
	}

	public Integer getInt(String key) {
		return getInt(key, null);
	}

	/**
	 * Values outside the int range are truncated by intValue, e.g. 4294967297 becomes 1.
	 */
	public Integer getInt(String key, Integer defaultValue) {
		Long result = getLong(key);
		if (result == null)
			return defaultValue;
		return result.intValue();
	}

	public Long getLong(String key) {
		return getLong(key, null);
	}

	public Long getLong(String key, Long defaultValue) {
		try {
			String result = getString(key);
			// A missing key gives parseLong(null), which throws, so the default is returned; "abc"
			// also gives the default.
			return Long.parseLong(result);
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public String getString(String key, String defaultValue) {
		String result = getString(key);
		return result == null ? defaultValue : result;
	}

	public String getString(String key) {
		synchronized (syncObj)
		{
			String value = getStringFromDB(privateDbPath, key);
			// The external copy is read only on a miss, so a key found only in the external file
			// is still returned.
			if (value == null && IsCanUseSdCard())
			{
				value = getStringFromDB(sdcardDbPath, key);
			}
			return value;
		}
	}

	private String getStringFromDB(String dbPath, String key) {
		SQLiteDatabase db = null;
		Cursor c = null;
		String value = null;
		try {
			db = getDatabase(dbPath);
			if (db == null) return value;
			c = db.query(TBL_NAME, null, "key=?", new String[]{String.valueOf(key)}, null,
					null, null);
			if (c.moveToFirst()) {
				// Index 1 is the value column, following the key, value column order of
				// CREATE_TBL.
				value = c.getString(1);
			}
		} catch (Exception e) {
		} finally {
			// c or db may still be null here; the resulting exception is caught.
			try {
				c.close();
			} catch (Exception e) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}
		return value;
	}

	private void setStringToDB(String dbPath, String key, String value) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = getDatabase(dbPath);
			if (db == null) return;
			// A non-null value is written with query-then-update-or-insert; null deletes the row.
			if (value != null) {
				ContentValues content = new ContentValues();
				content.put("key", key);
				content.put("value", value);

				c = db.query(TBL_NAME, null, "key=?", new String[]{String.valueOf(key)}, null,
						null, null);
				if (c.moveToFirst()) {
					db.update(TBL_NAME, content, "key=?", new String[]{String.valueOf(key)});
				} else {
					db.insert(TBL_NAME, null, content);
				}
			} else {
				db.delete(TBL_NAME, "key=?", new String[]{String.valueOf(key)});
			}
		} catch (Exception e) {
		} finally {
			try {
				c.close();
			} catch (Exception e) {
			}
			try {
				db.close();
			} catch (Exception e) {
			}
		}
	}

	public boolean IsCanUseSdCard()
	{
		try {
			// A read-only mount does not count as mounted, so it returns false.
			return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
