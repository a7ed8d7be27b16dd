/*
 * Checks the report-bug flow from start to finish. It builds a TWRP backup folder holding a data
 * archive, a boot image and two numbered system archive parts, then opens BackupInfoActivity on
 * it. It types a problem into the report dialog and confirms it. It then follows the chooser the
 * screen starts down to its send intent, and reads the gzipped attachment to find the listing of
 * the data archive's entries.
 */
package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

/** Started by BackupInfoActivity's report-bug menu item with the text the user typed. */
@RunWith(RobolectricTestRunner.class)
public class ReportNandroidBugAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMailIsOfferedWithTheProblemAndTheBackupsListingAttached() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), tarBytes("data/", "", "data/b.xml", "<b/>"));
        write(new File(dir, "boot.emmc.win"), "ANDROID!".getBytes());
        write(new File(dir, "system.ext4.win000"), tarBytes("system/a", "1"));
        write(new File(dir, "system.ext4.win001"), tarBytes("system/b", "2"));
        // BackupInfoActivity is started directly here, so the cache folder that Main's start would
        // make is created first.
        new File(Main.cache_dir).mkdirs();
        Activity screen = TestUtil.backupInfo(dir);

        // This triggers the menu item without opening the menu. The dialog it shows is then the
        // latest alert dialog, and its view is the EditText for the problem text.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.report_bug, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("restore fails");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The report is prepared off the main thread, so waitFor keeps running the main looper
        // until an activity start has been recorded.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The typed text appears at the very end of the mail body, after whatever text comes
        // before it.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Problem: restore fails\n"));
        Uri listing = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String text;
        // The attachment is a gzip file at the uri's path, and it is read whole.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(listing.getPath()))) {
            text = new String(in.readAllBytes());
        }
        // The listing names the data archive's full path followed by "*". The archive's entries
        // appear beneath it with a leading slash.
        assertTrue(text, text.contains("Listing contetns of " + new File(dir, "data.ext4.win") + "*"));
        assertTrue(text, text.contains("/data/b.xml\n"));
    }
}
