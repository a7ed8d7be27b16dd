/*
 * Tests the call log browser on backups made by twrpBackup from SQLite databases built for each
 * test. Each row is read back as name, number and duration text, and the helper choose() opens a
 * row's option dialog and picks one entry. Option 0 dials the number, option 1 shows or creates a
 * contact, and option 2 restores the call after a confirmation. The last test puts a contacts
 * database and a Samsung logs database in one backup.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.twrpBackup;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreCallLogsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a database with one table, "calls" or "logs", with the same columns, and returns its
     * bytes. They are read at once, so reusing the scratch path for a later call cannot change
     * bytes already returned.
     */
    private byte[] calls(String table, String rows) throws Exception {
        return Files.readAllBytes(sqlite(new File(tmp.getRoot(), "scratch.db"),
                "CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER)",
                "INSERT INTO " + table + " (number, name, date, duration, type, new) VALUES " + rows).toPath());
    }

    private ExploreCallLogs open(Object... entries) throws Exception {
        // twrpBackup takes alternating path and content pairs and builds a backup that is passed
        // to the screen as "bk".
        Intent in = new Intent().putExtra("bk", twrpBackup(tmp, entries));
        ExploreCallLogs a = Robolectric.buildActivity(ExploreCallLogs.class, in).setup().get();
        // The entries load in the background, so the test polls until the adapter is set.
        waitFor(() -> list(a).getAdapter() != null);
        return a;
    }

    private static ListView list(ExploreCallLogs a) {
        return a.findViewById(R.id.listView1);
    }

    private static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            android.view.View v = lv.getAdapter().getView(i, null, lv);
            // Each row becomes "name|number|duration", with empty text where a view shows nothing.
            out.add(((TextView) v.findViewById(R.id.name)).getText() + "|" + ((TextView) v.findViewById(R.id.number)).getText()
                    + "|" + ((TextView) v.findViewById(R.id.duration)).getText());
        }
        return out;
    }

    /**
     * Clicking a row opens an option dialog, and the option index picks its entry, which the
     * looper then runs.
     */
    private static void choose(ListView lv, int row, int option) {
        lv.performItemClick(null, row, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, 0);
        ShadowLooper.idleMainLooper();
    }

    private ExploreCallLogs openContactsDatabase() throws Exception {
        // There are three calls, dated 2000, 3000 and 1000, with durations 3725, 0 and 61 seconds
        // and types 1, 3 and 5.
        return open("data/data/com.android.providers.contacts/databases/contacts2.db", calls("calls",
                "('5551234567', 'Alice', 2000, 3725, 1, 0), ('15559876543', NULL, 3000, 0, 3, 1), ('123', NULL, 1000, 61, 5, 0)"));
    }

    @Test
    public void listsTheCallsOfTheContactsDatabaseNewestFirst() throws Exception {
        ListView lv = list(openContactsDatabase());

        // Rows are ordered by date descending: 3000, 2000, 1000. 3725 s is 1:02:05, because 3600 +
        // 2·60 + 5 = 3725, and 61 s is 0:01:01. A duration of 0 shows nothing, and 15559876543
        // shows as (555) 987-6543. With no name, the number fills the name column and the number
        // column is left empty.
        assertEquals(List.of("(555) 987-6543||", "Alice|(555) 123-4567|Duration: 1:02:05", "123||Duration: 0:01:01"), rows(lv));
    }

    @Test
    public void anEntryDialsOrCreatesAContact() throws Exception {
        ExploreCallLogs a = openContactsDatabase();

        // Row 1 is Alice's call, and option 0 dials her number as a tel: URI.
        choose(list(a), 1, 0);
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5551234567", dial.getDataString());

        // Option 1 also passes the stored name as the "name" extra.
        choose(list(a), 1, 1);
        Intent contact = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", contact.getAction());
        assertEquals("tel:5551234567", contact.getDataString());
        assertEquals("Alice", contact.getStringExtra("name"));
    }

    @Test
    public void restoringAnEntryInsertsItIntoTheCallLogAsAKnownType() throws Exception {
        ExploreCallLogs a = openContactsDatabase();

        // Row 2 is the call to "123", whose type is 5; option 2 asks for a confirmation before
        // restoring.
        choose(list(a), 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ContentValues v = shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(CallLog.Calls.CONTENT_URI, shadowOf(a.getContentResolver()).getInsertStatements().get(0).getUri());
        assertEquals("123", v.getAsString(CallLog.Calls.NUMBER));
        assertEquals(Long.valueOf(61), v.getAsLong(CallLog.Calls.DURATION));
        // The stored type 5 is written as INCOMING_TYPE, so the restored call has a type the call
        // log knows.
        assertEquals(Integer.valueOf(CallLog.Calls.INCOMING_TYPE), v.getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void aSamsungLogsDatabaseIsPreferredToTheContactsDatabase() throws Exception {
        // Both databases are present; only the Samsung one is read, and its single call is listed.
        ExploreCallLogs a = open(
                "data/data/com.android.providers.contacts/databases/contacts2.db", calls("calls", "('111', 'Contacts', 1, 0, 1, 0)"),
                "data/data/com.sec.android.provider.logsprovider/databases/logs.db", calls("logs", "('222', 'Samsung', 1, 0, 1, 0)"));

        assertEquals(List.of("Samsung|222|Duration: 0:00:00"), rows(list(a)));
    }
}
