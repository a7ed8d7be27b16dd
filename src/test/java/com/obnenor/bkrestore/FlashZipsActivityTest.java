/*
 * Tests the zip flashing screen: zips are added through its menu and file chooser, the flash is
 * confirmed, and the script written under cache/recovery on the stub device is checked. The stored
 * recovery type decides the script: the type given in the first test leads to a TWRP
 * openrecoveryscript followed by a reboot to recovery, while "UNKNOWN" first asks the user to pick
 * a recovery. start() leaves the flash flow open, so each test only has to answer the dialog it
 * shows.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.device.DeviceShell;

@RunWith(RobolectricTestRunner.class)
public class FlashZipsActivityTest {
    /**
     * Folder on the stub device where the screen writes its recovery scripts.
     */
    private final File recoveryDir = new File(DeviceShell.deviceRoot(), "cache/recovery");

    /** The screen with the zips added through its menu and file chooser, as the detection left the recovery. */
    private FlashZipsActivity start(String recoveryType, String... zips) throws Exception {
        // The screen reads the installed recovery from these preferences, so they are committed
        // before it is built.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putString("KEY_INSTALLED_RECOVERY_TYPE", recoveryType).putString("KEY_INSTALLED_RECOVERY_STRING", "TWRP 3.1.0").commit();
        FlashZipsActivity a = Robolectric.buildActivity(FlashZipsActivity.class).setup().get();
        for (String zip : zips) {
            // Each zip is a 100-byte file in external storage so that the file chooser lists it by
            // name.
            write(new File(Environment.getExternalStorageDirectory(), zip), new byte[100]);
            // item1 opens the file chooser; clicking the row whose title matches the name adds
            // that zip to the screen's list.
            shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.item1, 0);
            ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
            for (int i = 0; i < files.getAdapter().getCount(); i++)
                if (((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.title)).getText().toString().equals(zip))
                    files.performItemClick(null, i, 0);
        }
        // Each zip must have been added exactly once.
        assertEquals(zips.length, a.getListView().getCount());
        // item2 starts the flash, leaving either the confirm dialog or the recovery choice as the
        // latest dialog.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.item2, 0);
        return a;
    }

    /**
     * Confirms the latest dialog, then idles the main looper so the work the confirmation posts is
     * done before the test reads any files.
     */
    private static void flash() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String zip(String name) {
        return new File(Environment.getExternalStorageDirectory(), name).getAbsolutePath();
    }

    @Test
    public void zipsAreWrittenToTheTwrpScriptAndTheDeviceRebootsToRecovery() throws Exception {
        // The type string is used as stored; with it the screen writes openrecoveryscript.
        FlashZipsActivity a = start("TRWP", "SuperSU.zip");
        // The md5_ico view stays hidden for a zip added this way.
        assertEquals(View.GONE, a.findViewById(R.id.md5_ico).getVisibility());
        int before = deviceLog().size();
        flash();
        // One "install <absolute path>" line per zip.
        assertEquals(List.of("install " + zip("SuperSU.zip")), Files.readAllLines(new File(recoveryDir, "openrecoveryscript").toPath()));
        // Only the reboot to recovery is logged after the script is written.
        assertEquals(List.of("reboot recovery"), deviceLog().subList(before, deviceLog().size()));
    }

    @Test
    public void aCwmRecoveryChosenByTheUserGetsAnEdifyScript() throws Exception {
        // With an unknown recovery, item2 shows a list of recoveries; item 0 is the CWM one, which
        // leads to an edify script.
        start("UNKNOWN", "rom.zip", "gapps.zip");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        flash();
        // Four ui_print header lines, then one assert(install_zip(...)) per zip in the order they
        // were added.
        assertEquals(List.of("ui_print(\"-------------------------------------\");", "ui_print(\" Nandroid Manager \");",
                "ui_print(\"-------------------------------------\");", "ui_print(\" Flashing zips... \");",
                "assert(install_zip(\"" + zip("rom.zip") + "\"));", "assert(install_zip(\"" + zip("gapps.zip") + "\"));"),
                Files.readAllLines(new File(recoveryDir, "extendedcommand").toPath()));
        // The CWM path writes no TWRP script.
        assertEquals(false, new File(recoveryDir, "openrecoveryscript").exists());
    }
}
