/*
 * Serializable holder for an app list and for lists of backup items keyed by string; only the map
 * is created on construction.
 */
package com.obnenor.bkrestore.data.cache;

import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.RestoreAppEntry;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class BackupDataCache implements Serializable {

	public List<RestoreAppEntry> apps;
	public HashMap<String, List<BackupItem>> backupFileContents;

	{
		backupFileContents = new HashMap<String, List<BackupItem>>();
	}
}
