/*
 * Lets the user pick apps to restore from a nandroid backup's data partition and starts the
 * restore. onCreateView scans the TAR or DUP partition archive for APKs, packages.xml and data
 * paths; the reader calls back onLoad, which runs ParseDataAsync off the UI thread. That task
 * extracts packages.xml into the app's external files folder, builds one NandroidAppFile per
 * package, and hands the list to AppsAdapter. Item clicks store a restore option on each entry,
 * and the restore button passes the selected entries and the remaining non-APK archive items to
 * RestoreNandroidAppDataAsync. The progress dialog in prj is shared by the scan, the parse and
 * onCancel, and adp stays null until parsing ends.
 */
package com.obnenor.bkrestore.restore_nandroid.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.async.RestoreNandroidAppDataAsync;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidAppFile;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.util.Keys;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SelectRestoreAppsFromNandroidFragment extends Fragment implements LoadNandroidFileFilesystemListener {

    /**
     * Inflated layout; list, button and panel lookups and navigation calls all go through it.
     */
    private View root;
    /**
     * Non-cancelable progress dialog shown from the start of the scan until ParseDataAsync
     * finishes or the reader calls onCancel.
     */
    private ProgressDialog prj;
    /**
     * App-specific external folder where packages.xml and APKs are extracted; onDestroy removes
     * packages.xml and base.apk from it.
     */
    private File fout;
    /**
     * Archive items left after the base.apk entries are removed; set in onPostExecute and passed
     * to the restore task.
     */
    private List<BackupItem> dataParts;
    /**
     * Adapter created in initListView; null until the backup has been parsed.
     */
    private AppsAdapter adp;
    private SearchView searchView;
    private MenuItem searchActionMenuItem;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_select_restore_apps_from_nandroid, container, false);

        // The restore button requires at least one selected entry, then asks for confirmation
        // before starting the restore.
        root.findViewById(R.id.button_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collects selected apps from the whole list, visible or not; see getSelected.
                final List<NandroidAppFile> selected = adp.getSelected();
                if (selected.isEmpty()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("You must select at least one item to restore!")
                            .setPositiveButton(R.string.button_close, null)
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_activity_choose_apps_restore)
                            .setMessage("Are you sure you want to restore the selected items?")
                            .setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The backup is read again from the fragment arguments under
                                    // the same "backup" key used in findDataInBackup; when the
                                    // restore finishes, the screen navigates back.
                                    new RestoreNandroidAppDataAsync(getActivity(), (NandroidBackup) getArguments().getSerializable("backup"), selected, dataParts, new RestoreNandroidAppDataAsync.RestoreListener() {
                                        @Override
                                        public void onFinish() {
                                            Navigation.findNavController(root).navigateUp();
                                        }
                                    }).execute();
                                }
                            })
                            .setNegativeButton(R.string.button_cancel, null)
                            .show();
                }
            }
        });

        // Set before the scan starts, because ParseDataAsync and onDestroy build their paths from
        // it.
        fout = getActivity().getExternalFilesDir(null);

        findDataInBackup();

        // Needed so that onCreateOptionsMenu is called and the search view gets wired up.
        setHasOptionsMenu(true);
        return root;
    }

    /**
     * Starts an asynchronous scan of the data partition archive; results come back through onLoad,
     * onCancel and onProgress on this fragment.
     */
    private void findDataInBackup() {
        NandroidBackup nandroidBackup = (NandroidBackup) getArguments().getSerializable("backup");

        prj = new ProgressDialog(getActivity());
        prj.setCancelable(false);
        prj.setMessage("Finding data in backup...");
        // The keep-screen-on flag depends on a user preference and only affects the dialog's
        // window.
        if (Keys.keepScreenOnWhileLoading(getActivity())) {
            prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        prj.show();

        NandroidFileItem dataPartitionFile = nandroidBackup.getDataPartitionFile();
        List<String> fileNames = new ArrayList<>();
        // Names the reader looks for: every app's base.apk and the system packages.xml.
        fileNames.add("/base.apk");
        fileNames.add("system/packages.xml");
        // Only TAR and DUP archives are handled; for any other type no reader starts, and the
        // progress dialog stays up.
        switch (NandroidFileItem.getArchiveType(dataPartitionFile)) {
            case TAR:
                new ReadTarFileSystem(dataPartitionFile.getPath(), fileNames, dataPartitionFile.getRawFileSize(), this) {

                    @Override
                    public boolean isFound(String s) {
                        // Also keeps every entry whose path contains "/data/", so app data folders
                        // come back with the results; anything else falls through to the base
                        // check against fileNames.
                        if (s.contains("/data/")) {
                            return true;
                        }
                        return super.isFound(s);
                    }
                }.execute();
                break;
            case DUP:
                new ReadDupAsync(dataPartitionFile.getPath(), fileNames, this) {
                    @Override
                    public boolean isFound(String s) {
                        // Same idea for DUP archives, but the match is on "data/" without a
                        // leading slash.
                        if (s.contains("data/")) {
                            return true;
                        }
                        return super.isFound(s);
                    }
                }.execute();
                break;
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_select_nandroid_apps, menu);
        // The search view lives in the action bar menu, so its listeners can be attached only
        // here.
        searchActionMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchActionMenuItem.getActionView();
        searchView.setQueryHint("Search Apps");
        // Closing the search restores the full filtered list and shows the operations panel again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                adp.search("");
                root.findViewById(R.id.ops_panel).setVisibility(View.VISIBLE);
                return false;
            }
        });
        // The operations panel is hidden while the search field has focus and shown again when
        // focus leaves.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                root.findViewById(R.id.ops_panel).setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            }
        });
        // The filter updates on every keystroke; submit returns false and does nothing of its own.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adp.search(newText);
                return true;
            }
        });
    }

    /**
     * Clears the query without submitting it, collapses the view, resets the list and shows the
     * panel, which is the same state as onClose.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        adp.search("");
        root.findViewById(R.id.ops_panel).setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The home button closes an open search first and consumes the click; only with search
            // collapsed does it fall through to the normal up navigation.
            if (!searchView.isIconified()) {
                closeSearch();
                return true;
            }
        } else if (item.getItemId() == R.id.menu_filter_btn) {
            Toast.makeText(getActivity(), "Not Yet Added!", Toast.LENGTH_LONG).show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The subtitle goes on the activity's shared toolbar, so onStop clears it again.
        toolbar.setSubtitle("Select Apps To Restore");
    }

    @Override
    public void onStop() {
        super.onStop();
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        toolbar.setSubtitle("");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the extracted scratch files; APKs extracted under random names are removed in
        // ParseDataAsync itself.
        File file = new File(fout, "packages.xml");
        if (file.exists()) {
            file.delete();
        }
        file = new File(fout, "base.apk");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Called once parsing is done; it creates adp, so search and the restore button work only
     * after this point.
     */
    private void initListView(List<NandroidAppFile> data) {
        ListView lv = (ListView) root.findViewById(R.id.lv);
        lv.setAdapter(adp = new AppsAdapter(data));
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final NandroidAppFile item = adp.getItem(position);
                // Clicking a selected entry deselects it and resets its option to -1; clicking an
                // unselected one opens the options dialog that fits its install state.
                if (item.selected) {
                    item.selected = false;
                    item.option = -1;
                    adp.notifyDataSetChanged();
                } else {
                    if (!item.isInstalled()) {
                        showNotInstalledOptions(item);
                    } else {
                        // Installed system apps get no dialog, so they can never be selected.
                        if (!item.isSystemApp()) {
                            showInstalledOptions(item);
                        }
                    }
                }
            }
        });
    }

    /**
     * Dialog entries are restore app and data, app only, data only, in that order.
     */
    private void showInstalledOptions(final NandroidAppFile appFile) {
        new AlertDialog.Builder(getActivity())
                .setTitle(appFile.appName)
                .setItems(new CharSequence[]{getString(R.string.restore_app_nd_data), getString(R.string.restore_just_app), getString(R.string.restore_just_data)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // option: 0 = app only, 1 = data only, 2 = app and data
                        if (which == 0) {
                            // The dialog order differs from the option codes: the first entry maps
                            // to 2, the second to 0 and the third to 1, so picking "just data"
                            // stores 1.
                            appFile.option = 2;
                        } else if (which == 1) {
                            appFile.option = 0;
                        } else {
                            appFile.option = 1;
                        }
                        appFile.selected = true;
                        adp.notifyDataSetChanged();
                    }
                }).show();
    }

    /**
     * Apps not installed get no data-only entry, because data cannot be restored without the app.
     */
    private void showNotInstalledOptions(final NandroidAppFile appFile) {
        new AlertDialog.Builder(getActivity())
                .setTitle(appFile.appName)
                .setItems(new CharSequence[]{getString(R.string.restore_app_nd_data), getString(R.string.restore_just_app)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            // The first entry (app and data) stores 2; the second (just app)
                            // stores 0.
                            appFile.option = 2;
                        } else {
                            appFile.option = 0;
                        }
                        appFile.selected = true;
                        adp.notifyDataSetChanged();
                    }
                }).show();
    }

    @Override
    public void onLoad(List<BackupItem> items) {
        new ParseDataAsync(items).execute();
    }

    @Override
    public void onCancel() {
        try {
            prj.dismiss();
        } catch (Exception ignored) {
        }
        Navigation.findNavController(root).navigateUp();
    }

    @Override
    public void onProgress(int current) {

    }

    /**
     * Builds the app list from the extracted packages.xml. Package labels and versions come from
     * the device's PackageManager, or from the backed-up APK when the package is not installed.
     */
    private class ParseDataAsync extends AsyncTask<Void, Void, Void> {
        private List<BackupItem> backupItems, apkItems;
        private List<NandroidAppFile> data;
        private BackupItem packages;
        private PackageManager pm;

        /**
         * Runs on the UI thread, so it is where the shared dialog message and the PackageManager
         * are set up.
         */
        public ParseDataAsync(List<BackupItem> items) {
            this.backupItems = items;
            prj.setMessage("Parsing Packages Data...");
            data = new ArrayList<>();
            pm = getActivity().getApplicationContext().getPackageManager();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Must run first: it fills apkItems and packages, which both the extraction and the
            // lookups below depend on.
            sort();

            extractPackagesList();

            String absolutePath = fout.getAbsolutePath();
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                // The extractor writes packages.xml directly into fout under that name; if the
                // file is missing, the outer catch ends parsing with an empty list.
                FileInputStream fin = new FileInputStream(new File(fout, "packages.xml"));
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(fin, null);
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Each package start tag becomes one entry. An exception outside the inner
                    // try, such as a non-numeric version, stops the loop, and the list keeps only
                    // the entries built so far.
                    if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("package")) {
                        NandroidAppFile nf = new NandroidAppFile();
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            String attrName = xpp.getAttributeName(i);
                            if (attrName.equals("name")) {
                                nf.packageName = xpp.getAttributeValue(i);
                            } else if (attrName.equals("codePath")) {
                                nf.codePath = xpp.getAttributeValue(i);
                            } else if (attrName.equals("version")) {
                                nf.backupVersion = Long.parseLong(xpp.getAttributeValue(i));
                            }
                        }
                        try {
                            // Throws for packages not installed on this device, which sends
                            // control to the catch path below.
                            final ApplicationInfo ai = pm.getApplicationInfo(nf.packageName, PackageManager.GET_META_DATA);
                            // Packages whose source lives under /vendor count as system apps as
                            // well as those carrying FLAG_SYSTEM.
                            nf.isSystem = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || ai.sourceDir.startsWith("/vendor");
                            nf.appName = pm.getApplicationLabel(ai).toString();
                            PackageInfo pInfo = pm.getPackageInfo(nf.packageName, 0);
                            // Setting this to something other than -1 is what marks an entry as
                            // installed for the adapter and for the system app filter below.
                            nf.installedVersion = pInfo.versionCode;
                            // First APK under a folder named for the package wins.
                            for (BackupItem item : apkItems) {
                                if (isApkOf(item, nf.packageName)) {
                                    nf.apkFile = item;
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Not installed: read the label from the APK stored in the backup
                            if (!nf.isSystemApp()) {
                                // If no APK matches, backupItem stays null, extractFile does
                                // nothing, and the label lookup fails into the catch that falls
                                // back to the package name.
                                BackupItem backupItem = null;
                                for (BackupItem item : apkItems) {
                                    if (isApkOf(item, nf.packageName)) {
                                        backupItem = item;
                                        break;
                                    }
                                }
                                // The UUID without dashes gives a 32-character hex name, so each
                                // extracted APK is moved to its own file before it is read.
                                String name = UUID.randomUUID().toString().replaceAll("-", "");
                                // Extraction always writes base.apk into fout, and the root shell
                                // then renames it.
                                extractFile(backupItem);
                                try {
                                    Shell.Pool.SU_2.run("mv " + absolutePath + "/base.apk " + absolutePath + "/" + name + ".apk");
                                } catch (Exception ee) {
                                }
                                try {
                                    String absolutePath1 = new File(fout, name + ".apk").getAbsolutePath();
                                    PackageInfo packageInfo = pm.getPackageArchiveInfo(absolutePath1, 0);
                                    // Both source paths must point at the archive file so that
                                    // getApplicationLabel can load the label from the APK's
                                    // resources.
                                    packageInfo.applicationInfo.publicSourceDir = absolutePath1;
                                    packageInfo.applicationInfo.sourceDir = absolutePath1;
                                    nf.appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
                                    nf.apkFile = backupItem;
                                    try {
                                        Shell.Pool.SU_2.run("rm " + absolutePath + "/" + name + ".apk");
                                    } catch (Exception ee) {
                                    }
                                } catch (Exception ee) {
                                    Log.e("zzz", "pm error");
                                    // Falls back to the package name so the entry still has a
                                    // label for sorting and display.
                                    nf.appName = nf.packageName;
                                }
                            }
                        }
                        // Non-system apps are always listed; system apps only when installed
                        // (installedVersion not -1).
                        if (!nf.isSystemApp() || (nf.isSystemApp() && nf.installedVersion != -1)) {
                            data.add(nf);
                        }
                    }
                    eventType = xpp.next();
                }
                fin.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Moves every base.apk item into apkItems and keeps the first packages.xml whose path
         * contains "system/", so another packages.xml elsewhere in the archive is ignored.
         */
        private void sort() {
            apkItems = new ArrayList<>();
            for (BackupItem item : backupItems) {
                if (item.getName().equals("base.apk")) {
                    apkItems.add(item);
                } else if (packages == null && item.getName().equals("packages.xml") && item.path.contains("system/")) {
                    packages = item;
                }
            }
            // Leaves backupItems holding only non-APK items, packages.xml included; this list
            // becomes dataParts.
            backupItems.removeAll(apkItems);
        }

        /**
         * Picks the extractor from the item's concrete type; the TAR extractor also needs the
         * partition file, while the DUP one needs only the item.
         */
        private void extractFile(BackupItem apkItem) {
            NandroidBackup nandroidBackup = (NandroidBackup) getArguments().getSerializable("backup");
            if (apkItem instanceof TarBackupItem) {
                ExtractFileFromTarAsync.doExtractFile(apkItem, fout.getAbsolutePath(), nandroidBackup.getDataPartitionFile());
            } else if (apkItem instanceof DupBackupItem) {
                ExtractFileFromDupAsync.extract(apkItem, fout.getAbsolutePath());
            }
        }

        private void extractPackagesList() {
            extractFile(packages);
        }

        /**
         * Matches when any path segment equals the package name or starts with it followed by a
         * dash. For example, "data/app/com.foo-1/base.apk" matches com.foo, but
         * "data/app/com.foobar-1/base.apk" does not.
         */
        private boolean isApkOf(BackupItem item, String packageName) {
            for (String part : item.path.split("/")) {
                if (part.equals(packageName) || part.startsWith(packageName + "-")) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                prj.dismiss();
            } catch (Exception ignored) {
            }
            // Runs on the UI thread, so dataParts and the list view are set only after parsing has
            // finished.
            dataParts = backupItems;
            initListView(data);
        }
    }

    /**
     * Holds the full sorted list in data and the rows currently shown in filteredData; both lists
     * share the same entries, so selection state survives filtering.
     */
    private class AppsAdapter extends BaseAdapter {
        private List<NandroidAppFile> data;
        private List<NandroidAppFile> filteredData;
        private PackageManager pm;
        public boolean showSystemApps = false;
        private String search = "";

        public AppsAdapter(List<NandroidAppFile> data) {
            this.data = data;
            this.pm = getActivity().getPackageManager();
            filteredData = new ArrayList<>();
            // Sorts the caller's list in place by case-insensitive label, so every later filter
            // keeps alphabetical order.
            Collections.sort(this.data, new Comparator<NandroidAppFile>() {
                @Override
                public int compare(NandroidAppFile o1, NandroidAppFile o2) {
                    return o1.appName.toLowerCase().compareTo(o2.appName.toLowerCase());
                }
            });
            filter();
        }

        @Override
        public int getCount() {
            // Positions refer to filteredData, not data; getItem and getView use the same list.
            return filteredData.size();
        }

        public void setSelected(int position) {
            // Toggles selection on the visible row at that position and redraws.
            filteredData.get(position).selected = !filteredData.get(position).selected;
            notifyDataSetChanged();
        }

        @Override
        public NandroidAppFile getItem(int position) {
            return filteredData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; clicks are resolved by position instead.
            return 0;
        }

        public void showSystemApps(Boolean state) {
            showSystemApps = state;
            filter();
        }

        /**
         * Every selected item in data is returned, including one hidden by the current search
         * or filter.
         */
        public List<NandroidAppFile> getSelected() {
            List<NandroidAppFile> items = new ArrayList<>();
            for (NandroidAppFile nandroidAppFile : data) {
                if (nandroidAppFile.selected) {
                    items.add(nandroidAppFile);
                }
            }
            return items;
        }

        /**
         * An empty phrase resets to the system app filter. Otherwise it keeps entries whose
         * lowercased label contains the lowercased phrase, with the same system app rule; "cam"
         * matches "Camera" unless Camera is a system app and showSystemApps is false.
         */
        public void search(String phrase) {
            if (phrase.isEmpty()) {
                filter();
            } else {
                filteredData.clear();
                phrase = phrase.toLowerCase();
                for (NandroidAppFile item : data) {
                    if (item.appName.toLowerCase().contains(phrase)) {
                        if (item.isSystemApp() && showSystemApps) {
                            filteredData.add(item);
                        } else if (!item.isSystemApp()) {
                            filteredData.add(item);
                        }
                    }
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Rebuilds filteredData from data in sorted order, dropping system apps unless
         * showSystemApps is true, and redraws.
         */
        private void filter() {
            filteredData.clear();
            if (!showSystemApps) {
                for (NandroidAppFile nandroidAppFile : data) {
                    if (!nandroidAppFile.isSystemApp()) {
                        filteredData.add(nandroidAppFile);
                    }
                }
            } else {
                filteredData.addAll(data);
            }
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every field below is set on each call to avoid keeping
            // another row's values.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_nandroid_app, null);
            }
            final NandroidAppFile item = filteredData.get(position);
            ((TextView) convertView.findViewById(R.id.textAppName)).setText(item.appName);
            // Icons are loaded only for installed packages; if the lookup fails, the icon view
            // keeps whatever it showed before.
            if (item.installedVersion != -1) {
                try {
                    Drawable icon = pm.getApplicationIcon(item.packageName);
                    ((ImageView) convertView.findViewById(R.id.appIcon)).setImageDrawable(icon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Compares the device's versionCode with the version attribute from packages.xml;
                // for example, installed 12 against backup 10 shows "Newer Version Installed".
                if (item.installedVersion > item.backupVersion) {
                    ((TextView) convertView.findViewById(R.id.textAppVersion)).setText("Newer Version Installed");
                } else if (item.installedVersion < item.backupVersion) {
                    ((TextView) convertView.findViewById(R.id.textAppVersion)).setText("Older Version Installed");
                } else {
                    ((TextView) convertView.findViewById(R.id.textAppVersion)).setText("Current Version Installed");
                }
            } else {
                ((TextView) convertView.findViewById(R.id.textAppVersion)).setText("Not Installed");
                ((ImageView) convertView.findViewById(R.id.appIcon)).setImageResource(R.drawable.ic_default_app_icon);
            }

            // System apps get a different label colour from other apps.
            if (item.isSystemApp()) {
                ((TextView) convertView.findViewById(R.id.textAppName)).setTextColor(0xfff44336);
            } else {
                ((TextView) convertView.findViewById(R.id.textAppName)).setTextColor(0xffffffff);
            }

            ((CheckBox) convertView.findViewById(R.id.checkSelected)).setChecked(item.selected);

            // Selected rows show the chosen restore option in place of the version text.
            if (item.selected) {
                convertView.findViewById(R.id.textAppVersion).setVisibility(View.GONE);
                convertView.findViewById(R.id.text_select_op).setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.text_select_op)).setText(item.optionToString(getActivity()));
            } else {
                convertView.findViewById(R.id.text_select_op).setVisibility(View.GONE);
                convertView.findViewById(R.id.textAppVersion).setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
