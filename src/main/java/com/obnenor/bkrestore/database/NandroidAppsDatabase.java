/*
 * Keeps a per-backup SQLite cache of the apps found in a backup, their archive entries and one
 * info row, for listing and restoring apps. The backup root's modification time picks the database
 * file, which gets four tables on first open and is reopened read-write afterwards. Callers insert
 * rows through the add methods and read them back as cursors filtered by package or system flag.
 * They keep the info row in step by reading an AppsInfo, changing it and passing it to
 * updateAppsInfo.
 */
package com.obnenor.bkrestore.database;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.Backup;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;

public class NandroidAppsDatabase {

	// ui selectForShow
	public static final String COL_APP_NAME = "appname";
	public static final String COL_VERSION_STRING = "versionstring";
	public static final String COL_VERSION_INT = "versionint";
	public static final String COL_IS_SYSTEM_APP = "issystemapp";
	public static final String COL_PACKAGE_NAME = "pkgname";

	// for app database
	public static final String COL_ID = "_id";
	public static final String COL_ARCHIVE_PATH = "archivepath";
	public static final String COL_PARENT_FILE = "parentfile";
	public static final String COL_IS_ASEC_APP = "isasecapp";

	// for data
	public static final String COL_PATH = "path";
	public static final String COL_IS_DIR = "isdir";

	// for asec key
	public static final String COL_ASEC_KEY = "aseckey";
	public static final String COL_HAS_USER = "hasuser";
	public static final String COL_HAS_SYSTEM = "hassystem";

	/**
	 * Every column, flags and version codes included, is text, so booleans are kept as the strings
	 * "true" and "false", which the system/user queries compare against.
	 */
	private static final String CREATE_TABLE_APPS = "create table apps( " + COL_ID + " integer primary key autoincrement, " + COL_APP_NAME + " text not null, " + COL_PARENT_FILE + " text not null, " + COL_ARCHIVE_PATH + " text not null, " + COL_PACKAGE_NAME + " text not null, " + COL_VERSION_STRING + " text not null, " + COL_VERSION_INT + " text not null, " + COL_IS_SYSTEM_APP + " text not null, " + COL_IS_ASEC_APP + " text not null);";
	private static final String CREATE_TABLE_APPS_DATA = "create table appsdata ( " + COL_ID + " integer primary key autoincrement, " + COL_PARENT_FILE + " text not null, " + COL_ARCHIVE_PATH + " text not null, " + COL_PACKAGE_NAME + " text not null, " + COL_IS_DIR + " text not  null);";
	private static final String CREATE_TABLE_APPS_DATA_DUP = "create table appsdatadup ( " + COL_ID + " integer primary key autoincrement, " + COL_PARENT_FILE + " text not null, " + COL_ARCHIVE_PATH + " text not null, " + COL_PACKAGE_NAME + " text not null, " + COL_IS_DIR + " text not  null, " + COL_PATH + " text not null);";
	private static final String CREATE_TABLE_APPS_INFO = "create table appsinfo ( " + COL_ID + " integer primary key autoincrement, " + COL_HAS_USER + " text not null, " + COL_HAS_SYSTEM + " text not null, " + COL_ASEC_KEY + " text not null);";

	private static final String TABLE_APPS = "apps";
	private static final String TABLE_APPS_DATA = "appsdata";
	private static final String TABLE_APPS_DATA_DUP = "appsdatadup";
	private static final String TABLE_APPS_INFO = "appsinfo";
	/**
	 * Sorts by app name ignoring ASCII case, so "app" and "App" sort together.
	 */
	private static final String orderBy = COL_APP_NAME + " COLLATE NOCASE";
	/**
	 * The restore set adds archive path, parent file and the ASEC flag to the show set but drops
	 * the version string.
	 */
	private static final String[] selectForShow = new String[] { COL_APP_NAME, COL_VERSION_STRING, COL_VERSION_INT, COL_IS_SYSTEM_APP, COL_PACKAGE_NAME };
	private static final String[] selectForRestore = new String[] { COL_APP_NAME, COL_ARCHIVE_PATH, COL_PARENT_FILE, COL_IS_SYSTEM_APP, COL_PACKAGE_NAME, COL_IS_ASEC_APP, COL_VERSION_INT };

	/**
	 * Prefixed with the root's modification time: a root modified at 1500 ms gives
	 * "1500_nandroid_apps_2.db", so touching the root selects a fresh file.
	 */
	private static final String database_name = "nandroid_apps_2.db";

	private SQLiteDatabase database;

	/**
	 * Creates the file and its tables when absent. If creation fails, the cache directory is made,
	 * any file of that name removed, and creation tried once more; a second failure propagates. An
	 * existing file is opened as is, with no schema check.
	 */
	public NandroidAppsDatabase(Backup bk) {
		File f = new File(Main.nandroid_cache_dir, bk.getRoot().lastModified() + "_" + database_name);
		if (!f.exists()) {
			try {
				database = SQLiteDatabase.openOrCreateDatabase(f, null);
			} catch (Exception e) {
				new File(Main.nandroid_cache_dir).mkdirs();
				delete(bk);
				database = SQLiteDatabase.openOrCreateDatabase(f, null);
			}
			initDatabase();
		} else {
			database = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
	}

	public NandroidAppsDatabase(String path) {
		File f = new File(path);
		if (!f.exists()) {
			database = SQLiteDatabase.openOrCreateDatabase(f, null);
			this.initDatabase();
		} else {
			database = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
		}
	}

	public boolean isOpen() {
		return database.isOpen();
	}

	public String getPath() {
		return database.getPath();
	}

	public void close() {
		database.close();
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	/**
	 * Runs only for a new file; seeds appsinfo with the single row that getAppsInfo and
	 * updateAppsInfo rely on.
	 */
	private void initDatabase() {
		database.execSQL(CREATE_TABLE_APPS);
		database.execSQL(CREATE_TABLE_APPS_DATA);
		database.execSQL(CREATE_TABLE_APPS_DATA_DUP);
		database.execSQL(CREATE_TABLE_APPS_INFO);
		this.initAppsInfo();
	}

	/**
	 * Same row as addAppsDataEntry plus a path column.
	 */
	public void addAppsDataDupEntry(String pkg, String parent_file, String archive_path, String isDir, String path) {
		ContentValues values = new ContentValues();
		values.put(COL_PARENT_FILE, parent_file);
		values.put(COL_ARCHIVE_PATH, archive_path);
		values.put(COL_PACKAGE_NAME, pkg);
		values.put(COL_IS_DIR, isDir);
		values.put(COL_PATH, path);
		database.insert(TABLE_APPS_DATA_DUP, null, values);
	}

	/**
	 * Returns every dup row whose package equals pkg, unsorted; the caller owns and closes the
	 * cursor.
	 */
	public Cursor getAppsDataDupCursor(String pkg) {
		String[] args = new String[] { pkg };
		String[] select = new String[] { COL_PARENT_FILE, COL_ARCHIVE_PATH, COL_PACKAGE_NAME, COL_IS_DIR, COL_PATH };
		return database.query(TABLE_APPS_DATA_DUP, select, COL_PACKAGE_NAME + "=?", args, null, null, null);
	}

	public void addAppsDataEntry(String pkg, String parent_file, String archive_path, String isDir) {
		ContentValues values = new ContentValues();
		values.put(COL_PARENT_FILE, parent_file);
		values.put(COL_ARCHIVE_PATH, archive_path);
		values.put(COL_PACKAGE_NAME, pkg);
		values.put(COL_IS_DIR, isDir);
		database.insert(TABLE_APPS_DATA, null, values);
	}

	public Cursor getAppsDataCursor(String pkg) {
		String[] args = new String[] { pkg };
		String[] select = new String[] { COL_PARENT_FILE, COL_ARCHIVE_PATH, COL_PACKAGE_NAME, COL_IS_DIR };
		return database.query(TABLE_APPS_DATA, select, COL_PACKAGE_NAME + "=?", args, null, null, null);
	}

	/**
	 * Seeds no ASEC key as the string "null" and both flags as "false"; AppsInfo turns "null" back
	 * into a Java null.
	 */
	private void initAppsInfo() {
		ContentValues values = new ContentValues();

		values.put(COL_ASEC_KEY, "null");
		values.put(COL_HAS_SYSTEM, Boolean.toString(false));
		values.put(COL_HAS_USER, Boolean.toString(false));

		database.insert(TABLE_APPS_INFO, null, values);
	}

	/**
	 * Uses the same file name as the constructor and ignores a null backup or root. API 16 and
	 * later use the platform delete, which also removes journal files; older releases fall back to
	 * a shell rm.
	 */
	public static void delete(Backup bk) {
		if (bk == null || bk.getRoot() == null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 16) {
			SQLiteDatabase.deleteDatabase(new File(Main.nandroid_cache_dir, bk.getRoot().lastModified() + "_" + database_name));
		} else {
			String s = new File(Main.nandroid_cache_dir, bk.getRoot().lastModified() + "_" + database_name).getAbsolutePath();

			// glob outside the quotes so journal files are removed too
			Command c = new Command(0, "rm -f \"" + s + "\"*") {
				@Override
				public void output(int arg0, String arg1) {}
			};

			try {
				RootTools.getShell(false).add(c).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			new File(s).delete();
		}
	}

	/**
	 * String concatenation turns a null versionName into "null"; the two flags become "true" or
	 * "false", matching the system/user queries.
	 */
	public void addAppEntry(PackageInfo nfo, PackageManager pm, String parent_file, String archive_path, boolean isASEC, boolean isSystem) {
		ContentValues values = new ContentValues();
		values.put(COL_APP_NAME, nfo.applicationInfo.loadLabel(pm) + "");
		values.put(COL_PARENT_FILE, parent_file);
		values.put(COL_ARCHIVE_PATH, archive_path);
		values.put(COL_PACKAGE_NAME, nfo.packageName);
		values.put(COL_VERSION_STRING, nfo.versionName + "");
		values.put(COL_VERSION_INT, nfo.versionCode + "");
		values.put(COL_IS_SYSTEM_APP, isSystem + "");
		values.put(COL_IS_ASEC_APP, isASEC + "");
		database.insert(TABLE_APPS, null, values);
	}

	/**
	 * Both flags or neither give every app; user alone gives rows with issystemapp "false", system
	 * alone rows with "true".
	 */
	public Cursor getAppsListForRestore(boolean user, boolean system) {
		if (user & system) {
			return getAllAppsForRestore();
		} else if (user) {
			return getUserAppsForRestore();
		} else if (system) {
			return getSystemAppsForRestore();
		} else {
			return getAllAppsForRestore();
		}
	}

	private Cursor getSystemAppsForRestore() {
		String[] args = new String[] { "true" };
		return database.query(TABLE_APPS, selectForRestore, COL_IS_SYSTEM_APP + "=?", args, null, null, orderBy);
	}

	private Cursor getUserAppsForRestore() {
		String[] args = new String[] { "false" };
		return database.query(TABLE_APPS, selectForRestore, COL_IS_SYSTEM_APP + "=?", args, null, null, orderBy);
	}

	private Cursor getAllAppsForRestore() {
		return database.query(TABLE_APPS, selectForRestore, null, null, null, null, orderBy);
	}

	public Cursor getAppListForShow(boolean user, boolean system) {
		if (user & system) {
			return getAllAppsForShow();
		} else if (user) {
			return getUserAppsForShow();
		} else if (system) {
			return getSystemAppsForShow();
		} else {
			return getAllAppsForShow();
		}
	}

	private Cursor getSystemAppsForShow() {
		String[] args = new String[] { "true" };
		return database.query(TABLE_APPS, selectForShow, COL_IS_SYSTEM_APP + "=?", args, null, null, orderBy);
	}

	private Cursor getUserAppsForShow() {
		String[] args = new String[] { "false" };
		return database.query(TABLE_APPS, selectForShow, COL_IS_SYSTEM_APP + "=?", args, null, null, orderBy);
	}

	private Cursor getAllAppsForShow() {
		return database.query(TABLE_APPS, selectForShow, null, null, null, null, orderBy);
	}

	/**
	 * Reads the whole appsinfo table; AppsInfo uses its first row only.
	 */
	public AppsInfo getAppsInfo() {
		Cursor c = database.query(TABLE_APPS_INFO, null, null, null, null, null, null);
		return new AppsInfo(c);
	}

	/**
	 * Writes only when the AppsInfo changed since it was read. With no where clause every row is
	 * rewritten, which is the single seeded one. A null key is written as "null".
	 */
	public void updateAppsInfo(AppsInfo a) {
		if (a.isDirty()) {
			ContentValues values = new ContentValues();
			values.put(COL_ASEC_KEY, a.asec_key + "");
			values.put(COL_HAS_SYSTEM, a.hasSystem + "");
			values.put(COL_HAS_USER, a.hasUser + "");

			database.update(TABLE_APPS_INFO, values, null, null);
		}
	}

	/**
	 * Snapshot of the info row with a dirty flag; each setter marks it dirty, and the flags can
	 * only be set to true.
	 */
	public static class AppsInfo {
		public int _id;
		public boolean hasUser, hasSystem;

		public String asec_key;

		private boolean dirty;

		/**
		 * Expects at least one row; on an empty cursor the reads below throw.
		 */
		public AppsInfo(Cursor c) {
			// only one row so move to first
			c.moveToFirst();
			_id = c.getInt(c.getColumnIndex(COL_ID));
			hasUser = Boolean.parseBoolean(c.getString(c.getColumnIndex(COL_HAS_USER)));
			hasSystem = Boolean.parseBoolean(c.getString(c.getColumnIndex(COL_HAS_SYSTEM)));
			asec_key = c.getString(c.getColumnIndex(COL_ASEC_KEY));
			if (asec_key != null) {
				// Undoes the "null" placeholder, in any letter case.
				if (asec_key.equalsIgnoreCase("null")) {
					asec_key = null;
				}
			}
			dirty = false;
		}

		public boolean isDirty() {
			return dirty;
		}

		public void updateUser() {
			hasUser = true;
			dirty = true;
		}

		public void updateSystem() {
			hasSystem = true;
			dirty = true;
		}

		public void setASECKey(String key) {
			asec_key = key;
			dirty = true;
		}
	}
}
