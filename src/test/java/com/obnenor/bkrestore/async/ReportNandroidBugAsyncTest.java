package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.Backup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.GZIPInputStream;

/** Started as BackupInfoActivity's report-bug menu item starts it, with the text the user typed. */
@RunWith(RobolectricTestRunner.class)
public class ReportNandroidBugAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aMailIsOfferedWithTheProblemAndTheBackupsListingAttached() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), tarBytes("data/", "", "data/b.xml", "<b/>"));
        write(new File(dir, "boot.emmc.win"), "ANDROID!".getBytes());
        new File(Main.cache_dir).mkdirs();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        new ReportNandroidBugAsync(screen, "restore fails", new Backup(dir)).execute();
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Problem: restore fails\n"));
        Uri listing = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String text;
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(listing.getPath()))) {
            text = new String(in.readAllBytes());
        }
        assertTrue(text, text.contains("Listing contetns of " + new File(dir, "data.ext4.win") + "*"));
        assertTrue(text, text.contains("/data/b.xml\n"));
    }
}
