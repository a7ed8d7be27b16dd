/*
 * Pairs a parsed app manifest with the backup file paths added for that app, plus a display name
 * and an installed flag that starts false.
 */
package com.obnenor.bkrestore.data.adb_backup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AppsEntry implements Serializable{
    public ADBBackupAppManifest manifest;
    public List<String> files;
    public boolean isInstalled;
    public String appName;

    public AppsEntry(ADBBackupAppManifest manifest) {
        this.manifest = manifest;
        this.files = new ArrayList<>();
        isInstalled = false;
    }

    public void addFile(String file){
        files.add(file);
    }
}
