/*
 * Network and ADB-over-network helpers. getIPAddress scans the interfaces for the first
 * non-loopback IPv4 address. The other methods use a pooled root shell to restart adbd with
 * service.adb.tcp.port set to the configured port or to 0, and read that property back to tell
 * whether network ADB is on.
 */
package com.obnenor.bkrestore.util;

import android.content.Context;

import eu.chainfire.libsuperuser.Shell;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Util {

    /**
     * Get IPv4 address from first non-loopback network interface address
     *
     * @return address or null
     */
    public static String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // Interface and address order come from the system, so with several interfaces
                    // the result is whichever IPv4 address is listed first; loopback and IPv6
                    // addresses are skipped.
                    if (!inetAddress.isLoopbackAddress()) {
                        if (inetAddress instanceof Inet4Address) {
                            return inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // The result is null when no interface has such an address or when enumeration failed.
        return null;
    }

    public static void startADBWifi(Context context) {
        try {
            // One shell is taken from the pool so the three commands run in order on it, and
            // close() runs in finally even if a command fails.
            Shell.Threaded su = Shell.Pool.SU_2.get();
            try {
                // adbd is stopped before the port property changes and started again afterwards,
                // so it picks up the new port when it starts.
                su.run("stop adbd");
                su.run("setprop service.adb.tcp.port " + ADBWifiPrefs.getPort(context));
                su.run("start adbd");
            } finally {
                su.close();
            }
        } catch (Shell.ShellDiedException e) {
            // Nothing to do
        }
    }

    public static void stopADBWifi() {
        try {
            Shell.Threaded su = Shell.Pool.SU_2.get();
            try {
                su.run("stop adbd");
                // Port 0 is the value that isADBWifiRunning treats as off.
                su.run("setprop service.adb.tcp.port 0");
                su.run("start adbd");
            } finally {
                su.close();
            }
        } catch (Shell.ShellDiedException e) {
        }
    }

    public static boolean isADBWifiRunning() {
        List<String> lines = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        try {
            Shell.Pool.SU_2.run("getprop service.adb.tcp.port", lines, errors, true);
            // ADB is reported off when there is no output, an empty line or "0"; any other value,
            // such as "5555", counts as running.
            return !lines.isEmpty() && !lines.get(0).isEmpty() && !lines.get(0).equals("0");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
            return false;
        }
    }
}
