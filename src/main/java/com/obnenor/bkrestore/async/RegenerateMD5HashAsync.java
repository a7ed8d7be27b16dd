/*
 * Recomputes MD5 hashes for the files of a backup folder, skipping .md5 and .log files, and
 * replaces the old .md5 files with new ones. onPreExecute opens a progress dialog with a cancel
 * button. doInBackground walks bk.getFiles() and hashes each file through generateMD5, collecting
 * the results in data. Progress travels through publishProgress as command strings, which
 * onProgressUpdate turns into dialog calls. Once all files are hashed, clearOld deletes every
 * existing .md5 file and writeFiles writes the collected pairs; onPostExecute then closes the
 * dialog, shows a toast and notifies the listener.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class RegenerateMD5HashAsync extends AsyncTask<Void, String, Void> {
    private Context c;
    private Backup bk;
    private ReadAppsProgressDialog prj;
    /**
     * Filled only on the background thread by doInBackground, then read by writeFiles after the
     * loop has finished.
     */
    private List<StringPair> data;
    private RegenerateMD5Listener listener;

    public RegenerateMD5HashAsync(Context c, Backup b,
                                  RegenerateMD5Listener l) {
        this.c = c;
        bk = b;
        data = new ArrayList<StringPair>();
        listener = l;
    }

    /**
     * Called from onPostExecute, which AsyncTask skips after cancel(true), so a cancelled run
     * never reaches it.
     */
    public interface RegenerateMD5Listener {
        void onFinish();
    }

    @Override
    protected void onPostExecute(Void result) {
        // Any exception from dismiss is swallowed so the toast and the listener call still run.
        try {
            prj.dismiss();
        } catch (Exception e) {
        }
        Toast.makeText(c, "Regeneration of MD5 hashes complete!",
                Toast.LENGTH_SHORT).show();
        listener.onFinish();
    }

    @Override
    protected void onPreExecute() {
        prj = new ReadAppsProgressDialog(c);
        prj.setTitle("Generate MD5");
        prj.showCancel();
        prj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) makes isCancelled() true, which stops both the file loop in
                // doInBackground and the read loop in generateMD5.
                cancel(true);
                prj.dismiss();
            }
        });
        prj.setMode(1);
        prj.show();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onProgressUpdate(String... values) {
        // values[0] is a command; the two numeric commands carry their number in values[1], e.g.
        // ("update progress", "42") calls updateProgress(42), and any other string is shown as
        // dialog text.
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

    @Override
    protected Void doInBackground(Void... params) {
        File[] ff = bk.getFiles();
        if (ff != null) {
            publishProgress("show progress");
            // The maximum is 100 because generateMD5 reports a percentage per file, and each file
            // resets the bar to 0 before hashing.
            publishProgress("set progress", "100");
            for (File f : ff) {
                // Existing hash files and logs are left out of the new list; after a cancel the
                // remaining files are skipped.
                if (!f.getName().toLowerCase()
                        .endsWith(".md5") && !f.getName().toLowerCase()
                        .endsWith(".log") && !isCancelled()) {
                    publishProgress("Generating MD5 for " + f.getName());
                    publishProgress("update progress", "0");
                    StringPair p = generateMD5(f);
                    // A null pair means hashing threw, so that file simply gets no entry.
                    if (p != null)
                        data.add(p);
                }
            }
            // all done. clear old and write!
            if (data.size() > 0 && !isCancelled()) {
                clearOld();
                writeFiles();
            }
        }
        return null;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void clearOld() {
        // first clear all old md5 files
        File[] ff = bk.getFiles();
        if (ff != null) {
            for (File f : ff) {
                // Every .md5 file in the folder is deleted, whichever backup type wrote it.
                if (f.getName().toLowerCase().endsWith(".md5")) {
                    f.delete();
                }
            }
        }
    }

    private void writeFiles() {
        publishProgress("Writing new MD5 files...");
        // For clockworkmod all pairs go into one nandroid.md5, one line per file; for TWRP each
        // file gets its own name plus ".md5"; for any other type nothing is written.
        if (bk.getBackupType().equalsIgnoreCase("clockworkmod")) {
            File f = new File(bk.getRoot(), "nandroid.md5");
            try {
                FileWriter fw = new FileWriter(f);
                for (StringPair p : data) {
                    // Each line is the hash, two spaces and the file name, as produced by
                    // StringPair.toString.
                    fw.write(p.toString() + "\n");
                }
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (bk.getBackupType().equalsIgnoreCase("TWRP")) {
            for (StringPair p : data) {
                File f = new File(bk.getRoot(), p.file + ".md5");
                try {
                    FileWriter fw = new FileWriter(f);
                    fw.write(p.toString() + "\n");
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private StringPair generateMD5(final File f) {
        // Float totals make 100 * curr / total a float division, e.g. 512 of 2048 bytes read gives
        // 25. An empty file returns -1 on the first read, so the division never runs.
        float total = 0;
        float curr = 0;
        long l = f.length();
        try {
            total = l;
            MessageDigest m = MessageDigest.getInstance("MD5");

            InputStream input = new BufferedInputStream(new FileInputStream(
                    f));

            byte[] data = new byte[1024];

            int c;
            int per = 0;

            while ((c = input.read(data)) != -1 && !isCancelled()) {
                m.update(data, 0, c);
                curr += c;
                int p = (int) (100 * curr / total);
                // only report when the percentage actually grows
                if (p > per) {
                    per = p;
                    publishProgress("update progress", per + "");
                }
            }

            input.close();
            // Signum 1 keeps the 16-byte digest positive, and toString(16) drops leading zeros.
            // The loop pads back to 32 hex digits, e.g. a digest starting with byte 0x0a yields 31
            // digits and gets one "0".
            String hash = new BigInteger(1, m.digest()).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }

            StringPair p = new StringPair();
            p.file = f.getName();
            p.md5 = hash;
            return p;

        } catch (Exception e) {
            // Any failure, such as a file that cannot be opened, is printed and null is returned.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Holds one file name and its lowercase hex hash.
     */
    private class StringPair {
        public String file;
        public String md5;

        @Override
        public String toString() {
            return md5 + "  " + file;
        }
    }
}
