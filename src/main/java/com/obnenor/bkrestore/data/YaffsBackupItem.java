package com.obnenor.bkrestore.data;

public class YaffsBackupItem extends BackupItem {

	public YaffsBackupItem(String str) {
		super();
		type = Type.YAFFS;
		split(str);
		initLvl();
	}

	public void split(String s) {
		String[] parts = s.split(" ");

		// permissions are the first
		int markerPosition = 4;

		// Four single spaces plus the field lengths give the path offset; there is no owner field,
		// so one gap fewer than the tar listing.
		markerPosition += parts[0].length();
		permissions = parts[0];
		if (parts[0].startsWith("d")) {
			isDir = true;
		} else {
			isDir = false;
		}
		int i = 1;

		// account for extra spaces

		while (parts[i].equals("")) {
			i++;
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
			rpath = rpath.substring(0, rpath.indexOf("->")).trim();
		}
		archivePath = rpath;
		// Removes every "root/", not just a leading one, and adds no leading slash.
		path = rpath.replace("root/", "");

		// trim a trailing slash if it exists
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);

	}

}
