/*
 * Describes one entry of a backup's shared-storage part for a browsable list, built either from a
 * tar entry or as a ".." parent link.
 */
package com.obnenor.bkrestore.data.adb_backup;

import java.io.Serializable;

import org.kamranzafar.jtar.TarEntry;

public class SharedStorageFile implements Serializable {
    public int lvl;
    public boolean isDir;
    public boolean isParent;
    public long size;
    public String date;
    public String pathInBackup;

    public SharedStorageFile(TarEntry entry){
        isDir = entry.isDirectory();
        size = entry.getSize();
        date = entry.getModTime().toLocaleString();
        pathInBackup = entry.getName();
        initLvl();
    }
    public SharedStorageFile(String path){
        isParent = true;
        pathInBackup = path;
        isDir = true;
    }
    /**
     * Counts the slashes in the path, so "a/b/c" gets depth 2. The parent-link constructor never
     * calls this, so its depth stays 0.
     */
    public void initLvl(){
        lvl = 0;
        for(char c : pathInBackup.toCharArray()) if(c=='/') lvl++;
    }
    public String getName(){
        if(isParent) return "..";
        // Takes the last path segment and adds a trailing slash for directories.
        String name = pathInBackup.substring(pathInBackup.lastIndexOf("/")+1,pathInBackup.length());
        if(isDir) name+="/";
        return name;
    }
}
