package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.deviceContacts;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.twrpBackup;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.fragment.SMSConversationFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreSMSActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * setUp builds this backup, and a test may replace it before calling open().
     */
    private Backup backup;

    @Before
    public void setUp() throws Exception {
        // Thread 4 has type 1, and thread 3 lists two recipients. Only threads 1 and 2 have
        // messages: thread 1 has "See you " (with a trailing space, type 2, date 1000) and
        // "Lunch?" (type 1, date 900).
        byte[] db = Files.readAllBytes(sqlite(new File(tmp.getRoot(), "scratch.db"),
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER, message_count INTEGER, recipient_ids TEXT, snippet TEXT, type INTEGER)",
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person TEXT, date INTEGER, protocol INTEGER,"
                        + " read INTEGER, status INTEGER, type INTEGER, subject TEXT, body TEXT, seen INTEGER, locked INTEGER)",
                "INSERT INTO canonical_addresses VALUES (1, '5551234567'), (2, '5559876543')",
                "INSERT INTO threads VALUES (1, 1000, 2, '1', 'See you', 0), (2, 3000, 1, '2', 'ok', 0),"
                        + " (3, 2000, 1, '1 2', 'all', 0), (4, 4000, 1, '1', 'broadcast', 1)",
                "INSERT INTO sms (thread_id, address, date, type, body, read, seen) VALUES (1, '5551234567', 1000, 2, 'See you ', 1, 1),"
                        + " (1, '5551234567', 900, 1, 'Lunch?', 1, 1), (2, '5559876543', 3000, 1, 'ok', 0, 0)").toPath());
        backup = twrpBackup(tmp, "data/data/com.android.providers.telephony/databases/mmssms.db", db);
        // PhoneLookup knows one number.
        deviceContacts((uri, args) -> uri.getLastPathSegment().equals("5551234567") ? List.<Object[]>of(new Object[]{1, "Alice"}) : List.of());
    }

    private ExploreSMSActivity open() {
        Intent in = new Intent().putExtra("bk", backup);
        ExploreSMSActivity a = Robolectric.buildActivity(ExploreSMSActivity.class, in).setup().get();
        // The thread list loads in the background, so the test polls until the fragment's list has
        // an adapter.
        waitFor(() -> list(a) != null && list(a).getAdapter() != null);
        return a;
    }

    private static ListView list(ExploreSMSActivity a) {
        ListFragment f = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.froot);
        return f == null || f.getView() == null ? null : f.getListView();
    }

    private static List<String> column(ListView lv, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        return out;
    }

    private static void clickPositive() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Fills the export dialog's folder and presses Export; returns the file name it suggested. */
    private static String export(File folder) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.editText2)).setText(folder.getPath());
        String name = ((TextView) d.findViewById(R.id.editText1)).getText().toString();
        clickPositive();
        return name;
    }

    @Test
    public void listsConversationThreadsNewestFirstWithTheirContactOrNumber() {
        ListView lv = open().findViewById(android.R.id.list);

        // Threads are ordered by date descending: thread 2 (3000), thread 3 (2000), thread 1
        // (1000). Thread 4, with date 4000 and type 1, is not listed. Thread 3, with two
        // recipients, shows "Recpients".
        assertEquals(List.of("5559876543", "Recpients", "Alice"), column(lv, R.id.recipent));
        // Counts come from the threads table's message_count rather than from counting the sms
        // rows.
        assertEquals(List.of("1 Messages", "1 Messages", "2 Messages"), column(lv, R.id.msg_count));
    }

    @Test
    public void restoringAThreadFirstMakesTheAppTheDefaultSmsAppThenInsertsEachMessage() {
        ExploreSMSActivity a = open();
        ListView lv = list(a);
        // Row 2 is Alice's thread 1; its restore button needs two confirmations.
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.rest).performClick();
        clickPositive();
        clickPositive();
        // The app asks to become the default SMS app, naming its own package.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
        assertEquals(a.getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));

        // Robolectric does not switch the default on its own, so the test sets it and then
        // delivers RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(a.getPackageName());
        shadowOf(a).receiveResult(ask, android.app.Activity.RESULT_OK, null);
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // A delete recorded by the resolver marks the end of the restore, so the inserts are read
        // only after one appears.
        waitFor(() -> !cr.getDeletedUris().isEmpty());

        List<String> bodies = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : cr.getInsertStatements()) {
            assertEquals(Uri.parse("content://sms"), s.getUri());
            bodies.add(s.getContentValues().getAsString("body"));
        }
        // Messages are inserted in the order dated 1000 then 900, and the trailing space of "See
        // you " is kept.
        assertEquals(List.of("See you ", "Lunch?"), bodies);
        assertEquals(View.VISIBLE, a.findViewById(R.id.change_sms_default).getVisibility());
    }

    @Test
    public void exportsAThreadAsTextWithSenderAndDateOnEachLine() throws Exception {
        ExploreSMSActivity a = open();
        ListView lv = list(a);
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.export).performClick();
        File out = tmp.newFolder("out");
        String name = export(out);
        File f = new File(out, name);
        waitFor(() -> "Export of thread complete!".equals(ShadowToast.getTextOfLatestToast()));

        // The suggested name is "conversation_with_" plus the contact name. In the file, the sent
        // message (type 2) is labelled "Me" and its trailing space is dropped from "See you ".
        assertEquals("conversation_with_Alice.txt", name);
        assertEquals("Total Messages: 2\n\n"
                + "[" + new Date(1000).toLocaleString() + "] Me: See you\n"
                + "[" + new Date(900).toLocaleString() + "] Alice: Lunch?\n", new String(Files.readAllBytes(f.toPath())));
    }

    @Test
    public void aConversationShowsMessagesOldestFirstAndSavesOrRestoresOne() throws Exception {
        ExploreSMSActivity a = open();
        ListView threads = list(a);
        // Clicking a thread replaces the list with an SMSConversationFragment titled with the
        // contact.
        threads.performItemClick(threads.getAdapter().getView(2, null, threads), 2, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.froot) instanceof SMSConversationFragment);
        ListView lv = list(a);
        // Inside a conversation the order is reversed: date 900 "Lunch?" comes before date 1000
        // "See you ".
        assertEquals(List.of("Lunch?", "See you "), column(lv, R.id.body));
        assertEquals("Alice", a.getActionBar().getTitle());

        lv.performItemClick(null, 0, 0);
        // Option 0 of a message's dialog saves it through the same export dialog; the file has
        // From, Date and body lines with no final newline.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        File out = tmp.newFolder("out");
        String name = export(out);
        assertEquals("sms_message_1_Alice.txt", name);
        assertEquals("From: Alice\nDate: " + new Date(900).toLocaleString() + "\nLunch?",
                new String(Files.readAllBytes(new File(out, name).toPath())));

        // With the app already the default, restoring a single message asks no question.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(a.getPackageName());
        lv.performItemClick(null, 1, 0);
        // Option 1 restores one message and keeps its type, so the sent message is inserted with
        // type "2".
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        List<ShadowContentResolver.InsertStatement> inserted = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(1, inserted.size());
        assertEquals("See you ", inserted.get(0).getContentValues().getAsString("body"));
        assertEquals("2", inserted.get(0).getContentValues().getAsString("type"));
    }

    @Test
    public void aBackupWithoutTheSmsDatabaseSaysSoAndCloses() throws Exception {
        // An empty backup folder has no mmssms.db, so the screen shows a dialog and closes once it
        // is confirmed.
        backup = new Backup(tmp.newFolder("TWRP", "BACKUPS", "serial", "empty"));
        ExploreSMSActivity a = Robolectric.buildActivity(ExploreSMSActivity.class, new Intent().putExtra("bk", backup)).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        clickPositive();
        assertTrue(a.isFinishing());
    }
}
