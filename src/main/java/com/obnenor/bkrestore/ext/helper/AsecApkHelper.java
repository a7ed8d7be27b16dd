/*
 * Restores apps whose backups are encrypted ASEC containers. getKey turns a 16-byte key file into
 * hex; getBackupAppInfo and installAsecApp then both extract the container from the backup, copy
 * it into the ASEC directory as app-1.asec, mount it with vdc using the key, copy out pkg.apk,
 * unmount, and read or install that APK via ApkHelper. State is shared statically: asec_mnt is
 * chosen once by initAsecPath, cnt gives unique cache names, and last_error keeps the latest
 * failure. Both flows use the one container name app-1, so their calls must not overlap.
 */
package com.obnenor.bkrestore.ext.helper;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.RestoreAppEntry;
import com.obnenor.bkrestore.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

public class AsecApkHelper {
    /**
     * Set lazily by initAsecPath; a value assigned beforehand is kept.
     */
    public static String asec_mnt;
    public static String last_error;
    /**
     * Raised on each successful mount in getBackupAppInfo so cached copies get distinct names such
     * as cache_asec1.apk, cache_asec2.apk.
     */
    public static int cnt = 0;

    /**
     * Reads the first 16 bytes of the file and hex-encodes them into a 32-character lowercase key;
     * a null path or read error yields null.
     */
    public static String getKey(String path){
        String key = null;
        if(path != null){

            try{
                byte[] key_raw = new byte[16];
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(path));
                inputStream.read(key_raw);
                inputStream.close();

                key = bytArrayToHex(key_raw);
            } catch (Exception e){
                AppLogger.log(e);
            }
        }
        return key;
    }

    private static String bytArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a){
            // Masking with 0xff makes the byte unsigned, so -1 prints as "ff" rather than a
            // sign-extended value.
            sb.append(String.format("%02x", b&0xff));
        }
        return sb.toString();
    }

    /**
     * Returns the extracted path of the first item named AppsOnSd.sks, matched case-insensitively,
     * not the key itself; getKey reads that path.
     */
    private static String findAndExtractKey(List<BackupItem> data){
        for(BackupItem item: data){
            if(item.getName().equalsIgnoreCase("AppsOnSd.sks")){
                return ExtractHelper.extract(item);
            }
        }
        if(AppLogger.cachedDebug){
            AppLogger.log("no AppsOnSd.sks found\n");
        }
        return null;
    }

    /**
     * Picks /data/app-asec/ on API 17+ and /mnt/secure/asec/ on older levels.
     */
    private static void initAsecPath(){
        if(asec_mnt == null){
            if(Build.VERSION.SDK_INT >= 17){
                asec_mnt = "/data/app-asec/";
            } else {
                asec_mnt = "/mnt/secure/asec/";
            }
        }
    }

    /**
     * Returns null when the key is null, extraction fails or the mount does not succeed.
     */
    public static PackageInfo getBackupAppInfo(String archive_path, String parent_file, String key){
        initAsecPath();
        PackageInfo pinfo = null;
        if(key != null) {
            String path = ExtractHelper.extractToCache(archive_path, parent_file, "cache.asec");
            if(path != null){
                // The container is copied under the fixed name app-1.asec so vdc can mount it as
                // "app-1"; the extracted temporary file is then removed.
                RootTools.copyFile(path, asec_mnt + "app-1.asec", false, false);
                new File(path).delete();
                if(mountAsec("app-1", key)) {
                    cnt += 1;
                    // pkg.apk is copied out of the mount point before unmounting, since its
                    // contents vanish once unmounted.
                    RootTools.copyFile("/mnt/asec/app-1/pkg.apk", Main.cache_dir + "/cache_asec" + cnt + ".apk", false, false);
                    unmountAsec("app-1");
                    pinfo = ApkHelper.getBackupAppInfoFromFile(Main.cache_dir + "/cache_asec" + cnt + ".apk");
                    new File(Main.cache_dir + "/cache_asec" + cnt + ".apk").delete();
                }
            }
        }
        return pinfo;
    }

    /**
     * Returns true only when mounting and installing both succeed; early failures and install
     * errors set last_error.
     */
    public static boolean installAsecApp(RestoreAppEntry nfo, String key){
        initAsecPath();
        try{
            if(key == null){
                last_error = "No ASEC decryption key found!";
                return false;
            }
            String path = ExtractHelper.extractToCache(nfo.archive_path, nfo.parent_file, "app-1.asec");
            if(path == null){
                last_error = "Unable to extract asec file.";
                return false;
            }
            RootTools.copyFile(path, asec_mnt + "app-1.asec", false, false);
            new File(path).delete();
            if(mountAsec("app-1", key)){
                RootTools.copyFile("/mnt/asec/app-1/pkg.apk", Main.cache_dir+"/cache_asec.apk", false, false);
                unmountAsec("app-1");
                // Installed state becomes the replace flag and isAppOld becomes the downgrade flag
                // of the pm install call.
                boolean status = ApkHelper.installApkFromFile(Main.cache_dir+"/cache_asec.apk", false, nfo.isInstalled(), nfo.pkg_name, nfo.isAppOld());
                if(! status)
                    last_error = ApkHelper.last_error;
                new File(Main.cache_dir+"/cache_asec.apk").delete();
                return status;
            }
        } catch (Exception e){
            AppLogger.log(e);
            last_error = e.getLocalizedMessage();
        }
        return false;
    }

    /**
     * Failures are recorded in last_error but not returned, so callers carry on regardless.
     */
    private static void unmountAsec(String name){
        String command = "vdc asec unmount " + name;
        Command c = new Command(0, command) {
            @Override
            public void output(int i, String s) {
                if(AppLogger.cachedDebug)
                    AppLogger.log("vdc unmount: " + s +"\n");
            }
        };
        try {
            RootTools.getShell(true).add(c).waitForFinish();
        }catch (Exception e){
            e.printStackTrace();
            last_error = e.getLocalizedMessage();
        }
    }

    /**
     * Treats output beginning with the 200 response code as a successful mount; exceptions leave
     * status false.
     */
    private static boolean mountAsec(String name, String key){
        boolean status = false;
        String command = "vdc asec mount " + name + " " + key + " 1000";
        final StringBuilder sb = new StringBuilder();
        Command c = new Command(0, command) {
            @Override
            public void output(int i, String s) {
                if(AppLogger.cachedDebug)
                    AppLogger.log("vdc mount: " + s +"\n");
                sb.append(s);
            }
        };
        try {
            RootTools.getShell(true).add(c).waitForFinish();
            status = sb.toString().startsWith("200");
        } catch (Exception e) {
            last_error = e.getMessage();
            e.printStackTrace();
        }
        return status;
    }
}
