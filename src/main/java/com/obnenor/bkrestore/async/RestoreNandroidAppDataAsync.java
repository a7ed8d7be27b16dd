/*
 * Restores selected apps from a nandroid backup through root shell commands, driving a
 * RestoreProgressDialog from the background work. For each app, option 0 installs only the APK, 1
 * restores only its data and 2 does both. The APK is extracted to /data/local/tmp, renamed,
 * installed with pm and deleted. Data entries under the app's package folder are then extracted
 * into /data/data and given the app's uid and recorded permissions. publishProgress sends a letter
 * code that onProgressUpdate maps to a dialog call, and when all apps are done a summary dialog
 * calls onFinish on close.
 */
package com.obnenor.bkrestore.async;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidAppFile;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.dialog.RestoreProgressDialog;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RestoreNandroidAppDataAsync extends AsyncTask<Void, String, Void> {
    private Context context;
    private RestoreProgressDialog progressDialog;
    private List<NandroidAppFile> files; // apps to be restored
    private List<BackupItem> dataParts; //entire data partition
    private PackageManager pm;
    private File basePath;
    private RestoreListener listener;
    private NandroidBackup backup;
    /**
     * Set when any app's data restore throws; only onPostExecute reads it, to pick the summary
     * message.
     */
    private boolean dataFailed;

    public RestoreNandroidAppDataAsync(Context context, NandroidBackup backup, List<NandroidAppFile> files, List<BackupItem> dataParts, RestoreListener listener) {
        this.context = context;
        this.backup = backup;
        this.files = files;
        this.dataParts = dataParts;
        this.listener = listener;

        basePath = new File("/data/local/tmp");

        // The main progress bar counts apps, so its maximum is the number of selected apps.
        progressDialog = new RestoreProgressDialog(context, "Restore Starting...", files.size());
        pm = context.getPackageManager();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int i = 0;

        for(NandroidAppFile f : files) {
            String tmpApkName = "";
            File apkFile = null;

            if(f.option == 0 || f.option == 2) {
                // A random UUID without dashes gives a 32-character name, so APKs of different
                // apps do not collide in the temp folder.
                tmpApkName = UUID.randomUUID().toString().replaceAll("-", "");

                publishProgress("A", "Extracting " + f.appName + " App");
                // "D" makes the second bar indeterminate while the APK is extracted.
                publishProgress("D");
                extractFile(f.apkFile, "/data/local/tmp");

                try { Thread.sleep(1000); } catch (InterruptedException e) { e.printStackTrace(); }

                try { //extracted apk is named base.apk, give it a unique name
                    Shell.Pool.SU_2.run("mv "+basePath.getAbsolutePath()+"/base.apk "+basePath.getAbsolutePath()+"/"+tmpApkName+".apk");
                } catch (Exception e) {}

                apkFile = new File(basePath, tmpApkName + ".apk");

                //install app
                publishProgress("A", "Installing " + f.appName);

                // A missing app gets a plain install; an installed one goes through the version
                // check in installAppOverInstalled.
                if(!f.isInstalled()) {
                    installNotInstalledApk(f, apkFile);
                } else {
                    installAppOverInstalled(f, apkFile);
                }

                //cleanup apk file
                try { Shell.Pool.SU_2.run("rm " + apkFile.getAbsolutePath()); } catch(Exception e) { }
            }

            if(f.option == 2 || f.option == 1) {
                publishProgress("A", "Restoring Data For " + f.appName);

                for(BackupItem part : dataParts) {
                    // Parts are matched by path text: everything containing data/<package>/ except
                    // paths containing data/<package>/cache.
                    if(part.path.contains("data/" + f.packageName + "/")) {
                        if(!part.path.contains("data/" + f.packageName + "/cache")) {
                            f.parts.add(part);
                        }
                    }
                }

                installData(f);
            }

            i++;
            // "B" advances the main bar once per app, whatever the option.
            publishProgress("B", ""+i);
        }

        return null;
    }

    private void installNotInstalledApk(NandroidAppFile app, File apkFile) {
        try {
            Shell.Pool.SU_2.run("pm install --user current "+apkFile.getAbsolutePath());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A backup at the same or a newer version is installed over the current app with -r. An older
     * backup first uninstalls the current app and waits two seconds before installing.
     */
    private void installAppOverInstalled(NandroidAppFile newApp, File apkFile) {
        if (newApp.isBackupVersionNewer() || newApp.isSameVersion()) {
            try {
                Shell.Pool.SU_2.run("pm install -r --user current " + apkFile.getAbsolutePath());
            } catch(Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                Shell.Pool.SU_2.run("pm uninstall " + shellQuote(newApp.packageName));
                Thread.sleep(2000); //wait for the uninstall

                Shell.Pool.SU_2.run("pm install -r --user current " + apkFile.getAbsolutePath());

            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void installData(NandroidAppFile app) {

        try {
            // The uid comes from the installed package, so the app must be installed by now. If it
            // is not, the lookup throws, the data restore for this app is skipped and dataFailed
            // is set.
            ApplicationInfo pi = pm.getApplicationInfo(app.packageName, 0);
            int currentCount = 0;
            String datapath = "/data/data/" + app.packageName;
            int apkUid = pi.uid;

            // "F" sizes the second bar to this app's part count.
            publishProgress("F", "" + app.parts.size());
            for(BackupItem f : app.parts) {
                if(f.isSymLink()) continue;

                // relativePath is the text after the first occurrence of the package name:
                // "/data/data/com.x/files/a" with package "com.x" gives "/files/a", which becomes
                // "/data/data/com.x/files/a".
                String relativePath = f.path.substring(f.path.indexOf(app.packageName) + app.packageName.length());
                // Entries whose relative path has a ".." segment are skipped, keeping extractPath
                // under datapath.
                if(!staysInside(relativePath)) continue;

                String extractPath = datapath + relativePath;

                if(f.isDir) {
                    List<String> out = new ArrayList<>();
                    // A folder that already exists is skipped entirely, so its owner and mode are
                    // left unchanged and it does not advance the counter.
                    Shell.Pool.SU_2.run(" [ -d "+shellQuote(extractPath)+" ] && echo \"true\" || echo \"false\"", out, null, true);

                    if(out.get(0).equals("true")) {
                        continue;
                    }

                    Shell.Pool.SU_2.run("mkdir "+shellQuote(extractPath));
                } else {
                    // Files are extracted into the folder above extractPath.
                    String path = extractPath.substring(0, extractPath.lastIndexOf("/"));
                    extractFile(f, path);
                }

                // Ownership and mode are applied only after extraction. Any exception from these
                // commands ends the loop for this app and sets dataFailed.
                Shell.Pool.SU_2.run("chown "+apkUid+":"+apkUid+" "+shellQuote(extractPath));
                Shell.Pool.SU_2.run("chmod "+shellQuote(String.valueOf(f.getPermissionsAsNumber()))+" "+shellQuote(extractPath));

                currentCount++;
                publishProgress("C", "" + currentCount);
            }

        } catch(Exception e) {
            dataFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Wraps the value in single quotes and turns each inner quote into '\'' so the shell reads it
     * as one word: it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Splits on "/" and rejects only a segment exactly equal to "..", so a name such as "..a"
     * passes.
     */
    private static boolean staysInside(String relativePath) {
        for(String segment : relativePath.split("/")) {
            if(segment.equals("..")) return false;
        }
        return true;
    }

    /**
     * Tar items are extracted from the backup's data partition file and dup items through the
     * dedupe extractor; any other item type is not extracted.
     */
    private void extractFile(BackupItem file, String writeTo) {
        if(file instanceof TarBackupItem) {
            ExtractFileFromTarAsync.doExtractFile(file, writeTo, backup.getDataPartitionFile());

        } else if(file instanceof DupBackupItem) {
            ExtractFileFromDupAsync.extract(file, writeTo);
        }
    }

    @Override
    protected void onProgressUpdate(String... vars) {
        switch(vars[0]) {
            case "A": {
                progressDialog.setTitle(vars[1]);
                break;
            }

            case "B": {
                progressDialog.updateMainProgress(Integer.parseInt(vars[1]));
                break;
            }

            case "C": {
                progressDialog.updateSecondProgress(Integer.parseInt(vars[1]));
                break;
            }

            case "D": {
                progressDialog.setSecondIndeterminate();
                break;
            }

            case "F": {
                progressDialog.startSecondProgress(Integer.parseInt(vars[1]));
                break;
            }
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        progressDialog.dismiss();
        // Being non-cancelable, the summary closes only through its button, which is where
        // onFinish is called.
        new AlertDialog.Builder(context).setTitle(R.string.total_apps_data_restored)
                .setMessage(dataFailed ? "Some app data could not be restored." : "Selected Apps+Data have been restored!").setCancelable(false)
                .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        listener.onFinish();
                    }
        }).show();
    }

    public interface RestoreListener {
        void onFinish();
    }
}
