/*
 * Drives BackupPathsActivity, the editor of the saved list of backup folders. start seeds
 * ObjectFile.PATH_LIST_NAME before the activity reads it, and folder makes a candidate in the
 * temporary folder with one named subfolder. add, answer and back press the screen's buttons,
 * answer its dialogs and send Back. The tests cover typing a path, the rule for which folders are
 * accepted, picking a folder in the chooser, and removing a path then leaving without saving.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.ext.ObjectFile;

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

@RunWith(RobolectricTestRunner.class)
public class BackupPathsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A folder of the device's /mnt, where the folder chooser starts. */
    private final File card = new File(DeviceShell.deviceRoot(), "mnt/paths_test_card");

    @After
    public void removeCard() {
        // The chooser test creates folders on the device tree outside the temporary folder, so
        // they are removed after every test.
        DeviceShell.run("rm -rf '" + card + "'");
    }

    private BackupPathsActivity start(String... saved) {
        // Saved before the activity is built, so it loads exactly these paths; a call with no
        // arguments saves an empty list.
        ObjectFile.saveFile(RuntimeEnvironment.getApplication(), new ArrayList<>(List.of(saved)), ObjectFile.PATH_LIST_NAME);
        return Robolectric.buildActivity(BackupPathsActivity.class).setup().get();
    }

    private String folder(String name, String backups) {
        File f = new File(tmp.getRoot(), name);
        // mkdirs also creates f itself, so the candidate exists with the one subfolder inside it.
        new File(f, backups).mkdirs();
        return f.getPath();
    }

    private static List<String> rows(Activity a) {
        ListView lv = a.findViewById(R.id.listView1);
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) t.add((String) lv.getAdapter().getItem(i));
        return t;
    }

    private static void add(Activity a, String path) {
        // button1 opens the add panel, editText1 takes the path, and button3 confirms it.
        a.findViewById(R.id.button1).performClick();
        ((EditText) a.findViewById(R.id.editText1)).setText(path);
        a.findViewById(R.id.button3).performClick();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the dialog button posted, such as the activity's response to the answer.
        ShadowLooper.idleMainLooper();
    }

    private static void back(Activity a) {
        // Only the key-down event is sent, and that is enough to bring up the save question.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void typedFolderIsAddedAndSavedOnBack() {
        String twrp = folder("TWRP", "BACKUPS");
        BackupPathsActivity a = start("/sdcard/clockworkmod");
        // The add panel stays hidden until button1 is tapped.
        assertEquals(View.GONE, a.findViewById(R.id.add_new_path).getVisibility());

        add(a, twrp);
        assertEquals(List.of("/sdcard/clockworkmod", twrp), rows(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lv1).getVisibility());

        // Back with unsaved changes asks whether to save. The positive answer finishes with
        // RESULT_OK and writes both paths to the file.
        back(a);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(List.of("/sdcard/clockworkmod", twrp), ObjectFile.loadFile(a, ObjectFile.PATH_LIST_NAME));
    }

    @Test
    public void onlyAFolderHoldingBACKUPSBackupOrCustomBackupIsAccepted() {
        String twrp = folder("twrp", "BACKUPS");
        String cwm = folder("clockworkmod", "backup");
        String custom = folder("cwm", "custom_backup");
        String other = folder("other", "backups");
        BackupPathsActivity a = start();

        // A subfolder named "backups" in lower case is not accepted and gets the toast, while
        // BACKUPS, backup and custom_backup pass. A path that does not exist is left out as well.
        add(a, other);
        assertEquals(a.getString(R.string.msg_mst_sl_twrp_cw_fld), ShadowToast.getTextOfLatestToast());
        add(a, twrp);
        add(a, cwm);
        add(a, custom);
        add(a, tmp.getRoot().getPath() + "/missing");
        assertEquals(List.of(twrp, cwm, custom), rows(a));
    }

    @Test
    public void chosenFolderIsAdded() {
        new File(card, "TWRP/BACKUPS").mkdirs();
        BackupPathsActivity a = start();
        a.findViewById(R.id.button1).performClick();
        // button2 opens the folder chooser. Its rows are tapped by name, from the card's folder
        // into TWRP, and its button1 puts the folder reached into editText1.
        a.findViewById(R.id.button2).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        open(chooser, card.getName());
        open(chooser, "TWRP");
        chooser.findViewById(R.id.button1).performClick();
        String chosen = ((EditText) a.findViewById(R.id.editText1)).getText().toString();
        assertEquals(new File(card, "TWRP").getPath(), chosen);

        a.findViewById(R.id.button3).performClick();
        assertEquals(List.of(chosen), rows(a));
    }

    /** Taps the chooser's row of that name. */
    private static void open(Dialog chooser, String name) {
        ListView lv = chooser.findViewById(R.id.listView1);
        // Builds each row's view without a recycled one so its name text can be read. A missing
        // name fails the test with that name in the message.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.name)).getText().toString().equals(name)) {
                lv.performItemClick(null, i, 0);
                return;
            }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void tappedPathIsRemovedAndBackWithoutSavingKeepsTheSavedList() {
        BackupPathsActivity a = start("/sdcard/TWRP", "/sdcard/clockworkmod");
        ((ListView) a.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        // Tapping row 0 asks to remove it, and the positive answer drops it from the shown list;
        // the check at the end shows the saved file is not touched.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("/sdcard/clockworkmod"), rows(a));

        back(a);
        // The negative answer to the save question finishes with RESULT_CANCELED and leaves the
        // saved file as it was.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(List.of("/sdcard/TWRP", "/sdcard/clockworkmod"), ObjectFile.loadFile(a, ObjectFile.PATH_LIST_NAME));
    }
}
