package com.obnenor.bkrestore.data;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the files of one backup folder into the items the archive readers open, by the same rules
 * as NandroidBackup: one item per logical file, split parts merged, checksum files folded into one
 * item at the end.
 */
public class FileItemFactory {

	/**
	 * One backup file. getPath is what the readers take: a plain path, "$path" for a gzip tar,
	 * "@a\" \"b" for CWM split parts read back to back, "||a\" \"b" for TWRP split parts.
	 */
	public interface FileItem {
		String getName();

		String getPath();
	}

	/**
	 * files are the entries of one backup folder (Backup.getFiles()); the folder decides whether
	 * an empty .tar heads a CWM split set.
	 */
	public static List<FileItem> generateFileItems(File[] files) {
		boolean cwm = files != null && files.length > 0 && NandroidBackup.isCWMFolder(files[0].getParentFile());
		return new ArrayList<FileItem>(NandroidBackup.sortFiles(files, cwm));
	}
}
