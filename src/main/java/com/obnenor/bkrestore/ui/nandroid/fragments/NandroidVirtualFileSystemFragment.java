/*
 * Shows the entries of one backup archive as a browsable folder tree. onCreateView reads the
 * "file" and "data" arguments and builds a breadcrumb trail. initData then starts a loader chosen
 * by archive type (tar, ramdisk or dup) behind a cancellable progress dialog. The loader's
 * listener installs a VirtualFilesAdapter over a flat list of every entry, and the adapter narrows
 * that list to one folder by path prefix and slash count, or to search hits by substring. List
 * clicks, breadcrumb clicks, closing the search and back presses all move through browseTo and
 * keep the breadcrumb trail in step with the folder shown. Picking a regular file opens an info
 * dialog, from which extraction to a chosen folder runs the task that matches the item's class.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.app.AlertDialog;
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
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.android.material.appbar.AppBarLayout;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromRamdiskAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadRamdiskAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.SimplePathBreadcrumbItem;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RamdiskBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RootItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.dialog.NandroidInternalFileInfoDialog;
import com.obnenor.bkrestore.dialog.SelectFolderDialog;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.interfaces.OnBackPressedListener;
import com.obnenor.bkrestore.util.Keys;
import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import moe.feng.common.view.breadcrumbs.BreadcrumbsCallback;
import moe.feng.common.view.breadcrumbs.BreadcrumbsView;
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

/**
 * Acts as the list's item click listener and, between onStart and onPause, as the activity's
 * back-press handler; adp is only assigned inside the loaders' onLoad callbacks.
 */
public class NandroidVirtualFileSystemFragment extends Fragment implements AdapterView.OnItemClickListener, OnBackPressedListener {
    private View root;
    private VirtualFilesAdapter adp;
    private BreadcrumbsView bcv;
    private MenuItem searchActionMenuItem;
    private SearchView searchView;
    /**
     * Set by onItemClick just before it closes the search to open a folder, so the close listener
     * skips its jump back to "/"; the close listener clears it again.
     */
    private boolean ignoreSearchClose = false;
    private int currentPos = 0;
    private int selectedPos = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // "file" must be present, since its name is used at once; "data" is optional and only
        // fills the toolbar subtitle.
        NandroidFileItem fileItem = (NandroidFileItem) getArguments().getSerializable("file");
        NandroidBackup info = (NandroidBackup) getArguments().getSerializable("data");

        Toolbar tb = getActivity().findViewById(R.id.toolbar);
        tb.setTitle(fileItem.getName());
        if (info != null) {
            tb.setSubtitle(info.getTitle());
        }

        root = inflater.inflate(R.layout.fragment_nandroid_virtual_file_system, container, false);
        final ListView lb = root.findViewById(R.id.virtualFileSystemListView);
        // The trail is built here but only placed in the activity's app bar in onStart and taken
        // out in onPause. Its first crumb maps to "/".
        bcv = new BreadcrumbsView(getActivity());
        bcv.addItem(new SimplePathBreadcrumbItem("<Root>", "/"));

        bcv.setCallback(new BreadcrumbsCallback<BreadcrumbItem>() {
            @Override
            public void onItemClick(BreadcrumbsView breadcrumbsView, int i) {
                // Each crumb carries its folder path. Clicking crumb i browses there, then
                // removeItemAfter(i + 1) trims the crumbs that followed it, in the same way that
                // onClose keeps only the root crumb with removeItemAfter(1).
                SimplePathBreadcrumbItem item = (SimplePathBreadcrumbItem) breadcrumbsView.getItems().get(i);
                String dir = item.path;
                adp.browseTo(dir);
                bcv.removeItemAfter(i + 1);
                // Scrolls back to the top, so the new folder is not shown at the old scroll
                // offset.
                lb.setSelectionAfterHeaderView();
            }

            @Override
            public void onItemChange(BreadcrumbsView breadcrumbsView, int i, BreadcrumbItem breadcrumbItem) {

                Log.d("zzz", "item change");
            }
        });


        lb.setDivider(null);
        lb.setDividerHeight(0);
        lb.setOnItemClickListener(this);

        lb.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        // Loading runs asynchronously, so the list has no adapter when this returns; it is set
        // later by the loader's listener.
        initData(fileItem);
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_virtual_file_system_nandroid, menu);
        searchActionMenuItem = menu.findItem(R.id.app_bar_search);


        searchView = (SearchView) searchActionMenuItem.getActionView();
        searchView.setQueryHint("Search All Files");
        // Closing the search normally returns to "/" with only the root crumb left. When a folder
        // click caused the close, only the flag is reset, because that click browses on its own.
        // Returning false keeps the SearchView's default collapse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (!ignoreSearchClose) {
                    adp.browseTo("/");
                    bcv.removeItemAfter(1);
                } else {
                    ignoreSearchClose = false;
                }
                return false;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {


                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every keystroke refilters the whole archive, not just the current folder. An
                // empty query empties the list until the search is closed or a folder is opened.
                adp.filter(s);
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("zzz", "destroy called");
        // Deletes ramdisk.gz from the app's external files directory when the fragment is
        // destroyed; the result of delete is ignored, so a missing file causes no error.
        File ramdisk = new File(getActivity().getExternalFilesDir(null), "ramdisk.gz");
        ramdisk.delete();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button first collapses an open search and consumes the event; only with search
        // closed does it fall through to normal handling.
        if (item.getItemId() == android.R.id.home) {
            if (!searchView.isIconified()) {
                closeSearch();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The one progress dialog is shared with whichever listener is built below. Only the TAR
     * branch makes it a 0–100 horizontal bar fed by onProgress; the ramdisk and dup loaders ignore
     * progress. If the archive type matches no case, loadTask stays null, no dialog is shown and
     * no adapter is ever set.
     */
    private void initData(final NandroidFileItem file) {
        final ProgressDialog progress = new ProgressDialog(getActivity());
        progress.setCancelable(false);
        progress.setMessage("Loading...");
        // Keeps the display awake during the load when the user setting returned by Keys asks for
        // it.
        if (Keys.keepScreenOnWhileLoading(getActivity()))
            progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AsyncTask<Void, Void, Void> loadTask = null;
        switch (NandroidFileItem.getArchiveType(file)) {
            case TAR:
                progress.setMax(100);
                progress.setIndeterminate(false);
                progress.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
                progress.setProgress(0);
                loadTask = new ReadTarFileSystem(file.getPath(), null, file.getRawFileSize(), new LoadNandroidFileFilesystemListener() {
                    @Override
                    public void onCancel() {
                        // Any exception from dismiss is swallowed, so the navigation below still
                        // runs.
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }
                        Navigation.findNavController(root).navigateUp();
                    }

                    @Override
                    public void onLoad(List<BackupItem> data) {
                        // The new adapter browses to "/" in its constructor, so the root listing
                        // appears as soon as it is set.
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }

                        ((ListView) root.findViewById(R.id.virtualFileSystemListView)).setAdapter(adp = new VirtualFilesAdapter(data));
                    }

                    @Override
                    public void onProgress(int progress1) {
                        progress.setProgress(progress1);
                    }
                });
                break;
            case RAMDISK:
                loadTask = new ReadRamdiskAsync(file.getFile(), getActivity(), new LoadNandroidFileFilesystemListener() {
                    @Override
                    public void onCancel() {
                        Navigation.findNavController(root).navigateUp();
                    }

                    @Override
                    public void onLoad(List<BackupItem> data) {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }

                        ((ListView) root.findViewById(R.id.virtualFileSystemListView)).setAdapter(adp = new VirtualFilesAdapter(data));
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
                break;
            case DUP:
                loadTask = new ReadDupAsync(file.getPath(), null, new LoadNandroidFileFilesystemListener() {
                    @Override
                    public void onCancel() {
                        Navigation.findNavController(root).navigateUp();
                    }

                    @Override
                    public void onLoad(List<BackupItem> data) {
                        try {
                            progress.dismiss();
                        } catch (Exception e) {
                        }

                        ((ListView) root.findViewById(R.id.virtualFileSystemListView)).setAdapter(adp = new VirtualFilesAdapter(data));
                    }

                    @Override
                    public void onProgress(int progress) {

                    }
                });
                break;
        }
        if (loadTask != null) {
            loadTask.execute();
            // loadTask is assigned more than once and so is not effectively final; this copy lets
            // the Cancel button's anonymous listener capture it.
            final AsyncTask<Void, Void, Void> task = loadTask;
            progress.setButton(android.app.ProgressDialog.BUTTON_NEGATIVE, getActivity().getText(R.string.button_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // cancel(true) asks the AsyncTask to stop and may interrupt its worker thread.
                    task.cancel(true);
                }
            });
            progress.show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((MainActivity) getActivity()).setOnBackPressedListener(this);
        // Paired with the removal in onPause, so the trail is attached only while this screen is
        // in front and is not added twice.
        if (bcv != null) {
            getActivity().<AppBarLayout>findViewById(R.id.appBarLayout).addView(bcv);
        }

        // onPause blanks the subtitle, so it is set again each time the fragment returns.
        NandroidBackup info = (NandroidBackup) getArguments().getSerializable("data");
        Toolbar tb = getActivity().findViewById(R.id.toolbar);
        if (info != null) {
            tb.setSubtitle(info.getTitle());
        }
    }

    @Override
    public void onPause() {
        // Undoes onStart: clears the subtitle, drops the back-press hook and detaches the
        // breadcrumb trail from the shared app bar.
        super.onPause();
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setSubtitle("");
        ((MainActivity) getActivity()).setOnBackPressedListener(null);
        if (bcv != null) {
            getActivity().<AppBarLayout>findViewById(R.id.appBarLayout).removeView(bcv);
        }
    }

    /**
     * Clearing the query fires onQueryTextChange(""), which empties the list. Collapsing the view
     * then goes through the close listener, which either browses to "/" or, when ignoreSearchClose
     * is set, leaves the browsing to the caller.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions index the adapter's current rows, so a click during a search picks from the
        // search results.
        BackupItem item = (BackupItem) adp.getItem(i);
        if (item.isDir) {
            if (!searchView.isIconified()) {
                // Without this flag, closing the search would browse to "/" and reset the crumbs
                // before the clicked folder is opened.
                ignoreSearchClose = true;
                closeSearch();
            }
            // A row named ".." pops the last crumb; any other folder pushes a crumb labelled with
            // the last segment of its path and carrying its full path.
            if (item.getName().equals("..")) {
                bcv.removeLastItem();
            } else {
                File f = new File(item.path);
                SimplePathBreadcrumbItem bcvi = new SimplePathBreadcrumbItem(f.getName(), item.path);
                bcv.addItem(bcvi);
            }
            adp.browseTo(item.path);
            ((ListView) root.findViewById(R.id.virtualFileSystemListView)).setSelectionAfterHeaderView();
        } else {
            // Symlinks are neither opened nor extracted; only a toast is shown.
            if (item.isSymLink()) {
                Toast.makeText(getActivity(), "Cannot open symlink!", Toast.LENGTH_LONG).show();
            } else {
                // For a regular file, the info dialog offers extraction; choosing it opens a
                // folder picker, and the chosen folder becomes the target of extractFile.
                new NandroidInternalFileInfoDialog(getActivity(), item, new NandroidInternalFileInfoDialog.FileOptionSelectCallback() {

                    @Override
                    public void onExtract(final BackupItem i) {
                        new SelectFolderDialog(getActivity(), null, new SelectFolderDialog.OnFolderSelectListener() {
                            @Override
                            public void onSelect(String path) {
                                extractFile(i, path);
                            }
                        });
                    }
                });
            }
        }

    }

    /**
     * Chooses the extraction task by the item's runtime class; an item of any other class is
     * ignored. The tar and dup tasks take a list, so the single item is wrapped in one, and the
     * tar task also needs the archive's NandroidFileItem from the arguments.
     */
    private void extractFile(BackupItem item, String dir) {
        if (item instanceof RamdiskBackupItem) {
            new ExtractFileFromRamdiskAsync(item, getActivity(), dir).execute();
        } else if (item instanceof TarBackupItem) {
            NandroidFileItem file = (NandroidFileItem) getArguments().getSerializable("file");
            new ExtractFileFromTarAsync(getActivity(), new ArrayList<BackupItem>(Arrays.asList(item)), file, dir, null).execute();
        } else if (item instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(getActivity(), new ArrayList<BackupItem>(Arrays.asList(item)), dir, null).execute();
        }
    }

    /**
     * Returns true when it handled back itself. In order: an open search is closed first. Next, a
     * RootItem in row 0 means browseTo is away from "/", so the last crumb is popped and the
     * folder named by that row is shown. Otherwise a confirmation dialog guards leaving the
     * archive. Only an empty list returns false, leaving back to the activity.
     */
    @Override
    public boolean onBackPressed() {
        if (!searchView.isIconified()) {
            closeSearch();
            return true;
        }

        if (adp.isEmpty()) {
        } else if (adp.getItem(0) instanceof RootItem) {
            bcv.removeLastItem();
            adp.browseTo(((RootItem) adp.getItem(0)).path);
            ((ListView) root.findViewById(R.id.virtualFileSystemListView)).setSelectionAfterHeaderView();
            return true;
        } else {
            new AlertDialog.Builder(getActivity()).setTitle("Stop Browsing")
                    .setMessage("Are you sure you want to stop browsing this backup file?")
                    .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigation.findNavController(root).navigateUp();
                        }
                    }).setNegativeButton(R.string.button_cancel, null).show();
            return true;
        }
        return false;
    }

    /**
     * data holds every entry of the archive as a flat list and is never changed; dir holds the
     * rows currently on screen and is rebuilt by browseTo and filter.
     */
    private class VirtualFilesAdapter extends BaseAdapter {
        List<BackupItem> data;
        List<BackupItem> dir;

        public VirtualFilesAdapter(List<BackupItem> data) {
            this.data = data;
            dir = new ArrayList<>();
            browseTo("/");
        }

        public void destroy() {
        }

        /**
         * A trailing slash is added, and depth is the number of slashes. For example "/system"
         * becomes "/system/", with depth 2. An entry is shown only when its lvl equals that depth
         * and its path starts with "/system/", which keeps deeper entries out.
         */
        public void browseTo(String path) {
            if (!path.endsWith("/"))
                path += "/";
            dir.clear();
            List<BackupItem> fileData = new ArrayList<>();
            List<BackupItem> folderData = new ArrayList<>();
            int depth = level(path);
            for (BackupItem p : data) {
                if (p.lvl == depth && p.path.startsWith(path)) {
                    if (p.isDir) {
                        folderData.add(p);
                    } else {
                        fileData.add(p);
                    }
                }
            }

            // Folders are listed before files, and each group is sorted by lower-cased name, so
            // "App" and "app" sort as equals. Items that are equal return 0 at once.
            Collections.sort(folderData, new Comparator<BackupItem>() {
                @Override
                public int compare(BackupItem bif1, BackupItem bif2) {
                    if (bif1.equals(bif2)) {
                        return 0;
                    }
                    return bif1.getName().toLowerCase().compareTo(bif2.getName().toLowerCase());
                }
            });
            Collections.sort(fileData, new Comparator<BackupItem>() {
                @Override
                public int compare(BackupItem bif1, BackupItem bif2) {
                    if (bif1.equals(bif2)) {
                        return 0;
                    }
                    return bif1.getName().toLowerCase().compareTo(bif2.getName().toLowerCase());
                }
            });

            dir.addAll(folderData);
            dir.addAll(fileData);
            // Any folder other than "/" gets a parent-folder row at index 0; onBackPressed depends
            // on finding it at exactly that position.
            if (!path.equalsIgnoreCase("/")) {
                BackupItem item = new RootItem(path);
                dir.add(0, item);
            }


            notifyDataSetChanged();
        }

        /**
         * Matches the query as a case-insensitive substring of the full path, at any depth, and
         * adds no parent row. An empty query leaves the list empty rather than restoring the
         * folder view.
         */
        public void filter(String query) {
            dir.clear();
            if (query.isEmpty()) {
                notifyDataSetChanged();
                return;
            }
            List<BackupItem> fileData = new ArrayList<>();
            List<BackupItem> folderData = new ArrayList<>();
            for (BackupItem item : data) {
                if (item.path.toLowerCase().contains(query.toLowerCase())) {
                    if (item.isDir) {
                        folderData.add(item);
                    } else {
                        fileData.add(item);
                    }
                }
            }

            Comparator<BackupItem> cmp = new Comparator<BackupItem>() {
                @Override
                public int compare(BackupItem first, BackupItem second) {
                    if (first.equals(second)) {
                        return 0;
                    }
                    return first.getName().toLowerCase().compareTo(second.getName().toLowerCase());
                }

            };

            Collections.sort(folderData, cmp);
            Collections.sort(fileData, cmp);
            dir.addAll(folderData);
            dir.addAll(fileData);

            notifyDataSetChanged();
        }

        // Number of '/' characters in the path
        private int level(String path) {
            // For example, "/system/app/" yields 3.
            char[] data = path.toCharArray();
            int lvl = 0;
            for (char c : data) {
                if (c == '/')
                    lvl++;
            }
            return lvl;
        }

        @Override
        public int getCount() {
            return dir.size();
        }

        @Override
        public Object getItem(int pos) {
            return dir.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every row reports id 0; nothing in this class uses row ids.
            return 0;
        }

        /**
         * Folder is checked before symlink, so a row that is both gets the folder icon.
         */
        public int getItemIcon(BackupItem item) {
            if (item.isDir)
                return R.drawable.ic_folder;
            else if (item.isSymLink()) {
                return R.drawable.ic_file_link;
            }
            return R.drawable.ic_file;
        }

        @Override
        public View getView(int pos, View view, ViewGroup root) {
            // Recycled rows are reused; a new row is inflated without a parent, and the list
            // attaches it.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_file, null);
            }


            final BackupItem item = dir.get(pos);
            // Symlink rows hide the date, so visibility is reset on every bind; otherwise a
            // recycled row would keep the date hidden for an ordinary entry.
            view.findViewById(R.id.textFileDate).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.textFileName)).setText(item.getName());
            ((TextView) view.findViewById(R.id.textFileDate)).setText(item.date);
            ((ImageView) view.findViewById(R.id.imageFile)).setImageResource(getItemIcon(item));
            // The size column shows "Parent Folder" for the parent row, "<DIR>" for folders, the
            // link target for symlinks, and otherwise rawSize formatted as bytes. rawSize must
            // hold a decimal number, or Long.parseLong throws NumberFormatException.
            if (item instanceof RootItem) {
                ((TextView) view.findViewById(R.id.textFileSize)).setText("Parent Folder");
            } else if (item.isDir) {
                ((TextView) view.findViewById(R.id.textFileSize)).setText("<DIR>");
            } else if (item.isSymLink()) {
                ((TextView) view.findViewById(R.id.textFileSize)).setText(item.symlinkPath);
                view.findViewById(R.id.textFileDate).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.textFileSize)).setText(StringFormatter.formatBytes(Long.parseLong(item.rawSize)));
            }
            return view;

        }
    }
}
