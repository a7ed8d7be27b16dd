/*
 * Keeps the file as a BackupFileItem but prefixes its path with "$", so the readers open it
 * through gzip.
 */
package com.obnenor.bkrestore.data;

import java.io.File;

/**
 * A gzip-compressed backup file; the "$" before the path tells the tar readers to unzip it.
 */
public class CompressedBackupFileItem extends BackupFileItem {

	public CompressedBackupFileItem(File file) {
		super(file);
	}

	@Override
	public String getPath() {
		return "$" + super.getPath();
	}
}
