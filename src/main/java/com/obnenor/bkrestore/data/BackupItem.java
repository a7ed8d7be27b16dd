/*
 * Adds to the virtual-files BackupItem where an entry came from. copy clones it, and
 * isSystemParent strips the archive marker and looks at the first archive of a split set.
 */
package com.obnenor.bkrestore.data;

import java.io.File;

/**
 * A listing entry as the older explorer and restore tasks use it: the entry itself, plus the
 * archive it was read from (parent_file_path, with its "@", "$" or "||" marker), the file a .dup
 * entry is copied from (realPath) and the permissions as the listing gave them.
 */
public class BackupItem extends com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem implements Cloneable {

	public enum Type {TAR, YAFFS}

	public String parent_file_path;
	public String realPath;
	public String permissions;
	public Type type;

	/**
	 * A field-for-field copy of the same kind, so a listener that keeps an entry is not changed
	 * when the lister reuses it.
	 */
	@Override
	public BackupItem copy() {
		try {
			// The clone is shallow, but its fields are Strings and an enum, which cannot change,
			// so the copy and the original stay independent.
			return (BackupItem) clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new AssertionError(e);
		}
	}

	/**
	 * True when the entry comes from a system partition archive, e.g. system.ext4.tar or the
	 * split set "@/b/system.ext4.tar.a\" \"/b/system.ext4.tar.b".
	 */
	@Override
	public boolean isSystemParent() {
		if (parent_file_path == null)
			return false;
		// Trace: "@/b/system.ext4.tar.a\" \"/b/system.ext4.tar.b" loses the "@", is split on the
		// quote-space-quote separator, and keeps "/b/system.ext4.tar.a".
		String archive = parent_file_path.replaceFirst("^(@|\\$|\\|\\|)", "").split("\" \"")[0];
		// The name is lowercased first, so "System.img" also counts.
		return new File(archive).getName().toLowerCase().startsWith("system");
	}
}
