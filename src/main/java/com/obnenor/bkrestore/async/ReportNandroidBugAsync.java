/*
 * Builds a gzip-compressed text report that lists the contents of each backup file, then opens a
 * send chooser with app and device details, the problem text and the report attached. onPreExecute
 * shows a non-cancelable progress dialog. doInBackground writes the report to a fixed cache path,
 * choosing a listing method by file name or content. Any exception there is appended as a stack
 * trace to sb, which the constructor seeds with the problem text. onPostExecute then puts sb into
 * the message body on the UI thread.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.CompressedBackupFileItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.data.SplitBackupFileItem;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ReportNandroidBugAsync extends AsyncTask<Void, Void, Void> {
    private Context c;
    private ProgressDialog prj;
    /**
     * The same path is written by doInBackground and attached in onPostExecute; each run
     * overwrites it.
     */
    private static final String fpath = Main.cache_dir + "/report.txt.gz";
    private Backup bk;
    /**
     * Written by the constructor and the background thread, read only in onPostExecute after the
     * background work ends.
     */
    private StringBuilder sb;

    public ReportNandroidBugAsync(Context c, String err, Backup bk) {
        sb = new StringBuilder("Problem: " + err + "\n");
        this.c = c;
        this.bk = bk;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from dismiss is swallowed so the send intent is still built.
        try {
            prj.dismiss();
        } catch (Exception e) {
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("plain/text");
        String[] recipients = {"bugreports@example.com"};
        intent.putExtra(Intent.EXTRA_EMAIL, recipients);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                c.getResources().getString(R.string.app_name));
        String bd1 = "App Version: " +
                c.getString(R.string.version) + "\n";
        String bd2 = "Android version: " +
                Build.VERSION.CODENAME + " " +
                Build.VERSION.RELEASE;

        String bd3 = "\nDevice: " + Build.DEVICE + " " +
                Build.BRAND + " " +
                Build.MANUFACTURER + " " +
                Build.MODEL + "\n";
        String body = sb.toString();

        intent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("file://" + fpath));

        intent.putExtra(Intent.EXTRA_TEXT, bd1 + bd2 + bd3 + body);
        // A chooser lets the user pick which app sends the intent.
        c.startActivity(Intent.createChooser(intent, "Send Chooser"));
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        prj = new ProgressDialog(c);
        prj.setCancelable(false);
        prj.setTitle(R.string.report_bug);
        prj.setMessage("Building bug report...");
        prj.show();
    }

    /**
     * Returns the files whose names start with f's name plus a dot, e.g. for "data.tar" it matches
     * "data.tar.a" and "data.tar.b".
     */
    private List<File> getLikeFiles(File f, File[] fls) {
        String name = f.getName() + ".";
        List<File> ffs = new ArrayList<File>();
        for (File ff : fls) {
            if (ff.getName().startsWith(name)) {
                ffs.add(ff);
            }
        }
        return ffs;
    }

    /**
     * For clockworkmod a zero-length file is treated as the head of a split backup whose pieces
     * are its dot-suffixed siblings. Non-empty files with ".tar." in the name are left out,
     * because they are those pieces. Other backup types are checked for compression by path.
     */
    private List<BackupFileItem> getBackupItems() {
        List<BackupFileItem> data = new ArrayList<BackupFileItem>();

        File[] fls = bk.getFiles();
        if (fls != null) {
            for (File f : fls) {
                if (bk.getBackupType().equalsIgnoreCase(
                        "Clockworkmod")) {
                    if (f.length() == 0)
                        data.add(new SplitBackupFileItem(f,
                                getLikeFiles(f, fls)));
                    else {
                        if (!f.getName().contains(".tar."))
                            data.add(new BackupFileItem(f));
                    }
                } else {
                    if (CheckCompressedBackupAsync.isCompressed(f
                            .getAbsolutePath())) {
                        data.add(new CompressedBackupFileItem(f));
                    } else {
                        data.add(new BackupFileItem(f));
                    }
                }
            }
        }
        return data;
    }

    @Override
    protected Void doInBackground(Void... params) {

        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(new BufferedOutputStream(
                    new FileOutputStream(fpath)));

            gzip.write("Listing files and file contents\n".getBytes());
            getBackupItems();
            // Each file item gets a header and then a listing chosen by its name.
            for (FileItemFactory.FileItem fl : FileItemFactory.generateFileItems(bk.getFiles())) {
                gzip.write(("\n**************Listing contetns of "
                        + fl.getPath() + "*************\n\n").getBytes());
                String s = fl.getName();

                // check extensions and list contents
                if (s.endsWith(".img")) {
                    List<BackupItem> data = ListDirectoriesYaffsAsync.list(fl
                            .getPath());
                    for (BackupItem d : data) {
                        gzip.write((d.path + "\n").getBytes());
                    }
                } else if (s.endsWith(".tar") || s.endsWith(".ext4.win")
                        || s.endsWith("ext3.win") || s.endsWith("ext2.win")
                        || s.endsWith("yaffs2.win") || s.endsWith("tar.a")
                        || ListDirectoriesTarAsync.isTar(fl.getPath())) {
                    List<BackupItem> data = ListDirectoriesTarAsync
                            .listContents(fl.getPath(), null);
                    // The tar listing can return null and is guarded; the yaffs and dup lists are
                    // used directly.
                    if (data != null)
                        for (BackupItem d : data) {
                            gzip.write((d.path + "\n").getBytes());
                        }
                } else if (s.endsWith(".dup")) {
                    List<BackupItem> data = ReadDupAsync.list(fl.getPath(),
                            null);
                    for (BackupItem d : data) {
                        gzip.write((d.path + "\n").getBytes());
                    }
                } else {
                    gzip.write("No need to open file and read contents.\n"
                            .getBytes());
                }

            }

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            sb.append(sw.toString());

        } finally {
            // Closing the GZIPOutputStream writes the gzip trailer; the attachment is only a
            // complete gzip file after this close.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
