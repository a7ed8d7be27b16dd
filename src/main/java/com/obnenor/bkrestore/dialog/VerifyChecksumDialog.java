/*
 * Verifies a backup's archives against their checksum files off the main thread. The constructor
 * shows a progress dialog that can't be cancelled and starts VerifyAsync at once, so it has to be
 * called on the main thread. The task runs verify on each checksum file, and verify hashes every
 * archive that file names through digest. onPostExecute then replaces the progress dialog with a
 * single result dialog. The hash algorithm comes from the ChecksumFilesItem, so the same path
 * serves MD5 and SHA files.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Checks each archive of a backup against the hash in its .md5 or .sha2 file, in the background,
 * then shows which archives match and which don't. A checksum line reads "hash  name"; a file
 * holding only the hash belongs to the archive named like it without the extension.
 */
public class VerifyChecksumDialog {

    private Context context;
    private ChecksumFilesItem checksums;
    private NandroidBackup backup;
    private ProgressDialog prj;

    public VerifyChecksumDialog(Context context, ChecksumFilesItem checksums, NandroidBackup backup) {
        this.context = context;
        this.checksums = checksums;
        this.backup = backup;
        prj = new ProgressDialog(context);
        prj.setCancelable(false);
        prj.setMessage("Verifying " + checksums.getSize() + " checksums...");
        prj.show();
        new VerifyAsync().execute();
    }

    private String verify(File checksumFile) {
        StringBuilder result = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(checksumFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Splitting at the first run of whitespace, into at most two parts, keeps spaces
                // inside the name: "ab12  my file.win" gives the hash "ab12" and the name "my
                // file.win". A blank line gives one empty part and is skipped.
                String[] s = line.trim().split("\\s+", 2);
                if (s[0].isEmpty())
                    continue;
                // A leading '*', the binary-mode marker of md5sum-style lines, is dropped and any
                // folder part is cut off, so the archive is always looked up directly in the
                // backup's root. When there is no name, "data.ext4.win.md5" stands for
                // "data.ext4.win". A checksum file name with no dot makes substring throw, which
                // ends that file with an error line.
                String name = s.length > 1 ? new File(s[1].replaceFirst("^\\*", "")).getName()
                        : checksumFile.getName().substring(0, checksumFile.getName().lastIndexOf('.'));
                File archive = new File(backup.getRoot(), name);
                String state;
                // digest yields lower-case hex and the compare ignores case, so upper-case hashes
                // match too. A missing archive is reported without hashing anything.
                if (!archive.isFile())
                    state = "File not found";
                else if (digest(archive).equalsIgnoreCase(s[0]))
                    state = "Match";
                else
                    state = "Mismatch";
                result.append(name).append(": ").append(state).append("\n");
            }
        } catch (Exception e) {
            // Any failure stops this checksum file, whether an unknown algorithm or an unreadable
            // archive. Lines already added stay, followed by one line with the error message.
            result.append(checksumFile.getName()).append(": ").append(e.getMessage()).append("\n");
        }
        return result.toString();
    }

    private String digest(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance(checksums.getMessageDigestType());
        try (InputStream in = new FileInputStream(f)) {
            // Reads in 64 KiB blocks, so large partition images are hashed without loading them
            // whole.
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0)
                md.update(buffer, 0, read);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private class VerifyAsync extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            StringBuilder result = new StringBuilder();
            for (File f : checksums.getFiles())
                result.append(verify(f));
            // Every file's lines end in a newline; trim drops the last one before display.
            return result.toString().trim();
        }

        @Override
        protected void onPostExecute(String result) {
            // A failing dismiss is swallowed so the result dialog is still shown.
            try {
                prj.dismiss();
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(context)
                    .setTitle("Verify " + checksums.getSize() + " Checksums")
                    .setMessage(result)
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        }
    }
}
