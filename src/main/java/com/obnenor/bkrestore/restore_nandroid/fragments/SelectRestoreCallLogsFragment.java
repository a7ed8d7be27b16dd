/*
 * Lets the user pick call-log entries out of a Nandroid backup's data partition and insert them
 * into the device call log. onCreateView calls findDataInBackup, which starts a tar or dup reader
 * limited to the two provider database paths in filter. onLoad hands any matches to extractData,
 * and the extractor writes them into fpath. onFileExtract then opens calllog.db, or contacts2.db
 * as a fallback, in a CallsAdapter. Tapping rows toggles ids and drives an action mode whose
 * restore item confirms, checks WRITE_CALL_LOG and runs RestoreAsync. The loading dialog prj is
 * shared by these callbacks, and cleanup on destroy closes the adapter's database and deletes the
 * extracted files through a root shell.
 */
package com.obnenor.bkrestore.restore_nandroid.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.dialog.PercentProgressDialog;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Colors;
import com.obnenor.bkrestore.util.Keys;
import com.obnenor.bkrestore.util.StringFormatter;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SelectRestoreCallLogsFragment extends Fragment
        implements LoadNandroidFileFilesystemListener, FileExtractListener {

    /**
     * Read from the "backup" argument; findDataInBackup reads its data partition, and extractData
     * passes that partition to the tar extractor.
     */
    private NandroidBackup backup;
    /**
     * Loading dialog created in findDataInBackup and dismissed by whichever callback ends loading;
     * exceptions from those dismiss calls are swallowed.
     */
    private ProgressDialog prj;
    /**
     * App external files directory: the extraction target, where onFileExtract looks for the
     * databases, and what cleanup empties.
     */
    private String fpath;

    /**
     * Non-null only while an action mode is open; onItemClick uses its null-ness to choose between
     * starting, finishing and retitling it, and onDestroyActionMode resets it.
     */
    private ActionMode actionMode;
    private ActionMode.Callback actionCallback;

    private View root;
    private MenuItem searchActionMenuItem;
    private SearchView searchView;

    /**
     * Archive paths handed to the readers so only these two databases are found and extracted.
     */
    private final List<String> filter = new ArrayList<>(
            Arrays.asList(
                    "data/com.android.providers.contacts/databases/calllog.db",
                    "data/com.android.providers.contacts/databases/contacts2.db"
            ));

    /**
     * Stays null until extraction finishes, which is why cleanup and onDestroyActionMode check it
     * first.
     */
    private CallsAdapter adp;

    public SelectRestoreCallLogsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_select_restore_call_logs, container, false);
        // A missing arguments bundle makes this throw NullPointerException, so the fragment must
        // be created with a serializable NandroidBackup under "backup".
        backup = (NandroidBackup)getArguments().getSerializable("backup");
        fpath = getActivity().getExternalFilesDir(null).getAbsolutePath();
        // Hidden until CallsAdapter finds an empty calls table.
        root.findViewById(R.id.panel_info).setVisibility(View.GONE);

        actionCallback = new ActionCallback();

        // Returns at once; the result arrives later through onLoad, or through onCancel if the
        // reader is cancelled.
        findDataInBackup();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reads the argument again rather than the backup field, so the toolbar subtitle is set on
        // every start.
        NandroidBackup ss = (NandroidBackup)getArguments().getSerializable("backup");
        ((Toolbar)getActivity().findViewById(R.id.toolbar)).setSubtitle(ss.getTitle());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 4085 matches the request code used in ActionCallback; only the first result is checked
        // because only WRITE_CALL_LOG is requested.
        if(requestCode == 4085) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRestore();
            } else {
                (new AlertDialog.Builder(getActivity()))
                        .setTitle(R.string.error)
                        .setMessage("You must grant this app permission to write call log data" +
                                " to restore entries!")
                        .setNegativeButton(R.string.button_close, null)
                        .show();
            }
        }
    }

    /**
     * Clears and collapses the search view and re-queries with an empty term, so every row shows
     * again.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        adp.search("");
    }

    /**
     * The order matters: destroy closes the cursor first, so the onDestroyActionMode triggered by
     * finish finds it closed in clearSelected and keeps the selected ids. The list is then
     * detached so no view reads the closed cursor, and RestoreAsync reopens the file itself.
     */
    private void startRestore() {
        adp.destroy();
        actionMode.finish();
        ListView lv = root.findViewById(R.id.lv);
        lv.setAdapter(null);

        new RestoreAsync(adp.getSelected(), adp.f).execute();
    }

    /**
     * Closes the adapter's database before deleting its files; the wildcards also remove any side
     * files sharing each database's name. A dead shell is only logged.
     */
    private void cleanup() {
        if(adp != null) {
            adp.destroy();
        }
        try {
            Shell.Pool.SU_2.run("rm " + fpath + "/contacts2.*; rm " + fpath + "/calllog.*;");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the adapter over the extracted database and shows it without dividers; selection
     * handling is wired here.
     */
    private void initListView(File data) {
        final ListView lv = root.findViewById(R.id.lv);
        adp = new CallsAdapter(data);
        lv.setAdapter(adp);
        lv.setDivider(null);
        lv.setDividerHeight(0);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item id is the row's _id, so the selection tracks database rows and stays
                // valid when search, sort or dedupe reorders the cursor.
                adp.setSelected(adp.getItemId(position));
                // The first selection opens the action mode titled "1 Selected", emptying the
                // selection closes it, and any other tap retitles it, e.g. a third selected row
                // gives "3 Selected".
                if(adp.getNumberOfSelected() > 0 && actionMode == null) {
                    actionMode = getActivity().startActionMode(actionCallback);
                    actionMode.setTitle("1 Selected");
                } else if(adp.getNumberOfSelected() == 0 && actionMode != null) {
                    actionMode.finish();
                } else {
                    actionMode.setTitle(adp.getNumberOfSelected() + " Selected");
                }
            }
        });
    }

    private void findDataInBackup() {
        prj = new ProgressDialog(getActivity());
        prj.setCancelable(false);
        prj.setMessage("Finding Call Log data in backup...");
        // A user setting decides whether the screen stays on while the dialog is up.
        if(Keys.keepScreenOnWhileLoading(getActivity()))
            prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prj.show();

        NandroidFileItem data = backup.getDataPartitionFile();
        // The data partition's archive type picks the reader; both get the filter and report back
        // to this fragment, and the tar reader also receives the raw file size. Any other type
        // dismisses the dialog and offers only a way back.
        switch(NandroidFileItem.getArchiveType(data)) {
            case TAR:
                new ReadTarFileSystem(data.getPath(), filter, data.getRawFileSize(), this).execute();
                break;
            case DUP:
                new ReadDupAsync(data.getPath(), filter, this).execute();
                break;
            default:
                prj.dismiss();
                (new AlertDialog.Builder(getActivity()))
                        .setMessage("Data not found!")
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Navigation.findNavController(root).navigateUp();
                            }
                        })
                        .show();
        }
    }

    /**
     * Only the first item's class picks the extractor, so the list is expected to hold one kind of
     * item. Tar extraction also needs the data partition file, and an unrecognized kind just
     * dismisses the dialog.
     */
    private void extractData(List<BackupItem> items) {
        prj.setMessage("Extracting data...");
        if(items.get(0) instanceof TarBackupItem) {
            new ExtractFileFromTarAsync(
                    getActivity(),
                    items,
                    backup.getDataPartitionFile(),
                    fpath, this)
                    .execute();
        } else if(items.get(0) instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(getActivity(), items, fpath, this).execute();
        } else {
            try {
                prj.dismiss();
            } catch(Exception e) {

            }
        }
    }

    @Override
    public void onLoad(List<BackupItem> items) {
        // An empty result means neither database was in the archive, so the user is sent back once
        // the dialog is closed.
        if(items.size() == 0) {
            try {
                prj.dismiss();
            } catch(Exception ex) {}
            (new AlertDialog.Builder(getActivity()))
                    .setMessage("Call Log data not found in backup.")
                    .setCancelable(false)
                    .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigation.findNavController(root).navigateUp();
                        }
                    })
                    .show();
        } else {
            extractData(items);
        }
    }

    @Override
    public void onCancel() {
        try {
            prj.dismiss();
        }catch (Exception e) {}
        Navigation.findNavController(root).navigateUp();
    }

    @Override
    public void onFileExtract() {
        try {
            prj.dismiss();
        }catch (Exception e) {}

        File file = new File(fpath + "/calllog.db");
        if(file.exists()) {
            initListView(file);
        } else {
            file = new File(fpath + "/contacts2.db");
            if(file.exists())
                initListView(file);
        }
    }

    /**
     * Progress is ignored because the loading dialog shows no percentage.
     */
    @Override
    public void onProgress(int i) {

    }

    /**
     * Wraps a cursor over the "calls" table of the extracted database, opened read-only. Every
     * change to search, sort or dedupe re-runs query and refreshes the list, while the selected
     * ids survive those changes.
     */
    private class CallsAdapter extends BaseAdapter {

        /**
         * Public so startRestore can pass the same file to RestoreAsync.
         */
        public File f;
        /**
         * Holds _id values, not list positions.
         */
        private List<Long> selected;
        private SQLiteDatabase db;
        private Cursor cursor;
        private SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        public boolean hideDups = false;
        public int sortOp = 0;
        private String search = "";

        private int resumeRestorePosition = -1;

        public CallsAdapter(File f) {
            this.f = f;
            selected = new ArrayList<>();
            try {
                // If opening or querying fails, a toast is shown and cursor can stay null, so
                // getCount returns 0 and the info panel stays hidden.
                db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                query();
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Can not open db!", Toast.LENGTH_LONG).show();
            }

            // The info panel is shown only for a table that opened and has no rows.
            if(cursor != null && cursor.getCount() == 0) {
                root.findViewById(R.id.panel_info).setVisibility(View.VISIBLE);
            }
        }

        public List<Long> getSelected() {
            return selected;
        }

        public int getNumberOfSelected() { return selected.size(); }

        public void destroy() {
            if(cursor != null && !cursor.isClosed())
                cursor.close();
            if(db != null && db.isOpen())
                db.close();
        }

        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        /**
         * Returns early on a closed cursor, which is what lets startRestore keep the selection
         * after destroy. It replaces the list instead of clearing it.
         */
        public void clearSelected() {if(cursor.isClosed()) return;
            selected = new ArrayList<Long>(); notifyDataSetChanged();
        }

        @Override
        public long getItemId(int position) {
            // Moves the one shared cursor; getView moves it too, so every read is preceded by a
            // move.
            cursor.moveToPosition(position);
            return cursor.getLong(cursor.getColumnIndex("_id"));
        }

        public void search(String s) { search = s; query(); notifyDataSetChanged();  }

        public void setSelected(Long index) {
            // index is a Long, so this is remove(Object) and drops the id itself rather than an
            // entry at that position.
            if(selected.contains(index))
                selected.remove(index);
            else
                selected.add(index);
            notifyDataSetChanged();
        }

        private void query() {
            // The old cursor is closed before being replaced so each re-query releases it.
            if(cursor != null)
                cursor.close();

            String orderBy = "date ASC";
            // sortOp 0 to 3 map to date or name in either direction; any other value keeps the
            // default date ASC.
            switch(sortOp) {
                case 0:
                    orderBy = "date ASC"; break;
                case 1:
                    orderBy = "date DESC"; break;
                case 2:
                    orderBy = "name ASC"; break;
                case 3:
                    orderBy = "name DESC"; break;
            }

            String select = null;
            String[] selectArgs = null;
            // The term is bound as an argument and wrapped in % for a substring match on name,
            // e.g. "ann" also matches "Joanne"; % or _ typed by the user still act as LIKE
            // wildcards.
            if(!search.isEmpty()) {
                select = "name LIKE ?";
                selectArgs = new String[]{"%" + search + "%"};
            }

            // With hideDups, rows are grouped by number so SQLite returns one row per number;
            // otherwise every row is returned.
            cursor = db.query(hideDups, "calls", null, select, selectArgs,
                    hideDups ? "number" : null, null, orderBy, null);
        }

        public void setHideDups(boolean hide) {
            hideDups = hide;
            query();
            notifyDataSetChanged();
        }

        public void setSortOp(int i) {
            sortOp = i;
            query();
            notifyDataSetChanged();
        }

        /**
         * Falls back to the formatted number when the backup stored no name.
         */
        private String getDispalyName() {
            String name = cursor.getString(cursor.getColumnIndex("name"));
            if(name == null) {
                name = StringFormatter.formatPhoneNumber(cursor.getString(cursor.getColumnIndex("number")));
            }
            return name;
        }

        /**
         * Gives "?" for an empty name and "#" for one starting with "(", "+" or a digit; otherwise
         * the first character, e.g. "alice" gives "a", which the tile upper-cases.
         */
        private String getLetterIcon(String name) {
            String letterIcon = "?";
            if (name.isEmpty()) {
                letterIcon = "?";
            } else if(name.startsWith("(") || name.startsWith("+")) {
                letterIcon = "#";
            } else {
                char c = name.charAt(0);
                if(Character.isDigit(c)) letterIcon = "#";
                else letterIcon = c + "";
            }
            return letterIcon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses recycled rows and inflates only when none is offered.
            if(convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_simple_call_log, null);

            //data
            cursor.moveToPosition(position);

            Long id = cursor.getLong(cursor.getColumnIndex("_id"));
            String name = getDispalyName();
            String number = StringFormatter.formatPhoneNumber(cursor.getString(cursor.getColumnIndex("number")));
            // The colour comes from the display name, so the same name always gets the same tile
            // colour.
            int color = Colors.stringToColor(name);
            // Maps the stored call type to its direction icon.
            int callType = getTypeToIcon(cursor.getInt(cursor.getColumnIndex("type")));


            ((ImageView)convertView.findViewById(R.id.imageView3)).setImageResource(callType);
            ((TextView)convertView.findViewById(R.id.text_name)).setText(name);
            ((TextView)convertView.findViewById(R.id.text_date)).setText(sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
            ((TextView)convertView.findViewById(R.id.text_number)).setText(number);

            //icon
            if(selected.contains(id)) {
                // Selected rows show a check mark on a green-tinted circle instead of the letter
                // tile.
                Drawable cicle = getResources().getDrawable(R.drawable.round_contact_bkg);
                DrawableCompat.setTint(DrawableCompat.wrap(cicle), 0xFF00E676);
                ((ImageView)convertView.findViewById(R.id.letter_icon)).setBackground(cicle);

                ((ImageView)convertView.findViewById(R.id.letter_icon)).setImageResource(R.drawable.ic_check);
            } else {
                String letterIcon = getLetterIcon(name);
                ((ImageView)convertView.findViewById(R.id.letter_icon)).setBackgroundResource(R.drawable.dummy_bkg);

                // Unselected rows show a round letter tile in the name's colour with dark bold
                // text.
                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .textColor(0xFF202124)
                        .bold()
                        .toUpperCase()
                        .endConfig()
                        .buildRound(letterIcon, color);
                ((ImageView)convertView.findViewById(R.id.letter_icon)).setImageDrawable(drawable);
            }
            return convertView;
        }

        /**
         * Uses the platform call type codes: 2 outgoing, 3 missed, 5 rejected; anything else,
         * including 1 for incoming, gets the incoming icon.
         */
        private int getTypeToIcon(int ic) {
            switch (ic) {
                case 2: return R.drawable.ic_call_outgoing;
                case 5: return R.drawable.ic_call_reject;
                case 3: return R.drawable.ic_call_missed;
                default: return R.drawable.ic_call_incoming;
            }
        }
    }

    /**
     * Copies each selected row from the backup database into the system call log on a background
     * thread, reporting a percentage as it goes.
     */
    private class RestoreAsync extends AsyncTask<Void, Integer, Void> {

        private List<Long> data;
        private PercentProgressDialog prj;
        private File file;

        public RestoreAsync(List<Long> data, File file) {
            this.data = data;
            prj = new PercentProgressDialog(getActivity(), "Restoring Call Logs...");
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Context con = getActivity();
            ContentResolver cr = con.getContentResolver();
            ContentValues cv;

            // Opens its own connection because startRestore already closed the adapter's database.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            int current = 0;
            for(Long l : data) {
                // One lookup per selected id; an id with no row is skipped but still counted
                // toward progress.
                Cursor cursor = db.query(
                        "calls",
                        null,
                        "_id = ?",
                        new String[]{l + ""},
                        null,
                        null,
                        null);
                if(cursor.moveToNext()) {
                    cv = new ContentValues();
                    cv.put("number", cursor.getString(cursor.getColumnIndex("number")));
                    cv.put("date", cursor.getString(cursor.getColumnIndex("date")));
                    cv.put("duration", cursor.getString(cursor.getColumnIndex("duration")));
                    cv.put("type", cursor.getString(cursor.getColumnIndex("type")));
                    cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
                    cv.put("numbertype", cursor.getString(cursor.getColumnIndex("numbertype")));
                    cv.put("numberlabel", cursor.getString(cursor.getColumnIndex("numberlabel")));
                    // countryiso and geocoded_location are copied only on API 21 and above, and like
                    // is_read only when the backup has them.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // The optional columns are copied only when the backup table has them,
                        // since getColumnIndex returns -1 for a missing column.
                        if(cursor.getColumnIndex("countryiso") >= 0)
                            cv.put("countryiso", cursor.getString(cursor.getColumnIndex("countryiso")));
                        if(cursor.getColumnIndex("geocoded_location") >= 0)
                            cv.put("geocoded_location", cursor.getString(cursor.getColumnIndex("geocoded_location")));
                    }
                    if(cursor.getColumnIndex("is_read") >= 0)
                        cv.put("is_read", cursor.getString(cursor.getColumnIndex("is_read")));
                    // Inserting through the call log provider needs WRITE_CALL_LOG, which is
                    // checked or requested before startRestore runs.
                    cr.insert(CallLog.Calls.CONTENT_URI, cv);
                }
                cursor.close();
                current++;
                // The percentage is computed as a float and then truncated, e.g. 1 of 3 gives 33
                // and 3 of 3 gives 100; an empty selection skips the loop, so there is no division
                // by zero.
                publishProgress((int)((float)current/data.size() * 100));
            }
            db.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the UI thread after all inserts; the extracted files are deleted later, when
            // the fragment is destroyed.
            prj.dismiss();
            Toast.makeText(getActivity(), "Call logs restored!", Toast.LENGTH_LONG).show();
            Navigation.findNavController(root).navigateUp();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Passes the latest percentage to the dialog.
            prj.updateProgress(values[0]);
        }
    }

    /**
     * Contextual menu that is shown while at least one row is selected.
     */
    private class ActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inf = mode.getMenuInflater();
            inf.inflate(R.menu.restore_call_logs_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Returning false for any other item leaves it unhandled.
            if(item.getItemId() != R.id.mnu_itm_restore)
                return false;
            (new AlertDialog.Builder(getActivity()))
                    .setTitle(R.string.restore_call_logs)
                    .setMessage("Are you sure you want to restore the selected call logs?")
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With the permission already granted the restore starts at once;
                            // otherwise the request's result comes back to
                            // onRequestPermissionsResult under code 4085.
                            if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG)
                                    == PackageManager.PERMISSION_GRANTED) {
                                startRestore();
                            } else {
                                requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, 4085);
                            }
                        }
                    })
                    .show();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the action mode clears the selection, unless the cursor is already closed,
            // and nulls actionMode so the next tap opens a fresh one.
            if(adp != null)
                adp.clearSelected();
            actionMode = null;
        }
    }
}
