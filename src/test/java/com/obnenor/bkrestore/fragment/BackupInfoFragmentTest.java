/*
 * Drives the backup info page (page 2 of BackupInfoActivity) under Robolectric against real backup
 * folders made in a temporary directory. It checks the details shown, the one-time tips overlay,
 * rename rules, delete, MD5 regeneration and verification, compression to zip, and the hand-off to
 * decompression. Each test builds a folder in the clockworkmod or TWRP layout, then opens the
 * activity through TestUtil.backupInfo, or once by tapping the backup in Main's list. show stores
 * the activity and page 2's view in fields that text, rename and explored read, so it must run
 * before them. Dialog steps click a button and idle the main looper so posted work runs before
 * assertions, and background work is awaited with waitFor.
 */
package com.obnenor.bkrestore.fragment;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.BackupInfoActivity;
import com.obnenor.bkrestore.DecomopressBackupActivity;
import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.adp.BackupExplorerAdapter;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** The info page, BackupInfoActivity's page 2. */
@RunWith(RobolectricTestRunner.class)
public class BackupInfoFragmentTest {
    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so backup folders never
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by show, so after any open these refer to the newest activity and its page.
     */
    private BackupInfoActivity host;
    private View page;

    /**
     * The preference is written first so it is in place before the activity and its pages are
     * built.
     */
    private void open(File dir, boolean tipsSeen) {
        tips(tipsSeen);
        show(TestUtil.backupInfo(dir));
    }

    /**
     * Stores the inverse: seen true writes false under KEY_SHOW_TIPS, so the overlay stays away.
     * commit writes synchronously, so the value is there before the activity starts.
     */
    private static void tips(boolean seen) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(BackupInfoFragment.KEY_SHOW_TIPS, !seen).commit();
    }

    private void show(BackupInfoActivity a) {
        host = a;
        // TestUtil.page(a, 2) returns page 2's fragment, and its view is what text and every
        // findViewById call here read.
        page = TestUtil.page(a, 2).getView();
    }

    /** The explore page's file list; a rename and new MD5 files make it list the folder again. */
    private BackupExplorerAdapter explored() {
        // The tag follows the pager adapter's "android:switcher:<pager id>:<position>" pattern, so
        // ":3" finds the explore page. Comparing adapter identity is how the MD5 test sees that
        // the page listed its folder again.
        return (BackupExplorerAdapter) ((ExploreBackupFragment) host.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":3")).getListAdapter();
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        // Idling the main looper lets the work the click posts run before the caller asserts.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void rename(String name) {
        // After the tap the latest dialog is the rename prompt, whose view is an EditText. The
        // typed name is then confirmed with the positive button.
        page.findViewById(R.id.rename_ico).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        ok(dialog());
    }

    @Test
    public void showsDetailsAndTipsOnceAndRenamesUnderTheNameRules() throws Exception {
        // The clockworkmod/backup/old path makes the format read Clockworkmod and the name old.
        // The 2048 zero bytes of boot.img show as 2 KB.
        File dir = tmp.newFolder("clockworkmod", "backup", "old");
        write(new File(dir, "boot.img"), new byte[2048]);
        // reached as the user does: the backup tapped in Main's list
        Application app = RuntimeEnvironment.getApplication();
        // The saved path list holds the clockworkmod folder, two levels above the backup, so
        // Main's scan finds this one backup. The new-paths check is switched off before Main
        // starts.
        ObjectFile.saveFile(app, new ArrayList<>(List.of(dir.getParentFile().getParent())), ObjectFile.PATH_LIST_NAME);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Keys.KEY_CHECK_FOR_NEW_PATHS, false).commit();
        tips(false);
        // Main fills its list in the background, hence the wait for one row before tapping row 0.
        // The activity that tap started is then built as the info screen.
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        ListView backups = TestUtil.page(m, 0).getView().findViewById(android.R.id.list);
        waitFor(() -> backups.getAdapter().getCount() == 1);
        backups.performItemClick(null, 0, 0);
        show(TestUtil.backupInfo(shadowOf(m).getNextStartedActivity()));

        assertEquals("old", text(R.id.nfo_name));
        assertEquals("old", host.getActionBar().getTitle());
        assertEquals("Clockworkmod", text(R.id.format));
        assertEquals(dir.getAbsolutePath(), text(R.id.location));
        assertEquals("2 KB", text(R.id.size));
        // The compressed-files row stays hidden for this plain backup. It is shown for the
        // gzip-headed file in aBackupFoundCompressedOffersToDecompressIt.
        assertEquals(View.GONE, page.findViewById(R.id.compressed_list_itm_nfo).getVisibility());
        // tips(false) left the overlay due. It appears only after the looper has run 750 ms, and
        // its button1 writes false so it will not show again.
        ShadowLooper.idleMainLooper(750, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TipsOverlayPopup);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host).getBoolean(BackupInfoFragment.KEY_SHOW_TIPS, true));

        // An empty name and a name with a space are both refused with a toast, and the folder
        // stays where it was.
        rename("");
        assertEquals(host.getString(R.string.msg_not_empty), ShadowToast.getTextOfLatestToast());
        rename("new name");
        assertEquals(host.getString(R.string.str_warn_no_spaces_in_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dir.exists());

        // A valid name moves the whole folder within its parent. boot.img is found under new_name,
        // the page shows the new name, and the explore list's first file points into the moved
        // folder.
        rename("new_name");
        File moved = new File(dir.getParentFile(), "new_name");
        assertTrue(new File(moved, "boot.img").exists());
        assertFalse(dir.exists());
        assertEquals("new_name", text(R.id.nfo_name));
        assertEquals(new File(moved, "boot.img"), explored().getRealFile(0).getRoot());
    }

    @Test
    public void deleteRemovesTheBackupFolderAndClosesTheScreen() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), new byte[10]);
        // open(dir, true) marks the tips as seen, so no overlay comes between the taps and the
        // dialogs that dialog() reads.
        open(dir, true);

        page.findViewById(R.id.ico_delete).performClick();
        // Confirming deletes the folder with its file and finishes the activity.
        ok(dialog());

        assertFalse(dir.exists());
        assertTrue(host.isFinishing());
    }

    @Test
    public void md5FilesAreRegeneratedPerTwrpFileAndVerifyCatchesAChangedFile() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        File boot = write(new File(dir, "boot.emmc.win"), "abc".getBytes());
        File data = write(new File(dir, "data.ext4.win"), "abd".getBytes());
        // data starts with a stale md5 file and boot with none, so regeneration must both
        // overwrite and create.
        write(new File(dir, "data.ext4.win.md5"), "stale".getBytes());
        open(dir, true);

        BackupExplorerAdapter before = explored();
        // Item 1 of the MD5 menu regenerates after a confirmation, and item 0 verifies, as used
        // below. Regeneration runs in the background, so the wait is for the explore page's
        // adapter to be replaced.
        page.findViewById(R.id.md5_ico).performClick();
        shadowOf(dialog()).clickOnItem(1);
        ok(dialog());
        waitFor(() -> explored() != before);
        // Each .win file gets its own "<digest>  <name>\n" file beside it. boot's expected line is
        // a fixed literal, while data's digest is computed from its bytes with MD5.generateMD5.
        assertEquals("900150983cd24fb0d6963f7d28e17f72  boot.emmc.win\n",
                new String(Files.readAllBytes(new File(dir, "boot.emmc.win.md5").toPath())));
        assertEquals(MD5.generateMD5("abd") + "  data.ext4.win\n",
                new String(Files.readAllBytes(new File(dir, "data.ext4.win.md5").toPath())));

        // Overwriting data after regeneration makes its stored digest stale. The result is awaited
        // until the message holds " - ", the separator in per-file lines such as "boot.emmc.win -
        // pass.".
        write(data, "changed".getBytes());
        page.findViewById(R.id.md5_ico).performClick();
        shadowOf(dialog()).clickOnItem(0);
        waitFor(() -> dialog().isShowing() && shadowOf(dialog()).getMessage().toString().contains(" - "));
        String result = shadowOf(dialog()).getMessage().toString();
        assertTrue(result, result.contains(boot.getName() + " - pass."));
        assertTrue(result, result.contains(data.getName() + " - fail."));
    }

    @Test
    public void compressWritesEveryBackupFileIntoAZipInTheChosenFolder() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "boot.emmc.win"), "kernel".getBytes());
        write(new File(dir, "data.ext4.win"), "data".getBytes());
        File out = tmp.newFolder("out");
        open(dir, true);

        // compress_ico opens a folder chooser: editText1 takes the target path and button2 starts
        // the work. The chooser closing marks the end.
        page.findViewById(R.id.compress_ico).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        ((EditText) choose.findViewById(R.id.editText1)).setText(out.getPath());
        choose.findViewById(R.id.button2).performClick();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The zip is named after the backup folder b, with one entry per file under its plain name
        // and identical bytes.
        try (ZipFile zip = new ZipFile(new File(out, "b.zip"))) {
            assertEquals(2, zip.size());
            for (String name : new String[]{"boot.emmc.win", "data.ext4.win"}) {
                ZipEntry e = zip.getEntry(name);
                assertArrayEquals(Files.readAllBytes(new File(dir, name).toPath()), zip.getInputStream(e).readAllBytes());
            }
        }
    }

    @Test
    public void aBackupFoundCompressedOffersToDecompressIt() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        // These four bytes begin a gzip stream (magic plus the deflate method byte), enough for
        // the backup to be taken as compressed.
        write(new File(dir, "data.ext4.win"), new byte[]{0x1f, (byte) 0x8b, 8, 0});
        tips(true);
        // The screen shows its warning while backupInfo returns, so show runs only after the
        // negative button has let the pages appear.
        BackupInfoActivity a = TestUtil.backupInfo(dir);
        // the screen's own check warns first; going on shows the pages
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        show(a);

        // Confirming the compressed row's prompt starts DecomopressBackupActivity with the
        // folder's absolute path under "path" and finishes this screen.
        page.findViewById(R.id.compressed_list_itm_nfo).performClick();
        ok(dialog());

        Intent i = shadowOf(host).getNextStartedActivity();
        assertEquals(DecomopressBackupActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(dir.getAbsolutePath(), i.getStringExtra("path"));
        assertTrue(host.isFinishing());
    }
}
