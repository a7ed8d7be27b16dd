/*
 * Treats a list of part files as one split-mode backup item, summing their lengths for size and
 * joining their paths into one string.
 */
package com.obnenor.bkrestore.data;

import java.io.File;
import java.util.List;

public class SplitBackupFileItem extends BackupFileItem {

	private List<File> files;

	public SplitBackupFileItem(File backup_dir, List<File> files) {
		super(backup_dir);
		this.files = files;
	}

	@Override
	public Mode mode() {
		return Mode.CWM_SPLIT;
	}

	@Override
	public String getSize() {
		long size = 0;
		for (File f : files) {
			size += f.length();
		}
		return formatBytes(size);
	}

	@Override
	public String getPath() {
		if (files.size() != 1) {

			// Parts /x/a and /x/b give @/x/a" "/x/b; an empty list gives just @.
			StringBuilder s = new StringBuilder("@");
			for (int i = 0; i < files.size() - 1; i++) {
				s.append(files.get(i).getAbsolutePath() + "\" \"");
			}
			if (files.size() != 0)
				s.append(files.get(files.size() - 1).getAbsolutePath());

			return s.toString();
		}
		return files.get(0).getAbsolutePath();
	}

}
