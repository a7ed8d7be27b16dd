/*
 * Builds the entry from a cursor row and the package manager exactly as RestoreAppEntry does; the
 * subclass only marks the ASEC kind.
 */
package com.obnenor.bkrestore.data;

import android.content.pm.PackageManager;
import android.database.Cursor;

/**
 * An app kept in an ASEC container (apps moved to the SD card); it is installed through
 * AsecApkHelper with the backup's key.
 */
public class AsecBackupAppInfo extends RestoreAppEntry {

	public AsecBackupAppInfo(Cursor c, PackageManager pm) {
		super(c, pm);
	}
}
