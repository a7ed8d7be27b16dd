/*
 * Lists four export options for the backup: WiFi access points, text messages, call logs and apps
 * with their data, each with its own icon. A tap on any row first checks whether the backup holds
 * a data partition. If it does not, an alert says that export cannot be done. If it does, a "Not
 * Yet Added" toast is shown for every row, and no screen is opened. The row layout is the same one
 * the restore options list uses.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;

public class ExportNandroidDataOptionsFragment extends Fragment {

    private View root;
    private NandroidBackup backup;
    private OptionsAdapter adp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_export_nandroid_data_options, container, false);
        // The parent tab adapter stores the backup under "data", so it is read back from that key.
        backup = (NandroidBackup) getArguments().getSerializable("data");
        initListView();
        return root;
    }

    private void initListView() {
        // The list must exist in the inflated layout before initListView runs, which is why
        // onCreateView calls it only after inflating.
        ListView lv = root.findViewById(R.id.lv);
        lv.setAdapter(adp = new OptionsAdapter());
        // The null divider and zero height together give rows with no separators.
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> p1, View v, int position, long p4) {
                // The check comes first and applies to every position alike, so a backup with no
                // data partition never gets past the alert.
                if (!backup.hasDataPartition()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("Unable to export because data partition " +
                                    "is not in backup!")
                            .setPositiveButton(R.string.button_close, null)
                            .show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("backup", backup);
                    // The same toast appears whichever row was tapped, because the position is not
                    // read on this path.
                    Toast.makeText(getActivity(), "Not Yet Added",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private class OptionsAdapter extends BaseAdapter {

        @Override
        public View getView(int position, View convertView, ViewGroup p3) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled view; the icon and title are
                // always set afterwards, so a reused row shows its new position.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restore_option, null);
            }

            ImageView img = convertView.findViewById(R.id.imageFile);
            img.setImageResource(getIcon(position));

            TextView txtName = convertView.findViewById(R.id.textFileName);
            txtName.setText(getTitle(position));
            return convertView;
        }

        /**
         * Positions must match getIcon; for example, position 3 gives "Apps+Data" with the android
         * icon.
         */
        private String getTitle(int position) {
            switch (position) {
                case 0:
                    return "WiFi Access Points";
                case 1:
                    return "Text Messages";
                case 2:
                    return "Call Logs";
                case 3:
                    return "Apps+Data";
            }
            // "unset" is shown for any position outside 0 to 3; getCount keeps positions inside
            // that range.
            return "unset";
        }

        private int getIcon(int position) {
            switch (position) {
                case 0:
                    return R.drawable.ic_wifi;
                case 1:
                    return R.drawable.ic_sms_msg;
                case 2:
                    return R.drawable.ic_phone;
                case 3:
                    return R.drawable.ic_android;
            }
            // The generic file icon is used for any position outside 0 to 3.
            return R.drawable.ic_file;
        }

        @Override
        public int getCount() {
            // Four rows, matching cases 0 to 3 in getTitle and getIcon.
            return 4;
        }

        @Override
        public Object getItem(int p1) {
            // Rows are built from their position alone, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int p1) {
            return 0;
        }

    }
}
