/*
 * Represents the ".." navigation entry of a directory listing, pointing either back to the top
 * list or to the parent of a given directory path.
 */
package com.obnenor.bkrestore.data.nandroid_virtual_files;

public class RootItem extends BackupItem {

    public RootItem(String path) {
        if (path.equalsIgnoreCase("/")) {
            this.path = "<Backup File List>";
            isDir = true;
        } else {
            // Expects a directory path with a trailing "/": "/system/app/" gives temp
            // "/system/app" and path "/system".
            String temp = path.substring(0, path.lastIndexOf("/"));
            this.path = temp.substring(0, temp.lastIndexOf("/"));
            isDir = true;
        }
    }
    @Override
    public String getName() {
        if (path.equalsIgnoreCase("<Backup File List>")) {
            return "<Return to Backup File List>";
        } else {
            return "..";
        }

    }
}
