/*
 * Marks a file as an ADB backup, reported through mode(), and keeps the password given with it.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import java.io.File;

public class ADBBackupFileItem extends NandroidFileItem {
    public String password;

    public ADBBackupFileItem(File file,String passwd) {
        super(file);
        password = passwd;
    }

    @Override
    public Mode mode() {
        return Mode.ADB_BACKUP;
    }
}
