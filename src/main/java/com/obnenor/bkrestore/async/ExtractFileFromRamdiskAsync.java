/*
 * Pulls one member out of a gzip-compressed cpio ramdisk image kept in the app's external files
 * directory and copies it to a target path with root. The first root command decompresses the
 * image and unpacks only the requested member into a scratch directory. The second copies that
 * member out and removes the scratch directory. A progress dialog covers the work, and a toast
 * reports the outcome.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;

public class ExtractFileFromRamdiskAsync extends AsyncTask<Void, Void, Void> {
    private BackupItem itm;
    private ProgressDialog prj;
    private File ramdisk;
    private String outPath;
    private boolean failed;

    public ExtractFileFromRamdiskAsync(BackupItem itm, Context c, String out) {
        // The image is looked for under this fixed name; the task only reads it.
        this.ramdisk = new File(c.getExternalFilesDir(null), "ramdisk.gz");
        this.outPath = out;
        this.itm = itm;
        this.prj = new ProgressDialog(c);
        this.prj.setMessage("Extracting File...");
        this.prj.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is shown here, in onPreExecute, so it appears only once execute is called.
        this.prj.show();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        try {
            this.prj.dismiss();
        } catch (Exception e) {
        }
        Toast.makeText(this.prj.getContext(), this.failed ? "File extraction failed" : "File extracted to " + this.outPath, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The unpacking runs inside the scratch directory because `cpio -id` writes the member
            // relative to the current directory and creates its parent folders.
            Shell.Pool.SU.run("mkdir -p /data/local/tmp/bkrestore_ramdisk && cd /data/local/tmp/bkrestore_ramdisk && busybox gzip -dc " + shellQuote(this.ramdisk.getAbsolutePath()) + " | busybox cpio -id " + shellQuote(this.itm.archivePath));
            // Because `;` separates the commands, the scratch directory is removed whatever the
            // copy's result; outPath is handed to `cp` as the destination as it stands.
            Shell.Pool.SU.run("cp " + shellQuote("/data/local/tmp/bkrestore_ramdisk/" + this.itm.archivePath) + " " + shellQuote(this.outPath) + "; rm -r /data/local/tmp/bkrestore_ramdisk");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
            // failed is set only when the shell itself dies.
            this.failed = true;
        }
        return null;
    }

    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }
}
