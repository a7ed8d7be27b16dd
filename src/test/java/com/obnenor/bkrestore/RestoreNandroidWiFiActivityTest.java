/*
 * Checks the Wi-Fi restore: networks read from a backup's wpa_supplicant.conf are listed and then
 * appended to the device's own file. Before the test the device file holds the shared header and
 * one network. The test waits for the list, confirms through the screen's dialog, polls for the
 * success dialog, and compares the whole resulting file.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.OldBackups.twrp;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

/** Wi-Fi restore: the backup's networks are listed and join the device's. */
@RunWith(RobolectricTestRunner.class)
public class RestoreNandroidWiFiActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final File conf = new File(System.getenv("DEVICE_ROOT"), "data/misc/wifi/wpa_supplicant.conf");
    /**
     * The header is shared by the device file and the backup file, so the result must contain it
     * only once, ahead of all the networks.
     */
    private static final String HEADER = "ctrl_interface=wlan0\nupdate_config=1\n\n";

    @Before
    public void device() throws Exception {
        new File(Main.cache_dir).mkdirs();
        // The device starts with a single network, Office, which must survive the restore.
        TestUtil.write(conf, (HEADER + "network={\n\tssid=\"Office\"\n}\n").getBytes());
    }

    @Test
    public void theBackupsNetworksAreListedAndAddedToTheDevicesOnes() throws Exception {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), RestoreNandroidWiFiActivity.class).putExtra("data",
                twrp(tmp.getRoot(), "data/misc/wifi/wpa_supplicant.conf",
                        HEADER + "network={\n\tssid=\"Home\"\n\tpsk=\"secret\"\n}\n\nnetwork={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n}\n"));
        RestoreNandroidWiFiActivity a = Robolectric.buildActivity(RestoreNandroidWiFiActivity.class, in).setup().get();
        ListView lv = a.findViewById(R.id.listView1);
        // The list is filled asynchronously, so the test polls until both backup networks are
        // shown; row 1 is Cafe, the second block in the file.
        waitFor(() -> lv.getAdapter().getCount() == 2);
        assertEquals("Cafe", ((TextView) lv.getAdapter().getView(1, null, lv)).getText().toString());

        a.findViewById(R.id.button1).performClick();
        // The button opens a custom dialog whose own button1 starts the merge.
        Dialog keep = ShadowDialog.getLatestDialog();
        keep.findViewById(R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Success".equals(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // Office stays first, then Home and Cafe are appended in backup order, each network block
        // followed by a blank line.
        assertEquals(HEADER + "network={\n\tssid=\"Office\"\n}\n\nnetwork={\n\tssid=\"Home\"\n\tpsk=\"secret\"\n}\n\nnetwork={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n}\n\n",
                new String(Files.readAllBytes(conf.toPath())));
    }
}
