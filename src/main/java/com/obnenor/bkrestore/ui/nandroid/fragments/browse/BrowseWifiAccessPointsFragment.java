/*
 * Shows the WiFi networks saved in a backup, by SSID. onCreateView hides the info panel and hands
 * FindAndExtractFileFromNandroidBackupAsync three things: the two relative paths in filter, the
 * backup taken from the arguments, and the external files dir as the target. The task answers
 * through one of two callbacks. onExtract parses whichever extracted file exists into WifiNetwork
 * items and fills the list. onFail leaves the screen. onDestroy removes the extracted copies.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.FindAndExtractFileFromNandroidBackupAsync;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.restore_nandroid.wifi.WPASupplicantData;
import com.obnenor.bkrestore.data.restore_nandroid.wifi.WifiConfigStorageData;
import com.obnenor.bkrestore.data.restore_nandroid.wifi.WifiNetwork;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the WiFi networks saved in a backup ("backup" = NandroidBackup): the data partition's
 * WifiConfigStore.xml (Android 8 and later) or wpa_supplicant.conf is extracted to the app's
 * external files dir and read there.
 */
public class BrowseWifiAccessPointsFragment extends Fragment implements FindAndExtractFileFromNandroidBackupAsync.FindExtractListener {
    /**
     * Entry paths relative to the data partition, searched for in the backup.
     */
    private final List<String> filter = new ArrayList<>(Arrays.asList(
            "misc/wifi/wpa_supplicant.conf",
            "misc/wifi/WifiConfigStore.xml"));
    private View root;
    /**
     * The places where onExtract expects the extracted files, and which onDestroy deletes: the
     * external files dir plus each entry's file name.
     */
    private File xml;
    private File conf;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_browse_wifi_access_points, container, false);
        root.findViewById(R.id.panel_info).setVisibility(View.GONE);

        File fpath = getActivity().getExternalFilesDir(null);
        // xml and conf are set before the task is created, because its onExtract callback reads
        // them.
        xml = new File(fpath, "WifiConfigStore.xml");
        conf = new File(fpath, "wpa_supplicant.conf");
        new FindAndExtractFileFromNandroidBackupAsync(getActivity(), filter,
                (NandroidBackup) getArguments().getSerializable("backup"), fpath.getPath(), this);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the extracted copies, which hold the backup's network data, when the screen goes
        // away. delete just returns false for a file that was never extracted.
        xml.delete();
        conf.delete();
    }

    @Override
    public void onExtract() {
        // Starts empty, so a read failure or a missing file still ends in an empty list and the
        // info panel.
        List<WifiNetwork> networks = new ArrayList<>();
        try {
            // From Android 8 on WifiConfigStore.xml holds the networks; a wpa_supplicant.conf beside
            // it is the one left from before the upgrade.
            if (xml.exists()) {
                networks.addAll(WifiConfigStorageData.read(xml));
            } else if (conf.exists()) {
                networks.addAll(WPASupplicantData.read(conf));
            }
        } catch (Exception e) {
            // If read throws, addAll never runs, so nothing from that file is kept; a toast
            // reports it and the empty list is shown.
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to read WiFi data from backup.", Toast.LENGTH_LONG).show();
        }

        ((ListView) root.findViewById(R.id.lv)).setAdapter(new AccessPointsAdapter(networks));
        // The info panel shows only when no network was found, whether the files were missing,
        // unreadable or empty.
        root.findViewById(R.id.panel_info).setVisibility(networks.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onFail() {
        // When extraction fails the screen navigates up instead of showing an empty list.
        NavHostFragment.findNavController(this).navigateUp();
    }

    private class AccessPointsAdapter extends BaseAdapter {
        private final List<WifiNetwork> networks;

        AccessPointsAdapter(List<WifiNetwork> networks) {
            this.networks = networks;
        }

        @Override
        public int getCount() {
            return networks.size();
        }

        @Override
        public Object getItem(int position) {
            return networks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the ListView has none to reuse; a recycled row just gets
            // the new SSID.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_wifi_access_point, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.text_name)).setText(networks.get(position).getSSID());
            return convertView;
        }
    }
}
