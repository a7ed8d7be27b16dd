/*
 * Finds recovery backups by scanning a set of storage roots in a background task and lists them;
 * tapping one navigates to the backup screen with its path. Each scan is a new BackupsFinder: its
 * constructor collects the roots, doInBackground walks TWRP/BACKUPS, clockworkmod/backup and
 * Fox/BACKUPS under each, and onPostExecute replaces the list adapter on the UI thread. A scan
 * runs when the view is created, when refreshView is called, and after the backup-paths dialog,
 * opened from a button or the options menu, is dismissed.
 */
package com.obnenor.bkrestore.ui.home;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.dialog.NandroidBackupsPaths;
import com.obnenor.bkrestore.util.Keys;
import com.obnenor.bkrestore.util.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment {

    /**
     * Replaced on every finished scan by initListView; the click listener reads whichever adapter
     * is current.
     */
    private BackupsAdapter adapter;
    private View root;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_home, container, false);
        // Hidden until a scan finishes, so the not-found panel is not shown while backups are
        // still being looked for.
        root.findViewById(R.id.nandroidNotFoundPanel).setVisibility(View.GONE);
        new BackupsFinder().execute();


        root.findViewById(R.id.btnAddBackupLocation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new NandroidBackupsPaths(getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // A new task rereads the saved paths in its constructor, so the rescan
                        // uses the list as it stands when the dialog closes.
                        new BackupsFinder().execute();
                    }
                });
            }
        });

        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Lets other code start a rescan; like every scan, it replaces the adapter when done.
     */
    public void refreshView() {
        new BackupsFinder().execute();
    }

    private void initListView(List<NandroidBackup> data) {
        ListView lv = root.findViewById(R.id.listView);
        adapter = new BackupsAdapter(data);
        lv.setAdapter(adapter);
        if (adapter.isEmpty()) {
            lv.setVisibility(View.GONE);
            root.findViewById(R.id.nandroidNotFoundPanel).setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            root.findViewById(R.id.nandroidNotFoundPanel).setVisibility(View.GONE);
        }
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NandroidBackup backup = (NandroidBackup) adapter.getItem(position);
                Bundle bundle = new Bundle();
                // The destination receives the backup's root folder as an absolute path under the
                // "path" argument.
                bundle.putString("path", backup.getRoot().getAbsolutePath());
                Navigation.findNavController(view).navigate(R.id.navigationNandroid,bundle);
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(0, MENU_NANDROID_PATHS, 0, R.string.title_activity_backup_paths);
    }

    private final static int MENU_NANDROID_PATHS = 1;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same dialog and rescan as the add-location button; other items go to the superclass.
            case MENU_NANDROID_PATHS:
                new NandroidBackupsPaths(getActivity(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        new BackupsFinder().execute();
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class BackupsAdapter extends BaseAdapter {
        private List<NandroidBackup> data;

        public BackupsAdapter(List<NandroidBackup> data) {
            this.data = data;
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
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so every field is set again below.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                convertView = inflater.inflate(R.layout.list_item_nandroid_backup, null);
            }
            NandroidBackup backup = data.get(position);
            TextView title = convertView.findViewById(R.id.backupTitle);
            title.setText(backup.getTitle());
            TextView size = convertView.findViewById(R.id.backupSize);
            size.setText(backup.totalSize());
            TextView date = convertView.findViewById(R.id.backupDate);
            date.setText(backup.getDate());
            // Types are checked in the order TWRP, CWM, Fox; the first match picks the icon.
            if (backup.isTWRPType())
                ((ImageView) convertView.findViewById(R.id.icoBackupType)).setImageResource(R.drawable.ic_twrp);
            else if (backup.isCWMType())
                ((ImageView) convertView.findViewById(R.id.icoBackupType)).setImageResource(R.drawable.ic_cwm);
            else if (backup.isFoxType())
                ((ImageView) convertView.findViewById(R.id.icoBackupType)).setImageResource(R.drawable.ic_fox_recovery);
            return convertView;
        }
    }

    private class BackupsFinder extends AsyncTask<Void, Void, Void> {
        /**
         * Roots to scan, built once in the constructor on the thread that creates the task; the
         * init methods append a backup subfolder to each.
         */
        private List<String> folders;
        /**
         * Filled in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the UI thread.
         */
        private List<NandroidBackup> data;
        private ProgressDialog progressDialog;

        public BackupsFinder() {
            folders = new ArrayList<>();
            // Storage directories are added as given; saved paths and the two fixed roots are
            // added only when not already in the list.
            for (String s : StorageHelper.getStorageDirectories())
                folders.add(s);
            for (String s : Keys.getNandroidPaths(getActivity())){
                s.contains("/TWRP");
                if (!folders.contains(s))
                    folders.add(s);
            }
            if(!folders.contains("/storage/emulated"))
                folders.add("/storage/emulated");
            if(!folders.contains("/storage/extSdCard"))
                folders.add("/storage/extSdCard");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so the user waits for the scan; onPostExecute
            // dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading Nandroid Backups...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A fragment no longer added has lost its activity and that activity's dialog; a
            // recreated one scans again.
            if (!isAdded()) return;
            progressDialog.dismiss();
            initListView(data);
        }

        /**
         * False only when the folder can be listed and none of its entries is a directory; an
         * unreadable folder, where listFiles returns null, counts as having subfolders, and an
         * empty one does not.
         */
        private boolean hasFolder(File f) {
            File[] children = f.listFiles();
            if (children == null) return true;
            for (File child : children)
                if (child.isDirectory())
                    return true;
            return false;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Waits one second before scanning; an interruption just ends the wait early.
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            // Results are appended in this order, so TWRP entries come first, then CWM, then Fox,
            // each group in root order.
            data = new ArrayList<>();
            initTwrpBackups(data);
            initCWMBackups(data);
            initFoxBackups(data);
            return null;
        }

        private void initTwrpBackups(List<NandroidBackup> data) {
            for (String f : folders) {
                // Ensures one slash before the subfolder: "/storage/emulated" becomes
                // "/storage/emulated/TWRP/BACKUPS".
                if (!f.endsWith("/")) f += "/";
                File full = new File(f + "TWRP/BACKUPS");
                Log.d("zzz", full.getPath());
                File[] dirs = full.listFiles();
                // Roots without this folder, or that cannot be listed, are skipped.
                if (dirs == null) continue;
                // Two layouts are accepted: a folder holding only files, at least one, is itself a
                // backup; otherwise each non-empty subfolder inside it is one. An empty folder
                // adds nothing, and an unreadable one reaches the else branch, where its null
                // listing adds nothing.
                for (File dir : dirs)
                    if (dir.isDirectory())
                        if (!hasFolder(dir) && dir.listFiles() != null && dir.listFiles().length > 0)
                            data.add(new NandroidBackup(dir));
                        else {
                            File[] files = dir.listFiles();
                            if (files != null)
                                for (File s : files)
                                    if (s.isDirectory() && s.listFiles() != null && s.listFiles().length > 0)
                                        data.add(new NandroidBackup(s));
                        }
            }
        }


        /**
         * Same walk as initTwrpBackups, under Fox/BACKUPS.
         */
        private void initFoxBackups(List<NandroidBackup> data) {
            for (String f : folders) {
                if (!f.endsWith("/")) f += "/";
                f = f + "Fox/BACKUPS";
                File full = new File(f);
                File[] dirs = full.listFiles();
                if (dirs == null) continue;
                for (File dir : dirs)
                    if (dir.isDirectory())
                        if (!hasFolder(dir) && dir.listFiles() != null && dir.listFiles().length > 0)
                            data.add(new NandroidBackup(dir));
                        else {
                            File[] files = dir.listFiles();
                            if (files != null)
                                for (File s : files)
                                    if (s.isDirectory() && s.listFiles() != null && s.listFiles().length > 0)
                                        data.add(new NandroidBackup(s));
                        }
            }
        }

        private void initCWMBackups(List<NandroidBackup> data) {
            for (String f : folders) {
                if (!f.endsWith("/")) f += "/";
                f = f + "clockworkmod/backup";

                File full = new File(f);
                File[] dirs = full.listFiles();
                if (dirs == null) continue;
                // Every entry directly under clockworkmod/backup is added, with no check that it
                // is a directory or non-empty.
                for (File dir : dirs)
                    data.add(new NandroidBackup(dir));
            }
        }
    }
}
