/*
 * A normal backup file item whose path is reported as "$" followed by the absolute path.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import java.io.File;

public class CompressedBackupFileItem extends NandroidFileItem {

    public CompressedBackupFileItem(File file) {
        super(file);
    }

    @Override
    public String getPath() {
        return "$"+super.getPath();
    }
}
