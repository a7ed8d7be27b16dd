/*
 * Records one entry to extract: its path relative to the chosen folder, the archive kind (chosen
 * from the archive's file name and, for .img files, its content), and a status the extractor
 * updates.
 */
package com.obnenor.bkrestore.data;

import com.obnenor.bkrestore.util.FileTypeHelper;

import java.io.File;
import java.io.Serializable;

/**
 * One entry of a folder the user extracts from a backup archive (ExtractFolderService). path is
 * the entry's place below the chosen folder, e.g. "/sub/x.db" for "/data/app/sub/x.db" when
 * "/data/app" is extracted.
 */
public class ExtractBackupItem implements Serializable {

	public String path;
	public boolean isDir;
	/** The archive kind: 0 tar, 1 yaffs2 image, 2 dedupe index. */
	public int type;
	/** The archive file as the readers take it (with its "@" or "$" marker). */
	public String parent_file;
	/** The entry's name inside the archive; for a .dup entry, its blob file. */
	public String arch_path;
	/** 0 waiting, 1 extracting, 2 done, 3 failed. */
	public int status;

	public ExtractBackupItem(BackupItem item, String root) {
		// root must be a leading part of item.path. For example, root "/data/app" and path
		// "/data/app/sub/x.db" give "/sub/x.db".
		path = item.path.substring(root.length());
		isDir = item.isDir;
		parent_file = item.parent_file_path;
		arch_path = item.archivePath;
		// item.parent_file_path must not be null, or toLowerCase throws.
		String name = parent_file.toLowerCase();
		// An .img file that is actually a tar gets type 0, so only a real image is read as yaffs2.
		if (name.endsWith(".dup"))
			type = 2;
		else if (name.endsWith(".img") && !FileTypeHelper.isTar(new File(parent_file)))
			type = 1;
		else
			type = 0;
	}

	/**
	 * The folder part of path, e.g. "/sub" for "/sub/x.db" and "" for "/x.db".
	 */
	public String subpath() {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	public String getName() {
		// With no '/', lastIndexOf gives -1, so the whole path is the name.
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
