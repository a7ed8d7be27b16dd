package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class ExtractFileFromTarAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractsAFileOfATwrpDataArchiveThroughTheRootShell() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01");
        byte[] db = "sms database".getBytes();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(new File(dir, "data.ext4.win")))) {
            out.putNextEntry(new TarEntry(TarHeader.createHeader("data/com.android.providers.telephony/databases/mmssms.db",
                    db.length, System.currentTimeMillis() / 1000, false, 0644)));
            out.write(db);
        }
        NandroidBackup backup = new NandroidBackup(dir);
        List<BackupItem> items = new ArrayList<>();
        try (TarInputStream in = new TarInputStream(new FileInputStream(new File(dir, "data.ext4.win")))) {
            for (TarEntry e; (e = in.getNextEntry()) != null; ) items.add(new TarBackupItem(e));
        }
        File outDir = tmp.newFolder("out");
        AtomicBoolean done = new AtomicBoolean();

        new ExtractFileFromTarAsync(RuntimeEnvironment.getApplication(), items, backup.getDataPartitionFile(),
                outDir.getPath(), () -> done.set(true)).execute();
        waitFor(done::get);

        assertEquals("sms database", new String(Files.readAllBytes(new File(outDir, "mmssms.db").toPath())));
    }
}
