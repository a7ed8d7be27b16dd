/*
 * Scans a backup's archives for app packages, builds one BackupAppInfo per APK found, attaches
 * that app's data entries as restore items, and then offers the list in a dialog for choosing what
 * to restore. The constructor first tries to load an earlier app list from a cache file. Its key
 * is an MD5 of the backup date, the total size and both flags, and a non-empty cached list skips
 * the archive scan. A fresh scan lists archive contents into data, drops repeated paths, reads
 * package info from every APK, and then links data entries to each app. Progress travels as
 * strings that onProgressUpdate dispatches on. The finished list is matched against installed
 * packages, sorted by name, and cached only after a fresh scan in which no archive threw.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupAppInfo;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.RestoreItem;
import com.obnenor.bkrestore.dialog.ChooseRestoreAppsDialog;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.ext.ObjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ReadAppsFromBackupAsync extends AsyncTask<Void, String, Void> {

    private ReadAppsProgressDialog prj;
    private Context c;
    private List<BackupAppInfo> apps;
    private List<BackupItem> data;
    private Backup bk;
    private boolean user = false;
    private boolean system = false;
    private String cache_name;
    /**
     * Stays true only when the constructor loaded a list from the cache; a cached list is never
     * saved again.
     */
    private boolean fromCache = true;
    /**
     * Set when reading any archive throws, so that a partial app list is not written to the cache.
     */
    private boolean scanFailed = false;

    /**
     * Path prefixes handed to the dup and tar listers; the yaffs2 lister is called without a
     * filter.
     */
    private final static String[] filter = new String[]{"data/", "app/", "/"};

    public ReadAppsFromBackupAsync(Context c, Backup bk,
                                   boolean user, boolean system) {

        this.c = c;
        this.bk = bk;
        this.user = user;
        this.system = system;
        // The flags are part of the key, so a user-only scan and a scan that includes system apps
        // of the same backup are cached under different names.
        this.cache_name = MD5
                .generateMD5("apps" + bk.getDateRaw() + bk.totalSizeRaw() + user + system);
        if (this.cache_name != null) {
            // A null result means nothing is cached for this key, and the code below falls through
            // to a fresh scan.
            apps = (List<BackupAppInfo>) ObjectFile.loadFile(c, this.cache_name);
        }
        if (apps == null) {
            apps = new ArrayList<BackupAppInfo>();
            fromCache = false;
        }

        data = new ArrayList<BackupItem>();

    }

    protected void onPreExecute() {
        prj = new ReadAppsProgressDialog(c);
        prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prj.show();
    }


    protected Void doInBackground(Void... params) {

        File[] fls = bk.getFiles();

        // Cached entries still carry the installed versions from an earlier run. Resetting them
        // makes apps that were uninstalled since then show "Not Installed", because
        // compareToInstalled only overwrites apps it finds.
        if (apps.size() > 0) {
            this.resetCacheData(apps);
        }

        // Archives are read only when the cache gave no apps; a cached list goes straight to the
        // comparison below.
        if (fls != null && apps.size() == 0) {

            for (File f : fls) {
                try {
                    String name = f.getName().toLowerCase();
                    // Checksum and log files sit beside the archives and hold no app entries.
                    if (name.endsWith(".md5")) {
                        continue;
                    } else if (name.endsWith("log")) {
                        continue;
                    }

                    // In every branch, only archives whose names start with data or sd-ext are
                    // read, plus archives starting with system when the system flag is set; any
                    // other image is ignored.
                    if (name.endsWith(".dup")) {
                        //DUP archive
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            publishProgress("Reading " + name);
                            List<BackupItem> d = ReadDupAsync.list(f.getAbsolutePath(), filter);
                            if (d.size() > 0) {
                                data.addAll(d);
                            }
                        } else if (name.startsWith("system") && system) {
                            publishProgress("Reading " + name);
                            List<BackupItem> d = ReadDupAsync.list(f.getAbsolutePath(), filter);
                            if (d.size() > 0) {
                                data.addAll(d);
                            }
                        }

                    } else if (name.endsWith(".tar") ||
                            (name.endsWith(".win") && name.contains("ext") || name.endsWith("yaffs2.win")) ||
                            name.endsWith("tar.a") ||
                            ListDirectoriesTarAsync.isTar(f.getAbsolutePath())) {
                        //tar archive
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            // Reached for names ending in .tar or tar.a, .win names that contain
                            // ext (&& binds before ||), names ending in yaffs2.win, or any file
                            // that ListDirectoriesTarAsync.isTar accepts. For example,
                            // data.ext4.win lands here, while a .dup never reaches the isTar
                            // check.
                            Log.d("zzz", "found as data: " + name);
                            publishProgress("Reading " + name);
                            List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getAbsolutePath(), filter);
                            if (d != null) {
                                data.addAll(d);
                            } else {
                                Log.d("zzz", "data null");
                            }
                        } else if (name.startsWith("system") && system) {
                            publishProgress("Reading " + name);
                            List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getAbsolutePath(), filter);
                            if (d != null) {
                                data.addAll(d);
                            }
                        }

                    } else if (name.endsWith("yaffs2.img")) {
                        //yaffs2 archive
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            publishProgress("Reading " + name);
                            // Yaffs2 images are listed unfiltered, so every entry of the image
                            // lands in data.
                            List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getAbsolutePath());
                            if (d != null) {
                                data.addAll(d);
                            }
                        } else if (name.startsWith("system") && system) {
                            publishProgress("Reading " + name);
                            List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getAbsolutePath());
                            if (d != null) {
                                data.addAll(d);
                            }
                        }

                    }

                } catch (Exception e) {
                    // An exception in one archive is logged and the next archive is read. Items
                    // already gathered are still processed below.
                    AppLogger.log(c, e);
                    // Items already gathered are kept, but the flag blocks caching at the end of
                    // doInBackground.
                    scanFailed = true;
                }

            }

            try {
                // Deduplication must run before APK extraction, so that an APK present in two
                // archives is extracted and added only once. The first archive in bk.getFiles()
                // order wins.
                removeRepeats();

                // processAppsData receives only the APK entries chosen by getApks, so the user
                // flag already limits which apps are built here.
                processAppsData(getApks());
                publishProgress("hide progress");

                // Runs after apps is filled and data is deduplicated, because it matches every
                // remaining item against each app's package name.
                listBackupFile();

            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.log(c, e);
            }

        }

        if (apps.size() > 0) {
            publishProgress("Comparing to installed apps.");
            compareToInstalled();
            Collections.sort(apps, new Comparator<BackupAppInfo>() {
                @Override
                public int compare(BackupAppInfo lhs, BackupAppInfo rhs) {
                    return lhs.name.toLowerCase().compareTo(rhs.name.toLowerCase());
                }

            });

            // Saved only after a fresh, error-free scan; cached runs and runs in which an archive
            // threw keep the older cache state.
            if (!fromCache && !scanFailed) {
                ObjectFile.saveFile(c, apps, cache_name);
            }

        }

        return null;
    }

    private void resetCacheData(List<BackupAppInfo> d) {

        for (BackupAppInfo itm : d) {
            itm.installed_version = "Not Installed";
        }

    }

    /**
     * Linear, case-insensitive path search, which makes removeRepeats quadratic in the number of
     * items.
     */
    private synchronized boolean has(List<BackupItem> d, String s) {
        for (BackupItem itm : d) {
            if (itm.path.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * Keeps the first item for each path regardless of case; for example, data/app/a.apk followed
     * by DATA/APP/A.APK keeps only the first.
     */
    private synchronized void removeRepeats() {
        List<BackupItem> d = new ArrayList<BackupItem>();

        for (BackupItem itm : data) {
            if (!has(d, itm.path)) d.add(itm);
        }

        data = d;
    }


    private synchronized List<BackupItem> getApks() {
        List<BackupItem> d = new ArrayList<BackupItem>();

        for (BackupItem i : data) {

            final String s = i.path.toLowerCase();
            if (s.contains(".apk")) {
                Log.d("zzz", s);
            }

            // Keeps paths that contain app/ and end in .apk. Items for which isSystemParent() is
            // true are always kept, and the rest only when user is set.
            if (s.contains("app/") && s.endsWith(".apk") && (i.isSystemParent() || user)) {
                d.add(i);
            }

        }

        return d;
    }

    private void compareToInstalled() {
        // Each installed package is matched case-insensitively against the app list, and the first
        // match takes its versionName; apps with no match keep "Not Installed".
        List<PackageInfo> d = c.getPackageManager().getInstalledPackages(0);

        for (PackageInfo p : d) {
            for (BackupAppInfo nfo : apps) {
                if (nfo.pkg_name.equalsIgnoreCase(p.applicationInfo.packageName)) {
                    nfo.installed_version = p.versionName;
                    break;
                }
            }
        }

    }

    /**
     * Attaches to each app every item whose path is, or lies under, "data/" plus the package
     * name. The lib and cache subtrees are skipped. Nothing is done when the scan found
     * no items.
     */
    private void listBackupFile() {

        if (data.size() == 0) return;

        for (BackupAppInfo nfo : apps) {

            for (BackupItem t : data) {
                // Example with package com.a: data/com.a and data/com.a/shared_prefs/x.xml match,
                // data/com.ab/x does not thanks to the trailing slash, and data/com.a/lib/libx.so
                // is skipped just below.
                if (t.path.contains("data/" + nfo.pkg_name + "/") || t.path.endsWith("data/" + nfo.pkg_name)) {
                    if (t.path.contains("data/" + nfo.pkg_name + "/lib") ||
                            t.path.contains("data/" + nfo.pkg_name + "/cache"))
                        continue;
                    RestoreItem itm = new RestoreItem();
                    itm.isDir = t.isDir;
                    itm.permissions = t.permissions;

                    // Dup entries are restored from their realPath, with the in-backup path kept
                    // as original_path. Entries from the other archive types are addressed by
                    // archivePath inside parent_file_path.
                    if (t.parent_file_path.endsWith(".dup")) {
                        itm.path = t.realPath;
                        itm.original_path = t.path;
                    } else {
                        itm.path = t.archivePath;
                    }
                    itm.parent_file_path = t.parent_file_path;

                    nfo.restore_files.add(itm);
                }
            }

        }

    }


    private void processAppsData(List<BackupItem> data) {
        Log.d("zzz", "process data...");
        publishProgress("Reading apps info...");
        publishProgress("show progress");
        int num = 0;
        // The progress maximum is the number of APK items. num counts only APKs that pass the path
        // check, and it is posted before each item is handled.
        publishProgress("set progress", "" + data.size());

        PackageManager pm = c.getPackageManager();

        for (BackupItem d1 : data) {
            publishProgress("update progress", "" + num);
            final String s = d1.path.toLowerCase();
            if (s.contains("app/") && s.endsWith(".apk")) {

                // Dup entries already exist on disk at realPath, so their package info is read
                // directly with no extraction.
                if (d1.parent_file_path.endsWith(".dup")) {
                    PackageInfo info = pm.getPackageArchiveInfo(d1.realPath, 0);
                    if (info != null) {
                        // Points the parsed application info at the APK file, so that loadLabel
                        // below can read the label from that file.
                        if (Build.VERSION.SDK_INT >= 8) {
                            info.applicationInfo.publicSourceDir = d1.realPath;
                        }
                        BackupAppInfo nfo = new BackupAppInfo(
                                info.applicationInfo.packageName,
                                info.versionName, d1.isSystemParent(),
                                "" + info.applicationInfo.loadLabel(pm));
                        nfo.file = d1.parent_file_path;
                        nfo.path = d1.realPath;

                        apps.add(nfo);

                    }

                } else if (d1.parent_file_path.endsWith(".tar") ||
                        d1.parent_file_path.endsWith("ext4.win") ||
                        d1.parent_file_path.endsWith("ext2.win") ||
                        d1.parent_file_path.endsWith("ext3.win") ||
                        d1.parent_file_path.endsWith("yaffs2.win") ||
                        d1.parent_file_path.endsWith("tar.a") ||
                        ListDirectoriesTarAsync.isTar(d1.parent_file_path)) {
                    // Each APK is extracted into the cache dir under a name numbered by num, such
                    // as cache0.apk and cache1.apk, so the names never collide.
                    String path = ExtractFileTarAsync.extractFile(
                            Main.cache_dir, d1.parent_file_path, d1.archivePath, "cache" + num + ".apk");

                    if (path != null) {
                        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                        if (info != null) {
                            if (Build.VERSION.SDK_INT >= 8) {
                                info.applicationInfo.publicSourceDir = path;
                            }
                            BackupAppInfo nfo = new BackupAppInfo(
                                    info.applicationInfo.packageName,
                                    info.versionName, d1.isSystemParent(),
                                    "" + info.applicationInfo.loadLabel(pm));

                            nfo.file = d1.parent_file_path;
                            // For tar and yaffs2 apps the stored path is the entry inside the
                            // archive, not the temporary copy, which is deleted once the label has
                            // been read.
                            nfo.path = d1.archivePath;
                            apps.add(nfo);
                            new File(path).delete();
                        }
                    }

                } else if (d1.parent_file_path.endsWith("yaffs2.img")) {
                    String path = ExtractFileYaffsAsync.extractFile(
                            Main.cache_dir, d1.parent_file_path, d1.archivePath, "cache" + num + ".apk");

                    if (path != null) {
                        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
                        if (info != null) {
                            if (Build.VERSION.SDK_INT >= 8) {
                                info.applicationInfo.publicSourceDir = path;
                            }

                            BackupAppInfo nfo = new BackupAppInfo(
                                    info.applicationInfo.packageName,
                                    info.versionName, d1.isSystemParent(),
                                    "" + info.applicationInfo.loadLabel(pm));

                            nfo.file = d1.parent_file_path;
                            nfo.path = d1.archivePath;
                            apps.add(nfo);
                            new File(path).delete();
                        }
                    }

                }

                num++;
            }

        }

    }

    /**
     * Any exception from dismissing the dialog is ignored, so the result dialog below is still
     * shown.
     */
    protected void onPostExecute(Void result) {
        try {
            prj.dismiss();
        } catch (Exception e) {

        }
        if (apps.size() == 0) {
            new InfoDialog(c, c.getString(R.string.msg_no_apps_found_in_bk)).show();
        } else {
            // The cache key is passed along with the sorted list.
            new ChooseRestoreAppsDialog(c, this.cache_name, apps).show();
        }
    }


    /**
     * values[0] is either a control keyword, matched case-insensitively, or text for the dialog.
     * The set and update commands carry a decimal count in values[1].
     */
    protected void onProgressUpdate(String... values) {

        if (values[0].equalsIgnoreCase("show progress")) {
            prj.showProgress();
        } else if (values[0].equalsIgnoreCase("hide progress")) {
            prj.hideProgress();
        } else if (values[0].equalsIgnoreCase("set progress")) {
            prj.setProgress(Integer.parseInt(values[1]));
        } else if (values[0].equalsIgnoreCase("update progress")) {
            prj.updateProgress(Integer.parseInt(values[1]));
        } else {
            prj.updateText(values[0]);
        }

    }

}
