/*
 * Shows the MMS messages of one conversation as a chat-style list. The messages come from a
 * mmssms.db file extracted from a nandroid backup, which is opened read-only. The fragment reads
 * its arguments "names", "fpath", "id" and "backup". TreadAdapter owns the database handles and
 * the pdu cursor. For each row it resolves the sender through contacts2.db when that file is
 * present, and a search box re-queries the thread. Tapping an attachment bubble goes to
 * extractFile and doExtract, which pull the file out of the backup to save it or open it. Copies
 * made for opening are deleted in onDestroy, together with the adapter's cursor and databases.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.FindAndExtractFileFromNandroidBackupAsync;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.dialog.SelectFolderDialog;
import com.obnenor.bkrestore.util.Colors;
import com.obnenor.bkrestore.util.StringFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Must be attached and given its arguments before onCreateView, because the adapter constructor
 * reads getArguments() and getActivity().
 */
public class ExploreMMSThreadFragment extends Fragment {

    private View root;

    /**
     * Collects only the copies extracted to Downloads by "Open File", so that onDestroy can delete
     * them; files saved to a chosen folder are never added.
     */
    private List<File> files;

    private MenuItem searchActionMenuItem;
    private SearchView searchView;

    /**
     * Created in initListView and shared by the search listeners, the item click listener and
     * onDestroy.
     */
    private TreadAdapter adapter;

    public ExploreMMSThreadFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_explore_m_m_s_thread, container, false);
        Toolbar myToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // Uses the activity's toolbar, so the hosting activity must have a view with id toolbar.
        myToolbar.setTitle(getArguments().getString("names"));
        // Must run after root is inflated, because it looks up the list inside root; building the
        // adapter opens the databases and runs the first query.
        initListView();

        files = new ArrayList<>();

        // Without this, onCreateOptionsMenu is not called and the search box is never wired to the
        // adapter.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cursor and both databases before the temporary viewing copies are removed.
        adapter.destroy();
        // Only deletes files that still exist, so a copy already removed by another app does not
        // matter.
        for (File f : files) {
            if (f.exists()) f.delete();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.menu_browse_mms_thread, menu);

        searchActionMenuItem = menu.findItem(R.id.app_bar_search);

        searchView = (SearchView) searchActionMenuItem.getActionView();
        searchView.setQueryHint("Search Thread");

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view reloads the whole thread with an empty term.
                adapter.search("");
                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke closes the current cursor and runs a new query.
                adapter.search(newText);
                return true;
            }

        });
    }

    /**
     * Clears the query without submitting, drops focus, collapses the view, then reloads the full
     * thread.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        adapter.search("");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final Toolbar myToolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // Only the up button is handled here, and only while the search view is expanded.
        switch (item.getItemId()) {
            default:
                // The up button closes an open search.
                if (item.getItemId() == android.R.id.home) {
                    if (!searchView.isIconified()) {
                        closeSearch();
                        return true;
                    }
                }

                break;
        }

        // Returning false lets the activity handle any other item, including up when no search is
        // open.
        return  false;
    }

    private void initListView() {
        ListView lv = (ListView) root.findViewById(R.id.lv);
        // The adapter constructor has already queried, so getCount() is valid on the next line.
        lv.setAdapter(adapter = new TreadAdapter());
        lv.setDivider(null);
        lv.setDividerHeight(0);
        // Rows are ordered oldest first, so the last position shows the newest message.
        lv.setSelection(adapter.getCount() - 1);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the tapped row as selected so getView shows its date.
                adapter.setClicked(i);
            }
        });
    }

    /**
     * Offers to save or open the first image or other-file part of the message.
     */
    public void extractFile(final ExploreMMSThreadFragment.MMSMessage message) {
        final List<String> paths = new ArrayList<>();
        final ExploreMMSThreadFragment.MessagePart messagePart = message.getFile();
        // Turns the part's stored path into a relative path inside the backup, e.g.
        // "/data/user/0/x/app_parts/PART_1" becomes "data/data/x/app_parts/PART_1".
        paths.add(message.getFile()._data.substring(1).replace("/user/0/", "/data/"));

        // Item index 0 is "Save File" and index 1 is "Open File".
        new AlertDialog.Builder(getActivity()).setTitle(messagePart.fname).setItems(new CharSequence[]{"Save File", "Open File"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // The folder picker hides the root option, and the chosen folder receives the
                    // extracted file with show set to false, so only a toast follows.
                    new SelectFolderDialog(getActivity(), new SelectFolderDialog.FolderSelectOptions()
                            .setMessage("Select Save Folder")
                            .setShowRootOption(false), new SelectFolderDialog.OnFolderSelectListener() {
                        @Override
                        public void onSelect(String f) {
                            File cacheDir = new File(f);
                            doExtract(cacheDir, paths, messagePart, false);
                        }
                    });
                } else {

                    // Opening extracts into the public Downloads folder, and then onExtract starts
                    // a viewer.
                    File cacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    doExtract(cacheDir, paths, messagePart, true);
                }
            }
        }).show();
    }

    /**
     * Builds the backup extraction task for the given paths, writing into dir; its listener either
     * opens the result or confirms the save.
     */
    private void doExtract(final File dir, final List<String> paths, final ExploreMMSThreadFragment.MessagePart part, final boolean show) {

        NandroidBackup nandroidBackup = (NandroidBackup) getArguments().getSerializable("backup");

        FindAndExtractFileFromNandroidBackupAsync task = new FindAndExtractFileFromNandroidBackupAsync(getActivity(), paths, nandroidBackup, dir.getPath(), new FindAndExtractFileFromNandroidBackupAsync.FindExtractListener() {
            @Override
            public void onExtract() {
                if (show) {


                    // The extracted file is assumed to carry the last path segment as its name, so
                    // "data/data/x/app_parts/PART_1" is looked for as dir/PART_1.
                    File file = new File(paths.get(0));

                    File copyTo = new File(dir, file.getName());

                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The FileProvider authority is the package name plus ".provider", and the
                    // MIME type comes from the part's ct column, so the system picks an app for
                    // that type.
                    intent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", copyTo), part.contentType);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Recorded before launching, so the copy is deleted on destroy even if no app
                    // can open it.
                    files.add(copyTo);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "No app can open this file type!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "File Saved!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFail() {

            }
        });
    }

    /**
     * One MMS message, built from all of its part rows plus a sender name and number resolved by
     * getMessage.
     */
    private class MMSMessage {
        private String fromName;
        private String fromNormalizedNumber;

        private List<MessagePart> parts;

        public MMSMessage(Cursor c, String fromName, String fromNormalizedNumber) {

            this.fromName = fromName;
            this.fromNormalizedNumber = fromNormalizedNumber;

            parts = new ArrayList<>();

            // Consumes every remaining row and then closes the cursor, so the caller must not use
            // it afterwards.
            while (c.moveToNext()) {
                MessagePart part = new MessagePart(c);
                parts.add(part);
            }

            c.close();
        }

        public boolean hasName() {
            return fromName != null;
        }

        /**
         * Falls back to the formatted number when no contact name was found; the number is "" when
         * the message had no matching address row.
         */
        public String getFrom() {
            if (fromName == null)
                return StringFormatter.formatPhoneNumber(fromNormalizedNumber);
            else
            return fromName;
        }

        public boolean hasText() {
            for (MessagePart part : parts) {
                if (part.isText()) return true;
            }
            return false;
        }

        public boolean hasImage() {
            for (MessagePart part : parts) {
                if (part.isImage()) return true;
            }
            return false;
        }

        public boolean hasUnknownFile() {
            for (MessagePart part : parts) {
                if (part.isUnknownFile()) return true;
            }
            return false;
        }

        /**
         * Returns the name of the first image part, or "?" when there is none.
         */
        public String getImageName() {
            for (MessagePart part : parts) {
                if (part.isImage()) return part.fname;
            }
            return "?";
        }

        /**
         * Returns the first text/plain part's text, or "<?>" when there is none.
         */
        public String getText() {
            for (MessagePart part : parts) {
                if (part.isText()) return part.text;
            }
            return "<?>";
        }

        /**
         * Returns the first part that is an image or an unknown file, or null when every part is
         * text or smil; getView only reads its fname in the hasUnknownFile branch, where it cannot
         * be null.
         */
        public MessagePart getFile() {
            for (MessagePart part : parts) {
                if (part.isImage() || part.isUnknownFile()) return part;
            }
            return null;
        }

    }

    /**
     * Copies one row of the part table; name and fname both come from the "name" column.
     */
    private class MessagePart {

        public String contentType;
        public String name;
        public String text;
        public String fname;
        public String _data;

        public MessagePart(Cursor c) {
            contentType = c.getString(c.getColumnIndex("ct"));
            name = c.getString(c.getColumnIndex("name"));
            text = c.getString(c.getColumnIndex("text"));
            fname = c.getString(c.getColumnIndex("name"));
            _data = c.getString(c.getColumnIndex("_data"));
        }

        public boolean isText() {
            if (contentType == null) return false;
            return contentType.equals("text/plain");
        }

        public boolean isImage() {
            if (contentType == null) return false;
            // Any type beginning with "image" counts, e.g. "image/jpeg" or "image/png".
            return contentType.startsWith("image");
        }

        public boolean isSmil() {
            if (contentType == null) return false;
            return contentType.equals("application/smil");
        }

        /**
         * A null content type makes all three checks false, so such a part counts as an unknown
         * file, as does e.g. "application/pdf".
         */
        public boolean isUnknownFile() {
            return !isImage() && !isText() && !isSmil();
        }

    }

    /**
     * Maps list positions straight onto rows of the pdu cursor and builds each message's details
     * on demand in getView.
     */
    private class TreadAdapter extends BaseAdapter {
        private Cursor cursor;
        /**
         * The current search term; empty means the whole thread.
         */
        private String search = "";
        /**
         * Position whose date is shown; -1 means no row is selected.
         */
        private int selected = -1;

        /**
         * Formats as abbreviated month, day, year, "@", then 12-hour time with AM/PM.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy @ h:mm a");

        private SQLiteDatabase database;
        private SQLiteDatabase contactsDatabase;
        private LayoutInflater layoutInflater;

        /**
         * The query runs at the end of the constructor, so the cursor exists before the first
         * getCount().
         */
        public TreadAdapter() {
            // Both databases open read-only from the "fpath" folder; the contacts database only when
            // it was extracted.
            database = SQLiteDatabase.openDatabase(new File(getArguments().getString("fpath"), "mmssms.db").getPath(), null , SQLiteDatabase.OPEN_READONLY);
            if (new File(getArguments().getString("fpath"), "contacts2.db").exists())
                contactsDatabase = SQLiteDatabase.openDatabase(new File(getArguments().getString("fpath"), "contacts2.db").getPath(), null , SQLiteDatabase.OPEN_READONLY);
            layoutInflater = LayoutInflater.from(getActivity());

            query();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        @Override
        public Object getItem(int i) {
            // Row data comes from the cursor in getView, so items and ids are unused.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows report themselves disabled; selection also happens through the message text's
            // own click listener in getView.
            return false;
        }

        /**
         * A term such as "hi" becomes LIKE "%hi%", matching any part text that contains it; % or _
         * typed by the user act as LIKE wildcards.
         */
        private void query() {
            // The oldest message comes first, so getCount() - 1 is the newest. While searching,
            // only messages with a text part holding the term are kept.
            if (search.isEmpty())
                cursor = database.query("pdu", null, "thread_id = ?", new String[] {getArguments().getString("id")}, null, null, "date ASC");
            else
                cursor = database.query("pdu", null, "thread_id = ? AND _id IN (SELECT mid FROM part WHERE text LIKE ?)", new String[] {getArguments().getString("id"), "%" + search + "%"}, null, null, "date ASC");
        }

        public void setClicked(int pos) {
            selected = pos;
            notifyDataSetChanged();
        }

        /**
         * Closes the old cursor before replacing it, then redraws with the new results.
         */
        public void search(String s) {
            search = s;
            cursor.close();
            query();
            notifyDataSetChanged();
        }

        /**
         * Must only be called once, when the adapter is no longer used.
         */
        public void destroy() {
            cursor.close();
            database.close();
            if (contactsDatabase != null) contactsDatabase.close();
        }

        /**
         * Resolves a message in three steps: the sender address from addr (the row with type 137),
         * then phone_lookup by normalized number to get a raw_contact_id, then display_name from
         * raw_contacts, and finally all of the message's part rows.
         */
        private MMSMessage getMessage(String mid) {
            Cursor c = database.query("addr", null, "msg_id = ? AND type = ?", new String[]{mid, "137"}, null, null, null);
            // Only the first matching address row is used; the name stays null when there is no
            // row.
            String num = c.moveToNext() ? c.getString(c.getColumnIndex("address")) : null;

            c.close();

            // The contacts lookup is skipped when there is no number or no contacts database,
            // which leaves c null and the name null.
            c = num == null || contactsDatabase == null ? null : contactsDatabase.query("phone_lookup", null, "normalized_number = ?", new String[]{num}, null, null, null);
            String name = null;
            if (c != null && c.moveToNext()) {

                String rcid = c.getString(c.getColumnIndex("raw_contact_id"));
                // The lookup cursor is closed before c is reused for raw_contacts; the check after
                // the block closes whichever cursor is left.
                c.close();

                c = contactsDatabase.query("raw_contacts", new String[] {"display_name"}, "_id = ?", new String[]{rcid}, null, null, null);

                if (c.moveToNext()) {

                    name = c.getString(c.getColumnIndex("display_name"));

                }


            }

            if (c != null) c.close();
            c = database.query("part", null, "mid = ?", new String[] {mid}, null, null, null);

            // The part cursor is handed to MMSMessage, which reads and closes it.
            return new MMSMessage(c, name, num == null ? "" : num);
        }

        /**
         * The long-press menu on the message text copies the message's first text part to the
         * clipboard.
         */
        private void onMessageLongClick(View v, final MMSMessage message) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.LightPopup);

            PopupMenu popupMenu = new PopupMenu(wrapper, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mnu_item_copy_msg:
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(ExploreMMSThreadFragment.this.getActivity().CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("msg", message.getText());
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(getActivity(), "Message Copied!", Toast.LENGTH_LONG).show();

                            return true;
                    }


                    return false;
                }
            });
            popupMenu.inflate(R.menu.popup_menu_mms_message);
            popupMenu.show();
        }

        /**
         * The avatar menu copies, texts or dials the raw normalized number rather than the
         * formatted one; ACTION_DIAL only opens the dialer with the number filled in.
         */
        private void onIconClick(View v, final MMSMessage message) {
            ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.LightPopup);

            PopupMenu popupMenu = new PopupMenu(wrapper, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mnu_item_copy:
                            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(ExploreMMSThreadFragment.this.getActivity().CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("number", message.fromNormalizedNumber);
                            clipboard.setPrimaryClip(clip);

                            Toast.makeText(getActivity(), "Number Copied!", Toast.LENGTH_LONG).show();

                            return true;
                        case R.id.mnu_item_message:
                            // The smsto: URI opens a composer addressed to the sender.
                            Uri uri = Uri.parse(String.format("smsto:%s", message.fromNormalizedNumber));

                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            startActivity(it);

                            return true;
                        case R.id.mnu_item_call:

                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel",message.fromNormalizedNumber, null));
                            startActivity(intent);

                            return true;
                    }


                    return false;
                }
            });
            popupMenu.inflate(R.menu.popup_menu_mms_person);
            popupMenu.show();
        }

        /**
         * Goes through the fragment so the extraction dialogs use the activity context.
         */
        private void onFileBubbleClick(final MMSMessage message) {
            extractFile(message);
        }

        /**
         * Each bind runs getMessage, so scrolling queries addr, the contacts tables and part once
         * per visible row.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            // Moves the shared cursor to this row before reading _id and date.
            cursor.moveToPosition(i);

            if (view == null)
                view = layoutInflater.inflate(R.layout.list_item_mms_in, null);

            // Recycled views may still show another row's date, so it is hidden first and shown
            // again only for the selected position.
            view.findViewById(R.id.text_date).setVisibility(View.GONE);

            final MMSMessage message = getMessage(cursor.getString(cursor.getColumnIndex("_id")));

            if (selected == i) {
                // The stored date is multiplied by 1000 to give Date milliseconds, e.g. 1000
                // becomes 1,000,000.
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                view.findViewById(R.id.text_date).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.text_date)).setText(sdf.format(new Date(date * 1000)));
            }

            if (message.hasText()) {
                ((TextView) view.findViewById(R.id.text_message)).setText(message.getText());
                ((TextView) view.findViewById(R.id.text_message)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) view.findViewById(R.id.text_message)).setVisibility(View.GONE);
            }

            // An image takes priority for the bubble label, but tapping the bubble extracts
            // getFile(), the first image or unknown part in part order.
            if (message.hasImage()) {
                ((TextView) view.findViewById(R.id.text_fname)).setText(message.getImageName());
                view.findViewById(R.id.image_bubble).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.imageView10)).setImageResource(R.drawable.ic_file_image);
            } else if (message.hasUnknownFile()) {
                ((TextView) view.findViewById(R.id.text_fname)).setText(message.getFile().fname);
                view.findViewById(R.id.image_bubble).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.imageView10)).setImageResource(R.drawable.ic_file_unknown);
            } else {
                view.findViewById(R.id.image_bubble).setVisibility(View.GONE);
            }

            final String name = message.getFrom();

            // The color is derived from the displayed name, so the same sender always gets the
            // same color.
            int textColor = Colors.stringToColor(name);

            ((TextView) view.findViewById(R.id.text_name)).setText(name);
            ((TextView) view.findViewById(R.id.text_name)).setTextColor(textColor);

            // Draws a round badge with the name's first letter, upper-cased, on the sender color.
            if (message.hasName()) {
                ((ImageView) view.findViewById(R.id.ico)).setBackgroundResource(R.drawable.dummy_bkg);

                TextDrawable drawable = TextDrawable.builder()
                        .beginConfig()
                        .textColor(0xFF202124)
                        .bold()
                        .toUpperCase()
                        .endConfig()
                        .buildRound(name.substring(0,1), textColor);

                ((ImageView) view.findViewById(R.id.ico)).setImageDrawable(drawable);

            } else {
                // Without a contact name, a generic person icon is tinted dark over a round
                // background tinted with the sender color.
                final Drawable d = getActivity().getResources().getDrawable(R.drawable.ic_person);
                Drawable wrapped = DrawableCompat.wrap(d);

                DrawableCompat.setTint(wrapped, 0xFF202124);
                ((ImageView) view.findViewById(R.id.ico)).setImageDrawable(d);

                final Drawable d2 = getActivity().getResources().getDrawable(R.drawable.round_contact_bkg);
                Drawable wrapped2 = DrawableCompat.wrap(d2);

                DrawableCompat.setTint(wrapped2, textColor);
                ((ImageView) view.findViewById(R.id.ico)).setBackground(d2);
            }

            // Listeners are set again on each bind so that a recycled view captures this row's
            // message and position.
            view.findViewById(R.id.image_bubble).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFileBubbleClick(message);
                }
            });

            view.findViewById(R.id.text_message).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onMessageLongClick(view, message);
                    return true;
                }
            });

            // Tapping the text selects this row, which moves the visible date here from any
            // earlier selection.
            view.findViewById(R.id.text_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = i;
                    notifyDataSetChanged();
                }
            });


            view.findViewById(R.id.ico).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onIconClick(view, message);
                }
            });

            return view;
        }
    }

}
