/*
 * Each test lays out backup folders in a temporary folder, or on a card under the stub device's
 * /mnt, and saves the search paths through ObjectFile. It can also turn off the new-folder check,
 * then starts Main and reads the first pager page's list, banners and dialogs. backup() makes a
 * folder holding boot.img, save() writes the path list, start() waits until the page fragment has
 * a view, and titles() returns the visible list's backup titles, or nothing when the list is
 * hidden. The card lives outside the temporary folder, so removeCard deletes it after every test.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.service.FirstRunService;

import org.junit.After;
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

import stubs.device.DeviceShell;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Main, the older screens' start, and its backup list page (NandroidFragment). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** A card on the device's /mnt, where the new-folder check looks. */
    private final File card = new File(DeviceShell.deviceRoot(), "mnt/main_test_card");

    @After
    public void removeCard() {
        // The card lives under the stub device root rather than in tmp, so it is removed through
        // the device shell, or its folders would show up in later tests' new-folder checks.
        DeviceShell.run("rm -rf '" + card + "'");
    }

    private File backup(String path) throws Exception {
        File f = new File(tmp.getRoot(), path);
        // A 1024-byte boot.img makes the folder a backup with content.
        write(new File(f, "boot.img"), new byte[1024]);
        return f;
    }

    private void save(String... paths) {
        List<String> l = new ArrayList<>();
        for (String p : paths) l.add(new File(tmp.getRoot(), p).getPath());
        // Paths are stored as absolute paths under tmp, the list the backup scan reads.
        ObjectFile.saveFile(app, l, ObjectFile.PATH_LIST_NAME);
    }

    private void noNewFolderCheck() {
        // Committed synchronously so Main skips the /mnt scan, and neither the new-folder banner
        // nor det_path appears.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Keys.KEY_CHECK_FOR_NEW_PATHS, false).commit();
    }

    private static Main start() {
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        // The pager creates its page fragment after the activity is set up, so the wait covers
        // both the fragment and its view.
        waitFor(() -> page(m) != null && page(m).getView() != null);
        return m;
    }

    private static Fragment page(Main m) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>";
        // position 0 is the backup list.
        return m.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
    }

    private static View view(Main m, int id) {
        return page(m).getView().findViewById(id);
    }

    private static List<String> titles(Main m) {
        ListView lv = (ListView) view(m, android.R.id.list);
        List<String> t = new ArrayList<>();
        // A hidden list counts as empty, so tests can compare with List.of().
        if (lv.getVisibility() == View.VISIBLE)
            for (int i = 0; i < lv.getAdapter().getCount(); i++) t.add(((Backup) lv.getAdapter().getItem(i)).getTitle());
        return t;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void backupListFindsEachRecoveryLayoutUnderTheSavedPaths() throws Exception {
        backup("clockworkmod/backup/cwm-a");
        new File(tmp.getRoot(), "clockworkmod/backup/cwm-empty").mkdirs();
        write(new File(tmp.getRoot(), "clockworkmod/backup/notes.txt"), new byte[1]);
        backup("clockworkmod/custom_backup/cwm-custom");
        backup("cotrecovery/backup/cot-a");
        backup("TWRP/BACKUPS/0123456789/twrp-a");
        new File(tmp.getRoot(), "TWRP/BACKUPS/0123456789/twrp-empty").mkdirs();
        backup("sd2/twrp/BACKUPS/twrp-flat");
        backup("mybk/backup/other");
        // Found: cwm-a, the empty cwm-empty and cwm-custom under clockworkmod, cot-a, twrp-a under
        // a serial folder and twrp-flat directly under BACKUPS. Not found: notes.txt, the empty
        // twrp-empty, and mybk/backup/other.
        save("clockworkmod", "cotrecovery", "TWRP", "sd2/twrp", "mybk");
        noNewFolderCheck();

        Main m = start();
        // Titles are folder names in name order.
        assertEquals(List.of("cot-a", "cwm-a", "cwm-custom", "cwm-empty", "twrp-a", "twrp-flat"), titles(m));
        assertEquals(View.GONE, view(m, R.id.alert_info).getVisibility());
        assertEquals(View.GONE, view(m, R.id.det_path).getVisibility());
        // Starting Main also creates the cache folder.
        assertTrue(new File(Main.nandroid_cache_dir).isDirectory());
    }

    @Test
    public void noBackupShowsTheAlert() {
        noNewFolderCheck();
        Main m = start();
        assertEquals(View.VISIBLE, view(m, R.id.alert_info).getVisibility());
        assertEquals(View.GONE, view(m, android.R.id.list).getVisibility());
    }

    @Test
    public void sortMenuOrdersByNameOrDateAndKeepsTheChoice() throws Exception {
        // Dates run a-old < C-mid < b-new, so name and date orders differ.
        backup("TWRP/BACKUPS/serial/b-new").setLastModified(1600000300000L);
        backup("TWRP/BACKUPS/serial/a-old").setLastModified(1600000100000L);
        backup("TWRP/BACKUPS/serial/C-mid").setLastModified(1600000200000L);
        save("TWRP");
        noNewFolderCheck();
        Main m = start();
        // The default order is by name ignoring case: "C-mid" comes after "b-new" although 'C'
        // sorts before 'a' by character code.
        assertEquals(List.of("a-old", "b-new", "C-mid"), titles(m));

        // Menu choices in turn: 1 name descending, 2 newest first, 3 oldest first, 0 back to name
        // ascending, matching expected in the same order.
        int[] order = {1, 2, 3, 0};
        List<List<String>> expected = List.of(List.of("C-mid", "b-new", "a-old"), List.of("b-new", "C-mid", "a-old"),
                List.of("a-old", "C-mid", "b-new"), List.of("a-old", "b-new", "C-mid"));
        for (int i = 0; i < order.length; i++) {
            shadowOf(m).getOptionsMenu().performIdentifierAction(R.id.item6, 0);
            dialog().getListView().performItemClick(null, order[i], 0);
            ShadowLooper.idleMainLooper();
            assertEquals(expected.get(i), titles(m));
            // Each choice is saved as its index under KEY_ORDER_NANDS_BKS.
            assertEquals(order[i], PreferenceManager.getDefaultSharedPreferences(app).getInt("KEY_ORDER_NANDS_BKS", -1));
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("KEY_ORDER_NANDS_BKS", 2).commit();
        // A stored 2 set before a new start gives the newest-first order without using the menu.
        assertEquals(expected.get(1), titles(start()));
    }

    @Test
    public void newFolderBannerAddsTheFolderToTheSavedPaths() throws Exception {
        // No noNewFolderCheck here, so the scan of /mnt finds this TWRP folder holding a .win
        // file.
        write(new File(card, "TWRP/BACKUPS/serial/found/boot.emmc.win"), new byte[1024]);
        Main m = start();
        // det_path is shown while the scan runs; once it is gone the banner's state is final.
        waitFor(() -> view(m, R.id.det_path).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, view(m, R.id.new_path).getVisibility());
        String twrp = new File(card, "TWRP").getPath();
        // Each found folder is listed as "• <path>" on its own line.
        assertTrue(((TextView) view(m, R.id.path)).getText().toString().contains("• " + twrp + "\n"));

        // button1 adds the found folders: the banner closes, the list reloads with "found", and
        // the TWRP path is saved.
        view(m, R.id.button1).performClick();
        assertEquals(View.GONE, view(m, R.id.new_path).getVisibility());
        assertTrue(titles(m).contains("found"));
        assertTrue(((List<?>) ObjectFile.loadFile(app, ObjectFile.PATH_LIST_NAME)).contains(twrp));
    }

    @Test
    public void newFolderBannerIgnoresTheFolderFromThenOn() throws Exception {
        // An empty clockworkmod/backup is enough for the folder to be offered.
        new File(card, "clockworkmod/backup").mkdirs();
        String cwm = new File(card, "clockworkmod").getPath();
        Main m = start();
        waitFor(() -> view(m, R.id.det_path).getVisibility() == View.GONE);
        // button2 puts the offered paths on the ignore list and writes no path list at all, so
        // loading it gives null.
        view(m, R.id.button2).performClick();
        assertEquals(View.GONE, view(m, R.id.new_path).getVisibility());
        assertEquals("Path(s) added to ignore list!", ShadowToast.getTextOfLatestToast());
        assertTrue(((List<?>) ObjectFile.loadFile(app, ObjectFile.IGNORE_LIST_NAME)).contains(cwm));
        assertNull(ObjectFile.loadFile(app, ObjectFile.PATH_LIST_NAME));

        Main again = start();
        waitFor(() -> view(again, R.id.det_path).getVisibility() == View.GONE);
        // On the next start the ignored path is left out of the banner text.
        assertFalse(((TextView) view(again, R.id.path)).getText().toString().contains(cwm));
    }

    @Test
    public void tappedBackupOpensItsDetails() throws Exception {
        File bk = backup("clockworkmod/backup/cwm-a");
        save("clockworkmod");
        noNewFolderCheck();
        Main m = start();
        ((ListView) view(m, android.R.id.list)).performItemClick(null, 0, 0);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(BackupInfoActivity.class.getName(), i.getComponent().getClassName());
        // The tapped Backup goes to BackupInfoActivity as "data", with its root at the backup
        // folder.
        assertEquals(bk, ((Backup) i.getSerializableExtra("data")).getRoot());
    }

    @Test
    public void backupPathsScreenRefreshesTheListWhenItSaves() throws Exception {
        backup("TWRP/BACKUPS/serial/twrp-a");
        noNewFolderCheck();
        Main m = start();
        // ll1 opens the backup paths screen for a result.
        view(m, R.id.ll1).performClick();
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(BackupPathsActivity.class.getName(), i.getComponent().getClassName());

        save("TWRP");
        // The path list is saved while that screen is open; a cancelled result reloads nothing, so
        // the list stays empty.
        shadowOf(m).receiveResult(i, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(), titles(m));
        // Only RESULT_OK reloads, and twrp-a then shows up.
        shadowOf(m).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals(List.of("twrp-a"), titles(m));
    }

    @Test
    public void sideListOpensSettingsChangeLogFixPermissionsAndOnlineBackup() {
        noNewFolderCheck();
        Main m = start();
        ListView nav = m.findViewById(R.id.nav_list);
        // Side list positions: 0 settings, 1 change log dialog, 3 fix permissions chooser, 4
        // online backup dialog; position 2 is not used here.
        nav.performItemClick(null, 0, 0);
        assertEquals(PrefsActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        nav.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Version 1.0"));
        nav.performItemClick(null, 3, 0);
        assertEquals(FixPermissionsChooserActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());

        nav.performItemClick(null, 4, 0);
        ShadowLooper.idleMainLooper();
        // Confirming the online backup dialog starts a market search intent.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://search?q=pname:com.example.onnandbup", shadowOf(m).getNextStartedActivity().getDataString());
    }

    @Test
    public void firstStartInstallsTheToolsOnce() {
        noNewFolderCheck();
        start();
        // The first start queues FirstRunService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FirstRunService.class.getName(), service.getComponent().getClassName());
        // Robolectric only records started services, so the test creates and starts this one
        // itself.
        Robolectric.buildService(FirstRunService.class, service).create().startCommand(0, 1);
        // The service clears KEY_FIRST_RUN when it is done, which is what the wait watches for.
        waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Keys.KEY_FIRST_RUN, true));
        // The service leaves an executable fix_permissions in the app's files folder.
        assertTrue(new File(app.getFilesDir(), "fix_permissions").canExecute());

        start();
        // Once KEY_FIRST_RUN is false, a new start queues no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
