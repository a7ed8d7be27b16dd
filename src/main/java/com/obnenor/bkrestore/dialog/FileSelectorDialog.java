/*
 * Shows a full-height dialog for picking one file by browsing directories listed through a root
 * shell. FileAdapter holds the current listing and rebuilds it on each browseTo, while the
 * breadcrumb trail mirrors the directories entered. List clicks, breadcrumb clicks and the back
 * key each update both, so they stay in step. Choosing a file asks for confirmation, hands its
 * full path to the listener and closes the dialog.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.SimplePathBreadcrumbItem;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import moe.feng.common.view.breadcrumbs.BreadcrumbsCallback;
import moe.feng.common.view.breadcrumbs.BreadcrumbsView;
import moe.feng.common.view.breadcrumbs.model.BreadcrumbItem;

public class FileSelectorDialog {
    private View root;
    private Toolbar toolbar;
    private ListView listView;
    private FileAdapter adapter;
    private BreadcrumbsView breadcrumbsView;
    private AlertDialog dialog;
    private OnSelectListener listener;
    /**
     * With sdCard true there is no Root crumb and no .. row at /sdcard, so both the trail and the
     * listing stop at /sdcard; browsing begins at /sdcard either way.
     */
    public FileSelectorDialog(final Context c, boolean sdCard, OnSelectListener l){
        this.listener = l;
        root = LayoutInflater.from(c).inflate(R.layout.dialog_select_dir, null);
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        initToolbar(toolbar);

        //Initialize Breadcrumb
        breadcrumbsView = new BreadcrumbsView(c);

        // With this crumb the trail reads / then /sdcard, and the last crumb matches the first
        // listing of /sdcard.
        if(!sdCard) {
            breadcrumbsView.addItem(new SimplePathBreadcrumbItem("Root", "/"));
        }

        breadcrumbsView.addItem(new SimplePathBreadcrumbItem("Internal Memory", "/sdcard"));
        
        // The callback reads adapter, which is set later in inintListView; this works because
        // crumbs can only be clicked after the constructor has finished.
        breadcrumbsView.setCallback(new BreadcrumbsCallback<BreadcrumbItem>() {
            @Override
            public void onItemClick(BreadcrumbsView breadcrumbsView, int position) {
                SimplePathBreadcrumbItem pathItem = (SimplePathBreadcrumbItem)
                        breadcrumbsView.getItems().get(position);
                // Lists the clicked crumb's directory, trims the trail with removeItemAfter and
                // scrolls the list back to the top.
                adapter.browseTo(pathItem.path);
                FileSelectorDialog.this.breadcrumbsView.removeItemAfter(position + 1);
                listView.setSelectionAfterHeaderView();
            }

            @Override
            public void onItemChange(BreadcrumbsView breadcrumbsView, int position, BreadcrumbItem item) {
                Log.d("zzz", "item change");
            }
        });

        ((AppBarLayout)root.findViewById(R.id.appBarLayout)).addView(breadcrumbsView);

        // Creating the adapter runs the first root-shell listing of /sdcard synchronously, before
        // the dialog is shown.
        inintListView(sdCard);

        dialog = new AlertDialog.Builder(c)
                .setView(root).show();
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press pops one crumb rather than two. With
                // the trail Root, Internal Memory, DCIM, a press pops DCIM and lists /sdcard. Once
                // the trail is empty, returning false lets the dialog handle back itself and
                // close.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                     breadcrumbsView.removeLastItem();

                    if(breadcrumbsView.getItems().isEmpty()) {
                        return false;
                    } else {
                        SimplePathBreadcrumbItem item = (SimplePathBreadcrumbItem) breadcrumbsView.getCurrentItem();
                        adapter.browseTo(item.path);
                    }
                    return true;
                }
                return false;
            }
        });

        // Copies the window's current attributes and then changes only the size fields, so the
        // dialog takes the full screen height and wraps its width.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(params);
    }

    private void initToolbar(Toolbar toolbar){
        toolbar.setTitle("Select File");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * One list row: file is the shown name and path is the full path. The one-argument constructor
     * builds the .. row, a directory entry pointing at the parent.
     */
    private class FilePathItem {
        public String file;
        public String path;
        public boolean isDir;
        public boolean isParentDir;

        public FilePathItem(String file, String path, boolean isDir){
            this.file = file;
            this.path = path;
            this.isDir = isDir;
        }

        public FilePathItem(String path){
            this.file = "..";
            this.path = path;
            this.isParentDir = true;
            this.isDir = true;
        }

        public String getFileName(){
            return file;
        }
    }

    private class FileAdapter extends BaseAdapter {
        private List<FilePathItem> data = new ArrayList<>();
        private String cPath = "/";
        private boolean limitToSDCard;
        
        public FileAdapter(boolean limitToSDCard){
            this.limitToSDCard = limitToSDCard;
            browseTo("/sdcard");
        }

        public String getCurrentDir(){
            return cPath;
        }

        /**
         * Replaces the listing with the contents of path: an optional .. row first, then
         * directories, then regular files, each group sorted by name ignoring case. cPath is set
         * before the shell runs, so it names the requested directory even when the listing fails.
         */
        public void browseTo(String path){
            data.clear();
            List<FilePathItem> folders = new ArrayList<>();
            List<FilePathItem> files = new ArrayList<>();
            cPath = path;

            // There is no .. row at /, which has no parent, nor at /sdcard when browsing is
            // limited to it.
            if (!path.equals("/") && !(limitToSDCard && path.equals("/sdcard"))) {
                // File.getParent turns /sdcard/DCIM into /sdcard and /sdcard into /.
                data.add(new FilePathItem(new File(path).getParent()));
            }

            List<String> dataRead = new ArrayList<>();
            List<String> errorOut = new ArrayList<>();
            // If the shell dies, the trace is printed and dataRead stays empty, leaving only the
            // .. row. Whatever ls writes to stderr lands in errorOut and is not shown.
            try {
                // single-quote the path so the shell treats it literally
                Shell.Pool.SU_2.run("cd '" + path.replace("'", "'\\''") + "'; busybox ls -l", dataRead, errorOut, true);
            } catch (Shell.ShellDiedException e) {
                e.printStackTrace();
            }

            FilePathItem item;
            for (String buf : dataRead) {
                String name;
                // Only lines starting with d (directories) or - (regular files) become rows;
                // symlinks, devices and the total line are skipped.
                if (buf.startsWith("d")) {
                    // Splitting into at most nine fields keeps a name with spaces whole in field
                    // 8, after permissions, link count, owner, group, size and three date fields.
                    String[] splitData = buf.split("\\s+", 9);
                    // Adds a slash only when path lacks one, so / and etc give /etc rather than
                    // //etc.
                    name = path + (!path.endsWith("/") ? "/" : "") + splitData[8];
                    item = new FilePathItem(splitData[8], name, true);
                    folders.add(item);
                } else if (buf.startsWith("-")) {
                    String[] splitData = buf.split("\\s+", 9);
                    name = path + (!path.endsWith("/") ? "/" : "") + splitData[8];
                    item = new FilePathItem(splitData[8], name, false);
                    files.add(item);
                }
            }

            Collections.sort(folders, new Comparator<FilePathItem>() {
                @Override
                public int compare(FilePathItem file1, FilePathItem file2) {
                    return file1.getFileName().toLowerCase()
                            .compareTo(file2.getFileName().toLowerCase());
                }
            });

            Collections.sort(files, new Comparator<FilePathItem>() {
                @Override
                public int compare(FilePathItem file1, FilePathItem file2) {
                    return file1.getFileName().toLowerCase()
                            .compareTo(file2.getFileName().toLowerCase());
                }
            });

            // Directories go before files, and both follow the .. row added above.
            data.addAll(folders);
            data.addAll(files);

            // Tells the ListView the rows changed so it redraws them.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public FilePathItem getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row view when the list passes one in, inflating only when there is
            // none.
            if(view == null){
                view = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.list_item_file, null);
            }

            FilePathItem item = data.get(i);

            ((TextView)view.findViewById(R.id.textFileName)).setText(item.file);
            if(item.isDir)
                ((ImageView)view.findViewById(R.id.imageFile)).setImageResource(R.drawable.ic_folder);
            else
                ((ImageView)view.findViewById(R.id.imageFile)).setImageResource(R.drawable.ic_file);

            // The size field shows a label rather than a size, and the date field is always
            // hidden.
            if(item.isParentDir)
                ((TextView)view.findViewById(R.id.textFileSize)).setText("Parent Folder");
            else if (item.isDir)
                ((TextView)view.findViewById(R.id.textFileSize)).setText("<DIR>");
            else
                ((TextView)view.findViewById(R.id.textFileSize)).setText("");
            view.findViewById(R.id.textFileDate).setVisibility(View.GONE);

            return view;
        }
    }

    /**
     * Builds the adapter and wires row clicks. A .. row pops the last crumb and lists the parent,
     * a directory pushes a crumb and lists it, and a file asks for confirmation.
     */
    private void inintListView(boolean limitToSDCard){
        listView = (ListView) root.findViewById(R.id.lv);
        listView.setAdapter(adapter = new FileAdapter(limitToSDCard));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final FilePathItem item = adapter.getItem(position);

                if(item.isParentDir){
                    breadcrumbsView.removeLastItem();

                    adapter.browseTo(item.path);
                    listView.setSelectionAfterHeaderView();
                } else if(item.isDir){
                    breadcrumbsView.addItem(new SimplePathBreadcrumbItem(
                            item.file, item.path));
                    adapter.browseTo(item.path);
                    listView.setSelectionAfterHeaderView();
                } else {
                    new AlertDialog.Builder(root.getContext())
                            .setMessage("Are you sure you want to the select the file " +
                                    item.getFileName() + "?")
                            .setPositiveButton(R.string.button_select, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The outer dialog is reached through FileSelectorDialog.this
                                    // because the click parameter named dialog shadows it. The
                                    // listener gets the full path before the picker closes.
                                    listener.onSelect(item.path);
                                    FileSelectorDialog.this.dialog.dismiss();
                                }
                            }).setNegativeButton(R.string.button_cancel, null)
                            .show();
                }
            }
        });

        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int vCount, int tCount) {

            }
        });
    }

    /**
     * Receives the full path of the file the user confirmed.
     */
    public interface OnSelectListener {
        void onSelect(String path);
    }
}
