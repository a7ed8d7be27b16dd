/*
 * Copies one parsed dedupe index line into this item's fields. The parsing is done by the
 * virtual-files DupBackupItem, and only the fields the older listing uses are kept.
 */
package com.obnenor.bkrestore.data;

/**
 * One line of a CWM dedupe index (.dup). archivePath is the blob name as listed; the lister
 * prefixes the blobs folder.
 */
public class DupBackupItem extends BackupItem {

	/**
	 * Fills every listed field from the line, so one item can be reused for a whole index.
	 */
	public void set(String line) {
		com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem entry = new com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem(line);
		isDir = entry.isDir;
		// The numeric form of the permissions is the one kept.
		permissions = entry.permissionsAsNumber;
		date = entry.date;
		path = entry.path;
		archivePath = entry.archivePath;
		// as in the tar and yaffs listings, "-1" marks a link
		rawSize = entry.isSymLink() ? "-1" : entry.rawSize;
		lvl = entry.lvl;
	}
}
