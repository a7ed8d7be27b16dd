/*
 * Builds entries from tab separated listing lines whose fields give type, octal permissions,
 * owner, group, a timestamp in seconds, a path and, for regular files, an archive path and size.
 * set parses a line and then recomputes the depth, and the symlink flag is kept in its own field
 * instead of being inferred from size or mode. Permissions are stored as octal digits and expanded
 * back to rwx text on request.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

import java.util.Date;

public class DupBackupItem extends BackupItem {

    private boolean isSymLink = false;

    @Override
    public boolean isSymLink() {
        return isSymLink;
    }

    public DupBackupItem() {}

    public DupBackupItem(String str) {
        set(str);
    }

    public void set(String str) {
        split(str);
        initLvl();
    }

    // parses one tab separated line: type, permissions, owner, group, ..., timestamp in seconds, path[, archive path, size]
    public void split(String str) {
        String[] s = str.split("\t");

        if (s[0].startsWith("d")) {
            isDir = true;
        } else if(s[0].startsWith("l")) {
            // The link target is taken from the last field of the line.
            isSymLink = true;
            isDir = false;
            symlinkPath = s[s.length - 1];
        } else {
            isDir = false;
        }

        permissionsAsNumber = s[1];
        owner = s[2];
        group = s[3];
        // Appending "000" turns seconds into milliseconds, for example "1377316500" becomes
        // 1377316500000.
        long time = Long.parseLong(s[6] + "000");
        date = new Date(time).toLocaleString();

        String tempPath = s[7];
        // Drops a leading "." so "./data/app" becomes "/data/app".
        if (tempPath.startsWith(".")) {
            path = tempPath.substring(1);
        } else {
            path = tempPath;
        }

        // Only regular file lines carry the archive path and size fields, so directories and links
        // keep the defaults.
        if (!isDir && !isSymLink) {
            archivePath = s[8];
            rawSize = s[9];
        }
    }

    @Override
    public String getPermissionsAsString() {
        char[] permstr = permissionsAsNumber.toCharArray();
        StringBuilder str = new StringBuilder();

        // Each octal digit maps to one rwx triple, so "755" gives "rwxr-xr-x"; characters other
        // than 0 to 7 add nothing.
        for (char c : permstr) {
            switch(c) {
                case '0':
                    str.append("---");
                    break;
                case '1':
                    str.append("--x");
                    break;
                case '2':
                    str.append("-w-");
                    break;
                case '3':
                    str.append("-wx");
                    break;
                case '4':
                    str.append("r--");
                    break;
                case '5':
                    str.append("r-x");
                    break;
                case '6':
                    str.append("rw-");
                    break;
                case '7':
                    str.append("rwx");
                    break;
            }
        }

        return str.toString();
    }

}
