/*
 * A backup file item whose mode() reports DUP, while its stored mode stays NORMAL.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import java.io.File;

public class DupFileItem extends NandroidFileItem {

    public DupFileItem(File file) {
        super(file);
    }

    @Override
    public Mode mode() {
        return Mode.DUP;
    }
}
