package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReadDupAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dedupeIndexIsListedWithBlobPathsThatTheExtractorReads() throws Exception {
        File cwm = tmp.newFolder("clockworkmod");
        File index = write(new File(cwm, "backup/nightly/data.dup"), ("dedupe\t2\n"
                + "d\t771\t1000\t1000\t0\t0\t1377320100\t./data/data/com.android.providers.settings\n"
                + "f\t660\t1000\t1000\t0\t0\t1377320100\t./data/data/com.android.providers.settings/databases/settings.db\t4f/4f1d\t5\n"
                + "f\t600\t1000\t1000\t0\t0\t1377320100\t./data/system/packages.xml\t9a/9a2b\t3\n").getBytes());
        byte[] db = "SQLit".getBytes();
        write(new File(cwm, "blobs/4f/4f1d"), db);

        List<BackupItem> all = ReadDupAsync.list(index.getPath(), null);
        assertEquals(3, all.size());

        List<BackupItem> found = ReadDupAsync.list(index.getPath(), new String[]{"com.android.providers.settings/databases"});
        assertEquals(1, found.size());
        BackupItem item = found.get(0);
        String blob = cwm.getPath() + "/blobs/4f/4f1d";
        assertEquals("/data/data/com.android.providers.settings/databases/settings.db", item.path);
        assertEquals(index.getPath(), item.parent_file_path);
        assertEquals(blob, item.archivePath);
        assertEquals(blob, item.realPath);
        assertEquals("660", item.permissions);

        // the restore tasks copy a .dup entry out of its realPath through the root shell
        new File(Main.cache_dir).mkdirs();
        String out = ExtractHelper.extract(item);
        assertEquals(new File(Main.cache_dir, "settings.db").getAbsolutePath(), out);
        assertArrayEquals(db, Files.readAllBytes(new File(out).toPath()));
    }
}
