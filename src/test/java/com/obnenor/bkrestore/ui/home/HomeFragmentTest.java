/*
 * Robolectric tests of the home screen's backup list. Each test writes fake TWRP or ClockworkMod
 * backup folders under a temporary directory and saves the scan root, either through Keys or
 * through the paths dialog. It then launches MainActivity and reads the rows back through the
 * ListView's adapter. The saved root has to be in place before the activity starts, so the first
 * scan sees it. Rows are read only after waitFor sees an adapter set on the list.
 */
package com.obnenor.bkrestore.ui.home;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.Keys;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each named file gets 2048 zero bytes, so a backup with two files totals 4096 bytes, which
     * the list shows as "4 KB".
     */
    private static void backup(File dir, String... files) throws Exception {
        for (String f : files) write(new File(dir, f), new byte[2048]);
    }

    private static ListView list(MainActivity a) {
        return a.findViewById(R.id.listView);
    }

    /**
     * Builds each row through the adapter with no recycled view, so titles are read whether or not
     * the ListView has laid its children out.
     */
    private static List<String> titles(ListView lv) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            t.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.backupTitle)).getText().toString());
        return t;
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getAdapter() is null until the list has been filled, and every helper below calls it, so
        // nothing reads rows before this holds.
        waitFor(() -> list(a).getAdapter() != null);
        return a;
    }

    @Test
    public void listsTwrpAndCwmBackupsFromASavedPath() throws Exception {
        File root = tmp.getRoot();
        backup(new File(root, "TWRP/BACKUPS/0123456789/2020-01-01--12-00-00"), "boot.emmc.win", "data.ext4.win");
        backup(new File(root, "clockworkmod/backup/cwm-nightly"), "boot.img", "system.ext4.tar");
        // Saved before start() so the launch scan uses it: one root holding both a TWRP/BACKUPS
        // tree and a clockworkmod/backup tree is expected to yield both backups.
        Keys.UpdateNandroidPaths(RuntimeEnvironment.getApplication(), Collections.singleton(root.getPath()));

        MainActivity a = start();
        ListView lv = list(a);
        // The TWRP backup is titled by its dated folder and the CWM one by its folder name, listed
        // in this order.
        assertEquals(List.of("2020-01-01--12-00-00", "cwm-nightly"), titles(lv));
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("4 KB", ((TextView) row.findViewById(R.id.backupSize)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.nandroidNotFoundPanel).getVisibility());
    }

    @Test
    public void showsNotFoundPanelWithoutBackups() {
        MainActivity a = start();
        // No path is saved in this test, so the list is empty and the not-found panel replaces it.
        assertEquals(0, list(a).getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.nandroidNotFoundPanel).getVisibility());
    }

    @Test
    public void pathChosenInThePathsDialogIsScanned() throws Exception {
        File root = tmp.newFolder("storage");
        backup(new File(root, "TWRP/BACKUPS/serial/picked"), "boot.emmc.win");
        MainActivity a = start();

        a.findViewById(R.id.btnAddBackupLocation).performClick();
        AlertDialog paths = (AlertDialog) ShadowDialog.getLatestDialog();
        paths.findViewById(R.id.btnSelect).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // From /sdcard: up to "/", then down to the chosen folder, one crumb per level.
        ListView folders = picker.findViewById(R.id.lv);
        open(folders, "..");
        // substring(1) drops the leading slash so split yields no empty first part; for a root
        // like /tmp/x/storage the loop opens "tmp", then "x", then "storage".
        for (String part : root.getPath().substring(1).split("/"))
            open(folders, part);
        Toolbar tb = picker.findViewById(R.id.toolbar);
        // Item 0 is checked to be the select action before invoke() runs it directly, without a
        // rendered menu.
        MenuItem select = tb.getMenu().getItem(0);
        assertEquals("Select Current Folder", select.getTitle());
        ((MenuItemImpl) select).invoke();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(Collections.singleton(root.getPath()), new HashSet<>(Keys.getNandroidPaths(a)));
        // Closing the paths dialog is what the test expects to start a rescan, hence the wait for
        // exactly one row.
        paths.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        assertEquals(List.of("picked"), titles(list(a)));
    }

    /**
     * Clicks the first row whose file name equals name; if no row matches, the test fails with
     * that name.
     */
    private static void open(ListView lv, String name) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (((TextView) v.findViewById(R.id.textFileName)).getText().toString().equals(name)) {
                lv.performItemClick(v, i, 0);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
