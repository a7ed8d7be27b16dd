/*
 * Drives the explore page (page 3 of BackupInfoActivity) under Robolectric over real backup
 * folders. These hold TWRP and ClockworkMod files, split sets, gzip-compressed files, tar, yaffs2
 * and dup archives, a boot-format recovery image and md5 lists. The list's adapter works in two
 * modes: 0 lists the backup's files and 1 browses inside an archive. rows names each row by mode,
 * click taps a row by name, and browse waits for mode 1 to show an expected root listing. Archive
 * listings are built in the background and kept as .nmfs files in Main.nandroid_cache_dir, so the
 * cache folders must exist before each test.
 */
package com.obnenor.bkrestore.fragment;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.BackupInfoActivity;
import com.obnenor.bkrestore.ExtractFolderActivity;
import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.adp.BackupExplorerAdapter;
import com.obnenor.bkrestore.data.CompressedBackupFileItem;
import com.obnenor.bkrestore.data.SplitBackupFileItem;
import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;
import com.obnenor.bkrestore.service.ExtractFolderService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** The explore page, BackupInfoActivity's page 3. */
@RunWith(RobolectricTestRunner.class)
public class ExploreBackupFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reset by show on every open, so after a second open in one test they refer to the newest
     * activity, its page, list and adapter.
     */
    private BackupInfoActivity host;
    private ExploreBackupFragment page;
    private ListView list;
    private BackupExplorerAdapter adp;

    @Before
    public void cacheFoldersAndInfoTipsSeen() {
        // Main makes them at start
        new File(Main.nandroid_cache_dir).mkdirs();
        new File(Main.cache_dir).mkdirs();
        // KEY_SHOW_TIPS false keeps the info page's overlay from covering the dialogs these tests
        // read through getLatestDialog.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BackupInfoFragment.KEY_SHOW_TIPS, false).commit();
    }

    private void open(File dir) {
        show(TestUtil.backupInfo(dir));
    }

    private void show(BackupInfoActivity a) {
        host = a;
        page = (ExploreBackupFragment) TestUtil.page(a, 3);
        list = page.getListView();
        adp = (BackupExplorerAdapter) list.getAdapter();
    }

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adp.getCount(); i++)
            names.add(adp.getMode() == 0 ? adp.getRealFile(i).getName() : adp.getBackupItem(i).getName());
        return names;
    }

    private void click(String name) {
        // The position comes from rows(), so the name must be listed in the current mode. Idling
        // runs the work the tap posts.
        list.performItemClick(null, rows().indexOf(name), 0);
        ShadowLooper.idleMainLooper();
    }

    /** Taps an archive in the file list and waits for its listing at "/". */
    /** Opens an archive and waits for its root listing. */
    private void browse(String archive, String... listing) {
        click(archive);
        // Waits for mode 1 and for the whole listing to equal the expected names in order,
        // navigation rows included.
        waitFor(() -> adp.getMode() == 1 && rows().equals(List.of(listing)));
    }

    private static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the gzip trailer before the bytes are
        // taken.
        try (GZIPOutputStream z = new GZIPOutputStream(out)) {
            z.write(data);
        }
        return out.toByteArray();
    }

    /** A newc cpio of text files: name, text, name, text... */
    private static byte[] cpio(String... namesAndTexts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The loop runs one step past the last pair (i <= length) to add the empty TRAILER!!!
        // entry that ends a newc archive. Each header is "070701" and thirteen 8-digit hex fields:
        // inode i+1, mode 0100644 (regular file), uid, gid, nlink 1, mtime, file size, four device
        // numbers, name size counting the NUL, and check 0.
        for (int i = 0; i <= namesAndTexts.length; i += 2) {
            String name = i < namesAndTexts.length ? namesAndTexts[i] : "TRAILER!!!";
            byte[] data = i < namesAndTexts.length ? namesAndTexts[i + 1].getBytes() : new byte[0];
            out.writeBytes(String.format("070701%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x",
                    i + 1, 0100644, 0, 0, 1, 0, data.length, 0, 0, 0, 0, name.length() + 1, 0).getBytes());
            out.writeBytes((name + "\0").getBytes());
            // Name and data are each padded with zero bytes to a multiple of 4. For example,
            // "default.prop" gives a 110-byte header plus 13 name bytes = 123, so one pad byte
            // brings it to 124. The count is computed before the write, so both arguments agree.
            out.write(new byte[(4 - out.size() % 4) % 4], 0, (4 - out.size() % 4) % 4);
            out.writeBytes(data);
            out.write(new byte[(4 - out.size() % 4) % 4], 0, (4 - out.size() % 4) % 4);
        }
        return out.toByteArray();
    }

    @Test
    public void aRecoveryImageInTheBackupShowsItsInfo() throws Exception {
        // The expected values below match the device and model in default.prop and the recovery
        // type TWRP, alongside an fstab and an empty sbin/teamwin entry.
        byte[] ramdisk = gzip(cpio("default.prop", "ro.build.version.release=4.4\nro.build.version.sdk=19\n"
                        + "ro.product.device=mako\nro.product.model=Nexus 4\n",
                "etc/recovery.fstab", "/recovery emmc /dev/block/by-name/recovery\n", "sbin/teamwin", ""));
        // A boot image header, little-endian: "ANDROID!", then kernel size 0, kernel address,
        // ramdisk size, ramdisk address, second size, second address, tags address and page size
        // 2048. With no kernel pages, the ramdisk starts at the second page, offset 2048, where it
        // is put.
        ByteBuffer img = ByteBuffer.allocate(2048 + ramdisk.length).order(ByteOrder.LITTLE_ENDIAN);
        img.put("ANDROID!".getBytes()).putInt(0).putInt(0).putInt(ramdisk.length).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(2048).position(2048);
        img.put(ramdisk);
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "recovery.emmc.win"), img.array());
        open(dir);
        TestUtil.installTools(host);

        click("recovery.emmc.win");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RecoveryImageInfoDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("mako", ((TextView) info.findViewById(R.id.device)).getText().toString());
        assertEquals("Nexus 4", ((TextView) info.findViewById(R.id.model)).getText().toString());
        assertEquals("TWRP", ((TextView) info.findViewById(R.id.recovery_type)).getText().toString());
    }

    @Test
    public void splitSetsAreGroupedCompressedFilesMarkedAndCachesHidden() throws Exception {
        File twrp = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        // A two-part set (win000, win001) with one part's md5, a gzipped file, an .nmfs file and
        // apps.db, so grouping, marking and hiding are all checked at once.
        write(new File(twrp, "data.ext4.win000"), tarBytes("data/a.txt", "a"));
        write(new File(twrp, "data.ext4.win001"), tarBytes("data/b.txt", "b"));
        write(new File(twrp, "data.ext4.win000.md5"), "60b725f10c9c85c70d97880dfe8191b3  data.ext4.win000\n".getBytes());
        write(new File(twrp, "system.ext4.win"), gzip(tarBytes("system/build.prop", "x")));
        write(new File(twrp, "12_system.ext4.win.nmfs"), new byte[1]);
        write(new File(twrp, "apps.db"), new byte[1]);
        // the screen warns of the compressed file first; going on shows the pages
        BackupInfoActivity a = TestUtil.backupInfo(twrp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        show(a);
        // The parts collapse into one data.ext4.win row whose size covers both. The md5, .nmfs and
        // apps.db files get no row, and the gzipped system file becomes a
        // CompressedBackupFileItem.
        assertEquals(List.of("data.ext4.win", "system.ext4.win"), rows());
        assertEquals("4 KB", adp.getRealFile(0).getSize());
        assertTrue(adp.getRealFile(1) instanceof CompressedBackupFileItem);
        // the parts are read one after the other under one folder
        browse("data.ext4.win", "<返回到备份文件列表>", "data/");
        click("data/");
        waitFor(() -> rows().contains("a.txt"));
        // a.txt from part 000 and b.txt from part 001 list together under data/, after the row
        // that goes up a level.
        assertEquals(List.of("<上级目录>", "a.txt", "b.txt"), rows());

        File cwm = tmp.newFolder("clockworkmod", "backup", "b");
        // An empty system.ext4.tar head plus .a and .b parts of 1024 bytes each make one
        // SplitBackupFileItem of 0 + 1024 + 1024 = 2048 bytes, shown as 2 KB and listed after
        // boot.img.
        write(new File(cwm, "system.ext4.tar"), new byte[0]);
        write(new File(cwm, "system.ext4.tar.a"), new byte[1024]);
        write(new File(cwm, "system.ext4.tar.b"), new byte[1024]);
        write(new File(cwm, "boot.img"), new byte[1]);
        open(cwm);
        assertEquals(List.of("boot.img", "system.ext4.tar"), rows());
        assertTrue(adp.getRealFile(1) instanceof SplitBackupFileItem);
        assertEquals("2 KB", adp.getRealFile(1).getSize());
    }

    @Test
    public void aClockworkModSplitSetIsReadPartByPartInNameOrder() throws Exception {
        File cwm = tmp.newFolder("clockworkmod", "backup", "b");
        byte[] tar = tarBytes("system/", "", "system/build.prop", "ro=1\n");
        write(new File(cwm, "system.ext4.tar"), new byte[0]);
        for (int i = 0; i < 5; i++)
            write(new File(cwm, "system.ext4.tar." + (char) ('a' + i)), Arrays.copyOfRange(tar, tar.length * i / 5, tar.length * (i + 1) / 5));
        open(cwm);
        browse("system.ext4.tar", "<返回到备份文件列表>", "system/");
    }

    @Test
    public void tarYaffsAndDupArchivesAreBrowsedThroughTheirListingCache() throws Exception {
        File dir = tmp.newFolder("clockworkmod", "backup", "b");
        write(new File(dir, "data.tar"), tarBytes("data/", "", "data/app/", "", "data/app/a.apk", "apk", "data/b.xml", "<b/>"));
        // The listing expected below puts app/ and build.prop at the root and a.apk inside app/.
        write(new File(dir, "system.yaffs2.img"), new TestUtil.Yaffs2Image()
                .object(257, 3, 1, "app", 040755, new byte[0])
                .object(259, 1, 257, "a.apk", 0100644, "apk".getBytes())
                .object(258, 1, 1, "build.prop", 0100644, "ro=1\n".getBytes()).bytes());
        // The dup listing names a directory ./cache and a file ./cache/last_log whose content
        // reference 4f/4f1d later shows up in the cache as a blobs path.
        write(new File(dir, "cache.dup"), ("dedupe\t2\n"
                + "d\t771\t1000\t1000\t0\t0\t1377320100\t./cache\n"
                + "f\t600\t1000\t1000\t0\t0\t1377320100\t./cache/last_log\t4f/4f1d\t3\n").getBytes());
        open(dir);
        TestUtil.installTools(host);

        // For each archive the test browses the root, enters a folder, goes up with the parent
        // row, and returns to mode 0 with the back-to-list row.
        browse("data.tar", "<返回到备份文件列表>", "data/");
        click("data/");
        waitFor(() -> rows().contains("b.xml"));
        assertEquals(List.of("<上级目录>", "app/", "b.xml"), rows());
        click("<上级目录>");
        waitFor(() -> rows().contains("data/"));
        click("<返回到备份文件列表>");
        assertEquals(0, adp.getMode());

        browse("system.yaffs2.img", "<返回到备份文件列表>", "app/", "build.prop");
        click("app/");
        waitFor(() -> rows().contains("a.apk"));
        assertEquals(List.of("<上级目录>", "a.apk"), rows());
        click("<上级目录>");
        waitFor(() -> rows().contains("app/"));
        click("<返回到备份文件列表>");
        browse("cache.dup", "<返回到备份文件列表>", "cache/");

        // each archive's listing is kept in a cache file of its own
        String[][] kept = {{"data.tar", "archivepath=\"data/b.xml\" rawsize=\"4\""},
                {"system.yaffs2.img", "archivepath=\"/build.prop\" rawsize=\"5\""},
                {"cache.dup", "blobs/4f/4f1d\" rawsize=\"3\""}};
        for (String[] k : kept) {
            // Cache names are the source's lastModified, "_", its name and ".nmfs", so a file with
            // a new modified time maps to a new cache file. The checked text holds each entry's
            // archive path and raw size, e.g. rawsize 4 for "<b/>".
            File cache = new File(Main.nandroid_cache_dir, new File(dir, k[0]).lastModified() + "_" + k[0] + ".nmfs");
            assertTrue(k[0], new String(Files.readAllBytes(cache.toPath())).contains(k[1]));
        }
    }

    @Test
    public void aFileInAnArchiveIsExtractedToTheChosenFolderOrOpened() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), tarBytes("data/", "", "data/b.xml", "<b/>"));
        File out = tmp.newFolder("out");
        open(dir);
        browse("data.ext4.win", "<返回到备份文件列表>", "data/");
        click("data/");
        waitFor(() -> rows().contains("b.xml"));

        // Tapping a file in an archive opens a menu. Item 1 extracts into the folder typed in
        // editText1 once button2 is pressed.
        click("b.xml");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Dialog extract = ShadowDialog.getLatestDialog();
        ((EditText) extract.findViewById(R.id.editText1)).setText(out.getPath());
        extract.findViewById(R.id.button2).performClick();
        waitFor(() -> !extract.isShowing());
        assertEquals("<b/>", new String(Files.readAllBytes(new File(out, "b.xml").toPath())));

        click("b.xml");
        // Item 0 opens the file: ACTION_VIEW points at b.xml in Main.cache_dir. Opening runs in
        // the background, so the test waits with peek, which leaves the intent for
        // getNextStartedActivity.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent view = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(new File(Main.cache_dir, "b.xml").getPath(), view.getData().getPath());
    }

    @Test
    public void aLongPressedFolderIsExtractedWithItsFilesByteForByte() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        // app holds a.apk and a lib folder with x.so, while b.xml sits beside app, so extracting
        // app must take nested files and leave b.xml out.
        write(new File(dir, "data.ext4.win"), tarBytes("data/", "", "data/app/", "", "data/app/a.apk", "apk",
                "data/app/lib/", "", "data/app/lib/x.so", "elf", "data/b.xml", "<b/>"));
        File out = tmp.newFolder("out");
        open(dir);
        browse("data.ext4.win", "<返回到备份文件列表>", "data/");
        click("data/");
        waitFor(() -> rows().contains("app/"));

        int app = rows().indexOf("app/");
        // The long-press listener is called directly with app's position. Its options dialog takes
        // the target folder in editText1 and has checkBox1 ticked before confirming.
        list.getOnItemLongClickListener().onItemLongClick(list, null, app, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        View options = shadowOf(ask).getView();
        ((EditText) options.findViewById(R.id.editText1)).setText(out.getPath());
        options.findViewById(R.id.checkBox1).performClick();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming starts ExtractFolderActivity, and building that starts ExtractFolderService.
        // Robolectric only records the service, so the test builds and runs it with startCommand
        // and waits for the progress screen to finish.
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(ExtractFolderActivity.class.getName(), start.getComponent().getClassName());
        ExtractFolderActivity progress = Robolectric.buildActivity(ExtractFolderActivity.class, start).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ExtractFolderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(ExtractFolderService.class, service).create().startCommand(0, 1);
        waitFor(progress::isFinishing);

        // app's contents land in out keeping their sub-folders, lib/x.so included, and b.xml
        // outside the long-pressed folder is not written.
        assertEquals("apk", new String(Files.readAllBytes(new File(out, "a.apk").toPath())));
        assertEquals("elf", new String(Files.readAllBytes(new File(out, "lib/x.so").toPath())));
        assertFalse(new File(out, "b.xml").exists());
    }

    @Test
    public void md5ListsAreShownAndTheTipsOverlayComesOnce() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "nandroid.md5"), "900150983cd24fb0d6963f7d28e17f72  boot.emmc.win\n".getBytes());
        open(dir);
        // The first visible hint shows the explore page's own tips overlay. After it is dismissed,
        // a second hint brings no new one: the latest dialog is still the closed overlay.
        page.setUserVisibleHint(true);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsOverlayPopup);
        ShadowDialog.getLatestDialog().dismiss();
        page.setUserVisibleHint(true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // nandroid.md5 is listed as a row, and tapping it shows its text unchanged.
        click("nandroid.md5");
        AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("900150983cd24fb0d6963f7d28e17f72  boot.emmc.win\n", shadowOf(shown).getMessage().toString());
    }
}
