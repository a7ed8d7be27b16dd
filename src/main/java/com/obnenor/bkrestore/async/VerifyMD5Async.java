/*
 * Checks the files of a backup against the hashes stored in the .md5 files of its root folder and
 * shows a pass/fail summary. readMD5File parses every .md5 file into hashes. doInBackground then
 * hashes each listed file with genMD5 and appends one result line per file to sb. onPostExecute
 * shows sb in a dialog unless the task was cancelled. The progress dialog can be closed only
 * through its cancel button, and it keeps the screen on during the check.
 */
package com.obnenor.bkrestore.async;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.MD5Item;
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class VerifyMD5Async extends AsyncTask<Void, String, Void> {
    /**
     * Report text built on the background thread and read by showResults on the UI thread after
     * doInBackground returns.
     */
    private StringBuilder sb;
    private Backup backup;
    private ProgressDialog prj;
    private Context c;
    /**
     * Filled by readMD5File with entries from every .md5 file in the root, in file and line order.
     */
    private List<MD5Item> hashes;

    public VerifyMD5Async(Backup b, Context c) {
        sb = new StringBuilder();
        backup = b;
        this.c = c;
        hashes = new ArrayList<MD5Item>();
    }

    @Override
    protected void onPostExecute(Void result) {
        if (prj != null && prj.isShowing()) {
            try {
                prj.dismiss();
            } catch (Exception e) {
            }
        }
        // The results dialog appears only for a run that was not cancelled.
        if (!isCancelled())
            showResults();
    }

    @Override
    protected void onPreExecute() {
        prj = new ProgressDialog(c);
        prj.setCancelable(false);
        prj.setCanceledOnTouchOutside(false);
        prj.setTitle(R.string.title_please_wait);

        // Keeps the screen on so the device does not sleep during long hashing.
        prj.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prj.setButton(AlertDialog.BUTTON_NEGATIVE,
                c.getText(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only flags the task; doInBackground checks before each file, and genMD5
                        // checks inside its read loop.
                        VerifyMD5Async.this.cancel(true);
                    }
                });
        prj.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        prj.setMessage(values[0]);
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Returns false only when reading an .md5 file throws; finding no entries still returns
        // true and leaves hashes empty.
        if (readMD5File()) {
            for (MD5Item i : hashes) {
                if (isCancelled()) {
                    return null;
                }
                // Each name from the .md5 file is resolved against the backup root folder.
                File f = new File(backup.getRoot().getAbsolutePath() + "/"
                        + i.file);
                if (!f.exists()) {
                    sb.append("No File found for " + i.file + "\n");
                    continue;
                }
                publishProgress("Verifying MD5 Hash of: \n" + i.file);
                String hash = genMD5(f);
                if (hash == null) {
                    sb.append("Hashing error for: " + i.file + "\n");
                    continue;
                }
                // genMD5 produces lowercase hex, so the comparison ignores case to also match
                // uppercase hashes stored in the file.
                if (hash.equalsIgnoreCase(i.hash)) {
                    sb.append(i.file + " - pass.\n");
                } else {
                    sb.append(i.file + " - fail.\n");
                }
            }
        } else {
            sb.append("nandroid.md5 not found!");
        }
        return null;
    }

    private void showResults() {
        AlertDialog.Builder b = new AlertDialog.Builder(c);
        b.setTitle(R.string.results);
        b.setMessage(sb.toString());
        b.setPositiveButton(R.string.button_close, null);
        b.show();
    }

    private boolean readMD5File() {
        boolean found = false;
        // listFiles() returns null when the root is not a readable directory; the loop is then
        // skipped.
        if (backup.getRoot().listFiles() != null) {
            for (File f : backup.getRoot().listFiles()) {
                if (f.getName().toLowerCase().endsWith(".md5")) {
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(f));
                        String line;
                        while ((line = br.readLine()) != null) {
                            if (line.length() == 0)
                                continue;
                            // Expects "hash  name" lines separated by two spaces. A line without
                            // two spaces yields one element, so ss[1] throws and only that line is
                            // skipped.
                            String[] ss = line.split("  ");
                            try {
                                hashes.add(new MD5Item(ss[0].trim(), ss[1]
                                        .trim()));
                                found = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.log(e);
                        // A read error stops the parse at once. Entries already added remain, but
                        // doInBackground only reports that nandroid.md5 was not found.
                        return false;
                    }
                }
            }
        }
        // With no entries the message is the only result line, because the verify loop runs over
        // an empty list.
        if (!found) {
            sb.append("No MD5 File found!");
        }
        return true;
    }

    private String genMD5(final File f) {
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");

            InputStream input = new BufferedInputStream(new FileInputStream(
                    f));

            byte[] data = new byte[1024];

            int c;

            // After a cancel the loop stops early and a hash of the partial data is returned.
            // doInBackground then stops at its next check, and no results are shown.
            while ((c = input.read(data)) != -1 && !isCancelled()) {
                m.update(data, 0, c);
            }

            input.close();
            // Signum 1 keeps the digest positive; the loop restores the leading zeros that
            // toString(16) drops, giving 32 hex digits.
            String hash = new BigInteger(1, m.digest()).toString(16);
            while (hash.length() < 32) {
                hash = "0" + hash;
            }
            return hash;

        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.log(e);
        }
        return null;
    }
}
