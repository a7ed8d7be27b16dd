/*
 * Hands the work to NandroidBackup: it builds one for the folder holding the first file and copies
 * its item list, so the grouping rules live in a single place.
 */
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
	 * files are the entries of one backup folder (Backup.getFiles()): the items of a NandroidBackup
	 * of that folder, or none when there are no files.
	 */
	public static List<FileItem> generateFileItems(File[] files) {
		if (files == null || files.length == 0)
			return new ArrayList<FileItem>();
		// Only the parent folder of files[0] is used, and the rest of the array is never read, so
		// every file passed must come from that same folder.
		return new ArrayList<FileItem>(new NandroidBackup(files[0].getParentFile()).files);
	}
}
