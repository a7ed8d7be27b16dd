/*
 * Runs a full restore of a backup folder for each recovery type and reads back the script it
 * leaves in the device's /cache/recovery. The restore helper writes the partition files, stores
 * the recovery type in the default preferences, ticks the wipe box, confirms, and requires that
 * "reboot recovery" was logged. It returns the script's lines with the device-root prefix removed,
 * so each test compares only recovery-side paths.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.obnenor.bkrestore.data.Backup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Full restore: the recovery script lands in the device's /cache/recovery and recovery is asked for. */
@RunWith(RobolectricTestRunner.class)
public class RestoreNandroidBackupActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final File device = new File(System.getenv("DEVICE_ROOT"));

    @Before
    public void cleanDevice() throws Exception {
        // Wiping the device root keeps one test's script from being read by the other.
        new ProcessBuilder("rm", "-rf", device.getPath()).start().waitFor();
    }

    /** Restores the backup in the given folder with the detected recovery type, wiping data. */
    private List<String> restore(String folder, String recovery, String script) throws Exception {
        File dir = new File(tmp.getRoot(), folder);
        // Each file needs only to exist, so one byte is enough; these three give the boot, system
        // and data partitions.
        for (String f : new String[]{"boot.img", "system.ext4.tar", "data.ext4.tar"})
            TestUtil.write(new File(dir, f), new byte[]{1});
        // commit writes the setting synchronously, so the activity sees the recovery type when it
        // is built on the next line.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("KEY_INSTALLED_RECOVERY_TYPE", recovery).commit();
        Intent in = new Intent(RuntimeEnvironment.getApplication(), RestoreNandroidBackupActivity.class)
                .putExtra("data", new Backup(dir));
        RestoreNandroidBackupActivity a = Robolectric.buildActivity(RestoreNandroidBackupActivity.class, in).setup().get();
        ((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
        a.findViewById(R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtil.deviceLog().contains("reboot recovery"));
        // The stand-in su moves device paths under DEVICE_ROOT, also inside the echoed script text.
        List<String> lines = new java.util.ArrayList<>();
        for (String l : Files.readAllLines(new File(device, "cache/recovery/" + script).toPath()))
            lines.add(l.replace(device.getPath(), ""));
        return lines;
    }

    @Test
    public void twrpGetsAnOpenRecoveryScript() throws Exception {
        // The recovery type is stored as the string "TRWP"; the script file this yields is
        // openrecoveryscript.
        List<String> lines = restore("TWRP/BACKUPS/serial/full", "TRWP", "openrecoveryscript");
        // Exactly two lines: the data wipe, then one restore command for the backup folder
        // followed by a fixed option string.
        assertEquals(2, lines.size());
        assertEquals("wipe data", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches("restore .*/TWRP/BACKUPS/serial/full SDCR123BAEOM"));
    }

    @Test
    public void cwmGetsAnExtendedCommandThatRestoresEachPartition() throws Exception {
        // For CWM the script is extendedcommand, and only the lines at indices 4 and 6 are pinned,
        // not the whole file.
        List<String> lines = restore("clockworkmod/backup/full", "CWM", "extendedcommand");
        assertEquals("format(\"/data\");", lines.get(4));
        // The restore_rom call names the backup folder and then data, system and boot, the three
        // partitions whose files restore wrote.
        assertTrue(lines.get(6), lines.get(6).matches(
                "restore_rom\\(\".*/clockworkmod/backup/full\", \"data\", \"system\", \"boot\"\\);"));
    }
}
