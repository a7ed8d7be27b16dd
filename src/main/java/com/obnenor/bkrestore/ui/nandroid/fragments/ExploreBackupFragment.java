/*
 * Lists the backup's files with name, size and date, and opens a virtual file view for archives. A
 * tap on a row that is not the checksum item and whose archive type is known navigates to
 * nandroidVirtualFileSystemFragment. The navigation passes both the backup and the tapped file.
 * Taps on other rows do nothing. Long presses are consumed with no action.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.ChecksumFilesItem;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;

import java.util.List;

public class ExploreBackupFragment extends Fragment implements AdapterView.OnItemClickListener {

    private View root;
    private NandroidBackup backup;
    private FileAdapter adp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_explore_backup, container, false);
        // The backup is put under "data" by the parent tab adapter.
        backup = (NandroidBackup) getArguments().getSerializable("data");
        ListView lv = root.findViewById(R.id.exploreListView);
        // The adapter keeps the backup's own file list rather than a copy, so it shows whatever
        // that list holds.
        lv.setAdapter(adp = new FileAdapter(backup.files));
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(this);
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4) {
                // Returning true marks the long press as handled, so it is not also taken as a
                // tap.
                return true;
            }
        });
        return root;
    }

    private class FileAdapter extends BaseAdapter {
        private List<NandroidFileItem> data;

        public FileAdapter(List<NandroidFileItem> l) {
            data = l;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int id) {
            // Every row reports id 0; click handling uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is inflated only when no recycled view is given; all three texts are
                // set on every call, so reused rows show no old values.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_file, null);
            }

            NandroidFileItem fi = data.get(position);
            ((TextView) convertView.findViewById(R.id.textFileName)).setText(fi.getName());
            ((TextView) convertView.findViewById(R.id.textFileSize)).setText(fi.getSize());
            ((TextView) convertView.findViewById(R.id.textFileDate)).setText(fi.getDate());

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tapped item is looked up by position in the same list that the rows show.
        NandroidFileItem fi = (NandroidFileItem) adp.getItem(position);
        // Both checks must pass. The checksum item and files whose archive type is UNKNOWN cannot
        // be browsed as archives, so tapping them does nothing.
        if (!(fi instanceof ChecksumFilesItem) && NandroidFileItem.getArchiveType(fi) != NandroidFileItem.ARCHIVE_TYPE.UNKNOWN) {
            Bundle bundle = new Bundle();
            // The backup is passed on exactly as this fragment received it under "data".
            bundle.putSerializable("data", getArguments().getSerializable("data"));
            bundle.putSerializable("file", fi);
            Navigation.findNavController(v).navigate(R.id.nandroidVirtualFileSystemFragment, bundle);
        }
    }
}
