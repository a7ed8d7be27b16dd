/*
 * Reads package metadata from APK files and installs APKs through a root shell. Callers must
 * assign the shared static pm before reading an archive or taking the system-install path, since
 * both query it. installApkFromFile either runs pm install with flags chosen from the API level
 * and the exists and downgrade arguments, or copies the file under /system/app with root
 * ownership. The captured install output or exception message is left in last_error for callers
 * such as AsecApkHelper.
 */
package com.obnenor.bkrestore.ext.helper;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class ApkHelper {
    /**
     * Shared PackageManager used by getBackupAppInfoFromFile and getSystemAppName; it is null
     * until a caller assigns it.
     */
    public static PackageManager pm;
    /**
     * Holds all output of the last pm install, set on success as well as failure, or the exception
     * message.
     */
    public static String last_error;

    /**
     * Returns null when the package manager cannot parse the file as an archive.
     */
    public static PackageInfo getBackupAppInfoFromFile(String path){
        PackageInfo pinfo = pm.getPackageArchiveInfo(path, 0);
        if(pinfo != null){
            if(Build.VERSION.SDK_INT >= 8){
                // Points applicationInfo at the archive so resource lookups such as label and icon
                // read from that file.
                pinfo.applicationInfo.publicSourceDir = path;
            }
            return pinfo;
        }
        return null;
    }


    /**
     * When restore_system is set the result is always true, because installAppAsSystem reports no
     * outcome.
     */
    public static boolean installApkFromFile(String path, boolean restore_system, boolean exists, String pkg_name, boolean downgrade){
        boolean status = true;
        if(restore_system){
            installAppAsSystem(path, exists, pkg_name);
        } else {
            try {
                final StringBuilder sb = new StringBuilder();
                String flag = "";
                // On API 17+ exists and downgrade give "-r -d" and downgrade alone gives " -d";
                // older levels only ever get "-r" for replacing an installed package.
                if(Build.VERSION.SDK_INT >= 17){
                    if(exists){
                        flag = "-r";
                    }
                    if(downgrade){
                        flag += " -d";
                    }
                } else {
                    if(exists){
                        flag = "-r";
                    }
                }

                Log.d("zzz", flag);
                // The path is single-quoted so spaces or quotes in it stay one shell argument.
                Command c = new Command(0, "pm install "+flag+" "+shellQuote(path)) {
                    @Override
                    public void output(int i, String s) {
                        Log.d("zzz", "line: " + s);
                        // Lines are joined without separators, so last_error is one run-together
                        // string.
                        sb.append(s);
                    }
                };

                RootTools.getShell(true).add(c).waitForFinish(1000000);
                last_error = sb.toString();
                // Success is judged only by the word "Success" appearing anywhere in the collected
                // output.
                if(sb.toString().contains("Success"))
                    status = true;
                else
                    status = false;
            } catch (Exception e) {
                last_error = e.getMessage();
                e.printStackTrace();
                status = false;
            }
        }
        return status;
    }

    /**
     * Copies the APK into /system/app under the name from getSystemAppName, then sets owner 0:0
     * and mode 755; any exception is printed and swallowed.
     */
    private static void installAppAsSystem(String path, boolean exists, String pkg_name){
        try{
            String data_folder = getSystemAppName(exists, pkg_name);
            RootTools.copyFile(path, "/system/app/" + data_folder, true, true);
            // /system is switched to read-write for chown and chmod and switched back to read-only
            // once the command finishes.
            RootTools.remount("/system", "RW");
            String target = shellQuote("/system/app/" + data_folder);
            Command c = new Command(0, "chown 0:0 " + target, "chmod 755 " + target) {
                @Override
                public void output(int i, String s) {
                    Log.d("zzz", "Output: " + s);
                }
            };
            RootTools.getShell(true).add(c).waitForFinish();
            RootTools.remount("/system", "RO");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Wraps the string in single quotes and rewrites each embedded quote as '\'' , so a'b becomes
     * 'a'\''b'.
     */
    private static String shellQuote(String s){
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * A new package is named pkg_name + ".apk"; an installed one reuses its current file name,
     * e.g. sourceDir /system/app/Foo.apk gives Foo.apk, falling back to pkg_name + ".apk" if the
     * package is not found.
     */
    private static String getSystemAppName(boolean exists, String pkg_name){
        String data_folder;
        if(!exists){
            data_folder = pkg_name + ".apk";
        } else {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg_name, 0);
                String path = ai.sourceDir;
                data_folder = path.substring(path.lastIndexOf("/") + 1);
            } catch (PackageManager.NameNotFoundException e) {
                data_folder = pkg_name + ".apk";
            }
        }
        return data_folder;
    }
}
