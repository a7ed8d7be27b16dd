/*
 * Robolectric tests drive the archive browser end to end. Each test writes a backup under a
 * temporary folder laid out like TWRP or ClockworkMod storage, opens it through MainActivity, taps
 * the archive in the Explore tab, and then checks what the screen shows. The helpers wrap the
 * repeated steps. open waits until the folder list has an adapter, and rows and crumbs read back
 * the list and the breadcrumbs. extract, selectFolder and extracted walk, in that order, through
 * the file-info dialog, the folder picker and the success toast. The archive formats covered are
 * plain, gzipped, multi-part and byte-split tars, a dedupe manifest with a blob file, and a boot
 * image ramdisk.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import static com.obnenor.bkrestore.TestUtil.openBackup;
import static com.obnenor.bkrestore.TestUtil.tab;
import static com.obnenor.bkrestore.TestUtil.tapRow;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.texts;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;

import moe.feng.common.view.breadcrumbs.BreadcrumbsView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NandroidVirtualFileSystemFragmentTest {
    /**
     * Each test gets a fresh root, and the backup folders and the path given to openBackup all
     * live under it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the path of the backup folder name inside a TWRP layout with a fixed device folder,
     * serial, so a test only picks the backup name.
     */
    private File twrp(String name) {
        return new File(tmp.getRoot(), "TWRP/BACKUPS/serial/" + name);
    }

    /** Taps the archive in the Explore tab and returns the folder list once it is loaded. */
    private static ListView open(MainActivity a, String archive) {
        tapRow(tab(a, 1).findViewById(R.id.exploreListView), R.id.textFileName, archive);
        waitFor(() -> a.findViewById(R.id.virtualFileSystemListView) != null
                && ((ListView) a.findViewById(R.id.virtualFileSystemListView)).getAdapter() != null);
        return a.findViewById(R.id.virtualFileSystemListView);
    }

    /**
     * Idles the main looper first so pending adapter updates land, then inflates every row through
     * the adapter instead of reading visible children, so rows off screen count too. The result
     * keeps adapter order, for example ["..", "x.apk"] inside data/app.
     */
    private static List<String> rows(ListView lv) {
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textFileName)).getText().toString());
        return names;
    }

    /**
     * Gathers the text of each BreadcrumbsView that is a direct child of the app bar. An empty
     * list means no breadcrumb bar is attached, which the first test waits for after browsing
     * stops.
     */
    private static List<String> crumbs(MainActivity a) {
        List<String> out = new ArrayList<>();
        android.view.ViewGroup bar = a.findViewById(R.id.appBarLayout);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof BreadcrumbsView) texts(bar.getChildAt(i), out);
        return out;
    }

    /**
     * Accepts whichever alert dialog was shown last, then idles the main looper so the work posted
     * by its click handler runs before the caller checks the result.
     */
    private static void positive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** File info → Extract File → the folder picker, which starts at /sdcard; returns its toolbar. */
    private static Toolbar extract(ListView lv, String file) {
        tapRow(lv, R.id.textFileName, file);
        // The info dialog must name the tapped file before its positive button is pressed, and
        // that button leads to the folder picker.
        assertEquals(file, ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fname_textview)).getText().toString());
        positive();
        return ShadowDialog.getLatestDialog().findViewById(R.id.toolbar);
    }

    /**
     * Takes the picker's last menu item as the select action, so menu order matters here. The
     * confirm dialog that follows is then accepted.
     */
    private static void selectFolder(Toolbar picker) {
        ((MenuItemImpl) picker.getMenu().getItem(picker.getMenu().size() - 1)).invoke(); // Select Current Folder
        positive();
    }

    /**
     * Reads the file only after the success toast has appeared. path is relative to Environment's
     * external storage directory, which is the folder the picker starts in.
     */
    private static String extracted(String path) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("File extracted to /sdcard"));
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void browsesATarWithBreadcrumbsAndBackAndExtractsAFileToANewFolder() throws Exception {
        // Entries are passed as name and content pairs, and folder names end in / with empty
        // content.
        tar(new File(twrp("b"), "data.ext4.win"), "data/", "", "data/app/", "", "data/app/x.apk", "APK bytes",
                "data/system/", "", "data/system/packages.xml", "<packages/>");
        MainActivity a = openBackup(tmp.getRoot(), "b");
        ListView lv = open(a, "data.ext4.win");
        // The toolbar title becomes the archive's name.
        assertEquals("data.ext4.win", a.<Toolbar>findViewById(R.id.toolbar).getTitle().toString());
        assertEquals(List.of("data/"), rows(lv));
        // At the root there is no parent row, and the breadcrumb bar holds only <Root>.
        assertEquals(List.of("<Root>"), crumbs(a));

        tapRow(lv, R.id.textFileName, "data/");
        tapRow(lv, R.id.textFileName, "app/");
        // Inside a folder a .. row comes first, and each level adds a › crumb.
        assertEquals(List.of("..", "x.apk"), rows(lv));
        assertEquals(List.of("<Root>", "› data", "› app"), crumbs(a));
        // Back climbs one folder instead of leaving the screen, and both the rows and the crumbs
        // follow.
        a.onBackPressed();
        assertEquals(List.of("..", "app/", "system/"), rows(lv));
        assertEquals(List.of("<Root>", "› data"), crumbs(a));

        tapRow(lv, R.id.textFileName, "app/");
        Toolbar picker = extract(lv, "x.apk");
        ((MenuItemImpl) picker.getMenu().getItem(0)).invoke(); // Create Folder
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextName)).setText("out");
        // Confirming the name creates out, and the select step that follows writes x.apk inside
        // it, as the read of out/x.apk checks.
        positive();
        selectFolder(picker);
        assertEquals("APK bytes", extracted("out/x.apk"));

        // Two backs return from data/app to the root. A third back at the root asks to stop
        // browsing instead of leaving.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals(List.of("data/"), rows(lv));
        a.onBackPressed();
        assertEquals("Stop Browsing", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        positive();
        // Accepting returns to the pager and removes the breadcrumb bar. One more back then
        // reaches the screen holding listView.
        waitFor(() -> a.findViewById(R.id.pager) != null && crumbs(a).isEmpty());
        a.onBackPressed();
        waitFor(() -> a.findViewById(R.id.listView) != null);
    }

    /**
     * Expands the toolbar's search action and types query without submitting, so the list filters
     * as the text is typed.
     */
    private static SearchView search(MainActivity a, String query) {
        MenuItem item = a.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.app_bar_search);
        SearchView sv = (SearchView) item.getActionView();
        sv.setIconified(false);
        sv.setQuery(query, false);
        return sv;
    }

    @Test
    public void searchFindsEntriesInEveryFolderAndBackClosesIt() throws Exception {
        tar(new File(twrp("b"), "data.ext4.win"), "data/", "", "data/app/", "", "data/app/x.apk", "",
                "data/system/", "", "data/system/packages.xml", "", "data/system/users/", "", "data/system/users/0.xml", "");
        MainActivity a = openBackup(tmp.getRoot(), "b");
        ListView lv = open(a, "data.ext4.win");

        // Matching ignores case and covers every folder, so XML finds two files at different
        // depths, listed as one flat set with no .. row.
        search(a, "XML");
        assertEquals(List.of("0.xml", "packages.xml"), rows(lv));
        a.onBackPressed();
        assertEquals(List.of("data/"), rows(lv));

        // sys also matches users/, 0.xml and packages.xml, whose own names lack it, because all of
        // them sit under data/system. The results list folders before files.
        SearchView sv = search(a, "sys");
        assertEquals(List.of("system/", "users/", "0.xml", "packages.xml"), rows(lv));
        // Tapping a folder in the results closes the search and opens that folder, with its .. row
        // back.
        tapRow(lv, R.id.textFileName, "users/");
        assertEquals(true, sv.isIconified());
        assertEquals(List.of("..", "0.xml"), rows(lv));
    }

    @Test
    public void extractsAFileOfADedupeBackupFromItsBlob() throws Exception {
        // The blob sits in TWRP/BACKUPS/blobs under aa/1, the reference named on the manifest's
        // file line. Its 8 bytes match the size that line gives.
        write(new File(tmp.getRoot(), "TWRP/BACKUPS/blobs/aa/1"), "blob one".getBytes());
        // The manifest starts with a dedupe header line, followed by one tab-separated line per
        // entry: d for the folder ./data, and f for the file, which adds the blob reference and
        // size.
        write(new File(twrp("d"), "data.f2fs.dup"), String.join("\n", "dedupe\t2",
                "d\t771\t1000\t1000\t0\t0\t1577880000\t./data",
                "f\t660\t1000\t1000\t0\t0\t1577880000\t./data/a.txt\taa/1\t8").getBytes());
        MainActivity a = openBackup(tmp.getRoot(), "d");
        ListView lv = open(a, "data.f2fs.dup");
        tapRow(lv, R.id.textFileName, "data/");
        assertEquals(List.of("..", "a.txt"), rows(lv));

        // Extracting a.txt must read the blob's bytes, because the manifest holds none of the
        // file's content.
        selectFolder(extract(lv, "a.txt"));
        assertEquals("blob one", extracted("a.txt"));
    }

    @Test
    public void listsAndExtractsTheRamdiskOfABootImage() throws Exception {
        File rd = tmp.newFolder("ramdisk");
        write(new File(rd, "init.rc"), "on init".getBytes());
        write(new File(rd, "sbin/adbd"), "adbd bytes".getBytes());
        // Builds a newc cpio of init.rc, sbin and sbin/adbd with busybox and gzips it, so the test
        // needs sh, busybox and gzip on the host.
        Process p = new ProcessBuilder("sh", "-c", "printf 'init.rc\\nsbin\\nsbin/adbd\\n' | busybox cpio -o -H newc | gzip -c")
                .directory(rd).start();
        byte[] ramdisk = p.getInputStream().readAllBytes();
        // The buffer holds two 2048-byte pages: the first for the boot image header and the second
        // for the 4-byte kernel. The ramdisk written after it therefore starts at offset 4096.
        ByteBuffer header = ByteBuffer.allocate(2048 + 2048).order(ByteOrder.LITTLE_ENDIAN);
        // After the ANDROID! magic come the kernel size 4 and its address, the ramdisk size and
        // address, the second-stage size and address, the tags address and the page size 2048, all
        // as little-endian ints.
        header.put("ANDROID!".getBytes()).putInt(4).putInt(0).putInt(ramdisk.length).putInt(0).putInt(0).putInt(0).putInt(0).putInt(2048);
        header.put(2048, "kern".getBytes());
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(header.array());
        image.write(ramdisk);
        write(new File(twrp("r"), "boot.emmc.win"), image.toByteArray());
        MainActivity a = openBackup(tmp.getRoot(), "r");
        ListView lv = open(a, "boot.emmc.win");
        // The ramdisk lists at the top level with no .. row and with folders first.
        assertEquals(List.of("sbin/", "init.rc"), rows(lv));
        tapRow(lv, R.id.textFileName, "sbin/");
        assertEquals(List.of("..", "adbd"), rows(lv));

        // A file already placed at data/local/tmp/staged.img under the device root must still
        // exist after extraction, which the final delete returning true checks.
        File staged = write(new File(DeviceShell.deviceRoot(), "data/local/tmp/staged.img"), "other".getBytes());
        selectFolder(extract(lv, "adbd"));
        assertEquals("adbd bytes", extracted("adbd"));
        assertTrue(staged.delete());
    }

    @Test
    public void readsAndExtractsFromAByteSplitCwmTar() throws Exception {
        // A plain tar is later cut into byte ranges. The split points 1100 and 2100 are not
        // multiples of 512, so each part ends inside a tar block.
        File whole = tar(new File(tmp.getRoot(), "whole.tar"), "data/", "", "data/a.txt", "first", "data/b.txt", "second",
                "data/c.txt", "third");
        byte[] bytes = Files.readAllBytes(whole.toPath());
        File cwm = new File(tmp.getRoot(), "clockworkmod/backup/cwm");
        // The empty data.ext4.tar is the name opened below. Its listing comes out whole only if
        // the .a, .b and .c parts are joined in suffix order.
        write(new File(cwm, "data.ext4.tar"), new byte[0]);
        // three byte-split parts, which the folder lists out of order here
        write(new File(cwm, "data.ext4.tar.a"), Arrays.copyOfRange(bytes, 0, 1100));
        write(new File(cwm, "data.ext4.tar.b"), Arrays.copyOfRange(bytes, 1100, 2100));
        write(new File(cwm, "data.ext4.tar.c"), Arrays.copyOfRange(bytes, 2100, bytes.length));
        MainActivity a = openBackup(tmp.getRoot(), "cwm");
        ListView lv = open(a, "data.ext4.tar");
        tapRow(lv, R.id.textFileName, "data/");
        assertEquals(List.of("..", "a.txt", "b.txt", "c.txt"), rows(lv));

        selectFolder(extract(lv, "b.txt"));
        assertEquals("second", extracted("b.txt"));
    }

    @Test
    public void readsGzippedAndMultiPartTwrpArchives() throws Exception {
        File t = twrp("t");
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Try-with-resources closes the gzip stream before toByteArray, so the trailer is written.
        // The .win name gives no hint of gzip.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(Files.readAllBytes(tar(new File(tmp.getRoot(), "s.tar"), "system/", "", "system/build.prop", "ro.x=1").toPath()));
        }
        write(new File(t, "system.ext4.win"), gz.toByteArray());
        // A multi-part archive: win000 holds the data/ folder and one file, win001 holds only a
        // file, and it is opened below by the base name data.ext4.win.
        tar(new File(t, "data.ext4.win000"), "data/", "", "data/one", "1");
        tar(new File(t, "data.ext4.win001"), "data/two", "2");
        MainActivity a = openBackup(tmp.getRoot(), "t");

        ListView lv = open(a, "system.ext4.win");
        tapRow(lv, R.id.textFileName, "system/");
        assertEquals(List.of("..", "build.prop"), rows(lv));
        selectFolder(extract(lv, "build.prop"));
        assertEquals("ro.x=1", extracted("build.prop"));

        // Two backs leave system/ and reach the Stop Browsing prompt, which positive accepts
        // before the next archive is opened.
        a.onBackPressed();
        a.onBackPressed();
        positive();
        lv = open(a, "data.ext4.win");
        tapRow(lv, R.id.textFileName, "data/");
        // Files from both parts appear under one data/ folder.
        assertEquals(List.of("..", "one", "two"), rows(lv));
    }

    @Test
    public void aGzippedTarCutShortIsLeftInsteadOfListingWhatWasRead() throws Exception {
        byte[] whole = TestUtil.tarBytes("system/", "", "system/build.prop", "ro.x=1", "system/app/", "");
        // the stream stops inside the header of system/app/
        write(new File(twrp("t"), "system.ext4.win"), TestUtil.gzipCutShort(whole, 3 * 512 + 100));
        MainActivity a = openBackup(tmp.getRoot(), "t");

        tapRow(tab(a, 1).findViewById(R.id.exploreListView), R.id.textFileName, "system.ext4.win");
        // Waits for either outcome, a loaded list or a return to the pager, so the checks below
        // decide which of the two happened.
        waitFor(() -> a.findViewById(R.id.virtualFileSystemListView) == null ? a.findViewById(R.id.pager) != null
                : ((ListView) a.findViewById(R.id.virtualFileSystemListView)).getAdapter() != null);
        assertNull(a.findViewById(R.id.virtualFileSystemListView));
        // The latest dialog must also be dismissed, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
