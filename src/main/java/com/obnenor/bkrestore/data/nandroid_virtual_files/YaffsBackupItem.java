/*
 * Parses one line of a YAFFS image listing with fields mode, size, date, time and path, and
 * optionally " -> target" for links. The path is cut from the original line by counting
 * characters, so it may contain spaces.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

public class YaffsBackupItem extends BackupItem {


    public YaffsBackupItem(String str) {
        split(str);
        initLvl();
    }

    public void split(String str) {
        String[] s = str.split(" ");
        // The 4 counts the single spaces after mode, size, date and time; each empty token below
        // adds one for an extra space.
        int index = 4 + s[0].length();

        permissionsAsNumber = s[0];

        if (s[0].startsWith("d")) {
            isDir = true;
        } else {
            isDir = false;
        }

        int i = 1;

        for (; s[i].equals(""); i++) {
            index += 1;
        }

        index += s[i].length();

        if (s[0].startsWith("l")) {
            rawSize = "-1";
        } else {
            rawSize = s[i];
        }

        date = s[i + 1] + " " + s[i + 2];
        index += s[i + 1].length() + s[i + 2].length();


        String tempPath = str.substring(index);

        // check if it is a symlink
        if(tempPath.contains("->")) {
            tempPath = tempPath.substring(0, tempPath.indexOf("->")).trim();
        }

        archivePath = tempPath;

        // Removes every "root/" occurrence, wherever it appears in the path.
        String hack = tempPath.replace("root/", "");
        path = hack;

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
    }
}
