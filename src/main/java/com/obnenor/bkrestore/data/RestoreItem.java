/*
 * Describes one data entry to write back and turns its permission text into the octal digits chmod
 * takes.
 */
package com.obnenor.bkrestore.data;

import java.io.Serializable;

/**
 * One file or folder of an app's data to put back. path is where it is read from: the entry
 * inside parent_file_path, or for a .dup backup the blob file, with the entry's own path in
 * original_path.
 */
public class RestoreItem implements Serializable {

	public boolean isDir;
	public String permissions;
	public String path;
	public String original_path;
	public String parent_file_path;

	/**
	 * The permissions as chmod takes them: octal as a .dup index lists them ("771"), or the octal
	 * form of a symbolic listing ("-rwxr-x--x" gives "751").
	 */
	public String getPermissions() {
		// Anything not shaped like a type letter plus nine rwx-style flags is returned as it
		// stands, for example an octal "771" or null.
		if (permissions == null || !permissions.matches("[-dlcbps][-rwxsStT]{9}.*"))
			return permissions;
		StringBuilder octal = new StringBuilder();
		// Walks the three triplets that start at characters 1, 4 and 7; in each, positions 0, 1
		// and 2 add 4, 2 and 1. For "-rwxr-x--x", rwx gives 7, r-x gives 5 and --x gives 1, so the
		// result is "751".
		for (int i = 1; i < 10; i += 3) {
			int digit = 0;
			for (int bit = 0; bit < 3; bit++) {
				char c = permissions.charAt(i + bit);
				// Lower-case s and t mean the execute bit is set, so they count; '-', S and T add
				// nothing. The setuid, setgid and sticky bits are dropped from the three digits.
				if (c != '-' && c != 'S' && c != 'T')
					digit += 4 >> bit;
			}
			octal.append(digit);
		}
		return octal.toString();
	}
}
