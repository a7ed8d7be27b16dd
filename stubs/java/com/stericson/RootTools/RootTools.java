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
        // The root argument is ignored and no shell process is started here, unlike RootTools'
        // getShell, which opens a root or plain shell and throws RootDeniedException when root is
        // refused.
        return new Shell();
    }

    public static boolean isRootAvailable() {
        return findBinary("su");
    }

    public static boolean isAccessGiven() {
        // Only the exit code of id is checked here, so any user passes, whereas RootTools reads
        // the output of id and looks for uid=0.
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

    /** Copies as root; with remountAsRw the destination's mount is made writable for the copy. */
    public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
        if (remountAsRw) remount(destination, "RW");
        boolean ok = DeviceShell.run("cp " + (preserveFileAttributes ? "-p " : "") + quote(source) + " " + quote(destination)) == 0;
        if (remountAsRw) remount(destination, "RO");
        return ok;
    }

    /** Remounts the device mount that holds the path read-write ("RW") or read-only ("RO"). */
    public static boolean remount(String file, String mountType) {
        String point = null;
        try {
            for (Mount m : getMounts()) {
                String p = m.getMountPoint().getPath();
                if ((file.equals(p) || file.startsWith(p.endsWith("/") ? p : p + "/"))
                        && (point == null || p.length() > point.length()))
                    point = p;
            }
        } catch (Exception e) {
            return false;
        }
        return point != null && DeviceShell.run("mount -o remount," + mountType.toLowerCase() + " " + quote(point)) == 0;
    }

    /** The device's mount table, as its mount program lists it. */
    public static List<Mount> getMounts() throws Exception {
        List<Mount> mounts = new ArrayList<>();
        for (String l : DeviceShell.output("mount")) {
            String[] f = l.trim().split("\\s+");
            if (f.length >= 3)
                mounts.add(new Mount(new File(f[1]), f[2]));
        }
        return mounts;
    }

    /** Restarts the Android framework (not the device), as init does on the device's request. */
    public static void restartAndroid() {
        DeviceShell.run("setprop ctl.restart zygote");
    }

    private static String quote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
