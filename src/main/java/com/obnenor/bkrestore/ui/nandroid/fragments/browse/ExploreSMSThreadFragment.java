/*
 * Shows the messages of one SMS thread from a backed-up mmssms.db file as a chat-style list, with
 * search, copy and resend. onCreateView reads the "recip" argument for the toolbar title and
 * builds the adapter, which opens the database read-only from the "fpath" argument and queries
 * rows whose thread_id matches the "id" argument, oldest first. Search text goes to the adapter,
 * which re-queries with a LIKE filter and highlights matches. Resend stores the row position, may
 * request READ_CONTACTS, launches a phone-contact picker, and onActivityResult passes the picked
 * number back to the adapter. The adapter holds the cursor and database until onDestroy closes
 * them.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.Colors;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExploreSMSThreadFragment extends Fragment {
    /**
     * Distinct request codes route the contact-picker result in onActivityResult and the
     * permission answer in onRequestPermissionsResult.
     */
    private final static int REQUEST_CODE_PICK_CONTACT = 161;
    private final static int REQUEST_CODE_READ_CONTACTS = 162;

    private View root;
    /**
     * Created in initListView during onCreateView; search, onDestroy and onActivityResult all
     * dereference it without a null check.
     */
    private SMSTreadAdapter adp;
    private SearchView searchView;
    private MenuItem searchActionMenuItem;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // Arguments must carry "recip" as a serializable ResolvedPerson; the adapter also reads
        // "fpath" and "id", and the call and SMS menu items read "number".
        BrowseSMSFragment.ResolvedPerson person = (BrowseSMSFragment.ResolvedPerson) getArguments().getSerializable("recip");

        toolbar.setTitle(person.name);

        root = inflater.inflate(R.layout.fragment_explore_s_m_s_thread, container, false);
        initListView();
        // Without this the fragment gets no onCreateOptionsMenu or onOptionsItemSelected calls, so
        // the search, call and SMS actions would not appear.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.menu_browse_sms_thread, menu);

        searchActionMenuItem = menu.findItem(R.id.app_bar_search);

        searchView = (SearchView) searchActionMenuItem.getActionView();
        searchView.setQueryHint("Search Thread");

        // Closing the search view restores the unfiltered thread; returning false leaves the
        // default collapse behaviour in place.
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
                // Submit needs no handling because the list is already filtered on every
                // keystroke.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change in the text re-runs the database query and redraws the list.
                adp.search(newText);
                return true;
            }
        });
    }


    /**
     * Clears the query without submitting it, collapses the view to its icon and reloads every
     * message of the thread.
     */
    private void closeSearch() {
        searchView.setQuery("", false);
        searchView.clearFocus();
        searchView.setIconified(true);
        adp.search("");
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        // An Up press while search is open only closes the search and is consumed; with search
        // collapsed it falls through to false so the host can handle navigation.
        if (item.getItemId() == android.R.id.home) {
            if (!searchView.isIconified()) {
                closeSearch();
                return true;
            }
        } else if (item.getItemId() == R.id.mnu_itm_call) {
            Uri number = Uri.fromParts("tel", getArguments().getString("number"), null);
            // ACTION_DIAL only opens the dialer with the number filled in and places no call.
            Intent dial = new Intent(Intent.ACTION_DIAL, number);
            startActivity(dial);
            return true;
        } else if (item.getItemId() == R.id.mnu_item_sms) {
            // Opens the messaging app addressed to the thread's own number, with no body.
            Uri uri = Uri.parse(String.format("smsto:%s", getArguments().getString("number")));
            Intent sms = new Intent(Intent.ACTION_SENDTO, uri);
            startActivity(sms);
            return true;
        }

        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the adapter's cursor and database, so the adapter cannot be used after this.
        adp.destroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled picker yields a non-OK result and is ignored, leaving sendIndex as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_CONTACT) {
                final Uri contactUri = data.getData();
                // Queries the picked phone row with all columns; moveToFirst returning false means
                // the returned URI matched no row.
                final Cursor cursor = getActivity().getContentResolver().query(contactUri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    // The cursor is closed before sendSms, which reads from the adapter's own
                    // cursor instead.
                    final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    cursor.close();
                    adp.sendSms(number);
                } else {
                    Toast.makeText(getActivity(), "No Selected Contact!", Toast.LENGTH_LONG).show();
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_CODE_READ_CONTACTS) {
            // An empty result array, which occurs when the request is interrupted, is treated the
            // same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                startActivityForResult(pickContact, REQUEST_CODE_PICK_CONTACT);
            } else {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.error)
                        .setMessage("You must grant this app permission to select a contact to send message to!")
                        .setNegativeButton(R.string.button_close,null)
                        .show();
            }

        }
    }

    private void initListView() {
        ListView listView = root.findViewById(R.id.lv);
        listView.setAdapter(adp = new SMSTreadAdapter());
        listView.setDivider(null);
        listView.setDividerHeight(0);
        // Rows are sorted by date ascending, so the last position is the newest message and the
        // list opens scrolled to it.
        listView.setSelection(adp.getCount() - 1);
    }

    /**
     * Backs the list directly with a database cursor, moving it to each position in getView
     * instead of keeping row objects.
     */
    private class SMSTreadAdapter extends BaseAdapter {
        private final SQLiteDatabase database;
        private final LayoutInflater layoutInflater;

        /**
         * Replaced by a fresh query on every search change; the previous cursor is closed first.
         */
        private Cursor cursor;
        /**
         * Empty means no filter; otherwise it feeds both the LIKE clause and the highlighting.
         */
        private String search = "";
        /**
         * Formats as abbreviated month, day, year, then 12-hour time with AM/PM, separated by "@".
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy @ h:mm a");
        private BrowseSMSFragment.ResolvedPerson person;
        /**
         * Position whose timestamp is shown under the message; -1 shows none, and only one row can
         * show it at a time.
         */
        private int selected = -1;
        private int color;
        /**
         * Position chosen for resending; it is set before the permission or picker step and read
         * later in sendSms once the result arrives.
         */
        private int sendIndex = -1;

        public SMSTreadAdapter() {
            File base = new File(getArguments().getString("fpath"), "mmssms.db");
            // Read-only open of mmssms.db inside the "fpath" directory;
            // SQLiteDatabase.openDatabase throws if the file cannot be opened.
            database = SQLiteDatabase.openDatabase(base.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            layoutInflater = LayoutInflater.from(getActivity());
            person = (BrowseSMSFragment.ResolvedPerson) getArguments().getSerializable("recip");
            this.color = Colors.stringToColor(person.name);
            query();
        }

        /**
         * Thread id and pattern are bound as selection arguments; a keyword "hi" becomes "%hi%",
         * matching bodies that contain it anywhere.
         */
        private void query() {
            if (search.isEmpty())
                cursor = database.query("sms", null, "thread_id = ?", new String[]{getArguments().getString("id")}, null, null, "date ASC");
            else
                cursor = database.query("sms", null, "thread_id = ? AND body LIKE ?", new String[]{getArguments().getString("id"), "%" + search + "%"}, null, null, "date ASC");
        }

        /**
         * Uses the body of the row saved in sendIndex and opens the composer addressed to the
         * picked number with that text prefilled through the "sms_body" extra.
         */
        public void sendSms(final String number) {
            cursor.moveToPosition(sendIndex);

            Uri uri = Uri.parse(String.format("smsto:%s", number));
            Intent sms = new Intent(Intent.ACTION_SENDTO, uri);
            sms.putExtra("sms_body", cursor.getString(cursor.getColumnIndex("body")));
            startActivity(sms);
        }

        public void destroy() {
            cursor.close();
            database.close();
        }

        @Override
        public int getCount() {
            return cursor.getCount();
        }

        /**
         * Rows are read from the cursor inside getView, so no item object or id is exposed.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Disables list-row selection; clicks and long presses are handled by listeners on each
         * message's text view instead.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        public void search(final String keyword) {
            search = keyword;
            cursor.close();
            query();
            // After redrawing, the list scrolls to the newest remaining match.
            notifyDataSetChanged();
            ((ListView) root.findViewById(R.id.lv)).setSelection(getCount() - 1);
        }

        private void onMessageLongClick(final View v, final int position, final String text, final int type) {
            // Wrapping the context applies the LightPopup style to the popup menu.
            Context context = new ContextThemeWrapper(getActivity(), R.style.LightPopup);
            PopupMenu popupMenu = new PopupMenu(context, v);

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.mnu_item_copy_msg) {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("msg", text);
                        clipboardManager.setPrimaryClip(clipData);

                        Toast.makeText(getActivity(), "Message Copied!", Toast.LENGTH_LONG).show();
                        return true;
                    } else if (item.getItemId() == R.id.mnu_item_resend_msg) {
                        // Saved now because the chosen number arrives later, through a separate
                        // callback.
                        sendIndex = position;

                        // On Android R and above, READ_CONTACTS is checked first; if it is granted
                        // later, onRequestPermissionsResult launches the same picker.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
                            } else {
                                Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                                pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                startActivityForResult(pickContact, REQUEST_CODE_PICK_CONTACT);
                            }
                        } else {
                            Intent pickContact = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                            pickContact.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                            startActivityForResult(pickContact, REQUEST_CODE_PICK_CONTACT);
                        }
                        return true;
                    }
                    return false;
                }
            });
            // Type 2 is the sent-message value of the SMS type column, so outgoing messages get
            // their own popup menu and other types get the incoming one.
            if (type == 2)
                popupMenu.inflate(R.menu.popup_menu_sms_out_ops);
            else
                popupMenu.inflate(R.menu.popup_menu_sms_in_ops);
            popupMenu.show();
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Each call inflates a new view instead of reusing the one passed in.
            cursor.moveToPosition(position);
            final int type = cursor.getInt(cursor.getColumnIndex("type"));
            final String s = cursor.getString(cursor.getColumnIndex("body"));
            if (type == 2) {
                view = layoutInflater.inflate(R.layout.list_item_sms_out, null);
            } else {
                view = layoutInflater.inflate(R.layout.list_item_sms_in, null);
                // A name equal to the formatted number means no contact name was resolved, so the
                // default icon is tinted dark over a background in the person's colour; otherwise
                // a round avatar shows the name's first letter in upper case.
                if (person.name.equals(person.formattedNumber)) {
                    Drawable wrappedDrawable = DrawableCompat.wrap(((ImageView) view.findViewById(R.id.ico)).getDrawable());
                    DrawableCompat.setTint(wrappedDrawable, 0xff202124);

                    wrappedDrawable = DrawableCompat.wrap(((ImageView) view.findViewById(R.id.ico)).getBackground());
                    DrawableCompat.setTint(wrappedDrawable, color);
                } else {
                    ((ImageView) view.findViewById(R.id.ico)).setBackgroundResource(R.drawable.dummy_bkg);
                    TextDrawable.IBuilder builder = TextDrawable.builder().beginConfig().textColor(0xff202124).bold().toUpperCase().endConfig();
                    TextDrawable td = builder.buildRound(person.name.substring(0, 1), color);
                    ((ImageView) view.findViewById(R.id.ico)).setImageDrawable(td);
                }
            }

            // The date line is hidden by default and shown only for the row stored in selected.
            view.findViewById(R.id.text_date).setVisibility(View.GONE);
            if (selected == position) {
                long date = cursor.getLong(cursor.getColumnIndex("date"));
                view.findViewById(R.id.text_date).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.text_date)).setText(sdf.format(new Date(date)));
            }

            view.findViewById(R.id.text_message).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    onMessageLongClick(v, position, s, type);
                    return true;
                }
            });

            // Tapping a message selects it and redraws, which hides the date of any previously
            // selected row.
            view.findViewById(R.id.text_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected = position;
                    notifyDataSetChanged();
                }
            });

            // With an active search, the body is converted to HTML so matches render with a yellow
            // background.
            if (search.isEmpty())
                ((TextView) view.findViewById(R.id.text_message)).setText(s);
            else
                ((TextView) view.findViewById(R.id.text_message)).setText(HtmlCompat.fromHtml(formatSearchText(s), HtmlCompat.FROM_HTML_MODE_LEGACY));
            return view;
        }

        /**
         * Matches without regard to case but copies text from the original, so case is preserved;
         * for "Hi hi" with search "hi", the pieces are "", <span>Hi</span>, " ", <span>hi</span>,
         * "". A search of "*" returns the text unchanged.
         */
        private String formatSearchText(String t) {
            if (search.isEmpty() || search.equals("*"))
                return t;

            String s = t.toLowerCase();
            String query = search.toLowerCase();
            StringBuilder textBuilder = new StringBuilder();
            int pos = s.indexOf(query);
            int end = 0;
            int x = 0;

            while (pos != -1) {
                // Each plain and matched piece is HTML-encoded so characters such as < or & in a
                // message are not read as markup.
                textBuilder.append(TextUtils.htmlEncode(t.substring(end, pos)));
                textBuilder.append("<span style=\"background:#FFEB3B; color:#000;\">" + TextUtils.htmlEncode(t.substring(pos, pos + query.length())) + "</span>");
                end = pos + query.length();
                pos = s.indexOf(query, end);
                // Stops after the 101st match; the rest of the text is still appended after the
                // loop, just without highlighting.
                if (++x > 100) {// crash failsafe
                    break;
                }
            }
            textBuilder.append(TextUtils.htmlEncode(t.substring(end, t.length())));
            return textBuilder.toString();
        }
    }
}
