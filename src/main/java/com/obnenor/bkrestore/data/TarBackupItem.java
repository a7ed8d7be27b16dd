package com.obnenor.bkrestore.data;

import org.kamranzafar.jtar.TarEntry;

public class TarBackupItem extends BackupItem {

	public TarBackupItem(String line) {
		super();
		type = Type.TAR;
		split(line);
		initLvl();
	}

	public TarBackupItem(TarEntry te) {
		super();
		init(te);
	}

	/**
	 * Leaves every field unset until init or updatePath is called.
	 */
	public TarBackupItem() {

	}

	public void init(TarEntry te) {
		isDir = te.isDirectory();

		// We do not store permissions to the device any way shape or form, so we
		// are going to set it to everything all of the time since we don't care,
		// it's just for viewing information
		permissions = "-rwxrwxrwx";

		if (te.getHeader().linkFlag == 50) {
			// symlink ('2')
			// use -1 to indicate a link
			rawSize = "-1";
		} else {
			rawSize = te.getSize() + "";
		}

		// Text depends on the device locale.
		date = te.getModTime().toLocaleString();

		archivePath = te.getName();

		// "./a" and "a" both become "/a"; a trailing slash is then trimmed, so "a/" gives "/a".
		if (archivePath.startsWith("./")) {
			path = archivePath.substring(1);
		} else if (!archivePath.startsWith("/")) {
			path = "/" + archivePath;
		} else {
			path = archivePath;
		}
		// trim a trailing slash if it exists
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		initLvl();
	}

	/**
	 * Same normalisation as init, but archivePath is left as it was.
	 */
	public void updatePath(String s) {
		if (s.startsWith("./")) {
			path = s.substring(1);
		} else if (!s.startsWith("/")) {
			path = "/" + s;
		} else {
			path = s;
		}
		// trim a trailing slash if it exists
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		
		initLvl();
	}

	/**
	 * Does not call initLvl; the String constructor does that after split.
	 */
	public void split(String s) {
		String[] parts = s.split(" ");

		// permissions are the first
		int markerPosition = 5;
		// Ends as the offset of the path: five single spaces plus the field lengths, e.g.
		// "-rw-r--r-- u/g 12 d1 t1 ./a" gives 5+10+3+2+2+2=24.
		markerPosition += parts[0].length();
		permissions = parts[0];
		if (parts[0].startsWith("d")) {
			isDir = true;
		} else {
			isDir = false;
		}

		// skip nlinks

		markerPosition += parts[1].length();
		int i = 2;

		// account for extra spaces

		while (parts[i].equals("")) {
			i++;
			// Only blanks before the size are counted; extra blanks anywhere else shift the path
			// offset.
			markerPosition++;
		}
		markerPosition += parts[i].length();

		// size or link
		if (parts[0].startsWith("l")) {
			// we are symlink
			rawSize = "-1";
		} else {
			rawSize = parts[i];
		}
		i++;

		// date
		markerPosition += parts[i].length() + parts[i + 1].length();
		date = parts[i] + " " + parts[i + 1];

		// the rest is the path
		String rpath = s.substring(markerPosition);
		if (rpath.contains("->")) {
			// Keeps only the link name: "a -> b" gives "a".
			rpath = rpath.substring(0, rpath.indexOf("->")).trim();
		}
		archivePath = rpath;
		if (rpath.startsWith("./")) {
			path = rpath.substring(1);
		} else {
			path = "/" + rpath;
		}
		// trim a trailing slash if it exists
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

	}

}
