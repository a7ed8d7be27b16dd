/*
 * Robolectric tests of the screen for a single backup. Each builds a TWRP folder under
 * TWRP/BACKUPS/serial in a temporary directory and opens it with TestUtil.openBackup. It then
 * drives toolbar menu items and their confirmation dialogs. Afterwards it checks the files on
 * disk, the info tab's fields, the toolbar title and the newest dialog or toast. menu() and
 * confirm() idle the main looper around each action, so posted UI work and dialogs exist before
 * the next assertion reads them.
 */
package com.obnenor.bkrestore.ui.nandroid;

import static com.obnenor.bkrestore.TestUtil.openBackup;
import static com.obnenor.bkrestore.TestUtil.tab;
import static com.obnenor.bkrestore.TestUtil.tapRow;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class NandroidFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File backup(String name) {
        return new File(tmp.getRoot(), "TWRP/BACKUPS/serial/" + name);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Idling first flushes pending main-thread work so the toolbar menu matches the current
     * screen. Idling after lets the dialog or result the item posts appear before the caller reads
     * it.
     */
    static void menu(MainActivity a, int id) {
        ShadowLooper.idleMainLooper();
        ((MenuItemImpl) a.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(id)).invoke();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Reads the body text of the newest AlertDialog through the platform's message view id.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void infoTabShowsTheBackupAndSaysWhenItHasNoChecksums() throws Exception {
        File b = backup("2020-01-01--12-00-00");
        // One 2048-byte archive gives the "2 KB" total asserted below.
        write(new File(b, "boot.emmc.win"), new byte[2048]);
        MainActivity a = openBackup(tmp.getRoot(), b.getName());
        View info = tab(a, 0);
        assertEquals(b.getAbsolutePath(), text(info, R.id.textPath));
        assertEquals("TWRP", text(info, R.id.textBackupType));
        assertEquals("2 KB", text(info, R.id.textTotalSize));
        // The expected string is built the same way from the folder's own mtime, so the check
        // holds in any locale and time zone.
        assertEquals(new java.util.Date(b.lastModified()).toLocaleString(), text(info, R.id.textLastModified));
        assertEquals("2020-01-01--12-00-00", a.<Toolbar>findViewById(R.id.toolbar).getTitle().toString());

        // There is no .md5 file beside the archive, so verification shows this message instead of
        // per-file results.
        menu(a, R.id.mnuVerifyMD5);
        assertEquals("No checksum data found!", dialogMessage());
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void verifyChecksumsTellsMatchingArchivesFromChangedOnes() throws Exception {
        File b = backup("b");
        write(new File(b, "boot.emmc.win"), "boot".getBytes());
        // The test expects this stored digest not to match the bytes "boot", so boot is reported
        // as a mismatch while system matches.
        write(new File(b, "boot.emmc.win.md5"), "e7d9e8ba6f8b1ab1d6b7fb6c4b1a9a3b  boot.emmc.win\n".getBytes());
        write(new File(b, "system.ext4.win"), "system".getBytes());
        // md5 of "system"
        write(new File(b, "system.ext4.win.md5"), "54b53072540eeeb8f8e9343e71f28176  system.ext4.win\n".getBytes());
        MainActivity a = openBackup(tmp.getRoot(), b.getName());
        tab(a, 0);

        menu(a, R.id.mnuVerifyMD5);
        // Waits until the newest alert dialog carries the results title before its message is
        // read.
        waitFor(() -> "Verify MD5 Checksums".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Compared as sets of lines, so the order in which the archives are listed does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList("boot.emmc.win: Mismatch", "system.ext4.win: Match")),
                new HashSet<>(Arrays.asList(dialogMessage().split("\n"))));
    }

    @Test
    public void renameMovesTheBackupFolder() throws Exception {
        File b = backup("old");
        // tar() takes name and content pairs; here it writes a single "data/" folder entry with
        // empty content.
        tar(new File(b, "data.ext4.win"), "data/", "");
        MainActivity a = openBackup(tmp.getRoot(), b.getName());
        View info = tab(a, 0);

        menu(a, R.id.mnuRename);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The rename field starts out filled with the current folder name.
        assertEquals("old", ((EditText) d.findViewById(R.id.editTextName)).getText().toString());
        ((EditText) d.findViewById(R.id.editTextName)).setText("new name");
        confirm();
        assertFalse(b.exists());
        assertTrue(new File(backup("new name"), "data.ext4.win").exists());
        // The info tab shows the moved path and the toolbar shows the new name, without the backup
        // being reopened.
        assertEquals(backup("new name").getAbsolutePath(), text(info, R.id.textPath));
        assertEquals("new name", a.<Toolbar>findViewById(R.id.toolbar).getTitle().toString());

        // into the archive and back: the backup screen keeps the new name
        tapRow(tab(a, 1).findViewById(R.id.exploreListView), R.id.textFileName, "data.ext4.win");
        waitFor(() -> a.findViewById(R.id.virtualFileSystemListView) != null);
        // Back from inside the archive raises a dialog that is confirmed to leave it. The pager
        // that reappears must still carry the new name, not the name the screen was opened with.
        a.onBackPressed();
        confirm();
        waitFor(() -> a.findViewById(R.id.pager) != null);
        assertEquals("new name", a.<Toolbar>findViewById(R.id.toolbar).getTitle().toString());
    }

    @Test
    public void deleteRemovesThePlainBackupFolder() throws Exception {
        File b = backup("gone");
        write(new File(b, "boot.emmc.win"), new byte[16]);
        MainActivity a = openBackup(tmp.getRoot(), b.getName());
        tab(a, 0);

        // After confirming, the folder must be gone, a toast shown and the app back on the home
        // list.
        menu(a, R.id.mnuDelete);
        confirm();
        assertFalse(b.exists());
        assertEquals("Backup Deleted", ShadowToast.getTextOfLatestToast());
        waitFor(() -> a.findViewById(R.id.listView) != null);
    }

    @Test
    public void deleteOfADedupeBackupRemovesItsBlobsToo() throws Exception {
        File b = backup("dedupe");
        File blobs = new File(tmp.getRoot(), "TWRP/BACKUPS/blobs");
        write(new File(blobs, "aa/1"), "one".getBytes());
        write(new File(blobs, "bb/2"), "two".getBytes());
        write(new File(blobs, "cc/other"), "kept".getBytes());
        write(new File(tmp.getRoot(), "TWRP/BACKUPS/outside"), "kept".getBytes());
        // A header line, then tab-separated entries, where each "f" line ends with a blob path
        // relative to blobs and a size. aa/1 and bb/2 are referenced, cc/other is not, and
        // ../outside resolves to TWRP/BACKUPS/outside, beyond the blobs folder.
        write(new File(b, "data.f2fs.dup"), String.join("\n", "dedupe\t2",
                "d\t771\t1000\t1000\t0\t0\t1577880000\t./data",
                "f\t660\t1000\t1000\t0\t0\t1577880000\t./data/a\taa/1\t3",
                "f\t660\t1000\t1000\t0\t0\t1577880000\t./data/b\tbb/2\t3",
                "f\t660\t1000\t1000\t0\t0\t1577880000\t./data/c\t../outside\t4").getBytes(StandardCharsets.UTF_8));
        MainActivity a = openBackup(tmp.getRoot(), b.getName());
        tab(a, 0);

        menu(a, R.id.mnuDelete);
        confirm();
        waitFor(() -> "Backup Deleted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(b.exists());
        // Only referenced blobs inside the blobs folder are deleted. cc/other is unreferenced and
        // TWRP/BACKUPS/outside lies beyond blobs, so both must survive.
        assertFalse(new File(blobs, "aa/1").exists());
        assertFalse(new File(blobs, "bb/2").exists());
        assertTrue(new File(blobs, "cc/other").exists());
        assertTrue(new File(tmp.getRoot(), "TWRP/BACKUPS/outside").exists());
    }

    @Test
    public void browseRowsNeedTheDataPartition() throws Exception {
        write(new File(backup("nodata"), "boot.emmc.win"), new byte[16]);
        // Tab 4 holds rows such as "Text Messages". With only a boot archive in the backup,
        // tapping one shows a refusal dialog instead of browsing.
        tapRow(tab(openBackup(tmp.getRoot(), "nodata"), 4).findViewById(R.id.lv), R.id.textFileName, "Text Messages");
        assertEquals("Unable to browse because data partition is not in backup!", dialogMessage());
    }
}
