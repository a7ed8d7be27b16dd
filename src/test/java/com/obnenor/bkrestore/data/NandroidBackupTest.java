/*
 * Builds TWRP and CWM backup folders from fixture files and checks which kind of FileItem each
 * file becomes, compared by name and simple class name. It also checks the paths items carry for
 * reading: split TWRP parts, compressed archives, and CWM splits that ListDirectoriesTarAsync
 * reads back as one tar. The last test checks that a failed rename leaves the root unchanged.
 */
package com.obnenor.bkrestore.data;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // A TreeMap orders by name so the comparison ignores item order; if two items shared a
        // name, only the last would be kept.
        Map<String, String> m = new TreeMap<>();
        for (FileItemFactory.FileItem i : items) m.put(i.getName(), i.getClass().getSimpleName());
        return m;
    }

    @Test
    public void twrpFolderIsSortedIntoRamdiskSplitCompressedAndChecksums() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01");
        // The boot image starts with the ANDROID! magic, and the test expects it to become a
        // RamdiskFileItem.
        write(new File(dir, "boot.emmc.win"), "ANDROID!kernel".getBytes());
        // Two numbered parts with an md5 beside only the first; they are expected to show as one
        // item named without the number.
        write(new File(dir, "data.ext4.win000"), new byte[600]);
        write(new File(dir, "data.ext4.win001"), new byte[400]);
        write(new File(dir, "data.ext4.win000.md5"), "x".getBytes());
        // These four bytes start a gzip stream: the magic 0x1f 0x8b and the deflate method 8.
        write(new File(dir, "system.ext4.win"), new byte[]{0x1f, (byte) 0x8b, 8, 0});
        write(new File(dir, "system.ext4.win.md5"), "x".getBytes());
        write(new File(dir, "cache.ext4.tar"), new byte[0]);
        // recovery.log is expected to give no item at all.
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
        // The two checksum files are the ones beside data part 000 and beside system.
        assertEquals(2, bk.getChecksumData().getFiles().size());
        // The Checksums item must come last in the list.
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
        // A 30000-byte first entry makes the tar well over 20000 bytes, so the cut falls inside
        // that entry's data and neither piece is a whole tar.
        byte[] tar = tarBytes("data/system/packages.xml", new byte[30000], "data/misc/wifi/wpa_supplicant.conf", new byte[20]);
        // The empty data.ext4.tar heads the set, and .a and .b are its parts.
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
                // The split item's path starts with "@". Both entries are expected from
                // listContents, so the pieces must be read as one stream in order.
                assertTrue(i.getPath().startsWith("@"));
                List<String> paths = new ArrayList<>();
                for (BackupItem e : ListDirectoriesTarAsync.listContents(i.getPath(), null)) paths.add(e.path);
                assertEquals(Arrays.asList("/data/system/packages.xml", "/data/misc/wifi/wpa_supplicant.conf"), paths);
            }
        }
    }

    @Test
    public void renameKeepsThePathWhenTheShellCannotMoveTheFolder() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "old name");
        Backup bk = new Backup(dir);
        // Deleting the folder after the Backup is built makes the move fail; rename must then
        // return false and getRoot() must still be the old folder.
        dir.delete();
        assertFalse(bk.rename("other"));
        assertEquals(dir, bk.getRoot());
    }
}
