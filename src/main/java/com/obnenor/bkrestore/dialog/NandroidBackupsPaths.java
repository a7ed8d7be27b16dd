/*
 * Shows a dialog listing the saved folders searched for nandroid backups, read from and written
 * back to storage through Keys. Picking a folder in SelectFolderDialog adds it, and tapping a row
 * removes it after confirmation. Each change rewrites the whole stored set and toggles the
 * empty-list label. The dialog is not cancelable, so only the Close button dismisses it, at which
 * point the optional dismiss listener runs.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.Keys;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NandroidBackupsPaths {
    private View root;
    private PathsAdapter adapter;
    private AlertDialog dialog;

    public NandroidBackupsPaths(final Context c, DialogInterface.OnDismissListener dismissListener) {
        root = LayoutInflater.from(c).inflate(R.layout.dialog_nandroid_bakups_path, null);

        // The list is built before the dialog is shown, and the adapter loads the stored paths in
        // its constructor through root's Context, so root must be inflated first.
        initListView();

        // The folder picker offers no create-folder option and prompts for a folder that holds a
        // TWRP or clockworkmod folder.
        final SelectFolderDialog.FolderSelectOptions options = new SelectFolderDialog.FolderSelectOptions()
                .setHasFolderCreateOption(false).setMessage("Select folder containing a TWRP or clockworkmod folder");
        root.findViewById(R.id.btnSelect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SelectFolderDialog(c, options, new SelectFolderDialog.OnFolderSelectListener() {
                    @Override
                    public void onSelect(String path) {
                        adapter.addPath(path);
                    }
                });
            }
        });

        dialog = new AlertDialog.Builder(c)
                .setView(root)
                .setTitle(R.string.title_activity_backup_paths)
                .setCancelable(false)
                .setNegativeButton(R.string.button_close, null).show();

        // A null listener is allowed and simply leaves the dialog without one.
        if (dismissListener != null) {
            dialog.setOnDismissListener(dismissListener);
        }
    }

    private void initListView(){
        ListView listView = (ListView) root.findViewById(R.id.lv);
        listView.setAdapter(adapter = new PathsAdapter());

        // The no-paths label stays visible only when no stored paths exist; addPath and removePath
        // keep it in step afterwards.
        if(!adapter.isEmpty())
            root.findViewById(R.id.textNoPaths).setVisibility(View.GONE);

        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final String path = adapter.getItem(position);
                new AlertDialog.Builder(root.getContext())
                        .setTitle("Remove Path")
                        .setMessage("Are you sure you want to remove the path " +
                                path )
                        .setNegativeButton(R.string.button_cancel, null)
                        .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                adapter.removePath(path);
                            }
                        }).show();

            }
        });
    }

    private class PathsAdapter extends BaseAdapter {
        private List<String> data;

        public PathsAdapter(){
            data = new ArrayList<>();
            for(String path : Keys.getNandroidPaths(root.getContext())){
                data.add(path);
            }
        }

        /**
         * Appends the path even if it is already listed. The stored copy goes through a HashSet,
         * so a duplicate is saved once but shown twice until the dialog is reopened.
         */
        public void addPath(String p){
            root.findViewById(R.id.textNoPaths).setVisibility(View.GONE);
            Toast.makeText(root.getContext(), "Path Added", Toast.LENGTH_LONG).show();
            data.add(p);

            // A HashSet keeps no order, so the stored set need not follow the order in which rows
            // are shown.
            Set<String> s = new HashSet<>();
            for(String s1 : data)
                s.add(s1);

            Keys.UpdateNandroidPaths(root.getContext(), s);

            notifyDataSetChanged();
        }

        /**
         * List.remove(Object) drops only the first equal entry, and the remaining entries are then
         * saved. After the last one goes, the no-paths label shows again.
         */
        public void removePath(String p){
            data.remove(p);

            Set<String> s = new HashSet<>();
            for(String s1 : data)
                s.add(s1);

            Toast.makeText(root.getContext(), "Path Removed", Toast.LENGTH_LONG).show();
            notifyDataSetChanged();
            Keys.UpdateNandroidPaths(root.getContext(), s);

            if(data.isEmpty())
                root.findViewById(R.id.textNoPaths).setVisibility(View.VISIBLE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when no recycled view is passed in; otherwise the old view is
            // reused and only its text is replaced.
            if(convertView == null)
                convertView = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.list_item_path_string, null);

            ((TextView)convertView.findViewById(R.id.textPath)).setText(data.get(position));

            return convertView;
        }
    }
}
