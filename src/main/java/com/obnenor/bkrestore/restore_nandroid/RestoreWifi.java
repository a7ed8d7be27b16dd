/*
 * Restores saved WiFi networks from a nandroid backup's data partition onto the running device
 * through root shell commands. After the user confirms, an async reader chosen by archive type
 * looks for the WiFi files and reports back through onLoad. extractData then starts an async
 * extractor that writes the found files into /data/local/tmp and calls onFileExtract when it is
 * done. showOptions picks a restore path from which file landed there and the device API level.
 * That path overwrites the live config, deletes the temp files and offers a reboot. The
 * progressDialog field is created in findDataInBackup and is reused by every later callback, which
 * updates or dismisses it.
 */
package com.obnenor.bkrestore.restore_nandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadRamdiskAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RamdiskBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Keys;
import com.stericson.RootTools.RootTools;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestoreWifi implements LoadNandroidFileFilesystemListener, FileExtractListener {

    private NandroidBackup backup;
    private ProgressDialog progressDialog;
    /**
     * Paths relative to the data partition root. The tar and dup readers use them to select
     * entries; the ramdisk reader is not given them.
     */
    private List<String> filter = new ArrayList<>(Arrays.asList(
            "misc/wifi/wpa_supplicant.conf",
            "misc/wifi/WifiConfigStore.xml"
    ));
    private View root;
    private Context context;

    public RestoreWifi(Context context, NandroidBackup backup) {
        this.context = context;
        this.backup = backup;

        // Without a data partition there is nothing to search, so only an explanatory dialog is
        // shown and no async work starts.
        if (!backup.hasDataPartition()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.restore_wifi_access_points)
                    .setMessage("WiFi Access Points cannot be restored from this backup because backup does not contain a data partition!")
                    .setNegativeButton(R.string.button_close, null)
                    .show();

        } else {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.restore_wifi_access_points)
                    .setMessage("Are you sure you want to restore the WiFi access points from this backup? All current WiFi access points will be overwritten and reboot will be required after operation is finished.")
                    .setNegativeButton(R.string.button_close, null)
                    .setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reading the backup starts only from this positive button; closing
                            // the dialog leaves the device untouched.
                            findDataInBackup();
                        }
                    }).show();
        }
    }

    private void findDataInBackup() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Finding WiFi data in backup...");

        // The window flag is added before show() so the screen stays on for the whole read,
        // extract and restore sequence.
        if (Keys.keepScreenOnWhileRestoring(context)) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();


        NandroidFileItem dataFile = backup.getDataPartitionFile();

        // The archive format of the data partition decides which reader runs. Each reader is given
        // this object as its listener, so its results arrive in onLoad.
        switch (NandroidFileItem.getArchiveType(dataFile)) {
            case TAR:
                new ReadTarFileSystem(
                        dataFile.getPath(),
                        filter,
                        dataFile.getRawFileSize(),
                        this
                ).execute();
                break;
            case RAMDISK:
                new ReadRamdiskAsync(dataFile.getFile(), context, this).execute();
                break;
            case DUP:
                new ReadDupAsync(dataFile.getPath(), filter, this).execute();
                break;
        }
    }

    /**
     * The type of the first item decides the extractor for the whole list. Callers must pass a
     * non-empty list, which onLoad ensures.
     */
    private void extractData(List<BackupItem> items) {
        progressDialog.setMessage("Extracting WiFi data for restore...");

        // Items from a ramdisk image have no extractor here, so the user is told the WiFi data
        // cannot be taken from this backup.
        if (!(items.get(0) instanceof RamdiskBackupItem)) {

            if (items.get(0) instanceof TarBackupItem) {
                // Unlike the dup extractor, the tar extractor also needs the partition file
                // itself. Both write into /data/local/tmp, the folder that showOptions and cleanup
                // look in.
                new ExtractFileFromTarAsync(
                        context,
                        items,
                        backup.getDataPartitionFile(),
                        "/data/local/tmp",
                        this
                ).execute();
            } else if (items.get(0) instanceof DupBackupItem) {
                new ExtractFileFromDupAsync(context, items, "/data/local/tmp", this).execute();
            } else {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        } else {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(context)
                    .setMessage("WiFi data cannot be extracted from this type of backup.")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        }
    }

    /**
     * Removes all three temp names used by the restore. The commands are joined with ';', so a
     * missing file does not stop the remaining removals.
     */
    private void cleanup() {
        try {
            Shell.Pool.SU_2.run("rm /data/local/tmp/WifiConfigStore.xml; rm /data/local/tmp/wpa_supplicant.conf; rm /data/local/tmp/tmp.dat");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be cancelled and has only a reboot button, because the restored config
     * needs a reboot.
     */
    private void showSuccess() {
        new AlertDialog.Builder(context)
                .setMessage("WiFi access points have been restored. You must now reboot your device!")
                .setPositiveButton(R.string.reboot_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Shell.Pool.SU_2.run("reboot");
                        } catch (Shell.ShellDiedException e) {
                            e.printStackTrace();
                        }
                    }
                }).setCancelable(false)
                .show();
    }

    /**
     * Copies the extracted WifiConfigStore.xml over the live one and gives it mode 600 owned by
     * system. It also deletes the matching .encrypted-checksum file. All commands share one pooled
     * shell that is closed afterwards. Cleanup, dismissal and the success dialog still run if the
     * shell dies.
     */
    private void restoreOandHigher() {

        try {
            Shell.Threaded shell = Shell.Pool.SU_2.get();

            shell.run("cp /data/local/tmp/WifiConfigStore.xml /data/misc/wifi/WifiConfigStore.xml");
            shell.run("chmod 600 /data/misc/wifi/WifiConfigStore.xml");
            shell.run("chown system:system /data/misc/wifi/WifiConfigStore.xml");
            shell.run("rm /data/misc/wifi/WifiConfigStore.xml.encrypted-checksum");

            shell.close();

        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }

        cleanup();

        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        showSuccess();
    }

    /**
     * Merges two configs: the current file's lines before its first "network=" line, followed by
     * the backup's lines from its first "network=" line to the end. For example, current
     * "ctrl_interface=A / update_config=1 / network={...}" and backup "ctrl_interface=B /
     * network={ssid=X}" give "ctrl_interface=A / update_config=1 / network={ssid=X}". A current
     * file with no network block is kept whole as header.
     */
    private void restoreOldVersion() {
        List<String> output = new ArrayList<>();
        ArrayList<String> error = new ArrayList<>();
        StringBuilder fileBuilder = new StringBuilder();

        try {
            // keep the header of the current config, up to the first network block
            Shell.Pool.SU_2.run("cat /data/misc/wifi/wpa_supplicant.conf", output, error, true);

            for(String s : output) {
                if (s.startsWith("network=")) break;
                fileBuilder.append(s);
                fileBuilder.append("\n");
            }

            // Fresh lists keep the second cat's output from being appended after the first file's
            // lines.
            output = new ArrayList<>();
            error = new ArrayList<>();

            // append the network blocks from the backed up config
            Shell.Pool.SU_2.run("cat /data/local/tmp/wpa_supplicant.conf", output, error, true);

            // Once the first "network=" line is seen, flag stays true, so every following line is
            // copied, including the lines inside and between the blocks.
            boolean flag = false;
            for(String s : output) {
                if (!flag) {
                    if (s.startsWith("network=")) {
                        flag = true;
                    } else {
                        continue;
                    }
                }
                fileBuilder.append(s);
                fileBuilder.append("\n");
            }

            Shell.Threaded shell = Shell.Pool.SU_2.get();

            // Each ' becomes '\'' (close quote, escaped quote, reopen), so the whole merged text
            // reaches echo as one literal argument.
            shell.run("echo '" + fileBuilder.toString().replace("'", "'\\''") + "' >  /data/local/tmp/tmp.dat");
            shell.run("cp /data/local/tmp/tmp.dat /data/misc/wifi/wpa_supplicant.conf");
            // The file gets owner wifi:wifi and mode 660.
            shell.run("chown wifi:wifi /data/misc/wifi/wpa_supplicant.conf");
            shell.run("chmod 660 /data/misc/wifi/wpa_supplicant.conf");
            shell.close();

        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }

        cleanup();

        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        showSuccess();
    }

    /**
     * WifiConfigStore.xml is checked first, so if both files were extracted the newer format is
     * chosen. That file is restored only on SDK 26 or higher, and wpa_supplicant.conf only below
     * 26. A format that does not match the running version gets a dialog.
     */
    private void showOptions() {

        if (RootTools.exists("/data/local/tmp/WifiConfigStore.xml")) {
            if (Build.VERSION.SDK_INT >= 26) {
                progressDialog.setMessage("Restoring WiFi data...");
                restoreOandHigher();
            } else {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                new AlertDialog.Builder(context)
                        .setMessage("Wifi data from api version 26 and greater cannot be restored on this android version yet!")
                        .setNegativeButton(R.string.button_close, null)
                        .show();
            }
        } else if (RootTools.exists("/data/local/tmp/wpa_supplicant.conf")) {
            if (Build.VERSION.SDK_INT < 26) {
                progressDialog.setMessage("Restoring WiFi data...");
                restoreOldVersion();
            } else {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
                new AlertDialog.Builder(context)
                        .setMessage("Wifi data from older android version cannot be restored on this version of android yet!")
                        .setNegativeButton(R.string.button_close, null)
                        .show();
            }
        }else {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            Toast.makeText(context, "Unknown Error!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onLoad(List<BackupItem> items) {
        // An empty result means neither filtered path was found in the backup; this check also
        // keeps extractData from reading a missing first item.
        if (items.size() == 0) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(context)
                    .setMessage("WiFi data not found in backup. Cannot restore WiFi data from this backup.")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        } else {
            extractData(items);
        }
    }

    /**
     * Progress is ignored; the dialog only shows fixed step messages.
     */
    @Override
    public void onProgress(int total) {

    }

    @Override
    public void onCancel() {
        // Dismisses only a dialog that is still showing. Exceptions from the dismiss are swallowed
        // here, as they are elsewhere.
        if (progressDialog.isShowing()){
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onFileExtract() {
        // Called by the extractor when it has finished; showOptions then checks which file
        // actually landed in /data/local/tmp.
        showOptions();
    }
}
