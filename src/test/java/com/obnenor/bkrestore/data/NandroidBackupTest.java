package com.obnenor.bkrestore.data;

import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.ext.ObjectFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class NandroidBackupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** name shown -> kind of item, for every item the backup offers. */
    private static Map<String, String> kinds(List<? extends FileItemFactory.FileItem> items) {
        Map<String, String> m = new TreeMap<>();
        for (FileItemFactory.FileItem i : items) m.put(i.getName(), i.getClass().getSimpleName());
        return m;
    }

    static byte[] tar(String... namesAndSizes) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bytes);
        for (int i = 0; i < namesAndSizes.length; i += 2) {
            int size = Integer.parseInt(namesAndSizes[i + 1]);
            out.putNextEntry(new TarEntry(TarHeader.createHeader(namesAndSizes[i], size, 0, false, 0644)));
            out.write(new byte[size]);
        }
        out.close();
        return bytes.toByteArray();
    }

    @Test
    public void twrpFolderIsSortedIntoRamdiskSplitCompressedAndChecksums() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01");
        write(new File(dir, "boot.emmc.win"), "ANDROID!kernel".getBytes());
        write(new File(dir, "data.ext4.win000"), new byte[600]);
        write(new File(dir, "data.ext4.win001"), new byte[400]);
        write(new File(dir, "data.ext4.win000.md5"), "x".getBytes());
        write(new File(dir, "system.ext4.win"), new byte[]{0x1f, (byte) 0x8b, 8, 0});
        write(new File(dir, "system.ext4.win.md5"), "x".getBytes());
        write(new File(dir, "cache.ext4.tar"), new byte[0]);
        write(new File(dir, "recovery.log"), "log".getBytes());

        NandroidBackup bk = new Backup(dir);

        Map<String, String> expected = new TreeMap<>();
        expected.put("boot.emmc.win", "RamdiskFileItem");
        expected.put("data.ext4.win", "SplitTWRPBackupFileItem");
        expected.put("system.ext4.win", "CompressedBackupFileItem");
        // an empty .tar heads a split set only in a CWM folder
        expected.put("cache.ext4.tar", "NandroidFileItem");
        expected.put("Checksums", "ChecksumFilesItem");
        assertEquals(expected, kinds(bk.files));
        assertEquals(2, bk.getChecksumData().getFiles().size());
        assertTrue(bk.files.get(bk.files.size() - 1) instanceof ChecksumFilesItem);
        for (FileItemFactory.FileItem i : bk.files) {
            if (i.getName().equals("data.ext4.win")) {
                // both parts, and not the .md5 beside them, are read as separate tars
                List<String> parts = Arrays.asList(i.getPath().substring(2).split("\" \""));
                assertTrue(i.getPath().startsWith("||"));
                assertEquals(2, parts.size());
                assertTrue(parts.contains(new File(dir, "data.ext4.win001").getPath()));
            }
            if (i.getName().equals("system.ext4.win"))
                assertEquals("$" + new File(dir, "system.ext4.win").getPath(), i.getPath());
        }
    }

    @Test
    public void cwmFolderGivesOneSplitItemReadAsOneTarPlusDupAndChecksums() throws Exception {
        File dir = tmp.newFolder("clockworkmod", "backup", "cwm-nightly");
        byte[] tar = tar("data/system/packages.xml", "30000", "data/misc/wifi/wpa_supplicant.conf", "20");
        write(new File(dir, "data.ext4.tar"), new byte[0]);
        write(new File(dir, "data.ext4.tar.a"), Arrays.copyOfRange(tar, 0, 20000));
        write(new File(dir, "data.ext4.tar.b"), Arrays.copyOfRange(tar, 20000, tar.length));
        write(new File(dir, "system.dup"), "dedupe\t2\n".getBytes());
        write(new File(dir, "nandroid.md5"), "x".getBytes());
        write(new File(dir, "boot.img"), new byte[64]);

        List<FileItemFactory.FileItem> items = FileItemFactory.generateFileItems(new Backup(dir).getFiles());

        Map<String, String> expected = new TreeMap<>();
        expected.put("data.ext4.tar", "SplitCWMBackupFileItem");
        expected.put("system.dup", "DupFileItem");
        expected.put("boot.img", "NandroidFileItem");
        expected.put("Checksums", "ChecksumFilesItem");
        assertEquals(expected, kinds(items));
        for (FileItemFactory.FileItem i : items) {
            if (i.getName().equals("data.ext4.tar")) {
                assertTrue(i.getPath().startsWith("@"));
                List<String> paths = new ArrayList<>();
                for (BackupItem e : ListDirectoriesTarAsync.listContents(i.getPath(), null)) paths.add(e.path);
                assertEquals(Arrays.asList("/data/system/packages.xml", "/data/misc/wifi/wpa_supplicant.conf"), paths);
            }
        }
    }

    @Test
    public void renameMovesTheFolderOnlyWhenTheShellDidAndDeleteRemovesItWithItsCache() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "old name");
        write(new File(dir, "boot.emmc.win"), new byte[10]);
        Backup stale = new Backup(dir);
        Backup bk = new Backup(dir);

        assertTrue(bk.rename("new 'name'"));
        File moved = new File(dir.getParentFile(), "new 'name'");
        assertEquals(moved, bk.getRoot());
        assertTrue(new File(moved, "boot.emmc.win").exists());
        assertFalse(dir.exists());
        assertEquals(1, bk.files.size());

        // the folder is gone, so mv fails and the backup keeps its path
        assertFalse(stale.rename("other"));
        assertEquals(dir, stale.getRoot());

        Context c = RuntimeEnvironment.getApplication();
        write(new File(moved, "sub/data.ext4.win"), new byte[10]);
        // the name RestoreAppsOptionsAdapter looks for the apps cache under
        String cacheName = MD5.generateMD5("apps5" + bk.getDateRaw() + bk.totalSizeRaw() + "truetrue");
        ObjectFile.saveFile(c, new ArrayList<BackupAppInfo>(), cacheName);
        bk.clearCache(c);
        bk.delete();
        assertNull(ObjectFile.loadFile(c, cacheName));
        assertFalse(moved.exists());
    }
}
