/*
 * Tests the Call Logs browse screen on a backup whose calllog.db holds four calls, two of them
 * from Alice's number. calls() packs the database into a TWRP data archive, opens the screen and
 * waits for the list adapter; each test then works the toolbar sort and filter popups, the search
 * box or a row's buttons. Rows are read back through the adapter, so the asserts see the list's
 * current sort and filter state.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments.browse;

import static com.obnenor.bkrestore.TestUtil.backAfterNotFound;
import static com.obnenor.bkrestore.TestUtil.browse;
import static com.obnenor.bkrestore.TestUtil.latestWindow;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseCallLogsFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rows by date: Alice at 1000 with 125 s, Alice at 2000, the unnamed 5551230002 at 3000 and
     * Bob at 4000; a row with no name shows its number.
     */
    private ListView calls() throws Exception {
        tar(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/backup/data.ext4.win"), "data/data/com.android.providers.contacts/databases/calllog.db",
                sqlite(new File(tmp.getRoot(), "calllog.db"),
                        "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER, "
                                + "name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, geocoded_location TEXT, "
                                + "is_read INTEGER, formatted_number TEXT)",
                        "INSERT INTO calls VALUES (1, '+15551230001', 1000, 125, 1, 'Alice', 2, NULL, 'US', 'Springfield', 1, NULL), "
                                + "(2, '5551230002', 3000, 45, 2, NULL, 0, NULL, 'US', NULL, 1, NULL), "
                                + "(3, '+15551230001', 2000, 10, 3, 'Alice', 2, NULL, 'US', 'Springfield', 0, NULL), "
                                + "(4, '5551230003', 4000, 0, 5, 'Bob', 2, NULL, 'US', NULL, 1, NULL)"));
        ListView lv = browse(tmp.getRoot(), "backup", "Call Logs").getView().findViewById(R.id.lv);
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    private static List<String> names(ListView lv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text_name)).getText().toString());
        return names;
    }

    /**
     * Opens the sort popup from the toolbar and checks the option in the newest window's radio
     * group, which applies the order at once.
     */
    private static void sort(Toolbar toolbar, int option) {
        toolbar.getMenu().performIdentifierAction(R.id.menu_sort_btn, 0);
        ((RadioGroup) latestWindow().findViewById(R.id.sort_group)).check(option);
    }

    @Test
    public void sortOrdersHideDuplicatesAndNameSearch() throws Exception {
        ListView lv = calls();
        Toolbar toolbar = ((MainActivity) lv.getContext()).findViewById(R.id.toolbar);
        // The default order is ascending date: 1000, 2000, 3000, 4000.
        assertEquals(List.of("Alice", "Alice", "5551230002", "Bob"), names(lv));
        sort(toolbar, R.id.sort1);
        // sort1 reverses this to newest first: 4000 Bob, 3000, 2000 and 1000 Alice.
        assertEquals(List.of("Bob", "5551230002", "Alice", "Alice"), names(lv));
        sort(toolbar, R.id.sort2);
        // sort2 orders by shown name ascending, with digits before letters; sort3 below is the
        // reverse.
        assertEquals(List.of("5551230002", "Alice", "Alice", "Bob"), names(lv));
        sort(toolbar, R.id.sort3);
        assertEquals(List.of("Bob", "Alice", "Alice", "5551230002"), names(lv));

        toolbar.getMenu().performIdentifierAction(R.id.menu_filter_btn, 0);
        latestWindow().findViewById(R.id.cb_hide_dup).performClick();
        // Hiding duplicates keeps one row for Alice's repeated number while the sort3 order stays
        // in effect.
        assertEquals(List.of("Bob", "Alice", "5551230002"), names(lv));

        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("ali", false);
        // The search matches "ali" against names regardless of case, and duplicates stay hidden.
        assertEquals(List.of("Alice"), names(lv));
    }

    @Test
    public void entryDialsCopiesRestoresAndShowsInfo() throws Exception {
        ListView lv = calls();
        MainActivity a = (MainActivity) lv.getContext();
        // Clicking the first row, which is the date 1000 call, expands it to show its number and
        // action buttons.
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("+15551230001", ((TextView) lv.getChildAt(0).findViewById(R.id.text_number)).getText().toString());

        lv.getChildAt(0).findViewById(R.id.btn_call).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+15551230001", dial.getData().getSchemeSpecificPart());

        lv.getChildAt(0).findViewById(R.id.op1).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+15551230001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Restoring an entry needs WRITE_CALL_LOG, granted just before the confirm dialog.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        lv.getChildAt(0).findViewById(R.id.op2).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(a.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(CallLog.Calls.CONTENT_URI, inserts.get(0).getUri());
        ContentValues restored = inserts.get(0).getContentValues();
        assertEquals("+15551230001", restored.getAsString(CallLog.Calls.NUMBER));
        // Date and duration come from row 1 (1000 and 125), the only Alice call with those values.
        assertEquals("1000", restored.getAsString(CallLog.Calls.DATE));
        assertEquals("125", restored.getAsString(CallLog.Calls.DURATION));
        assertEquals("Alice", restored.getAsString("name"));

        lv.getChildAt(0).findViewById(R.id.op4).performClick();
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alice", shadowOf(info).getTitle().toString());
        // 125 seconds is shown as 2 minutes and 5 seconds.
        assertEquals("2m 5s", ((TextView) info.findViewById(R.id.text_call_dur)).getText().toString());
        assertEquals("Springfield", ((TextView) info.findViewById(R.id.text_location)).getText().toString());
        assertEquals("US", ((TextView) info.findViewById(R.id.text_country)).getText().toString());
    }

    @Test
    public void backupWithoutCallLogDataSaysSoAndGoesBack() throws Exception {
        // With no call log database in the backup, the screen shows this message and navigation
        // returns to the nandroid screen.
        assertEquals(R.id.navigationNandroid, backAfterNotFound(tmp.getRoot(), "Call Logs", "Call Log data not found in backup."));
    }
}
