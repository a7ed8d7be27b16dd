/*
 * Tests that the WiFi access points browse screen lists the network SSIDs found in a backup's data
 * archive. Each test writes a tar archive to TWRP/BACKUPS/serial/backup/data.ext4.win under a
 * temporary folder and opens the screen through browse. The test then either reads the rows of the
 * list view or waits for navigation back to the nandroid destination. The two fixtures hold
 * networks in the two config formats the screen reads.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import static com.obnenor.bkrestore.TestUtil.backAfterNotFound;
import static com.obnenor.bkrestore.TestUtil.browse;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseWifiAccessPointsFragmentTest {
    /**
     * A wpa_supplicant config with two network blocks, Home then Cafe; rows are expected in file
     * order, and Cafe has no psk.
     */
    private static final String CONF = "ctrl_interface=/data/misc/wifi/sockets\nupdate_config=1\n\n"
            + "network={\n\tssid=\"Home\"\n\tpsk=\"secret\"\n\tkey_mgmt=WPA-PSK\n\tpriority=2\n}\n\n"
            + "network={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n}\n";
    /**
     * A WifiConfigStore document whose SSIDs are wrapped in escaped quotes, so the expected rows
     * Office and Guest show the names without quote characters; Guest has no NetworkStatus
     * element.
     */
    private static final String XML = "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n"
            + "<WifiConfigStoreData>\n<int name=\"Version\" value=\"3\" />\n<NetworkList>\n"
            + "<Network>\n<WifiConfiguration>\n<string name=\"ConfigKey\">&quot;Office&quot;WPA_PSK</string>\n"
            + "<string name=\"SSID\">&quot;Office&quot;</string>\n<null name=\"BSSID\" />\n"
            + "<string name=\"PreSharedKey\">&quot;pw&quot;</string>\n</WifiConfiguration>\n"
            + "<NetworkStatus>\n<string name=\"SelectionStatus\">NETWORK_SELECTION_ENABLED</string>\n</NetworkStatus>\n</Network>\n"
            + "<Network>\n<WifiConfiguration>\n<string name=\"ConfigKey\">&quot;Guest&quot;NONE</string>\n"
            + "<string name=\"SSID\">&quot;Guest&quot;</string>\n</WifiConfiguration>\n</Network>\n"
            + "</NetworkList>\n</WifiConfigStoreData>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The rows (SSIDs) the screen lists for a backup whose data archive holds these files
     * (name, text, name, text...) under misc/wifi.
     */
    private List<String> networks(String... files) throws Exception {
        List<Object> entries = new ArrayList<>();
        // Files are taken in name/text pairs, so two pairs give four entries; an odd count throws
        // on files[i + 1].
        for (int i = 0; i < files.length; i += 2)
            entries.addAll(List.of("data/misc/wifi/" + files[i], files[i + 1]));
        tar(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/backup/data.ext4.win"), entries.toArray());
        ListView lv = browse(tmp.getRoot(), "backup", "WiFi Access Points").getView().findViewById(R.id.lv);
        // The rows are only read once the screen has set an adapter on the list.
        waitFor(() -> lv.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter build a fresh row for each position.
            rows.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text_name)).getText().toString());
        }
        return rows;
    }

    @Test
    public void listsTheNetworksOfWpaSupplicantConf() throws Exception {
        assertEquals(List.of("Home", "Cafe"), networks("wpa_supplicant.conf", CONF));
    }

    @Test
    public void listsTheNetworksOfWifiConfigStoreXmlBeforeAnOlderConf() throws Exception {
        // With both files present, only the XML networks are expected, with nothing from CONF.
        assertEquals(List.of("Office", "Guest"),
                networks("wpa_supplicant.conf", CONF, "WifiConfigStore.xml", XML));
    }

    @Test
    public void aDataArchiveCutShortGoesBack() throws Exception {
        byte[] whole = TestUtil.tarBytes("data/misc/other", "x", "data/misc/wifi/wpa_supplicant.conf", CONF);
        // The archive is written gzipped but cut short at 2 * 512 + 100 = 1124 bytes, so the whole
        // data archive cannot be read.
        TestUtil.write(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/backup/data.ext4.win"), TestUtil.gzipCutShort(whole, 2 * 512 + 100));
        Activity a = browse(tmp.getRoot(), "backup", "WiFi Access Points").requireActivity();
        // There is no assertion; the test fails only if navigation never returns to the nandroid
        // destination.
        waitFor(() -> Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId() == R.id.navigationNandroid);
    }

    @Test
    public void backupWithoutWifiDataSaysSoAndGoesBack() throws Exception {
        // backAfterNotFound gives the destination id reached after the not-found message is shown.
        assertEquals(R.id.navigationNandroid, backAfterNotFound(tmp.getRoot(), "WiFi Access Points", "Data not found in backup."));
    }
}
