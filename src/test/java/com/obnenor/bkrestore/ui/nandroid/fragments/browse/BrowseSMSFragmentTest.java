/*
 * Robolectric tests for the Text Messages browser. smsScreen builds a TWRP data archive holding a
 * telephony SQLite database, a contacts database and one MMS attachment file, then browses it. The
 * tests read the thread list, open threads through thread, and check names, avatars, message rows,
 * search filtering, menu and popup actions, and opening and saving an attachment. thread taps a
 * laid-out row, idles the main looper and takes the list of the fragment now shown, so the
 * position must be on screen. Names come from the contacts database's phone_lookup and
 * raw_contacts rows, and numbers without one are shown formatted.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import static com.obnenor.bkrestore.TestUtil.backAfterNotFound;
import static com.obnenor.bkrestore.TestUtil.browse;
import static com.obnenor.bkrestore.TestUtil.find;
import static com.obnenor.bkrestore.TestUtil.latestWindow;
import static com.obnenor.bkrestore.TestUtil.shown;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseSMSFragmentTest {
    /**
     * Each test gets a fresh root for the databases and the TWRP backup folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The bytes of PART_1.jpg in the archive, which the attachment test compares with both the
     * opened copy and the saved copy.
     */
    private static final byte[] CAT = "a picture of a cat".getBytes();

    /** Browses the Text Messages of a backup whose data archive holds an SMS/MMS database and a contacts one. */
    private Fragment smsScreen() throws Exception {
        // The MMS rows sit in thread 3. pdu 10 comes from Alice and has a SMIL part, text and
        // cat.jpg. pdu 11 comes from the third number and has only plan.pdf. pdu 12 has SMIL and
        // the text Bye. Only PART_1.jpg is put in the archive, under data/data/, even though its
        // _data column names /data/user/0/.
        File db = tmp.newFolder("db");
        // Thread 1 is Alice's number alone with two SMS, thread 2 is the second number, and thread
        // 3 is the group '1 3'. Thread 4 is the newest by date but has a zero message count and a
        // NULL snippet.
        List<Object> entries = new ArrayList<>(List.of("data/data/com.android.providers.telephony/databases/mmssms.db",
                sqlite(new File(db, "mmssms.db"),
                        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                        "INSERT INTO canonical_addresses VALUES (1, '+15551230001'), (2, '5551230002'), (3, '+15551230003')",
                        "CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, message_count INTEGER, recipient_ids TEXT, snippet TEXT, type INTEGER)",
                        "INSERT INTO threads VALUES (1, 1000, 2, '1', 'hello back', 0), (2, 3000, 1, '2', 'Yo', 0), "
                                + "(3, 2000, 2, '1 3', 'Look at this', 1), (4, 4000, 0, '2', NULL, 0)",
                        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, body TEXT, type INTEGER)",
                        "INSERT INTO sms VALUES (1, 1, 100, 'Hello there', 1), (2, 1, 200, 'hello back', 2), (3, 2, 300, 'Yo', 1)",
                        "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER)",
                        "INSERT INTO pdu VALUES (10, 3, 1), (11, 3, 2), (12, 3, 3)",
                        "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
                        "INSERT INTO addr VALUES (1, 10, '+15551230001', 137), (2, 11, '+15551230003', 137), (3, 12, '+15551230003', 137)",
                        "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, name TEXT, text TEXT, _data TEXT)",
                        "INSERT INTO part VALUES (1, 10, 'application/smil', 'smil.xml', '<smil/>', NULL), (2, 10, 'text/plain', NULL, 'Look at this', NULL), "
                                + "(3, 10, 'image/jpeg', 'cat.jpg', NULL, '/data/user/0/com.android.providers.telephony/app_parts/PART_1.jpg'), "
                                + "(4, 11, 'application/pdf', 'plan.pdf', NULL, '/data/data/com.android.providers.telephony/app_parts/PART_2'), "
                                + "(5, 12, 'application/smil', 'smil.xml', '<smil/>', NULL), (6, 12, 'text/plain', NULL, 'Bye', NULL)")));
        // Maps Alice's number to raw contact 7, the only named contact. The other two numbers stay
        // unnamed.
        entries.addAll(List.of("data/data/com.android.providers.contacts/databases/contacts2.db",
                sqlite(new File(db, "contacts2.db"),
                        "CREATE TABLE phone_lookup (normalized_number TEXT, raw_contact_id INTEGER)",
                        "INSERT INTO phone_lookup VALUES ('+15551230001', 7)",
                        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
                        "INSERT INTO raw_contacts VALUES (7, 'Alice')")));
        entries.addAll(List.of("data/data/com.android.providers.telephony/app_parts/PART_1.jpg",
                write(new File(db, "PART_1.jpg"), CAT)));
        // entries alternates archive paths with the files that hold their content.
        tar(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/backup/data.ext4.win"), entries.toArray());
        // Opens the Text Messages screen of the backup and returns its fragment.
        return browse(tmp.getRoot(), "backup", "Text Messages");
    }

    private static ListView threads(Fragment f) {
        ListView lv = f.getView().findViewById(R.id.lv);
        // The list is only ready once it has an adapter, so every caller waits here first.
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void threadsNewestFirstWithContactNamesAndAvatars() throws Exception {
        ListView lv = threads(smsScreen());

        // Four threads exist but only three are listed, since thread 4 is left out. The rest sort
        // newest first by date: thread 2 (3000), thread 3 (2000), thread 1 (1000).
        assertEquals(3, lv.getAdapter().getCount());
        View newest = lv.getAdapter().getView(0, null, lv);
        View group = lv.getAdapter().getView(1, null, lv);
        View alice = lv.getAdapter().getView(2, null, lv);
        // Numbers without a contact are formatted, both the bare 5551230002 and +15551230003. The
        // group joins each recipient's name or number with a comma.
        assertEquals("(555) 123-0002", text(newest, R.id.text_name));
        assertEquals("Alice, (555) 123-0003", text(group, R.id.text_name));
        assertEquals("Alice", text(alice, R.id.text_name));
        assertEquals("hello back", text(alice, R.id.text_summary));
        // A letter avatar is drawn only for the named contact.
        assertTrue(((ImageView) alice.findViewById(R.id.ico)).getDrawable() instanceof TextDrawable);
        assertFalse(((ImageView) newest.findViewById(R.id.ico)).getDrawable() instanceof TextDrawable);
    }

    @Test
    public void threadsWhoseRecipientHasNoAddressRowStillListAndOpen() throws Exception {
        // The recipient ids point at a missing row 9, at a mix of 1 and 9, and at an empty string.
        // Only thread 1 has a message.
        tar(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/backup/data.ext4.win"),
                "data/data/com.android.providers.telephony/databases/mmssms.db", sqlite(new File(tmp.newFolder("db"), "mmssms.db"),
                        "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                        "INSERT INTO canonical_addresses VALUES (1, '+15551230001')",
                        "CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, message_count INTEGER, recipient_ids TEXT, snippet TEXT, type INTEGER)",
                        "INSERT INTO threads VALUES (1, 3000, 1, '9', 'Orphan', 0), (2, 2000, 1, '1 9', 'Half', 1), (3, 1000, 1, '', 'Empty', 1)",
                        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, body TEXT, type INTEGER)",
                        "INSERT INTO sms VALUES (1, 1, 100, 'Orphan', 1)"));
        ListView lv = threads(browse(tmp.getRoot(), "backup", "Text Messages"));

        assertEquals(3, lv.getAdapter().getCount());
        // An unknown recipient gives an empty name instead of dropping the thread. In the mixed
        // thread only the known number shows.
        assertEquals("", text(lv.getAdapter().getView(0, null, lv), R.id.text_name));
        assertEquals("(555) 123-0001", text(lv.getAdapter().getView(1, null, lv), R.id.text_name));
        assertEquals("", text(lv.getAdapter().getView(2, null, lv), R.id.text_name));
        // Opening the orphan thread still shows its message.
        assertEquals("Orphan", text(thread(lv, 0).getChildAt(0), R.id.text_message));
    }

    private static SearchView search(ListView lv) {
        // The list's context is the activity, whose toolbar holds the search view for the screen
        // currently shown.
        Toolbar toolbar = ((Activity) lv.getContext()).findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView();
    }

    @Test
    public void searchesKeepTheThreadsAndMessagesHoldingTheTerm() throws Exception {
        ListView lv = threads(smsScreen());
        // Matching ignores case. THERE matches only the SMS Hello there in Alice's thread, while
        // bye matches the text part of MMS 12 in the group thread, so SMS bodies and MMS text are
        // both searched.
        search(lv).setQuery("THERE", false);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Alice", text(lv.getAdapter().getView(0, null, lv), R.id.text_name));
        search(lv).setQuery("bye", false);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("Alice, (555) 123-0003", text(lv.getAdapter().getView(0, null, lv), R.id.text_name));
        // An empty query brings back all three threads.
        search(lv).setQuery("", false);
        assertEquals(3, lv.getAdapter().getCount());

        // Position 1 is the group MMS thread, and search there narrows its three messages to the
        // one whose text part holds look.
        ListView mms = thread(lv, 1);
        search(mms).setQuery("look", false);
        assertEquals(1, mms.getAdapter().getCount());
        assertEquals("Look at this", text(mms.getAdapter().getView(0, null, mms), R.id.text_message));
        search(mms).setQuery("", false);
        assertEquals(3, mms.getAdapter().getCount());
    }

    /** Opens the thread at position in the threads list; returns the thread screen's list. */
    private static ListView thread(ListView threads, int position) {
        // Clicks the laid-out child at position. Idling lets the fragment change finish before
        // shown is asked for the current fragment.
        threads.performItemClick(threads.getChildAt(position), position, 0);
        ShadowLooper.idleMainLooper();
        return threads(shown((MainActivity) threads.getContext()));
    }

    /** Taps the item with this title in the popup menu just shown. */
    private static void popupItem(String title) {
        // Finds the ListView in the latest window, which is the popup, and clicks each item whose
        // text equals title. With no match nothing is clicked.
        ListView lv = find(latestWindow(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (lv.getAdapter().getItem(i).toString().equals(title)) lv.performItemClick(null, i, 0);
    }

    @Test
    public void smsThreadSearchAndActions() throws Exception {
        // Position 2 is Alice's thread 1, whose SMS rows show oldest first by date, 100 then 200.
        ListView lv = thread(threads(smsScreen()), 2);
        MainActivity a = (MainActivity) lv.getContext();
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        assertEquals("Alice", toolbar.getTitle().toString());
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("Hello there", text(lv.getChildAt(0), R.id.text_message));
        assertEquals("hello back", text(lv.getChildAt(1), R.id.text_message));

        // The call and SMS actions both use the thread's raw number, not the formatted one.
        toolbar.getMenu().performIdentifierAction(R.id.mnu_itm_call, 0);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15551230001", dial.getData().getSchemeSpecificPart());
        toolbar.getMenu().performIdentifierAction(R.id.mnu_item_sms, 0);
        assertEquals("smsto:+15551230001", shadowOf(a).getNextStartedActivity().getDataString());

        // Long-pressing a message opens a popup, and Copy Message puts its body on the clipboard.
        lv.getChildAt(0).findViewById(R.id.text_message).performLongClick();
        popupItem("Copy Message");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello there", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // READ_CONTACTS is granted before Resend Message, which then starts the contact picker.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        lv.getChildAt(0).findViewById(R.id.text_message).performLongClick();
        popupItem("Resend Message");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/data/5");
        // The fake cursor answers every column with 5550009999, so whichever column the app reads
        // for the picked contact, it gets that number.
        shadowOf(a.getContentResolver()).setCursor(contact, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "5550009999"; }
            @Override public void close() { }
        });
        // Feeding the pick result back starts an SMS to that number, with the chosen message's
        // body in sms_body.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        Intent resend = shadowOf(a).getNextStartedActivity();
        assertEquals("smsto:5550009999", resend.getDataString());
        assertEquals("Hello there", resend.getStringExtra("sms_body"));

        // The highlight span covers the matched text in its own case, there, although the query
        // was THERE.
        search(lv).setQuery("THERE", false);
        assertEquals(1, lv.getAdapter().getCount());
        Spanned found = (Spanned) ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.text_message)).getText();
        BackgroundColorSpan mark = found.getSpans(0, found.length(), BackgroundColorSpan.class)[0];
        assertEquals("there", found.subSequence(found.getSpanStart(mark), found.getSpanEnd(mark)).toString());
    }

    @Test
    public void mmsThreadShowsEachPartKind() throws Exception {
        // Thread 3's MMS rows follow pdu date order: 10, 11, 12.
        ListView lv = thread(threads(smsScreen()), 1);
        View picture = lv.getChildAt(0), file = lv.getChildAt(1), smil = lv.getChildAt(2);

        // The picture row shows the sender resolved through contacts, the text part beside the
        // attachment, and an image icon for image/jpeg.
        assertEquals("Alice", text(picture, R.id.text_name));
        assertTrue(((ImageView) picture.findViewById(R.id.ico)).getDrawable() instanceof TextDrawable);
        assertEquals("Look at this", text(picture, R.id.text_message));
        assertEquals("cat.jpg", text(picture, R.id.text_fname));
        assertEquals(R.drawable.ic_file_image, shadowOf(((ImageView) picture.findViewById(R.id.imageView10)).getDrawable()).getCreatedFromResId());

        // With no text part the message text is hidden, and a pdf gets the unknown-file icon.
        assertEquals("(555) 123-0003", text(file, R.id.text_name));
        assertEquals(View.GONE, file.findViewById(R.id.text_message).getVisibility());
        assertEquals("plan.pdf", text(file, R.id.text_fname));
        assertEquals(R.drawable.ic_file_unknown, shadowOf(((ImageView) file.findViewById(R.id.imageView10)).getDrawable()).getCreatedFromResId());

        // The SMIL part is not shown as an attachment, so the bubble is hidden and only Bye
        // appears.
        assertEquals("Bye", text(smil, R.id.text_message));
        assertEquals(View.GONE, smil.findViewById(R.id.image_bubble).getVisibility());
    }

    @Test
    public void mmsAttachmentOpensThroughTheFileProviderAndSavesToAChosenFolder() throws Exception {
        // As on a device, Downloads lies in the shared storage (Robolectric keeps them apart).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ListView lv = thread(threads(smsScreen()), 1);
        MainActivity a = (MainActivity) lv.getContext();

        // Tapping the attachment offers choices. Item 1 opens it by copying the file into
        // Downloads and starting ACTION_VIEW on a FileProvider URI with the part's MIME type.
        lv.getChildAt(0).findViewById(R.id.image_bubble).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.obnenor.bkrestore.provider", view.getData().getAuthority());
        assertEquals("image/jpeg", view.getType());
        // The copy takes its name, PART_1.jpg, from the _data path, not from the part's name
        // column, cat.jpg.
        assertEquals("/external/Download/PART_1.jpg", view.getData().getPath());
        assertArrayEquals(CAT, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PART_1.jpg").toPath()));

        // Item 0 saves the attachment. The picker's Select Current Folder item is found by title
        // and its confirm dialog is accepted, writing into the external storage root where the
        // picker starts.
        lv.getChildAt(0).findViewById(R.id.image_bubble).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Toolbar folders = ShadowDialog.getLatestDialog().findViewById(R.id.toolbar);
        for (int i = 0; i < folders.getMenu().size(); i++)
            if (folders.getMenu().getItem(i).getTitle().toString().equals("Select Current Folder"))
                ((MenuItemImpl) folders.getMenu().getItem(i)).invoke();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "PART_1.jpg");
        // The file is read only after the File Saved! toast appears.
        waitFor(() -> "File Saved!".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(CAT, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void backupWithoutSmsDataSaysSoAndGoesBack() throws Exception {
        // The backup has no telephony database, the helper is given the message to expect, and its
        // result must be the navigationNandroid id.
        assertEquals(R.id.navigationNandroid, backAfterNotFound(tmp.getRoot(), "Text Messages", "SMS data not found in backup."));
    }
}
