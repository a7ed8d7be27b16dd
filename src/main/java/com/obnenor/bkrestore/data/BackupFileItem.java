/*
 * Keeps one backup file together with its listing, which comes from one of two sources: a cache
 * XML file named by fileSystem, or an in-memory list in dirs. browseTo reads the cache when
 * isFileSystemSet, and otherwise filters dirs by depth and path prefix; it then sorts the result
 * and puts a RootItem first. dirs is transient, so a serialized item loses the in-memory listing
 * and setDirs must be called again.
 */
package com.obnenor.bkrestore.data;

import android.util.Xml;

import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.util.StringFormatter;
import com.obnenor.bkrestore.xml.TarFileSystemCacheXMLReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One backup file in the older explorer, with what it holds once read: either the listing cache
 * file a ListAndCache task wrote (setFileSystem) or the entries a ListDirectories task returned
 * (setDirs).
 */
public class BackupFileItem extends NandroidFileItem {

	private transient List<BackupItem> dirs;

	public BackupFileItem(File file) {
		super(file);
	}

	public File getRoot() {
		return file;
	}

	/**
	 * True while the listing cache named by setFileSystem is still on disk.
	 */
	public boolean hasFileSystem() {
		// The existence check is needed because the cache file can be deleted after it was named.
		return fileSystem != null && new File(fileSystem).exists();
	}

	public boolean hasDirs() {
		return dirs != null;
	}

	public void setDirs(List<BackupItem> dirs) {
		this.dirs = dirs;
	}

	/**
	 * The entries one level below path (a folder path ending in "/"): the way up (a RootItem)
	 * first, then the folders, then the files, each by name ignoring case.
	 */
	public List<BackupItem> browseTo(String path) {
		// For "/system/" this gives 2, which selects "/system/app" but not "/system/app/x.apk".
		int level = lvl(path);
		List<BackupItem> folders = new ArrayList<BackupItem>();
		List<BackupItem> files = new ArrayList<BackupItem>();
		if (isFileSystemSet()) {
			TarFileSystemCacheXMLReader reader = new TarFileSystemCacheXMLReader(path, level);
			try {
				// Parse errors are only logged; whatever the reader collected before the failure
				// is still used.
				Xml.parse(new FileReader(fileSystem), reader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			folders = reader.dirs;
			files = reader.fls;
		} else if (dirs != null) {
			for (BackupItem i : dirs) {
				// Both tests are needed: the prefix alone would also take deeper entries, and the
				// level alone would take entries from sibling folders.
				if (i.lvl == level && i.path.startsWith(path))
					(i.isDir ? folders : files).add(i);
			}
		}
		Comparator<BackupItem> byName = new Comparator<BackupItem>() {
			@Override
			public int compare(BackupItem lhs, BackupItem rhs) {
				return lhs.getName().compareToIgnoreCase(rhs.getName());
			}
		};
		Collections.sort(folders, byName);
		Collections.sort(files, byName);
		List<BackupItem> data = new ArrayList<BackupItem>();
		// The way-up item always comes first, even at "/". With neither a cache nor dirs, it is
		// the only entry.
		data.add(new RootItem(path));
		data.addAll(folders);
		data.addAll(files);
		return data;
	}

	/**
	 * The depth of the entries directly inside a folder path: its number of '/', so "/" gives 1
	 * and "/system/" gives 2, as BackupItem.initLvl counts "/system" and "/system/app".
	 */
	public static int lvl(String path) {
		// Counts slashes by removing them: "/system/app/" has 12 characters and "systemapp" has 9,
		// so the result is 3.
		return path.length() - path.replace("/", "").length();
	}

	public static String formatBytes(long bytes) {
		return StringFormatter.formatBytes(bytes);
	}
}
