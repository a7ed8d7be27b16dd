/*
 * Parses one space separated ramdisk listing line into an entry: mode text, then owner/group, then
 * fields up to the first integer, which is the size. The path is read three fields after that size
 * and given a leading "/", and the last field is kept as the symlink target.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

import android.util.Log;

public class RamdiskBackupItem extends BackupItem {

	public RamdiskBackupItem(String str) {
        Log.d("zzz", str);

        String[] s = str.split(" ");

        // The second field must have the form "owner/group", for example "0/0".
        String[] asterix = s[1].split("/");

        owner = asterix[0];
        group = asterix[1];
        symlinkPath = s[s.length - 1];
        date = "";
        permissionsAsString = s[0];
        isDir = permissionsAsString.startsWith("d");
        int pathIndex = 2;

        // Skips non-numeric fields until the size is found; if none is numeric, pathIndex reaches
        // the array length and reading the path throws.
        while (pathIndex < s.length) {
            if (!isNumber(s[pathIndex])) {
                pathIndex++;
                continue;
            }
            if (permissionsAsString.startsWith("l")) {
                rawSize = "-1";
            } else {
                rawSize = s[pathIndex];
            }
            // the path comes three fields after the size
            pathIndex += 3;
            break;
        }

        path = "/" + s[pathIndex];
        archivePath = s[pathIndex];
        initLvl();
    }

    private boolean isNumber(String str) {
        try{
            Integer.parseInt(str);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

}
