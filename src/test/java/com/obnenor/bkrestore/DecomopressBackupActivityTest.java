package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.obnenor.bkrestore.async.CheckCompressedBackupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.service.DecompressBackupService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DecomopressBackupActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** What CheckCompressedBackupAsync tells BackupInfoActivity about the backup. */
    private static String check(DecomopressBackupActivity screen, File dir) {
        List<String> found = new ArrayList<>();
        new CheckCompressedBackupAsync(screen, new Backup(dir), new CheckCompressedBackupAsync.CheckCompressedListener() {
            @Override
            public void needDecompress() {
                found.add("compressed");
            }

            @Override
            public void onNotCompressed() {
                found.add("plain");
            }
        }).execute();
        waitFor(() -> !found.isEmpty());
        return found.get(0);
    }

    @Test
    public void gzippedTarsAreDecompressedInPlaceAndTheBackupReopens() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        byte[] data = tarBytes("data/", "", "data/b.xml", "<b/>");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
            z.write(data);
        }
        File archive = write(new File(dir, "data.ext4.win"), gz.toByteArray());
        write(new File(dir, "boot.emmc.win"), "ANDROID!".getBytes());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), DecomopressBackupActivity.class)
                .putExtra("path", dir.getAbsolutePath());
        DecomopressBackupActivity screen = Robolectric.buildActivity(DecomopressBackupActivity.class, start).setup().get();
        assertEquals("compressed", check(screen, dir));

        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DecompressBackupService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(DecompressBackupService.class, service).create().startCommand(0, 1);
        waitFor(screen::isFinishing);

        assertArrayEquals(data, Files.readAllBytes(archive.toPath()));
        assertFalse(new File(dir, "data.ext4.win.comp").exists());
        assertEquals("ANDROID!", new String(Files.readAllBytes(new File(dir, "boot.emmc.win").toPath())));
        assertEquals("plain", check(screen, dir));
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals("com.obnenor.bkrestore.BackupInfoActivity", reopen.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), reopen.getStringExtra("NANDROID_PATH"));
        assertTrue(reopen.getBooleanExtra("decomp", false));
    }
}
