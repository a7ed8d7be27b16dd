package com.stericson.RootTools.containers;

import java.io.File;

/**
 * Stand-in for RootTools' Mount (not served): one line of the device's mount table.
 */
public class Mount {
    /**
     * Device and flags are not kept in this stub, unlike RootTools' Mount, which also holds them.
     */
    private final File mountPoint;
    private final String type;

    public Mount(File mountPoint, String type) {
        this.mountPoint = mountPoint;
        this.type = type;
    }

    public File getMountPoint() {
        return mountPoint;
    }

    public String getType() {
        return type;
    }
}
