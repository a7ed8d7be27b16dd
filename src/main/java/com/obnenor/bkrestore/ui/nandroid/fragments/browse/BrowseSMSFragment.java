/*
 * Shows the SMS and MMS threads found in a Nandroid backup as a searchable list. On first open it
 * reads the backup's data partition archive for the telephony and contacts databases, extracts
 * them into the app's external files dir, and then builds the list once onFileExtract sees
 * mmssms.db there. SMSThreadsAdapter opens the extracted files read-only and resolves recipient
 * ids to contact names. A tap on a thread passes the thread id, the backup and either recipient
 * names or a resolved person to the MMS or SMS thread screen. On destroy the adapter's databases
 * are closed and the extracted files are removed through a root shell.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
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
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Colors;
import com.obnenor.bkrestore.util.Keys;
import com.obnenor.bkrestore.util.StringFormatter;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class BrowseSMSFragment extends Fragment implements LoadNandroidFileFilesystemListener, FileExtractListener {
    /**
     * Archive paths handed to the archive readers; only entries at these paths come back in onLoad
     * and are then extracted.
     */
    private final List<String> filter = new ArrayList<>(Arrays.asList(
            "data/com.android.providers.telephony/databases/mmssms.db",
            "data/com.android.providers/telephony/database/mmssms.db",
            "data/com.android.providers.contacts/databases/contacts2.db"));
    private View root;
    private NandroidBackup backup;
    private ProgressDialog progressDialog;
    private String fpath;
    private SearchView searchView;
    private MenuItem searchActionMenuItem;
    private SMSThreadsAdapter adapter;
    // Data partition path of the backup whose databases were last extracted in this process.
    private static String extractedBackupPath;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        root = inflater.inflate(R.layout.fragment_browse_s_m_s, container, false);
        // The same "backup" argument is read again in onStart and in the item click handler, so it
        // must stay in the arguments bundle.
        backup = (NandroidBackup) getArguments().getSerializable("backup");

        // Extractors write into this directory and the adapter opens mmssms.db and contacts2.db
        // from it, so both sides must agree on this path.
        fpath = getActivity().getExternalFilesDir(null).getAbsolutePath();

        // Starts hidden; the adapter constructor shows it only when the thread query returns zero
        // rows.
        root.findViewById(R.id.panel_info).setVisibility(View.GONE);

        // If mmssms.db from an extraction of this same backup in this process is still in the app's
        // external files dir, the backup is not read again and the list opens straight away.
        if (new File(fpath + "/mmssms.db").exists() && extractedBackupPath != null
                && extractedBackupPath.equals(backupKey())) {
            initListView();
        } else {
            findDataInBackup();
        }


        // Without this the fragment's search menu would not be inflated and onOptionsItemSelected
        // would not be called.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_browse_sms, menu);

        searchActionMenuItem = menu.findItem(R.id.app_bar_search);
        searchView = (SearchView) searchActionMenuItem.getActionView();

        searchView.setQueryHint("Search All Threads");
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // The adapter exists only after the list is built, so closing search during
                // loading has nothing to reset.
                if (adapter != null) {
                    adapter.search("");
                }
                // Returning false lets SearchView carry out its own collapse after the list has
                // been reset.
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if (adapter != null) {
                    adapter.search(newText);
                }

                // Each keystroke requeries the threads table, so filtering happens live while
                // typing rather than on submit.
                return true;
            }
        });


    }

    /**
     * Clears the query without submitting, drops focus, collapses the view and lists every thread
     * again.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        if (adapter != null) {
            adapter.search("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // While search is expanded the up button only closes search and consumes the event;
        // otherwise false lets the activity handle navigation.
        if (item.getItemId() == android.R.id.home && !searchView.isIconified()) {
            closeSearch();
            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // Shows the backup title under the toolbar while this screen is visible; onPause clears it
        // again.
        toolbar.setSubtitle(((NandroidBackup) getArguments().getSerializable("backup")).getTitle());
    }

    @Override
    public void onPause() {
        super.onPause();
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        toolbar.setSubtitle(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
    }

    /**
     * The adapter is destroyed first so its cursor and databases are closed before the backing
     * files are deleted.
     */
    private void cleanup() {
        if (adapter != null) {
            adapter.destroy();
        }

        try {
            // Runs on a pooled root shell; the globs remove each file whose name starts with
            // contacts2. or mmssms., which takes in the .db files and any companion files beside
            // them.
            Shell.Pool.SU_2.run("rm " + fpath + "/contacts2.*; rm " + fpath + "/mmssms.*;");
        } catch (Shell.ShellDiedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the backup has no data partition file; otherwise the path as text, which
     * the shared static field is compared against.
     */
    private String backupKey() {
        NandroidFileItem dataFile = backup.getDataPartitionFile();
        return dataFile == null ? null : String.valueOf(dataFile.getPath());
    }

    /**
     * Shows a non-cancelable progress dialog, then starts the reader that matches the data
     * partition archive type; the reader reports back through onLoad or onCancel.
     */
    private void findDataInBackup() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Finding SMS data in backup...");
        if (Keys.keepScreenOnWhileLoading(getActivity())) {
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        progressDialog.show();

        NandroidFileItem dataFile = backup.getDataPartitionFile();
        switch (NandroidFileItem.getArchiveType(dataFile)) {
            case TAR:
                // The tar reader also gets the raw file size of the archive.
                new ReadTarFileSystem(dataFile.getPath(), filter, dataFile.getRawFileSize(), this)
                        .execute();
                break;
            case DUP:
                new ReadDupAsync(dataFile.getPath(), filter, this).execute();
                break;
            // Any archive type other than TAR or DUP ends here; closing the alert navigates back.
            default:
                progressDialog.dismiss();

                new AlertDialog.Builder(getActivity())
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
     * The first item's class picks the extractor, so the list is expected to hold one kind of
     * item; onLoad only calls this with a non-empty list.
     */
    private void extractData(List<BackupItem> items) {
        progressDialog.setMessage("Extracting data...");
        if (items.get(0) instanceof TarBackupItem) {
            new ExtractFileFromTarAsync(getActivity(), items, backup.getDataPartitionFile(), fpath, this).execute();
        } else if (items.get(0) instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(getActivity(), items, fpath, this).execute();
        } else {
            // The dialog is dismissed in a try block that ignores any exception, the same pattern
            // used in onLoad, onCancel and onFileExtract.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Called by the archive reader with the matched entries; an empty result means none of the
     * filter paths exist in the backup.
     */
    @Override
    public void onLoad(List<BackupItem> list) {
        if (list.size() == 0) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }

            // Like the missing-data alert, it cannot be dismissed except by the close button,
            // which returns to the previous screen.
            new AlertDialog.Builder(getActivity())
                    .setMessage("SMS data not found in backup.")
                    .setCancelable(false)
                    .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Navigation.findNavController(root).navigateUp();
                        }
                    })
                    .show();
        } else {
            extractData(list);
        }
    }

    @Override
    public void onCancel() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }
        Navigation.findNavController(root).navigateUp();
    }

    /**
     * Progress is not shown; the dialog keeps its text message only.
     */
    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onFileExtract() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
        }

        if (new File(fpath + "/mmssms.db").exists()) {
            extractedBackupPath = backupKey();
            initListView();
        }
    }

    /**
     * Creates a fresh adapter each time it runs; that adapter opens the databases and runs the
     * first thread query in its constructor.
     */
    private void initListView() {
        ListView lv = root.findViewById(R.id.lv);
        adapter = new SMSThreadsAdapter();
        lv.setAdapter(adapter);
        lv.setDivider(null);
        lv.setDividerHeight(0);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle args = new Bundle();

                args.putString("fpath", fpath);
                args.putSerializable("backup", getArguments().getSerializable("backup"));
                // getThreadID moves the shared cursor to this position, and isMMS,
                // findPersonForRecips and getAddress below all read from that row, so this call
                // order keeps them on the same thread.
                args.putString("id", adapter.getThreadID(position));


                // For MMS the visible row text, the joined recipient names, is passed on; for SMS
                // a resolved person and the normalized address are passed instead.
                if (adapter.isMMS(position)) {
                    TextView tv = view.findViewById(R.id.text_name);
                    args.putString("names", tv.getText().toString());
                    Navigation.findNavController(view).navigate(R.id.exploreMMSThreadFragment, args);
                } else {
                    args.putSerializable("recip", adapter.findPersonForRecips(position));
                    args.putString("number", adapter.getAddress(position));
                    Navigation.findNavController(view).navigate(R.id.exploreSMSThreadFragment, args);
                }

            }
        });
    }

    /**
     * Keeps the extracted databases open read-only for its whole life; the contacts database only
     * when it was extracted. One cursor over threads
     * backs the list, and that cursor is shared by every per-position helper, which moves it.
     */
    private class SMSThreadsAdapter extends BaseAdapter {
        /**
         * Null when contacts2.db was not extracted; every name lookup then falls back to a
         * formatted phone number.
         */
        private SQLiteDatabase contactsDatabase;
        private SQLiteDatabase smsDatabase;
        private Cursor smsCursor;
        private final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");

        // key db id
        // value name or formatted number
        private HashMap<String, FoundNameResolve> contactPairs = new HashMap<>();

        /**
         * Resolves every canonical address once up front so getView can map ids to names from
         * memory without further queries per row.
         */
        public SMSThreadsAdapter() {
            if (new File(fpath, "contacts2.db").exists()) {
                contactsDatabase = SQLiteDatabase.openDatabase(new File(fpath, "contacts2.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            }
            smsDatabase = SQLiteDatabase.openDatabase(new File(fpath, "mmssms.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);

            Cursor canonAddresses = smsDatabase.query(
                    "canonical_addresses",
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);

            while (canonAddresses.moveToNext()) {
                // Each _id maps to its resolved name; an address with no contact gives a formatted
                // number with found set to false.
                contactPairs.put(canonAddresses.getString(canonAddresses.getColumnIndex("_id")),
                        resolveAddressToName(canonAddresses.getString(canonAddresses.getColumnIndex("address"))));
            }

            canonAddresses.close();

            queryThreads();

            // The zero-row check runs only here, against the unfiltered query, so the empty-info
            // panel reflects the backup and not a search.
            if (smsCursor != null) {
                if (smsCursor.getCount() == 0) {
                    root.findViewById(R.id.panel_info).setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Reads the row the shared cursor currently sits on; the position argument is not used, so
         * the caller must move the cursor first.
         */
        public String getAddress(int position) {
            String recipID = smsCursor.getString(smsCursor.getColumnIndex("recipient_ids"));
            Cursor canonAddress = smsDatabase.query(
                    "canonical_addresses",
                    null,
                    "_id = ?",
                    new String[]{recipID},
                    null,
                    null,
                    null);
            // Yields the normalized address of that canonical_addresses row, or an empty string
            // when no row has that id.
            return canonAddress.moveToNext() ? StringFormatter.normalizePhoneNumber(canonAddress.getString(canonAddress.getColumnIndex("address"))) : "";
        }

        /**
         * Two-step lookup: phone_lookup by normalized number gives raw_contact_id, then
         * raw_contacts gives display_name. Only a display_name hit sets found to true; a missing
         * contacts database or a miss at either step gives the formatted number with found false.
         */
        private FoundNameResolve resolveAddressToName(String num) {
            if (contactsDatabase == null) {
                return new FoundNameResolve(StringFormatter.formatPhoneNumber(num), false);
            }
            Cursor phoneLookUp = contactsDatabase.query(
                    "phone_lookup",
                    null,
                    "normalized_number = ?",
                    new String[]{StringFormatter.normalizePhoneNumber(num)},
                    null,
                    null,
                    null);

            FoundNameResolve name = null;

            if (phoneLookUp.moveToNext()) {
                String name_id = phoneLookUp.getString(phoneLookUp.getColumnIndex("raw_contact_id"));

                // The first cursor is closed before the variable is reused for the second query,
                // so the close after the branches only closes whichever cursor is current.
                phoneLookUp.close();
                phoneLookUp = contactsDatabase.query(
                        "raw_contacts",
                        new String[]{"display_name"},
                        "_id = ?",
                        new String[]{name_id},
                        null,
                        null,
                        null);

                if (phoneLookUp.moveToNext()) {
                    name = new FoundNameResolve(phoneLookUp.getString(phoneLookUp.getColumnIndex("display_name")), true);
                } else {
                    name = new FoundNameResolve(StringFormatter.formatPhoneNumber(num), false);
                }

            } else {
                name = new FoundNameResolve(StringFormatter.formatPhoneNumber(num), false);
            }

            phoneLookUp.close();

            return name;
        }

        /**
         * Repeats the two-step contact lookup for the thread at this position, but keeps the
         * normalized number so the next screen gets name, normalized and formatted forms.
         */
        public ResolvedPerson findPersonForRecips(int position) {
            smsCursor.moveToPosition(position);

            // The whole recipient_ids value is used as one id in the query, so a row is found only
            // when it matches a single canonical_addresses _id.
            String recipID = smsCursor.getString(smsCursor.getColumnIndex("recipient_ids"));
            Cursor canonAddress = smsDatabase.query(
                    "canonical_addresses",
                    null,
                    "_id = ?",
                    new String[]{recipID},
                    null,
                    null,
                    null);

            // An empty normalized string is carried on when no address row is found, and the
            // returned person then holds empty number fields.
            String normalized = canonAddress.moveToNext() ? StringFormatter.normalizePhoneNumber(canonAddress.getString(canonAddress.getColumnIndex("address"))) : "";
            if (contactsDatabase == null) {
                return new ResolvedPerson(StringFormatter.formatPhoneNumber(normalized), normalized);
            }

            Cursor phoneLookUp = contactsDatabase.query(
                    "phone_lookup",
                    null,
                    "normalized_number = ?",
                    new String[]{normalized},
                    null,
                    null,
                    null);

            String name;

            if (phoneLookUp.moveToNext()) {
                String name_id = phoneLookUp.getString(phoneLookUp.getColumnIndex("raw_contact_id"));

                phoneLookUp.close();
                phoneLookUp = contactsDatabase.query(
                        "raw_contacts",
                        new String[]{"display_name"},
                        "_id = ?",
                        new String[]{name_id},
                        null,
                        null,
                        null);

                if (phoneLookUp.moveToNext()) {
                    name = phoneLookUp.getString(phoneLookUp.getColumnIndex("display_name"));
                } else {
                    name = StringFormatter.formatPhoneNumber(normalized);
                }

            } else {
                name = StringFormatter.formatPhoneNumber(normalized);
            }


            phoneLookUp.close();
            return new ResolvedPerson(name, normalized);
        }

        /**
         * Closes the cursor and databases; after this any adapter call that reads the cursor
         * cannot be used.
         */
        public void destroy() {
            if (contactsDatabase != null) {
                contactsDatabase.close();
            }
            smsCursor.close();
            smsDatabase.close();
        }

        public String getThreadID(int position) {
            smsCursor.moveToPosition(position);
            return smsCursor.getString(smsCursor.getColumnIndex("_id"));
        }

        /**
         * Lists threads with at least one message, newest first by the threads date column.
         */
        private void queryThreads() {
            smsCursor = smsDatabase.query(
                    "threads",
                    null,
                    "message_count > ?",
                    new String[]{"0"},
                    null,
                    null,
                    "date DESC");
        }

        /**
         * Requeries the threads, keeping those with an SMS body or MMS text holding the term. An
         * empty term lists every thread again.
         */
        public void search(String term) {
            // The new cursor is in place before the old one is closed, so smsCursor never refers
            // to a closed cursor when the list redraws. Example: term "hi" gives the LIKE pattern
            // "%hi%" for both the sms body check and the MMS part text check.
            Cursor previous = smsCursor;
            if (term.isEmpty())
                queryThreads();
            else
                smsCursor = smsDatabase.query("threads", null, "message_count > ? AND (_id IN (SELECT thread_id FROM sms WHERE body LIKE ?)"
                                + " OR _id IN (SELECT thread_id FROM pdu WHERE _id IN (SELECT mid FROM part WHERE text LIKE ?)))",
                        new String[]{"0", "%" + term + "%", "%" + term + "%"}, null, null, "date DESC");
            if (previous != null) {
                previous.close();
            }
            notifyDataSetChanged();
        }

        /**
         * A thread row whose type column equals 1 is sent to the MMS thread screen; every other
         * value goes to the SMS screen.
         */
        public boolean isMMS(int position) {
            smsCursor.moveToPosition(position);
            return smsCursor.getInt(smsCursor.getColumnIndex("type")) == 1;
        }

        @Override
        public int getCount() {
            return smsCursor.getCount();
        }


        @Override
        public Object getItem(int position) {

            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Reads the row the cursor sits on, so getView moves it first.
         */
        private List<FoundNameResolve> recipsToNames() {
            List<FoundNameResolve> names = new ArrayList<>();
            // recipient_ids holds canonical_addresses ids separated by single spaces. An id with
            // no entry in contactPairs is left out, so the list can be empty.
            for (String recipID : smsCursor.getString(smsCursor.getColumnIndex("recipient_ids")).split(" ")) {
                FoundNameResolve name = contactPairs.get(recipID);
                if (name != null) {
                    names.add(name);
                }
            }

            return names;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_sms_thread, null);
            }

            // Must run before recipsToNames and the snippet and date reads, which all use the
            // cursor's current row.
            smsCursor.moveToPosition(position);

            List<FoundNameResolve> recipIDs = recipsToNames();

            // An empty recipient list falls into the else branch and shows an empty name with the
            // group icon.
            if (recipIDs.size() == 1) {

                String name = recipIDs.get(0).name;

                ((TextView) convertView.findViewById(R.id.text_name)).setText(name);
                ((TextView) convertView.findViewById(R.id.text_name)).setMaxLines(1);

                // An unresolved number gets the person icon on a tinted circle; a resolved contact
                // gets a round letter tile instead.
                if (!recipIDs.get(0).found) {
                    Drawable unwrappedDrawable = getActivity().getResources().getDrawable(R.drawable.ic_person);
                    Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                    // DrawableCompat.wrap may hand back the same drawable or a wrapper; the
                    // unwrapped one is what gets set on the view.
                    DrawableCompat.setTint(wrappedDrawable, -14671580);
                    ((ImageView) convertView.findViewById(R.id.ico)).setImageDrawable(unwrappedDrawable);

                    Drawable rcb_bkg = getActivity().getResources().getDrawable(R.drawable.round_contact_bkg);
                    // The circle colour is derived from the displayed text, so the same name or
                    // number always gets the same colour.
                    DrawableCompat.setTint(DrawableCompat.wrap(rcb_bkg), Colors.stringToColor(name));

                    ((ImageView) convertView.findViewById(R.id.ico)).setBackground(rcb_bkg);
                } else {
                    ((ImageView) convertView.findViewById(R.id.ico)).setBackgroundResource(R.drawable.dummy_bkg);
                    // The tile shows the first character of the name, upper-cased, on a colour
                    // taken from the name; an empty name would make substring throw here.
                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .textColor(-14671580)
                            .bold()
                            .toUpperCase()
                            .endConfig()
                            .buildRound(name.substring(0, 1), Colors.stringToColor(recipIDs.get(0).name));
                    ((ImageView) convertView.findViewById(R.id.ico)).setImageDrawable(drawable);
                }

                ((TextView) convertView.findViewById(R.id.text_summary)).setVisibility(View.VISIBLE);

            } else {
                // Example: names "A" and "B" join to "A, B"; the separator is skipped after the
                // last name.
                StringBuilder names = new StringBuilder();

                for (int i = 0; i < recipIDs.size(); i++) {
                    names.append(recipIDs.get(i).name);
                    if (i + 1 != recipIDs.size()) {
                        names.append(", ");
                    }
                }

                ((TextView) convertView.findViewById(R.id.text_name)).setText(names.toString());
                ((TextView) convertView.findViewById(R.id.text_name)).setMaxLines(2);

                Drawable unwrappedDrawable = getActivity().getResources().getDrawable(R.drawable.ic_group);
                Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                DrawableCompat.setTint(wrappedDrawable, -14671580);
                ((ImageView) convertView.findViewById(R.id.ico)).setImageDrawable(unwrappedDrawable);

                Drawable rcb_bkg = getActivity().getResources().getDrawable(R.drawable.round_contact_bkg);
                // Group colour comes from the joined name text, so the same recipient set keeps
                // its colour across redraws.
                DrawableCompat.setTint(DrawableCompat.wrap(rcb_bkg), Colors.stringToColor(names.toString()));

                ((ImageView) convertView.findViewById(R.id.ico)).setBackground(rcb_bkg);
                ((TextView) convertView.findViewById(R.id.text_summary)).setVisibility(View.GONE);
            }

            ((TextView) convertView.findViewById(R.id.text_summary)).setText(smsCursor.getString(smsCursor.getColumnIndex("snippet")));

            ((TextView) convertView.findViewById(R.id.text_date)).setText(
                    sdf.format(
                            new Date(smsCursor.getLong(smsCursor.getColumnIndex("date")))));
            // The date column is read as epoch milliseconds and shown in the "MMM d, yyyy" form.
            return convertView;
        }
    }

    /**
     * Pairs a display text with whether it came from a contacts match; found decides between the
     * letter tile and the person icon.
     */
    private class FoundNameResolve {
        public boolean found;
        public String name;

        public FoundNameResolve(String name, boolean found) {
            this.found = found;
            this.name = name;
        }
    }

    /**
     * Serializable so the click handler can place it in the navigation Bundle for the SMS thread
     * screen.
     */
    public static class ResolvedPerson implements Serializable {
        public String normalizedNumber;
        public String formattedNumber;
        public String name;

        public ResolvedPerson(String name, String normalizedNumber) {
            this.name = name;
            this.normalizedNumber = normalizedNumber;

            // Built from the normalized number, so a person with an empty normalized number also
            // gets the formatting of an empty string.
            this.formattedNumber = StringFormatter.formatPhoneNumber(normalizedNumber);
        }
    }
}
