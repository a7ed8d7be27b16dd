/*
 * Tests decompression of a gzipped backup from start to finish. BackupInfoActivity finds a
 * gzip-compressed .win archive, and the positive button of its dialog closes it and starts
 * DecomopressBackupActivity, which starts DecompressBackupService. Robolectric only records
 * started services, so each test builds and runs the service from the recorded intent. It then
 * polls until the screen finishes before checking the files on disk. The second test starts the
 * screen directly with a cut-short gzip and checks that the archive is kept and its row is marked
 * as failed.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import com.obnenor.bkrestore.service.DecompressBackupService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DecomopressBackupActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gzippedTarsAreDecompressedInPlaceAndTheBackupReopens() throws Exception {
        // The folder path follows the TWRP/BACKUPS/<serial>/<name> layout that the backup screens
        // are given.
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        byte[] data = tarBytes("data/", "", "data/b.xml", "<b/>");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(data);
        }
        File archive = write(new File(dir, "data.ext4.win"), gz.toByteArray());
        write(new File(dir, "boot.emmc.win"), "ANDROID!".getBytes());
        // BackupInfoActivity's check finds the backup compressed and offers to decompress it
        BackupInfoActivity info = TestUtil.backupInfo(dir);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(info.getString(R.string.str_comp_warnig_dialog), shadowOf(warn).getMessage().toString());
        // Pressing the positive button accepts the offer to decompress.
        warn.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the click take effect before the
        // finishing state and the started intent are read.
        ShadowLooper.idleMainLooper();
        assertTrue(info.isFinishing());
        Intent start = shadowOf(info).getNextStartedActivity();
        // The screen is built from the exact intent BackupInfoActivity started, so it gets
        // whatever extras that activity put in.
        DecomopressBackupActivity screen = Robolectric.buildActivity(DecomopressBackupActivity.class, start).setup().get();

        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DecompressBackupService.class.getName(), service.getComponent().getClassName());
        // The arguments to startCommand are flags 0 and start id 1; the service has to be driven
        // by hand because Robolectric does not run it.
        Robolectric.buildService(DecompressBackupService.class, service).create().startCommand(0, 1);
        // The screen finishing is the only signal that decompression has ended, so every assertion
        // below depends on this wait.
        waitFor(screen::isFinishing);

        assertArrayEquals(data, Files.readAllBytes(archive.toPath()));
        // No .comp file may be left beside the archive after success.
        assertFalse(new File(dir, "data.ext4.win.comp").exists());
        assertEquals("ANDROID!", new String(Files.readAllBytes(new File(dir, "boot.emmc.win").toPath())));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(BackupInfoActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), reopen.getStringExtra("NANDROID_PATH"));
        // The reopened BackupInfoActivity gets the same path plus "decomp" set to true.
        assertTrue(reopen.getBooleanExtra("decomp", false));
        // reopened, the check finds it plain and the pages show
        assertNotNull(((ViewPager) TestUtil.backupInfo(reopen).findViewById(R.id.pager)).getAdapter());
    }

    @Test
    public void aTruncatedGzipIsMarkedFailedAndKeptCompressedUnderItsName() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(tarBytes("data/a.txt", "a", "data/b.txt", "b"));
        }
        // Keeping only the first half of the gzip stream drops its end. For example, a 120-byte
        // stream keeps bytes 0 to 59, so decompression cannot complete.
        byte[] cut = Arrays.copyOf(gz.toByteArray(), gz.size() / 2);
        File archive = write(new File(dir, "data.ext4.win"), cut);
        // Here the screen is started directly with the "path" extra, skipping the compression
        // check in BackupInfoActivity.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DecomopressBackupActivity.class)
                .putExtra("path", dir.getAbsolutePath());
        DecomopressBackupActivity screen = Robolectric.buildActivity(DecomopressBackupActivity.class, start).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(DecompressBackupService.class, service).create().startCommand(0, 1);
        waitFor(screen::isFinishing);

        // On failure the archive keeps its original compressed bytes under its original name, and
        // no .comp file remains.
        assertArrayEquals(cut, Files.readAllBytes(archive.toPath()));
        assertFalse(new File(dir, "data.ext4.win.comp").exists());
        ListView list = screen.findViewById(R.id.listView1);
        // The failure shows as the cancel icon on the archive's row, the first in the list.
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.ico);
        assertEquals(R.drawable.ic_action_cancel, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
