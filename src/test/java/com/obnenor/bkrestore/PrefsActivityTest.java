/*
 * Drives the settings screen under Robolectric by starting it, tapping its entries through the
 * list view, and checking the activity, dialog, toast or file each tap produces. Every test begins
 * with start, then uses tap, which finds the list row holding the very Preference object for a
 * key, clicks it, and drains the main looper so the click's work has run before any assertion. The
 * clockworkmod folder under the device root is state shared across tests: one test creates it, and
 * removeCwm deletes it after every test so the next one starts without it.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.ObjectFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceShell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PrefsActivityTest {

    /** The device's /data/media/clockworkmod. */
    private final File cwm = new File(DeviceShell.deviceRoot(), "data/media/clockworkmod");

    @After
    public void removeCwm() {
        // Runs after every test, failed ones included, so the folder the permissions test makes
        // never carries over; the single quotes keep a device root containing spaces as one
        // argument if the command is parsed by a shell.
        DeviceShell.run("rm -rf '" + cwm + "'");
    }

    private static PrefsActivity start() {
        // setup() takes the activity through create, start and resume; idling the looper
        // afterwards runs whatever it posted while starting, so the screen has settled before the
        // tests inspect it.
        PrefsActivity a = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /** Taps the entry of that key in the settings list. */
    @SuppressWarnings("deprecation")
    private static void tap(PrefsActivity a, String key) {
        // Rows are matched by identity with the Preference that findPreference returns, so the
        // position is found from the adapter itself instead of being hard-coded, and category rows
        // that shift the indices do no harm.
        ListView lv = a.getListView();
        Preference p = a.findPreference(key);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i) == p) {
                lv.performItemClick(null, i, 0);
                // Idling here lets the click's listener show its dialog or start its activity
                // before the caller looks for them.
                ShadowLooper.idleMainLooper();
                return;
            }
        // A key with no row fails here, so a renamed or removed setting surfaces as this error
        // rather than as a tap that silently does nothing.
        throw new AssertionError("no entry " + key);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void entriesOpenBackupPathsChangeLogAndLinks() {
        PrefsActivity a = start();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // On a fresh start the entry for showing the debug log is disabled, and the log-location
        // entry's summary is the logger's log path.
        assertFalse(a.findPreference("debug_log_show").isEnabled());
        assertEquals(AppLogger.log_path, a.findPreference("debug_log_loc").getSummary());

        tap(a, "bk_path");
        // getNextStartedActivity removes the intent it returns from the queue, so each tap's
        // intent is checked exactly once and cannot be mistaken for a later tap's.
        assertEquals(BackupPathsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        tap(a, "cl");
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Version 1.0"));

        // Map.of gives no fixed iteration order, so each link is checked on its own: one tap, then
        // exactly the one VIEW intent that tap started, compared with that key's address.
        Map<String, String> links = Map.of("support_thread", "http://forum.example/support",
                "abs", "http://actionbarsherlock.com/", "become_beta_tester", "https://community.example/beta",
                "rt", "https://code.google.com/p/roottools/", "vp", "http://viewpagerindicator.com/",
                "acra", "http://acra.ch/", "help_translate", "http://translate.example/project");
        for (Map.Entry<String, String> l : links.entrySet()) {
            tap(a, l.getKey());
            Intent i = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(l.getValue(), i.getDataString());
        }
    }

    @Test
    public void reportBugMailsTheProblemWithTheDevice() {
        PrefsActivity a = start();
        tap(a, "report_bug");
        ((EditText) shadowOf(dialog()).getView()).setText("backups not listed");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The positive button does not send the mail directly: it starts a chooser whose
        // EXTRA_INTENT is the SEND intent, so the test unwraps that one level.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is built as lines: the app version, then the Android version, and finally
        // "Problem: " followed by the text typed into the dialog's EditText.
        assertTrue(text, text.startsWith("App Version: 1.0\nAndroid version: "));
        assertTrue(text, text.endsWith("\nProblem: backups not listed"));
    }

    @Test
    public void ignoredPathIsRemovedFromTheIgnoreList() {
        PrefsActivity a = start();
        tap(a, "ignored_paths");
        // With nothing saved under the ignore list the entry shows a toast instead of a dialog.
        assertEquals(a.getString(R.string.msg_no_ignored_path), ShadowToast.getTextOfLatestToast());

        // Saving the list straight through ObjectFile makes the second tap find two paths;
        // clicking row 1 checks the clockworkmod path, and the positive button removes every
        // checked path, leaving only the TWRP one.
        ObjectFile.saveFile(a, new ArrayList<>(List.of("/sdcard/TWRP", "/sdcard/clockworkmod")), ObjectFile.IGNORE_LIST_NAME);
        tap(a, "ignored_paths");
        dialog().getListView().performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("/sdcard/TWRP"), ObjectFile.loadFile(a, ObjectFile.IGNORE_LIST_NAME));
    }

    @Test
    public void updateFolderPermissionsOpensTheClockworkmodFolderToAll() throws Exception {
        // The backup folder sits two levels below clockworkmod and is made unreadable for
        // everyone, so reading rwxrwxrwx on it afterwards shows that the entry changes the folders
        // nested inside, not just the top one.
        File backup = new File(cwm, "backup/2014-01-01");
        backup.mkdirs();
        backup.setReadable(false, false);
        PrefsActivity a = start();
        tap(a, "update_folder_permissions");
        assertEquals("rwxrwxrwx", PosixFilePermissions.toString(Files.getPosixFilePermissions(backup.toPath())));
    }
}
