/*
 * Plain holder of one app's restore state, with public fields its users set and read directly; it
 * holds no logic.
 */
package com.obnenor.bkrestore.data;

import java.util.List;

/**
 * One app in a restore run (RestoreAppsAdapter, InstallAppAsync), copied from its BackupAppInfo.
 */
public class RestoreAppItem {

	public String file;
	public String name;
	public String path;
	public String pkg_name;
	public boolean isSystem;
	public boolean isInstalled;
	/**
	 * Not created here, so it stays null until a caller assigns it.
	 */
	public List<RestoreItem> restore_files;
	/** As BackupAppInfo.restore_type: what to restore. */
	public int restore_type;
	/** The row state RestoreAppsAdapter draws; error holds the message of a failed install. */
	public int status;
	public String error;
}
