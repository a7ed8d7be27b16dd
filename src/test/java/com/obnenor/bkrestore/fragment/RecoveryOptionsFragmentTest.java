/*
 * Drives Main's recovery page (page 1) under Robolectric through each of its rows: the
 * detected-recovery header and its report, the reboot into recovery, the zip-flashing screen, and
 * flashing a recovery image taken from a saved backup or from shared storage. Each test first
 * seeds state, such as files under the stub device root or the saved path list, and only then
 * calls page(), because Main reads that state while it is built. Dialogs are always reached as the
 * latest dialog, so every click has to follow the dialog it targets. A flash is checked by the
 * bytes that land on the stub partition and by the commands in the device log.
 */
package com.obnenor.bkrestore.fragment;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static com.obnenor.bkrestore.TestUtil.installTools;
import static com.obnenor.bkrestore.TestUtil.recoveryImage;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.FlashZipsActivity;
import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.ObjectFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.device.DeviceShell;

/** The recovery page, Main's page 1; Main hands it the saved backup paths. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryOptionsFragmentTest {
    /**
     * Gives each test a fresh folder that can hold a backup tree; the rule deletes it after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set only by page(), so a test must call page() before it reads host or page.
     */
    private Main host;
    private View page;

    /**
     * Saves the given paths as the list Main loads, then switches off the new-path check so no
     * extra scan or dialog lands on the page. Then builds Main and returns the page's list; called
     * with no paths, it saves an empty list.
     */
    private ListView page(String... paths) {
        Application app = RuntimeEnvironment.getApplication();
        ObjectFile.saveFile(app, new ArrayList<>(List.of(paths)), ObjectFile.PATH_LIST_NAME);
        // commit() stores the flag synchronously, so it is already set when Main is built on the
        // next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(Keys.KEY_CHECK_FOR_NEW_PATHS, false).commit();
        host = Robolectric.buildActivity(Main.class).setup().get();
        page = TestUtil.page(host, 1).getView();
        return page.findViewById(android.R.id.list);
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling the main looper runs whatever the click posted, so the next dialog or started intent
     * exists before the test goes on.
     */
    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The fstab line decides how the image is flashed: emmc is written with dd, mtd with
     * flash_image. The prop file names the device, and the backup test expects the info dialog to
     * show that device with the recovery type TWRP.
     */
    private static byte[] image(String fstab) throws Exception {
        return recoveryImage(5000, 2048, Map.of("default.prop", "ro.build.version.release=4.4.4\nro.product.device=hammerhead\n",
                "etc/recovery.fstab", fstab + "\n", "res/twrp/twrp", ""));
    }

    /** Shows the info dialog for the image picked, then flashes it as the user confirms. */
    private static RecoveryImageInfoDialog flash() {
        // The info dialog does not appear at once after the pick, so the test polls until the
        // latest dialog is one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RecoveryImageInfoDialog);
        RecoveryImageInfoDialog info = (RecoveryImageInfoDialog) ShadowDialog.getLatestDialog();
        // button1 of the info dialog only asks; the positive button of the confirmation that
        // follows starts the flash.
        info.findViewById(R.id.button1).performClick();
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        return info;
    }

    @Test
    public void detectedRecoveryIsShownAndItsReportMailsTheLastLog() throws Exception {
        // Seeded before page(), because the header detects the recovery from last_log while the
        // page starts.
        write(new File(DeviceShell.deviceRoot(), "cache/recovery/last_log"), "Starting TWRP 2.8.7.0 on Thu Jan  1\n".getBytes());
        page();
        TextView type = page.findViewById(R.id.type);
        // The header gets its click listener only once detection is done, so its text is checked
        // only after that.
        waitFor(() -> type.hasOnClickListeners());
        assertEquals("检测到 Recovery: TWRP 2.8.7.0", type.getText().toString());

        type.performClick();
        ((EditText) latest().findViewById(R.id.editText1)).setText("TWRP 3.0");
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        // The started activity is a chooser that wraps the send intent in EXTRA_INTENT. The report
        // text has to end with the name the user typed, followed by last_log verbatim.
        Intent send = shadowOf(host).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "User reported recovery: TWRP 3.0\nContents of last_log:\nStarting TWRP 2.8.7.0 on Thu Jan  1\n"));
    }

    @Test
    public void rebootIntoRecoveryAsksAndTellsTheDevice() throws Exception {
        ListView list = page();
        // Row 0 reboots into recovery, but it asks first, so nothing reaches the device until the
        // positive button.
        list.performItemClick(null, 0, 0);
        // Taking the log size now lets the test compare only the commands that the confirmation
        // sent.
        int before = deviceLog().size();
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("reboot recovery"), deviceLog().subList(before, deviceLog().size()));
    }

    @Test
    public void flashZipsRowOpensItsScreen() {
        // Row 2 needs no dialog: it starts FlashZipsActivity directly.
        page().performItemClick(null, 2, 0);
        assertEquals(FlashZipsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recoveryFromABackupIsFlashedWithDdOntoItsPartition() throws Exception {
        // A backup folder under the TWRP path saved for Main; the recovery image is stored in it
        // as recovery.emmc.win.
        File bk = new File(tmp.getRoot(), "TWRP/BACKUPS/0123456789/2020-01-01--12-00-00");
        byte[] img = image("/recovery    emmc    /dev/block/platform/msm_sdcc.1/by-name/recovery");
        write(new File(bk, "recovery.emmc.win"), img);
        // The fstab names this by-name link, which points at an absolute block path. The image has
        // to end up under the device root's mmcblk0p7, so that is where the link is followed to.
        File byName = new File(DeviceShell.deviceRoot(), "dev/block/platform/msm_sdcc.1/by-name/recovery");
        byName.getParentFile().mkdirs();
        // The link is deleted first because createSymbolicLink throws if the link is left over
        // from an earlier run.
        byName.delete();
        Files.createSymbolicLink(byName.toPath(), new File("/dev/block/mmcblk0p7").toPath());
        File partition = new File(DeviceShell.deviceRoot(), "dev/block/mmcblk0p7");
        // Deleting the partition file means its contents after the flash can only come from the
        // flash.
        partition.delete();
        ListView list = page(tmp.getRoot() + "/TWRP");
        // Needs host, so it runs after page().
        installTools(host);

        // Row 1 is flash recovery. Item 1 of its menu picks from a backup, and item 0 of the next
        // list picks the only backup found.
        list.performItemClick(null, 1, 0);
        shadowOf(latest()).clickOnItem(1);
        shadowOf(latest()).clickOnItem(0);
        RecoveryImageInfoDialog info = flash();
        assertEquals("hammerhead", ((TextView) info.findViewById(R.id.device)).getText().toString());
        assertEquals("TWRP", ((TextView) info.findViewById(R.id.recovery_type)).getText().toString());
        // After the flash the latest dialog is the progress log; its ops view turns visible once
        // the job is done.
        Dialog log = ShadowDialog.getLatestDialog();
        waitFor(() -> log.findViewById(R.id.ops).getVisibility() == View.VISIBLE);
        assertArrayEquals(img, Files.readAllBytes(partition.toPath()));
        int before = deviceLog().size();
        // button1 of the log dialog reboots into recovery.
        log.findViewById(R.id.button1).performClick();
        assertEquals(List.of("reboot recovery"), deviceLog().subList(before, deviceLog().size()));
    }

    @Test
    public void recoveryFromSharedStorageIsFlashedWithFlashImageOnMtd() throws Exception {
        byte[] img = image("/recovery    mtd    recovery");
        File sd = write(new File(Environment.getExternalStorageDirectory(), "cwm-recovery.img"), img);
        File mtd = new File(DeviceShell.deviceRoot(), "dev/mtd/recovery");
        // Deleting the mtd file first means its existence, at the image's full length, proves the
        // write.
        mtd.delete();
        ListView list = page();
        installTools(host);

        list.performItemClick(null, 1, 0);
        // Item 0 of the flash menu opens the file chooser on storage instead of the backup list.
        shadowOf(latest()).clickOnItem(0);
        Dialog chooser = ShadowDialog.getLatestDialog();
        ListView files = chooser.findViewById(R.id.listView1);
        // The chooser's row order is not fixed, so the image is found by its title.
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (((TextView) files.getAdapter().getView(i, null, files).findViewById(R.id.title)).getText().toString().equals(sd.getName()))
                files.performItemClick(null, i, 0);
        flash();
        // flash() returns before the write ends, so the test waits until the file has the image's
        // full length before it compares bytes.
        waitFor(() -> mtd.exists() && mtd.length() == img.length);
        assertArrayEquals(img, Files.readAllBytes(mtd.toPath()));
    }
}
