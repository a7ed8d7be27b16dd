package com.stericson.RootTools;

import com.stericson.RootTools.containers.Mount;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import stubs.device.DeviceShell;

/**
 * Stand-in for RootTools (not served): the members this project calls, each doing its work through
 * the device-shell stand-in (stubs.device.DeviceShell), where root is always given.
 */
public class RootTools {

    public static Shell getShell(boolean root) throws IOException, TimeoutException, RootDeniedException {
        return new Shell();
    }

    public static boolean isRootAvailable() {
        return DeviceShell.run("which su") == 0;
    }

    public static boolean isAccessGiven() {
        return DeviceShell.run("id") == 0;
    }

    public static boolean isBusyboxAvailable() {
        return findBinary("busybox");
    }

    public static boolean findBinary(String name) {
        return DeviceShell.run("which " + quote(name)) == 0;
    }

    public static boolean exists(String path) {
        return DeviceShell.run("test -e " + quote(path)) == 0;
    }

    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        if (remountAsRw) remount(destination, "RW");
        boolean ok = DeviceShell.run("cp " + (preserveFileAttributes ? "-p " : "") + quote(source) + " " + quote(destination)) == 0;
        if (remountAsRw) remount(destination, "RO");
        return ok;
    }

    /** Records the remount with the mount stand-in; the device's folders stay writable here. */
    public static boolean remount(String file, String mountType) {
        return DeviceShell.run("mount -o remount," + mountType.toLowerCase() + " " + quote(file)) == 0;
    }

    /** The device's mount table: /proc/mounts of the device stand-in when it has one, else this machine's. */
    public static List<Mount> getMounts() throws Exception {
        List<Mount> mounts = new ArrayList<>();
        File table = new File(DeviceShell.deviceRoot(), "proc/mounts");
        List<String> lines = DeviceShell.output("cat " + quote(table.exists() ? table.getAbsolutePath() : "/proc/mounts"));
        for (String l : lines) {
            String[] f = l.trim().split("\\s+");
            if (f.length >= 3)
                mounts.add(new Mount(new File(f[0]), new File(f[1]), f[2]));
        }
        return mounts;
    }

    public static void restartAndroid() {
        DeviceShell.run("reboot");
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
