/*
 * Models one file or directory entry of a backup listing for a browsable virtual file tree,
 * holding its path, depth, size, date, owner, group, permissions and symlink target. Subclasses
 * fill the public fields from each listing format, while this class builds entries from a
 * "path::size" string, a database cursor row or a JSON object. toJSON and the JSON constructor use
 * the same keys, so an entry can be stored and rebuilt. The path is kept with a leading "/" and no
 * trailing "/", and the depth is derived from it by counting slashes.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

import android.database.Cursor;

import com.obnenor.bkrestore.util.StringFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class BackupItem {

    public boolean isDir = false;
    public String archivePath = "";
    public String rawSize = "";
    public String date = "";
    public String path = "";
    public String permissionsAsNumber = "";
    public String permissionsAsString = "";
    public int lvl = 1;
    public String owner = "";
    public String group = "";
    /**
     * Defaults to "not set" until a parser or stored row gives a link target.
     */
    public String symlinkPath = "not set";
    public String parentFile = "";

    public boolean isSystemParent() {
        return false;
    }

    public boolean isSymLink() {
        // Parsers mark links either by setting rawSize to "-1" or by storing a symbolic mode that
        // starts with "l" in permissionsAsNumber.
        return (rawSize.equalsIgnoreCase("-1") || permissionsAsNumber.startsWith("l"));
    }

    /**
     * A trailing "/" marks a directory; otherwise the string must be "path::size", for example
     * "/system/build.prop::1234" gives path "/system/build.prop" and rawSize "1234", and a string
     * without "::" throws ArrayIndexOutOfBoundsException.
     */
    public BackupItem(String path) {
        if (path.endsWith("/")) {
            isDir = true;
            this.path = path.substring(0, path.length() - 1);
            initLvl();
        } else {
            isDir = false;
            String[] s = path.split("::");
            this.path = s[0];
            rawSize = s[1];
            date = "";
            initLvl();
        }
    }

    public BackupItem(Cursor cursor) {
        isDir = (cursor.getInt(cursor.getColumnIndex("isdir")) == 1);
        archivePath = cursor.getString(cursor.getColumnIndex("archivePath"));
        rawSize = cursor.getString(cursor.getColumnIndex("rawSize"));
        date = cursor.getString(cursor.getColumnIndex("date"));
        permissionsAsNumber = cursor.getString(cursor.getColumnIndex("pan"));
        permissionsAsString = cursor.getString(cursor.getColumnIndex("pas"));
        lvl = cursor.getInt(cursor.getColumnIndex("lvl"));
        owner = cursor.getString(cursor.getColumnIndex("gOwner"));
        group = cursor.getString(cursor.getColumnIndex("gGroup"));
        symlinkPath = cursor.getString(cursor.getColumnIndex("symLinkPath"));
        // Normalises the stored archive path, for example "./data/x/" becomes "/data/x" and "data"
        // becomes "/data"; lvl is taken from the column, not recomputed.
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
    }

    public BackupItem(JSONObject json) {
        // Fields are read in order, so a missing or mistyped key stops reading there and leaves
        // the remaining fields at their defaults.
        try {
            isDir = json.getBoolean("isDir");
            archivePath = json.getString("archivePath");
            rawSize = json.getString("rawSize");
            date = json.getString("date");
            path = json.getString("path");
            permissionsAsNumber = json.getString("permsAsNum");
            permissionsAsString = json.getString("permsAsString");
            lvl = json.getInt("lvl");
            owner = json.getString("owner");
            group = json.getString("group");
            symlinkPath = json.getString("symlinkPath");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    public BackupItem() {
        permissionsAsNumber = "";
    }

    public BackupItem copy() {
        BackupItem item = new BackupItem();
        item.isDir = isDir;
        item.archivePath = archivePath;
        item.rawSize = rawSize;
        item.date = date;
        item.path = path;
        item.permissionsAsNumber = permissionsAsNumber;
        item.lvl = lvl;

        return item;
    }

    public String getPermissionsAsString() {
        if (permissionsAsNumber != null) {
            return "to be implemented";
        } else if (permissionsAsString != null) {
            return permissionsAsString;
        } else {
            return "not set";
        }

    }

    /**
     * Prefers the stored value; only when it is null does it convert a symbolic string of at least
     * ten characters, for example "-rwxr-xr-x" becomes "755", and with both null it returns
     * "0777".
     */
    public String getPermissionsAsNumber() {
        if (permissionsAsNumber != null) {
            return permissionsAsNumber;
        } else if (permissionsAsString != null) {
            // convert symbolic permissions (e.g. "-rwxr-xr-x") to numeric ones
            StringBuilder perms = new StringBuilder(0);
            char[] permsArray = this.permissionsAsString.toCharArray();

            // Positions 1, 4 and 7 start the owner, group and other triples, each summed as r=4,
            // w=2, x=1.
            for (int i = 1; i < 10; i += 3) {
                int perm = 0;
                if (permsArray[i] == 'r') {
                    perm += 4;
                }
                if (permsArray[i + 1] == 'w') {
                    perm += 2;
                }
                if (permsArray[i + 2] == 'x') {
                    perm += 1;
                }

                perms.append(perm);
            }

            return perms.toString();
        } else {
            return "0777";
        }
    }

    @SuppressWarnings("unused")
    private String gidToString(String gid) {
        if(gid.equals("0")) {
            return "root";
        } else if(gid.equals("1000")){
            return "system";
        } else if(gid.equals("2000")) {
            return "shell";
        } else if(gid.equals("1001")) {
            return "radio";
        } else if(gid.equals("1002")){
            return "bluetooth";
        } else if(gid.equals("1027")) {
            return "nfc";
        } else {
            return gid;
        }
    }

    /**
     * Depth is the number of "/" characters, so "/system/app" gives 2; callers must set path
     * first.
     */
    public void initLvl() {
        lvl = 0;
        for (char c : path.toCharArray()) {
            if (c == '/') {
                lvl += 1;
            }
        }
    }

    public String getName() {
        // Takes the text after the last "/", so "/system/app" gives "app", with "/" appended for
        // directories.
        String name = path.substring(path.lastIndexOf("/") + 1, path.length());
        if (isDir) {
            return name + "/";
        } else {
            return name;
        }
    }

    public String getSize() {
        // Throws NumberFormatException when rawSize is not a whole number, such as the empty
        // default.
        return StringFormatter.formatBytes(Long.parseLong(rawSize));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("isDir", isDir);
            json.put("archivePath", archivePath);
            json.put("rawSize", rawSize);
            json.put("date", date);
            json.put("path", path);
            json.put("permsAsNum", permissionsAsNumber);
            json.put("permsAsString", permissionsAsString);
            json.put("lvl", lvl);
            json.put("owner", owner);
            json.put("group", group);
            json.put("symlinkPath", symlinkPath);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
