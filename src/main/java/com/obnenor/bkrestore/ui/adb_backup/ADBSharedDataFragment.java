/*
 * Presents a flat list of SharedStorageFile entries, passed in the arguments under "data", as a
 * folder tree browsed one level at a time. The adapter never changes the full list. Each browseTo
 * call rebuilds the visible list from entries whose depth and path prefix match, with folders
 * before files and, below the starting folder, a parent entry first. Directory taps and the back
 * button both go through browseTo, so the adapter's current list is the only navigation state.
 */
package com.obnenor.bkrestore.ui.adb_backup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.adb_backup.SharedStorageFile;
import com.obnenor.bkrestore.interfaces.OnBackPressedListener;
import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the shared-storage entries of an ADB backup one folder at a time. It takes over the back
 * button only between onResume and onPause, while its tab is the one shown.
 */
public class ADBSharedDataFragment extends Fragment implements OnBackPressedListener {
    private View root;
    /**
     * Shared by the click listener and onBackPressed; the back listener is registered in onResume,
     * which runs after onCreateView has built this.
     */
    private FilesAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_a_d_b_shared_data, container, false);
        // The arguments must hold a serialized List under "data"; the cast is unchecked, and a
        // missing list fails in the adapter constructor, whose browseTo iterates it.
        List<SharedStorageFile> files = (List<SharedStorageFile>) getArguments().getSerializable("data");
        ListView lv = root.findViewById(R.id.lv);
        lv.setDivider(null);
        lv.setDividerHeight(0);
        adapter = new FilesAdapter(files);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SharedStorageFile item = adapter.getItem(position);
                // Tapping a file does nothing; a directory opens at its pathInBackup, to which
                // browseTo adds a trailing slash if missing.
                if (item.isDir){
                    adapter.browseTo(item.pathInBackup);
                }

            }
        });
        // Checked once, after the starting folder is loaded; the info panel stays visible when
        // that folder shows nothing and is not updated on later navigation.
        if (adapter.getCount()!=0){
            root.findViewById(R.id.nfo_panel).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public boolean onBackPressed() {
        // True means the adapter moved up one folder and the press is handled; false, at the
        // starting folder, leaves the press to the activity.
        return adapter.back();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).setOnBackPressedListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity)getActivity()).setOnBackPressedListener(null);
    }

    private class FilesAdapter extends BaseAdapter{
        /**
         * Full entry list from the arguments; only read here.
         */
        private List<SharedStorageFile> data;
        /**
         * Rows currently shown: the optional parent entry, then sorted folders, then sorted files.
         */
        private List<SharedStorageFile> dir;

        public FilesAdapter(List<SharedStorageFile> data) {
            this.data = data;
            dir = new ArrayList<>();
            // Loads the starting folder at construction, so the list is filled before the ListView
            // first asks for its count.
            browseTo("shared/0/");
        }

        public boolean back(){
            // Only browseTo adds a parent entry, at index 0 and only away from the starting
            // folder, so this test tells whether there is a level to go up to.
            if (!dir.isEmpty()&&dir.get(0).isParent){
                browseTo(dir.get(0).pathInBackup);
                return true;
            }else
                return false;
        }

        public void browseTo(String path){
            // The trailing slash keeps the prefix test from matching a sibling that shares a name
            // start, such as "DCIM" and "DCIM2".
            if (!path.endsWith("/"))
                path=path+"/";
            dir.clear();
            List<SharedStorageFile> files = new ArrayList<>();
            List<SharedStorageFile> folder = new ArrayList<>();
            // Depth is the slash count of the normalized path: "shared/0/DCIM/" gives 4, so only
            // entries with stored lvl 4 whose pathInBackup starts with that path are listed.
            int lvl = level(path);
            for (SharedStorageFile s : data)
                if (s.lvl == lvl && s.pathInBackup.startsWith(path))
                    if (s.isDir)
                        folder.add(s);
                    else
                        files.add(s);
            // Folders and files are sorted separately by lower-cased name; equal entries compare
            // as 0 before names are read.
            Collections.sort(folder, new Comparator<SharedStorageFile>() {
                                         @Override
                                         public int compare(SharedStorageFile o1, SharedStorageFile o2) {
                                             if (o1.equals(o2)){
                                                 return 0;
                                             };
                                             return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                                         }
                                     });
            Collections.sort(files, new Comparator<SharedStorageFile>() {
                @Override
                public int compare(SharedStorageFile o1, SharedStorageFile o2) {
                    if (o1.equals(o2)){
                        return 0;
                    };
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            });
            dir.addAll(folder);
            dir.addAll(files);
            // "shared/0/DCIM/" becomes "/shared/0/DCIM/", whose File parent is "/shared/0";
            // dropping the leading slash gives "shared/0", and back() later browses there, getting
            // the slash added. The starting-folder test ignores case.
            if (!path.equalsIgnoreCase("shared/0/"))
                dir.add(0, new SharedStorageFile(new File("/"+path).getParent().substring(1)));
            notifyDataSetChanged();
        }

        private int level(String s){
            int lvl=0;
            for (char c : s.toCharArray())
                if (c=='/')
                    lvl++;
            return lvl;
        }

        @Override
        public int getCount() {
            return dir.size();
        }

        @Override
        public SharedStorageFile getItem(int position) {
            return dir.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public int getItemIcon(SharedStorageFile sf){
            if (sf.isDir)
                return R.drawable.ic_folder;
            return R.drawable.ic_file;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row may be passed in, so every field below is set on each call.
            if (v==null)
                v= LayoutInflater.from(getActivity()).inflate(R.layout.list_item_file, null);
            SharedStorageFile item = dir.get(position);
            v.findViewById(R.id.textFileDate).setVisibility(View.VISIBLE);
            ((TextView)v.findViewById(R.id.textFileName)).setText(item.getName());
            ((TextView)v.findViewById(R.id.textFileDate)).setText(item.date);
            ((ImageView)v.findViewById(R.id.imageFile)).setImageResource(getItemIcon(item));
            // The size column shows a label for the parent entry and for directories, and a
            // formatted byte size only for files; the parent check comes first.
            if (item.isParent)
                ((TextView)v.findViewById(R.id.textFileSize)).setText("Parent Folder");
            else if (item.isDir)
                ((TextView)v.findViewById(R.id.textFileSize)).setText("<DIR>");
            else
                ((TextView)v.findViewById(R.id.textFileSize)).setText(StringFormatter.formatBytes(item.size));
            return v;
        }
    }
}
