/*
 * Runs VerifyMD5Async on a TWRP backup whose nandroid.md5 lists one hash for three files: one
 * matches it, one differs by a byte, and one does not exist. The results dialog must list them in
 * the file's order as pass, fail and missing.
 */
package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.data.Backup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class VerifyMD5AsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachListedFileIsHashedAndReportedAsPassFailOrMissing() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "boot.emmc.win"), "abc".getBytes());
        write(new File(dir, "data.ext4.win"), "abd".getBytes());
        // Each line is a hash, two spaces and a file name, as md5sum prints. The test expects the
        // hash to match boot.emmc.win's "abc" and not data.ext4.win's "abd".
        write(new File(dir, "nandroid.md5"), ("900150983cd24fb0d6963f7d28e17f72  boot.emmc.win\n"
                + "900150983cd24fb0d6963f7d28e17f72  data.ext4.win\n"
                + "900150983cd24fb0d6963f7d28e17f72  system.ext4.win\n").getBytes());
        // The task shows its progress and result dialogs on a started MainActivity.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();

        new VerifyMD5Async(new Backup(dir), a).execute();

        // the results dialog follows the progress dialog, which is an AlertDialog too
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        AlertDialog results = (AlertDialog) ShadowDialog.getLatestDialog();
        // Every line ends in a newline, including the last, and a missing file gets its own
        // wording.
        assertEquals("boot.emmc.win - pass.\ndata.ext4.win - fail.\nNo File found for system.ext4.win\n",
                shadowOf(results).getMessage().toString());
    }
}
