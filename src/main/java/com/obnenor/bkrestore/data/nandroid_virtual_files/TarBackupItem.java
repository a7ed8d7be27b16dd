/*
 * Builds entries from tar archives, either from a parsed tar header entry or from one text line of
 * a verbose tar listing. Both paths normalise the archive name to a leading "/" without a trailing
 * "/" and mark links by setting rawSize to "-1". updatePath reapplies the same normalisation and
 * depth when an entry is renamed.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

import org.kamranzafar.jtar.TarEntry;

public class TarBackupItem extends BackupItem {

    public TarBackupItem(String str) {
        split(str);
        initLvl();
    }

    public TarBackupItem(TarEntry entry) {
        init(entry);
    }

    public TarBackupItem() {}

    public void init(TarEntry entry) {
        isDir = entry.isDirectory();
        // The header mode as octal text, for example a mode with file type bits gives "100644".
        String perms = Integer.toOctalString(entry.getHeader().mode);

        if (perms.length() == 3) {
            permissionsAsNumber = perms;
        } else {
            try {
                // Keeps the last four octal digits, so "100644" becomes "0644"; a string shorter
                // than four digits throws and falls back to "000".
                permissionsAsNumber = perms.substring(perms.length() - 3 - 1);
            } catch (Exception e) {
                e.printStackTrace();
                permissionsAsNumber = "000";
            }
        }

        owner = entry.getUserName();
        group = entry.getGroupName();
        symlinkPath = entry.getHeader().linkName.toString();

        // link flag 50 ('2') marks a symbolic link
        if (entry.getHeader().linkFlag == 50) {
            rawSize = "-1";
        } else {
            rawSize = "" + entry.getSize();
        }

        date = entry.getModTime().toLocaleString();

        archivePath = entry.getName();

        // Same normalisation as updatePath, so "./cache/x/" becomes "/cache/x".
        if (archivePath.startsWith("./")) {
            path = archivePath.substring(1);
        } else if (!archivePath.startsWith("/")) {
            path = "/" + archivePath;
        } else {
            path = archivePath;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        initLvl();
    }

    public void updatePath(String path) {
        if (path.startsWith("./")) {
            this.path = path.substring(1);
        } else if (!path.startsWith("/")) {
            this.path = "/" + path;
        } else {
            this.path = path;
        }

        if (this.path.endsWith("/")){
            this.path = this.path.substring(0, this.path.length() - 1);
        }

        initLvl();
    }

    // example of str:
    // -rw-r--r-- 0/0               373 2013-08-20 04:19 ./cache/recovery/last_install
    // followed by symlink exmaple:
    // lrwx------ 0/0                 0 2013-08-24 06:55 ./data/data/com.byagowi.persiancalendar/files/fonts/Default.ttf -> /system/fonts/DroidSans.ttf

    public void split(String str) {
        // Splitting on single spaces leaves one empty token per extra space, which the loop below
        // counts.
        String[] s = str.split(" ");

        // The 5 counts the single spaces after mode, owner/group, size, date and time, so index
        // ends at the first character of the path; with the sample line it reaches "./cache...".
        int index = 5 + s[0].length();

        permissionsAsNumber = s[0];

        if (s[0].startsWith("d")) {
            isDir = true;
        } else {
            isDir = false;
        }

        index += s[1].length();
        int i = 2;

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

        // Cutting the original line, not the tokens, keeps spaces inside the path.
        String tempPath = str.substring(index);

        // check if it is a symlink
        if(tempPath.contains("->")) {
            // For links only the part before " -> " is the entry name.
            tempPath = tempPath.substring(0, tempPath.indexOf("->")).trim();
        }

        archivePath = tempPath;

        if (tempPath.startsWith("./")) {
            path = tempPath.substring(1);
        } else {
            path = "/" + tempPath;
        }

        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
    }
}
