/*
 * Restores the WiFi network list from a backup. It looks for misc/wifi/wpa_supplicant.conf in data
 * or sd-ext archives, extracts it to the cache dir, and reads both that copy and the live /data
 * copy through a root shell. With perserv set, the live file is kept whole and each backed-up
 * network block whose ssid= line is not already present is appended. Otherwise, the live lines
 * before the first blank line are joined with the backup's lines after its first blank line. The
 * merge is written to a cache file and copied over the live file by a root shell. A dialog then
 * reports the error text, or success with an option to reboot.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.util.ArrayList;
import java.util.List;

public class RestoreWifiAsync extends AsyncTask<Void, String, Boolean> {


    private ProgressDialog prj;
    private Backup bk;
    private Context c;
    /**
     * Set from the constructor's pre argument; it selects the merge mode in writeFile.
     */
    private boolean perserv = false;
    private String error;

    public RestoreWifiAsync(Backup b, Context c, boolean pre) {
        this.bk = b;
        perserv = pre;
        this.c = c;
    }

    protected void onPreExecute() {

        prj = new ProgressDialog(c);
        prj.setMessage("Checking for WiFi data...");
        prj.setCancelable(false);
        prj.show();


    }

    private static final String wifi_file = "misc/wifi/wpa_supplicant.conf";
    /**
     * Limits the dup and tar listings to the supplicant file path.
     */
    private final static String[] filter = new String[]{wifi_file};

    protected Boolean doInBackground(Void... params) {
        File[] fls = bk.getFiles();

        List<BackupItem> data = new ArrayList<BackupItem>();

        if (fls != null) {
            for (File f : fls) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".md5")) {
                    continue;
                } else if (name.endsWith("log")) {
                    continue;
                }

                // Only data and sd-ext archives are searched; system images are never read here.
                if (name.endsWith(".dup")) {
                    //DUP archive
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        List<BackupItem> d = ReadDupAsync.list(f.getAbsolutePath(), filter);
                        if (d != null) {
                            data.addAll(d);
                        }
                    }
                } else if (name.endsWith(".tar") ||
                        (name.endsWith(".win") && name.contains("ext") || name.endsWith("yaffs2.win")) ||
                        name.endsWith("tar.a") ||
                        ListDirectoriesTarAsync.isTar(f.getAbsolutePath())) {
                    //tar archive
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getAbsolutePath(), filter);
                        if (d != null) {
                            data.addAll(d);
                        }
                    }
                } else if (name.endsWith("yaffs2.img")) {
                    //yaffs2 archive
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        // The yaffs2 lister takes no filter, so all of its entries are added and
                        // processData picks the match by path.
                        List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getAbsolutePath());
                        if (d != null) {
                            data.addAll(d);
                        }
                    }

                }

            }
        }

        if (data.size() == 0) {
            error = "wpa_supplicant.conf not found in backup.";
            return false;
        }

        // The first deduplicated item whose path contains the WiFi file path is restored; later
        // matches are ignored.
        return processData(removeRepeats(data));


    }


    private synchronized boolean has(List<BackupItem> d, String s) {
        for (BackupItem itm : d) {
            if (itm.path.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    private synchronized List<BackupItem> removeRepeats(List<BackupItem> data) {
        List<BackupItem> d = new ArrayList<BackupItem>();

        for (BackupItem itm : data) {
            if (!has(d, itm.path)) d.add(itm);
        }

        return d;
    }

    private Boolean processData(List<BackupItem> d) {

        for (BackupItem b : d) {

            final String s = b.path;
            if (s.contains(wifi_file)) {
                Log.d("zzz", "wifi data found in backup: " + b.archivePath);
                return restore(b);
            }

        }


        return false;

    }

    private List<String> readWifiData(String path) {
        final List<String> d = new ArrayList<String>();

        // Runs cat in a root shell. Output lines reporting "No such file or directory" are
        // dropped, so a missing file yields an empty list, which the callers treat as failure.
        Command command = new Command(0, new String[]{"cat " + shellQuote(path)}) {

            @Override
            public void output(int id, String line) {
                if (!line.contains("No such file or directory"))
                    d.add(line);
            }

        };
        try {
            RootTools.getShell(true).add(command).waitForFinish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
        }


        return d;
    }

    private static String shellQuote(String s) {
        // Wraps the path in single quotes and turns each inner quote into '\'' ; for example a'b
        // becomes 'a'\''b'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private boolean restore(BackupItem i) {

        // The live file is read first. If it cannot be read, nothing is extracted and the restore
        // stops with an error.
        List<String> sys = readWifiData("/data/" + wifi_file);

        if (sys.size() == 0) {
            error = "Unable to read file at /data/" + wifi_file + ".";
            return false;
        } else {
            publishProgress("Restoring WiFi data...");
        }

        String path = extractFile(i);

        if (path == null) {
            error = "Unable to extract wpa_supplicant.conf from backup.";
        } else {
            Log.d("zzz", "================================");
            List<String> in = readWifiData(path);

            if (in.size() == 0) {
                error = "Unable to read data from extracted file wpa_supplicant.conf";
            } else {
                writeFile(sys, in);
                return true;
            }

        }
        return false;
    }

    private String toString(List<String> s) {
        StringBuilder sb = new StringBuilder();
        for (String ss : s) {
            sb.append(ss + "\n");
        }
        return sb.toString();
    }

    /**
     * Takes the block's first line containing ssid= (a bssid= line also matches) and appends the
     * whole block only when that exact line is not already in the output. Blocks without such a
     * line are never added; for example, a network with ssid="Home" that is already in the live
     * file is skipped.
     */
    private void compare(StringBuilder sb, String in) {

        String s = sb.toString();
        for (String c : in.split("\n")) {
            if (!c.contains("ssid=")) continue;
            if (!s.contains(c)) {
                sb.append(in + "\n");
            }
            break;
        }
    }

    private void writeFile(List<String> sys, List<String> in) {
        Log.d("zzz", "=============out=============");

        StringBuilder sb = new StringBuilder();

        if (perserv) {
            for (String s : sys) {

                sb.append(s + "\n");
            }
            sb.append("\n");


            // Rebuilds network blocks from the backup lines. A block starts at a line containing
            // network= { and runs until a line equal to } ignoring case. Lines outside blocks are
            // dropped, and an exception ends the loop while keeping the blocks merged so far.
            BufferedReader buf = new BufferedReader(
                    new InputStreamReader(new StringBufferInputStream(toString(in))));
            try {
                for (String line = buf.readLine(); line != null; line = buf.readLine()) {
                    StringBuilder net = new StringBuilder();
                    if (line.contains("network={")) {
                        net.append(line + "\n");

                        while (true) {
                            line = buf.readLine();
                            if (line.equalsIgnoreCase("}")) {
                                break;
                            } else {
                                net.append(line + "\n");
                            }
                        }
                        net.append("}\n");
                        compare(sb, net.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Example: live lines ctrl_interface=x, update_config=1, a blank line, then networks.
            // The output keeps the first two lines, adds one blank line, and then adds every
            // backup line that follows the backup's first blank line.
            boolean start = false;
            for (String s : sys) {

                if (s.length() == 0) {
                    break;
                } else {
                    sb.append(s + "\n");
                }
            }

            sb.append("\n");

            for (String s : in) {
                if (start) {

                    sb.append(s + "\n");

                } else if (s.length() == 0 && !start) {
                    start = true;
                }
            }
        }
        Log.d("zzz", "merged wifi data length: " + sb.length());

        try {
            // The merge goes to a cache file first, and a root shell then copies that file over
            // the live one.
            PrintWriter out = new PrintWriter(new FileWriter(Main.cache_dir + "/wifi_restore"));
            out.write(sb.toString());
            out.close();
            copyToSettings();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void copyToSettings() {
        // The redirect truncates and overwrites the live supplicant file.
        Command command = new Command(0, new String[]{"cat " + shellQuote(Main.cache_dir + "/wifi_restore") + " > /data/misc/wifi/wpa_supplicant.conf"}) {

            @Override
            public void output(int id, String line) {
                Log.d("zzz", "Line " + line);
            }

        };
        try {
            RootTools.getShell(true).add(command).waitForFinish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
        }
    }


    /**
     * Picks the extractor by the parent archive name, using the same tar rules as doInBackground.
     * Dup items are extracted from their realPath, and the result is null when no extractor
     * applies or extraction fails.
     */
    private String extractFile(BackupItem i) {

        String path = null;
        String name = i.parent_file_path;

        if (name.endsWith(".tar") ||
                (name.endsWith(".win") && name.contains("ext") || name.endsWith("yaffs2.win")) ||
                name.endsWith("tar.a") ||
                ListDirectoriesTarAsync.isTar(i.parent_file_path)) {

            path = ExtractFileTarAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath, i.getName());
        } else if (name.endsWith("yaffs2.img")) {
            path = ExtractFileYaffsAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath, i.getName());
        } else if (name.endsWith(".dup")) {
            path = ExtractFileDupAsync.extract(i.realPath, Main.cache_dir, i.getName());
        }

        return path;
    }


    protected void onPostExecute(Boolean result) {
        try {
            // Any exception from dismissing is ignored, so the result dialog is still shown.
            prj.dismiss();
        } catch (Exception e) {

        }

        if (result) {
            showSucessDialog();
        } else {
            showFailDialog();
        }


    }

    private void showFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(prj.getContext());

        builder.setTitle(R.string.alert);
        builder.setMessage("The following error occured: " + error + "\nNothing was restored.");
        builder.setPositiveButton(R.string.button_close, null);
        builder.show();
    }

    private void showSucessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(prj.getContext());

        builder.setTitle("Success");
        builder.setMessage("Restore was successful! You must now reboot your device for changes to take affect.");
        builder.setNegativeButton(R.string.button_close, null);
        builder.setPositiveButton("Reboot Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Runs a reboot binary from the app's files directory in a root shell, without
                // waiting for it to finish.
                CommandCapture cmd = new CommandCapture(0, "/data/data/com.obnenor.bkrestore/files/reboot");
                try {
                    RootTools.getShell(true).add(cmd);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        builder.show();
    }

}
