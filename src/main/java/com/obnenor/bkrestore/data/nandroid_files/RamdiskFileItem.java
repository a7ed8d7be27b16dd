/*
 * A backup file item created with the RAMDISK mode.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import java.io.File;

public class RamdiskFileItem extends NandroidFileItem {

    public RamdiskFileItem(File file) {
        super(file,Mode.RAMDISK);
    }
}
