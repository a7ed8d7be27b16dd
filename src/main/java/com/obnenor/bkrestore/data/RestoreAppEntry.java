/*
 * Builds one restore candidate from a row of the restore apps query and compares its backed-up
 * versionCode with the copy installed on the device. The constructor reads every column as text
 * and asks PackageManager once. isInstalled and isAppOld only read that stored answer, so they
 * reflect the device as it was when the entry was made. restore_files starts empty and is filled
 * by whoever builds the entry.
 */
package com.obnenor.bkrestore.data;

import android.content.pm.PackageManager;
import android.database.Cursor;

import com.obnenor.bkrestore.database.NandroidAppsDatabase;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An app found in a backup and chosen for restore: where its APK (or ASEC container) sits, and
 * how it compares with the version installed on the device.
 */
public class RestoreAppEntry implements Serializable {

	public String name;
	public String pkg_name;
	public String archive_path;
	public String parent_file;
	public boolean isSystem;
	public boolean isASEC;
	public List<RestoreItem> restore_files = new ArrayList<RestoreItem>();

	private int version;
	/** The installed versionCode, or null when the package is not installed. */
	private Integer installedVersion;

	/**
	 * Reads the cursor's current row of NandroidAppsDatabase.getAppsListForRestore, where every
	 * column is text and booleans are "true"/"false", and looks the package up on the device.
	 */
	public RestoreAppEntry(Cursor c, PackageManager pm) {
		name = c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_APP_NAME));
		pkg_name = c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_PACKAGE_NAME));
		archive_path = c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_ARCHIVE_PATH));
		parent_file = c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_PARENT_FILE));
		isSystem = Boolean.parseBoolean(c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_IS_SYSTEM_APP)));
		isASEC = Boolean.parseBoolean(c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_IS_ASEC_APP)));
		// Integer.parseInt throws NumberFormatException unless the column holds a whole number, so
		// the row must carry a numeric version string; "42" gives 42.
		version = Integer.parseInt(c.getString(c.getColumnIndexOrThrow(NandroidAppsDatabase.COL_VERSION_INT)));
		try {
			installedVersion = pm.getPackageInfo(pkg_name, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves null rather than 0, and that null is what isInstalled and
			// isAppOld test.
			installedVersion = null;
		}
	}

	public boolean isInstalled() {
		return installedVersion != null;
	}

	/**
	 * True when the backed-up app is older than the installed one, so installing it is a
	 * downgrade.
	 */
	public boolean isAppOld() {
		// The null check comes first so the Integer is never unboxed while null. Equal versions
		// count as not old: backup 42 against installed 42 gives false, and backup 41 against
		// installed 42 gives true.
		return installedVersion != null && installedVersion > version;
	}
}
