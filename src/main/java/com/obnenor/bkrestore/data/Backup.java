/*
 * Adds nothing to NandroidBackup; the constructor passes the folder straight on.
 */
package com.obnenor.bkrestore.data;

import java.io.File;

/**
 * The name the older screens and tasks give a backup folder; it is the same object as
 * NandroidBackup.
 */
public class Backup extends NandroidBackup {

	public Backup(File root) {
		super(root);
	}
}
