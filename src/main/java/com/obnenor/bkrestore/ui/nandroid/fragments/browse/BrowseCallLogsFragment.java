/*
 * Lets the user browse a nandroid backup's call log and restore single entries to the device. On
 * creation it picks a TAR or DUP reader from the data partition's archive type and asks it to find
 * calllog.db or contacts2.db. The reader reports back through onLoad, the matches go to the
 * matching extractor, and onFileExtract opens the extracted database read-only through the inner
 * CallsAdapter. The adapter owns the cursor over the calls table and re-queries it whenever the
 * search text, sort order or duplicate filter changes. One progress dialog is shared across these
 * asynchronous steps, and onDestroy closes the database and deletes the extracted files.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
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
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.github.ivbaranov.mli.MaterialLetterIcon;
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
import com.obnenor.bkrestore.dialog.CallLogEntryInfoDialog;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Colors;
import com.obnenor.bkrestore.util.Keys;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BrowseCallLogsFragment extends Fragment implements LoadNandroidFileFilesystemListener, FileExtractListener {
    /**
     * Paths inside the data partition that the archive readers look for; either database may hold
     * the calls table, and onFileExtract prefers calllog.db.
     */
    private final List<String> filter = new ArrayList<>(Arrays.asList("data/com.android.providers.contacts/databases/calllog.db", "data/com.android.providers.contacts/databases/contacts2.db"));
    private View root;
    private NandroidBackup backup;
    private ProgressDialog progressDialog;
    /**
     * Stays null until extraction finishes and initListView creates the adapter.
     */
    private CallsAdapter adp;
    /**
     * The app's external files directory; the extractors write the databases here, and
     * onFileExtract and cleanup expect them here.
     */
    private String fpath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_browse_call_logs, container, false);
        // The backup must be in the arguments; onStart reads it again for the toolbar subtitle.
        backup = (NandroidBackup) getArguments().getSerializable("backup");
        fpath = getActivity().getExternalFilesDir(null).getAbsolutePath();
        // The empty-list panel starts hidden; CallsAdapter shows it only when its query succeeds
        // with zero rows.
        root.findViewById(R.id.panel_info).setVisibility(View.GONE);
        // Starts the find, extract and open chain; the list stays empty until onFileExtract runs.
        findDataInBackup();
        setHasOptionsMenu(true);
        return root;
    }

    private MenuItem searchActionMenuItem;
    private SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_browse_calllogs, menu);

        searchActionMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchActionMenuItem.getActionView();

        searchView.setQueryHint("Search All Calls");

        // Closing the search view clears the filter so every call shows again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                adp.search("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the default handling; filtering already happens
                // on every change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke re-runs the SQL query, so typing "ann" lists the calls whose name
                // contains "ann".
                adp.search(newText);
                return true;
            }
        });
    }

    @SuppressLint("InflateParams")
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Used only to anchor the popups under the tapped menu item.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // While search is open, the up button collapses it instead of navigating away, and the
        // event is consumed.
        if (item.getItemId() == android.R.id.home && !searchView.isIconified()) {
            closeSearch();
            return true;
        }
        if (item.getItemId() == R.id.menu_sort_btn) {
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_sort_calllog, null);

            // Preselects the button for the current order; the change listener is attached
            // afterwards, so this check does not trigger a re-sort.
            switch (adp.sortOp) {
                case 0:
                    ((RadioGroup) view.findViewById(R.id.sort_group)).check(R.id.sort0);
                    break;
                case 1:
                    ((RadioGroup) view.findViewById(R.id.sort_group)).check(R.id.sort1);
                    break;
                case 2:
                    ((RadioGroup) view.findViewById(R.id.sort_group)).check(R.id.sort2);
                    break;
                case 3:
                    ((RadioGroup) view.findViewById(R.id.sort_group)).check(R.id.sort3);
                    break;
            }
            // A focusable popup takes input and is dismissed by a touch outside it.
            final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popup.setTouchable(true);
            popup.setFocusable(true);
            popup.showAsDropDown(toolbar.findViewById(item.getItemId()));
            ((RadioGroup) view.findViewById(R.id.sort_group)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Maps the chosen button to the adapter's codes: 0 date ascending, 1 date
                    // descending, 2 name ascending, 3 name descending.
                    int sortOp = 0;
                    switch (checkedId) {
                        case R.id.sort0:
                            sortOp = 0;
                            break;
                        case R.id.sort1:
                            sortOp = 1;
                            break;
                        case R.id.sort2:
                            sortOp = 2;
                            break;
                        case R.id.sort3:
                            sortOp = 3;
                            break;
                    }
                    // Re-queries in the new order; the popup closes after one choice.
                    adp.setSortOp(sortOp);
                    popup.dismiss();
                }
            });
            return true;
        }
        if (item.getItemId() == R.id.menu_filter_btn) {
            // The checkbox is set from the adapter's current duplicate filter before the popup is
            // shown.
            final View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_filter_calllog, null);
            ((CheckBox) view.findViewById(R.id.cb_hide_dup)).setChecked(adp.hideDups);

            final PopupWindow popup = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
            popup.setTouchable(true);
            popup.setFocusable(true);
            popup.showAsDropDown(toolbar.findViewById(item.getItemId()));
            ((CheckBox) view.findViewById(R.id.cb_hide_dup)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the state after the click has already toggled the box.
                    boolean isEnabled = ((CheckBox) view.findViewById(R.id.cb_hide_dup)).isChecked();
                    adp.setHideDups(isEnabled);
                    popup.dismiss();
                }
            });
            return true;
        }
        // Other items, including up while search is collapsed, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the database and its files; the subtitle set in onStart is cleared after that.
        cleanup();
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setSubtitle("");
    }

    @Override
    public void onStart() {
        super.onStart();
        ((Toolbar) getActivity().findViewById(R.id.toolbar)).setSubtitle(((NandroidBackup) getArguments().getSerializable("backup")).getTitle());
    }

    private void closeSearch() {
        // Clears the text without submitting, then collapses the view. The adapter is also reset
        // directly, so the full list returns however the view reacts.
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        adp.search("");
    }

    private void cleanup() {
        // The cursor and database are closed before their files are deleted.
        if (adp != null) adp.destroy();
        try {
            // Runs in a root shell. The wildcards also remove any other files that share these
            // base names, such as journals. A dead shell is only logged.
            Shell.Pool.SU_2.run("rm " + fpath + "/contacts2.*; rm " + fpath + "/calllog.*;");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }
    }

    private void initListView(File f) {
        final ListView lv = root.findViewById(R.id.lv);
        // Building the adapter opens the database and runs the first query.
        lv.setAdapter(adp = new CallsAdapter(f));
        lv.setDivider(null);
        lv.setDividerHeight(0);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row expands it, and tapping the expanded row again collapses it.
                adp.setSelected(position);
            }
        });
    }

    private void findDataInBackup() {
        // Not cancelable, so it stays up until a load, cancel or extract callback dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Finding Call Log data in backup...");

        if (Keys.keepScreenOnWhileLoading(getActivity()))
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        progressDialog.show();

        NandroidFileItem f = backup.getDataPartitionFile();
        // The partition's archive type picks the reader. Both readers get the filter and report to
        // this fragment through onLoad or onCancel.
        switch (NandroidFileItem.getArchiveType(f)) {
            case TAR:
                // Only the TAR reader also needs the raw file size.
                new ReadTarFileSystem(f.getPath(), filter, f.getRawFileSize(), this).execute();
                break;
            case DUP:
                new ReadDupAsync(f.getPath(), filter, this).execute();
                break;
            // Any other archive type ends the flow; the dialog's button navigates back.
            default:
                progressDialog.dismiss();
                new AlertDialog.Builder(getActivity()).setMessage("Data not found!").setCancelable(false).setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Navigation.findNavController(root).navigateUp();
                    }
                }).show();
        }
    }

    /**
     * Called from onLoad with a non-empty list, so bl.get(0) always exists.
     */
    private void extractData(List<BackupItem> bl) {
        progressDialog.setMessage("Extracting data...");
        // The first item's type picks the extractor for the whole list, so all items are handled
        // as one kind.
        BackupItem bi = bl.get(0);
        if (bi instanceof TarBackupItem) {
            // TAR extraction also needs the data partition file itself; both extractors write into
            // fpath and report through onFileExtract.
            new ExtractFileFromTarAsync(getActivity(), bl, backup.getDataPartitionFile(), fpath, this).execute();
        } else if (bi instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(getActivity(), bl, fpath, this).execute();
        } else {
            // For any other item type only the dialog is dismissed, and no list is built.
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onLoad(final List<BackupItem> contacts) {
        // An empty list means neither database was found in the partition; the user can only go
        // back.
        if (contacts.size() == 0) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(getActivity()).setMessage("Call Log data not found in backup.").setCancelable(false).setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Navigation.findNavController(root).navigateUp();
                }
            }).show();
        } else extractData(contacts);
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onCancel() {
        // Dismiss can throw, for example when the dialog's window is no longer attached; that is
        // ignored so navigation still happens.
        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
        // A cancel from a reader or extractor leaves the screen.
        Navigation.findNavController(root).navigateUp();
    }

    @Override
    public void onFileExtract() {
        try {
            // Extraction is finished whatever the outcome, so the dialog goes first.
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }

        // calllog.db wins when both files were extracted. If neither exists, the adapter is
        // still created and reports that the database can not be opened.
        File f = new File(fpath + "/calllog.db");
        if (f.exists()) {
            initListView(f);
        } else {
            f = new File(fpath + "/contacts2.db");
            initListView(f);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Matches the request code that restoreEntry passes, so only that request resumes a
        // restore.
        if (requestCode == 4085) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Continues with the row saved in resumeRestorePosition before the permission
                // prompt.
                adp.resumeRestore();
            } else {
                // On denial the saved position is kept, and nothing is inserted.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage("You must grant this app permission to write call log data to restore entries!").setNegativeButton(R.string.button_close, null).show();
            }
        }
    }

    /**
     * Binds rows of the calls table to list items and holds the query state: search text, sort
     * code, duplicate filter and the expanded row.
     */
    private class CallsAdapter extends BaseAdapter {
        /**
         * Replaced on every query; getView and restoreInsert both move it, so each positions it
         * before reading.
         */
        private Cursor cursor;
        private SQLiteDatabase db;
        /**
         * Formats the date column, read as epoch milliseconds, as a short month, day and year
         * label.
         */
        private SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
        /**
         * Public so the fragment can preset the filter and sort popups from them.
         */
        public boolean hideDups = false;
        public int sortOp = 0;
        /**
         * Position of the expanded row, or -1 when none is expanded.
         */
        public int selected = -1;
        /**
         * An empty string means no name filter.
         */
        private String search = "";
        /**
         * Row waiting for write permission; it is -1 until the first request.
         */
        private int resumeRestorePosition = -1;

        @SuppressWarnings("ConstantConditions")
        public CallsAdapter(File f) {
            try {
                // Opened read-only. The query runs right away, so the cursor exists before the
                // list first asks for rows.
                db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                query();
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Can not open db!", Toast.LENGTH_LONG).show();
            }

            // The info panel appears only when the query worked and returned no rows, not when
            // opening failed.
            if (cursor != null && cursor.getCount() == 0) {
                root.findViewById(R.id.panel_info).setVisibility(View.VISIBLE);
            }
        }

        public void destroy() {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }

        @Override
        public int getCount() {
            // Guards the case where the database could not be opened.
            if (cursor == null) return 0;
            return cursor.getCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        public void search(String search) {
            this.search = search;
            query();
            notifyDataSetChanged();
        }

        public void setSelected(int selected) {
            // Toggles the selection: with row 3 expanded, tapping 3 gives -1, and tapping 5 gives
            // 5.
            if (selected == this.selected) this.selected = -1;
            else this.selected = selected;
            notifyDataSetChanged();
        }

        private void query() {
            // Without an open database there is nothing to query, and the cursor stays as it was.
            if (db == null) return;
            // The old cursor is closed before it is replaced; the public callers notify the list
            // afterwards.
            if (cursor != null) cursor.close();
            // Unknown codes fall back to date ascending.
            String order = "date ASC";
            switch (sortOp) {
                case 0:
                default:
                    order = "date ASC";
                    break;
                case 1:
                    order = "date DESC";
                    break;
                case 2:
                    order = "name ASC";
                    break;
                case 3:
                    order = "name DESC";
                    break;
            }

            String selection = null;
            String[] selectionArgs = null;

            // The text is wrapped in % and bound as an argument, so "ann" becomes "%ann%" and
            // quotes in it cannot break the SQL. Only the name column is matched, so rows with a
            // null name never match.
            if (!search.isEmpty()) {
                selection = "name LIKE ?";
                selectionArgs = new String[]{"%" + search + "%"};
            }

            // With hideDups true the query is DISTINCT and grouped by number, so each number
            // appears once; with false every row is returned.
            cursor = db.query(hideDups, "calls", null, selection, selectionArgs, hideDups ? "number" : null, null, order, null);

            // A new query can reorder the rows, so the expanded row is reset.
            selected = -1;
        }

        public void setHideDups(boolean hideDups) {
            this.hideDups = hideDups;
            query();
            notifyDataSetChanged();
        }

        public void setSortOp(int op) {
            sortOp = op;
            query();
            notifyDataSetChanged();
        }

        /**
         * Falls back from name to formatted_number to the raw number. A row with no name but a
         * formatted number "(555) 0100" shows that number.
         */
        private String getDispalyName() {
            String name;
            name = cursor.getString(cursor.getColumnIndex("name"));
            if (name == null) {
                name = cursor.getString(cursor.getColumnIndex("formatted_number"));
            }
            if (name == null) name = cursor.getString(cursor.getColumnIndex("number"));
            return name;
        }

        /**
         * Prefers the formatted number and falls back to the raw one; used for the expanded row's
         * detail line.
         */
        private String getNumber() {
            String number;
            number = cursor.getString(cursor.getColumnIndex("formatted_number"));
            if (number == null) {
                number = cursor.getString(cursor.getColumnIndex("number"));
            }
            return number;
        }

        /**
         * "" gives "?". "+44…" and "(555)…" give "#", as does any leading digit. Otherwise the
         * first character is kept as is, so "alice" gives "a".
         */
        private String getLetterIcon(String name) {
            String letter = "?";
            if (name.isEmpty()) return letter;
            else if (name.startsWith("(") || name.startsWith("+")) {
                letter = "#";
            } else {
                char c = name.charAt(0);
                if (Character.isDigit(c)) {
                    letter = "#";
                } else {
                    letter = c + "";
                }
            }
            return letter;
        }

        /**
         * The colour comes from the whole name through Colors.stringToColor.
         */
        private int nameToColor(String name, String letter) {
            int o;
            o = Colors.stringToColor(name);
            return o;
        }

        private void restoreEntry(final int position) {
            // Asks for confirmation first, then checks the write permission only when the user
            // accepts.
            new AlertDialog.Builder(getActivity()).setTitle("Restore Call Log Entry").setMessage("Are you sure you want to restore this call log entry?").setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Without WRITE_CALL_LOG the position is saved, and the fragment's
                    // requestPermissions is used so the result reaches onRequestPermissionsResult
                    // above.
                    if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
                        resumeRestorePosition = position;
                        requestPermissions(new String[]{Manifest.permission.WRITE_CALL_LOG}, 4085);
                    } else restoreInsert(position);
                }
            }).setNegativeButton(R.string.button_cancel, null).show();
        }

        /**
         * Called from onRequestPermissionsResult once the permission is granted.
         */
        private void resumeRestore() {
            restoreInsert(resumeRestorePosition);
        }

        private void restoreInsert(int position) {
            // The cursor is shared with getView, so it must be moved to the wanted row before any
            // column is read.
            cursor.moveToPosition(position);
            ContentResolver cr = getActivity().getContentResolver();

            ContentValues cv = new ContentValues();
            // Columns are read by name. getColumnIndex gives -1 for a missing column, so these
            // required ones must exist in the backup's calls table.
            cv.put(CallLog.Calls.NUMBER, cursor.getString(cursor.getColumnIndex("number")));
            cv.put(CallLog.Calls.DATE, cursor.getString(cursor.getColumnIndex("date")));
            cv.put(CallLog.Calls.DURATION, cursor.getString(cursor.getColumnIndex("duration")));
            cv.put(CallLog.Calls.TYPE, cursor.getString(cursor.getColumnIndex("type")));
            cv.put("name", cursor.getString(cursor.getColumnIndex("name")));
            cv.put("numbertype", cursor.getString(cursor.getColumnIndex("numbertype")));
            cv.put("numberlabel", cursor.getString(cursor.getColumnIndex("numberlabel")));
            // countryiso and geocoded_location are copied only on API 21 and above, and like is_read
            // only when the backup has them.
            if (Build.VERSION.SDK_INT >= 21) {
                if (cursor.getColumnIndex("countryiso") >= 0)
                    cv.put("countryiso", cursor.getString(cursor.getColumnIndex("countryiso")));
                if (cursor.getColumnIndex("geocoded_location") >= 0)
                    cv.put("geocoded_location", cursor.getString(cursor.getColumnIndex("geocoded_location")));
            }
            if (cursor.getColumnIndex("is_read") >= 0)
                cv.put("is_read", cursor.getString(cursor.getColumnIndex("is_read")));

            // Writes a new row into the device's call log through the system provider.
            cr.insert(CallLog.Calls.CONTENT_URI, cv);

            Toast.makeText(getActivity(), "Call Log Entry Restored!", Toast.LENGTH_LONG).show();
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows come back through convertView, so both branches below set every
            // toggled view; this resets a row that was last drawn expanded.
            if (convertView == null)
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_call_log, null);

            // The shared cursor must point at this row before any column is read.
            cursor.moveToPosition(position);

            final String name = getDispalyName();
            final String letter = getLetterIcon(name);
            // The raw number is what dial and copy use; the detail line shows the formatted one.
            final String tel = cursor.getString(cursor.getColumnIndex("number"));
            ((ImageView) convertView.findViewById(R.id.imageView3)).setImageResource(getTypeToIcon(cursor.getInt(cursor.getColumnIndex("type"))));
            ((TextView) convertView.findViewById(R.id.text_name)).setText(name);
            ((TextView) convertView.findViewById(R.id.text_date)).setText(sdf.format(new Date(cursor.getLong(cursor.getColumnIndex("date")))));
            ((MaterialLetterIcon) convertView.findViewById(R.id.letter_icon)).setLetter(letter);
            ((MaterialLetterIcon) convertView.findViewById(R.id.letter_icon)).setShapeColor(nameToColor(name, letter));
            // hasVoicemail decides whether the voicemail icon shows.
            convertView.findViewById(R.id.ico_voicemail).setVisibility(hasVoicemail() ? View.VISIBLE : View.GONE);

            if (position == selected) {
                // The listener captures this bind's position, number and name, so later binds of
                // other rows do not change what it acts on.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case R.id.btn_call:
                                // ACTION_DIAL opens the dialer with the number filled in and does
                                // not place the call itself.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", tel, null));
                                startActivity(intent);
                                break;
                            case R.id.op1:
                                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("Phone #", tel);
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(getActivity(), "Phone # Copied!", Toast.LENGTH_LONG).show();
                                break;
                            case R.id.op2:
                                restoreEntry(position);
                                break;
                            case R.id.op4:
                                // Other rows have been bound since, and that moved the shared
                                // cursor, so it is positioned again before the dialog gets it.
                                cursor.moveToPosition(position);
                                CallLogEntryInfoDialog callLogEntryInfoDialog = new CallLogEntryInfoDialog(getActivity(), cursor, name);
                                break;
                        }
                    }
                };

                convertView.findViewById(R.id.add_info).setVisibility(View.VISIBLE);
                String number = getNumber();
                ((TextView) convertView.findViewById(R.id.text_number)).setText(number);

                // The expanded row gets the highlighted background and its action buttons, and
                // each button is wired to the shared listener.
                convertView.setBackgroundResource(R.drawable.round_selected_list_item);
                convertView.findViewById(R.id.btn_call).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.btn_call).setOnClickListener(listener);
                convertView.findViewById(R.id.op1).setOnClickListener(listener);
                convertView.findViewById(R.id.op2).setOnClickListener(listener);
                convertView.findViewById(R.id.op4).setOnClickListener(listener);
                convertView.findViewById(R.id.op3).setVisibility(hasVoicemail() ? View.VISIBLE : View.GONE);

                convertView.findViewById(R.id.ops).setVisibility(View.VISIBLE);

                convertView.findViewById(R.id.split).setVisibility(View.VISIBLE);
            } else {
                // A collapsed row hides every part that the expanded branch shows and drops the
                // highlight background.
                convertView.findViewById(R.id.add_info).setVisibility(View.GONE);
                convertView.findViewById(R.id.btn_call).setVisibility(View.GONE);
                convertView.findViewById(R.id.ops).setVisibility(View.GONE);
                convertView.findViewById(R.id.split).setVisibility(View.GONE);
                convertView.setBackground(null);
            }
            return convertView;
        }

        /**
         * 2, 3 and 5 are the CallLog.Calls values for outgoing, missed and rejected calls; every
         * other value, incoming included, gets the incoming icon.
         */
        private int getTypeToIcon(int type) {
            switch (type) {
                case 2:
                    return R.drawable.ic_call_outgoing;
                case 3:
                    return R.drawable.ic_call_missed;
                case 5:
                    return R.drawable.ic_call_reject;
                default:
                    return R.drawable.ic_call_incoming;
            }
        }

        private boolean hasVoicemail() {
            return false;
        }
    }
}
