/*
 * Lets the user browse the device's directory tree as root and pick a folder, reporting the chosen
 * absolute path through OnFolderSelectListener. FileAdapter lists only the subdirectories of the
 * current path, parsed from busybox ls -l run in a root shell. A BreadcrumbsView trail in the app
 * bar mirrors navigation, and list clicks, crumb clicks, the back key and folder creation keep it
 * in step. Browsing starts at /sdcard, and the toolbar's confirm action selects the adapter's
 * current directory.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

public class SelectFolderDialog {

    public interface OnFolderSelectListener {
        void onSelect(String path);
    }

    /**
     * Chainable settings for the dialog, where each setter returns this. By default the Root crumb
     * and the create-folder action are shown.
     */
    public static class FolderSelectOptions {
        public boolean showRoot = true;
        public boolean hasCreateFolderOption = true;
        public String msg = null;

        public FolderSelectOptions setMessage(String msg) {
            this.msg = msg;
            return this;
        }

        public FolderSelectOptions setShowRootOption(boolean show) {
            this.showRoot = show;
            return this;
        }

        public FolderSelectOptions setHasFolderCreateOption(boolean canCreate) {
            this.hasCreateFolderOption = canCreate;
            return this;
        }
    }

    private Toolbar tb;
    private ListView lb;
    private AlertDialog dialog;
    private OnFolderSelectListener listener;
    private FileAdapter adp;
    private BreadcrumbsView bcv;
    private FolderSelectOptions options;
    private View root;

    /**
     * A null options argument falls back to the defaults.
     */
    public SelectFolderDialog(Context ctx, FolderSelectOptions options, OnFolderSelectListener callback) {
        this.listener = callback;
        this.options = options;
        if (options == null) {
            this.options = new FolderSelectOptions();
        }

       root = LayoutInflater.from(ctx).inflate(R.layout.dialog_select_dir, null);

        tb = (Toolbar) root.findViewById(R.id.toolbar);
        // The toolbar is set up before bcv, adp and dialog exist. This works only because its menu
        // handlers read those fields when clicked, not during setup.
        initToolbar(tb);
        bcv = new BreadcrumbsView(ctx);
        // With showRoot off, the trail starts at /sdcard, and a / crumb appears only if the user
        // walks up past it through the .. row.
        if (this.options.showRoot) {
            bcv.addItem(new SimplePathBreadcrumbItem("Root", "/"));
        }
        bcv.addItem(new SimplePathBreadcrumbItem("Internal Memory", "/sdcard"));
        bcv.setCallback(new BreadcrumbsCallback<BreadcrumbItem>() {
            @Override
            public void onItemClick(BreadcrumbsView breadcrumbsView, int i) {
                // Clicking a crumb lists its path, trims the trail after it and scrolls the list
                // back to the top.
                SimplePathBreadcrumbItem item = (SimplePathBreadcrumbItem)breadcrumbsView.getItems().get(i);
                adp.browseTo(item.path);
                bcv.removeItemAfter(i+1);
                lb.setSelectionAfterHeaderView();
            }

            @Override
            public void onItemChange(BreadcrumbsView breadcrumbsView, int i, BreadcrumbItem breadcrumbItem) {
                Log.d("zzz", "item change");
            }
        });
        ((AppBarLayout)root.findViewById(R.id.appBarLayout)).addView(bcv);
        // Must run after root is inflated, because the list is looked up in root and FileAdapter
        // inflates rows from root's context.
        inintListView();


        dialog = new AlertDialog.Builder(ctx)
                .setView(root)
                .show();
        // Back pops one crumb and lists the folder of the new current crumb. Once the trail is
        // empty, it returns false so the dialog handles back itself. Only ACTION_DOWN is handled,
        // so the matching key-up does not pop a second crumb.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    bcv.removeLastItem();

                    if (bcv.getItems().isEmpty()) return false;

                    SimplePathBreadcrumbItem item = (SimplePathBreadcrumbItem)bcv.getCurrentItem();
                    adp.browseTo(item.path);
                    return true;
                }
                return false;
            }
        });
        // The window size is changed after show(). Copying the current attributes keeps the rest,
        // and only width and height are overridden, so the dialog takes the full screen height.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.getWindow().setAttributes(lp);
    }

    private void initToolbar(Toolbar toolbar) {
        toolbar.setTitle("Select Folder");
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon dismisses without calling the listener.
                dialog.dismiss();
            }
        });
        if (options.hasCreateFolderOption) {
            MenuItem createFolderItem = toolbar.getMenu().add("Create Folder");
            createFolderItem.setIcon(R.drawable.ic_folder_add);
            createFolderItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            createFolderItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // CreateFolderDialog gets the current crumb's path as the parent. Its callback
                    // returns the new folder's full path, which becomes a crumb named after its
                    // last segment and is listed at once.
                    SimplePathBreadcrumbItem item = (SimplePathBreadcrumbItem)bcv.getCurrentItem();
                    new CreateFolderDialog(root.getContext(), item.path, new CreateFolderDialog.OnCreateFolderListener() {
                        @Override
                        public void onCreate(String folder) {
                            File folderFile = new File(folder);
                            bcv.addItem(new SimplePathBreadcrumbItem(folderFile.getName(), folder));
                            adp.browseTo(folder);
                        }
                    });

                    return true;
                }
            });

        }
        MenuItem choseFolderPath = toolbar.getMenu().add("Select Current Folder");
        choseFolderPath.setIcon(R.drawable.ic_check);
        choseFolderPath.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        choseFolderPath.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Asks for confirmation first. On Select, the browser closes before the listener
                // receives adp.getCurrentDir(), which is the path of the most recent browseTo.
                new AlertDialog.Builder(root.getContext())
                        .setTitle("Select Folder")
                        .setMessage("Are you sure you want to select the folder " + adp.getCurrentDir() + "?")
                        .setPositiveButton(R.string.button_select, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialog.dismiss();
                                listener.onSelect(adp.getCurrentDir());
                            }
                        })
                        .setNegativeButton(R.string.button_cancel, null)
                        .show();


                return true;
            }
        });
    }

    private void inintListView() {
        lb = (ListView)root.findViewById(R.id.lv);

        adp = new FileAdapter();
        lb.setAdapter(adp);
        lb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A .. row pops the last crumb and lists the parent. If that empties the trail, a
                // crumb titled with the parent path itself is added; for example, leaving /sdcard
                // with no Root crumb adds a crumb / for /. Any other row pushes a crumb named
                // after the folder.
                FilePathItem fi = adp.getItem(i);
                if (fi.isParentDir) {
                    bcv.removeLastItem();
                    if (bcv.getItems().isEmpty()) {
                        bcv.addItem(new SimplePathBreadcrumbItem(fi.path, fi.path));
                    }
                }
                else {
                    bcv.addItem(new SimplePathBreadcrumbItem(fi.file, fi.path));
                }
                adp.browseTo(fi.path);
                // Jumps back to the top so a newly listed folder isn't shown at the old scroll
                // position.
                lb.setSelectionAfterHeaderView();
            }
        });

        lb.setDivider(null);
        lb.setDividerHeight(0);
        lb.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

    }

    /**
     * One list row: display name, absolute path, and whether it is the synthetic .. entry.
     */
    private class FilePathItem {
        public String file, path;
        public boolean isParentDir = false;

        public FilePathItem(String file, String path) {
            this.file = file;
            this.path = path;
            this.isParentDir = false;
        }

        public FilePathItem(String file, String path, boolean isParentDir) {
            this.file = file;
            this.path = path;
            this.isParentDir = isParentDir;
        }
    }

    /**
     * Holds the rows for the folder being shown. browseTo replaces them all and notifies the
     * ListView.
     */
    private class FileAdapter extends BaseAdapter {

        private List<FilePathItem> data;
        /**
         * The path last passed to browseTo; the constructor replaces the initial / with /sdcard at
         * once.
         */
        private String cPath = "/";

        public FileAdapter() {
            data = new ArrayList<>();
            browseTo("/sdcard");
        }

        /**
         * Rebuilds the list for path: it runs ls as root, keeps directory entries, sorts them,
         * prepends .. and refreshes the view. cPath is set before the shell runs, so it names the
         * requested path even if the listing fails.
         */
        public void browseTo(String path) {
            data.clear();
            cPath = path;
            List<String> out = new ArrayList<>();
            List<String> err = new ArrayList<>();
            try {
                // single-quote the path so folder names can't inject shell commands
                Shell.Pool.SU_2.run("cd '" + path.replace("'", "'\\''") + "'; busybox ls -l", out, err, true);
            } catch (Shell.ShellDiedException e) {
                // If the root shell dies, the exception is only printed, and the rows come from
                // whatever reached out, possibly nothing but the .. entry.
                e.printStackTrace();
            }
            // busybox ls -l marks directories with a leading d, so files, symlinks and the total
            // line are all dropped.
            for (String l : out) {
                if (l.startsWith("d")) {
                    // Splitting into at most 9 fields keeps the name whole in field 8, after
                    // permissions, links, owner, group, size and three date/time fields, even when
                    // it contains spaces, as in a folder called My Files.
                    String[] spl = l.split("\\s+", 9);
                    // The separator is skipped when path already ends in a slash, so / plus sdcard
                    // gives /sdcard, while /sdcard plus DCIM gives /sdcard/DCIM.
                    data.add(new FilePathItem(spl[8], path + (path.endsWith("/") ? "" :"/") +  spl[8]));
                }
            }

            // Case-insensitive order, so Android and apps sort next to each other.
            Collections.sort(data, new Comparator<FilePathItem>() {
                @Override
                public int compare(FilePathItem filePathItem, FilePathItem t1) {
                    return filePathItem.file.toLowerCase().compareTo(t1.file.toLowerCase());
                }
            });
            // Inserted after sorting so .. always stays at the top; / has no parent, so it gets
            // none.
            if (!path.equals("/")) {
                data.add(0, new FilePathItem("..", new File(path).getParent(), true));
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        public String getCurrentDir() {
            return cPath;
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
            if (view == null) {
                // Rows are inflated only when there is no view to recycle, and every field is set
                // again below so recycled rows carry no stale text.
                view = LayoutInflater.from(root.getContext()).inflate(R.layout.list_item_file, null);
            }
            FilePathItem fi = data.get(i);
            ((TextView)view.findViewById(R.id.textFileName)).setText(fi.file);
            ((ImageView)view.findViewById(R.id.imageFile)).setImageResource(R.drawable.ic_folder);
            if (fi.isParentDir) {
                ((TextView)view.findViewById(R.id.textFileSize)).setText("Parent Folder");
            }
            else {
                ((TextView) view.findViewById(R.id.textFileSize)).setText("<DIR>");
            }
            // No date is parsed for folders, so the date field is hidden.
            view.findViewById(R.id.textFileDate).setVisibility(View.GONE);

            return view;
        }
    }

}
