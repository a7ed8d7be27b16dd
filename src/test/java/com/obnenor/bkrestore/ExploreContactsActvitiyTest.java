/*
 * Tests the contacts browser on a contacts2.db built from raw_contacts, visible_contacts, data and
 * mimetypes tables. The list fragment in R.id.froot shows contacts, and clicking one replaces it
 * with a ViewContactEntryFragment that lists the contact's details under section headers. The
 * helper list() handles both fragments. deviceContacts answers queries against the device's
 * contacts, which is how the screen counts existing contacts that share the shown name. Menu items
 * switch the filter and restore the shown contact through the contacts app.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.deviceContacts;
import static com.obnenor.bkrestore.TestUtil.picture;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.twrpBackup;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.obnenor.bkrestore.fragment.ViewContactEntryFragment;

import org.junit.Before;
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
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExploreContactsActvitiyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is the screen opened by open(), which every test uses.
     */
    private ExploreContactsActvitiy a;

    @Before
    public void open() throws Exception {
        // mimetype_id as the screen reads them: 1 email, 3 nickname, 5 phone, 7 name, 14 website.
        // Ann is raw contact 5 of the visible contact 3.
        byte[] db = Files.readAllBytes(sqlite(new File(tmp.getRoot(), "scratch.db"),
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, sort_key TEXT)",
                "CREATE TABLE mimetypes (_id INTEGER PRIMARY KEY, mimetype TEXT)",
                "INSERT INTO mimetypes VALUES (10, 'vnd.android.cursor.item/photo')",
                "CREATE TABLE visible_contacts (_id INTEGER PRIMARY KEY)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype_id INTEGER,"
                        + " data1 TEXT, data2 INTEGER, data3 TEXT, data4 TEXT, data15 BLOB)",
                "INSERT INTO raw_contacts VALUES (1, 1, 'bob', 'bob'), (2, 2, 'Amy', 'Amy'), (5, 3, 'Ann', 'Ann'), (4, 4, 'Zed', 'Zed')",
                "INSERT INTO visible_contacts VALUES (1), (2), (3)",
                "INSERT INTO data (raw_contact_id, mimetype_id, data1, data2, data3, data15) VALUES"
                        + " (2, 10, NULL, NULL, NULL, X'" + HexFormat.of().formatHex(picture("png")) + "'), (2, 7, 'Amy', NULL, NULL, NULL),"
                        + " (2, 1, 'amy@example.com', 2, NULL, NULL), (2, 5, '5551234567', 2, NULL, NULL),"
                        + " (2, 3, 'Ames', NULL, NULL, NULL), (2, 14, 'http://amy.example.com', 9, 'Shop', NULL),"
                        + " (1, 5, '5550000000', 1, NULL, NULL)").toPath());
        // One data row on the device holds the name Amy.
        deviceContacts((uri, args) -> Arrays.asList(args).contains("Amy") ? List.<Object[]>of(new Object[]{"Amy"}) : List.of());
        Intent in = new Intent().putExtra("bk", twrpBackup(tmp, "data/data/com.android.providers.contacts/databases/contacts2.db", db));
        a = Robolectric.buildActivity(ExploreContactsActvitiy.class, in).setup().get();
        // The fragment, its view and its adapter appear only after background loading, so each is
        // checked before use.
        waitFor(() -> list() != null && list().getAdapter() != null);
    }

    private ListView list() {
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.froot);
        // A contact's detail fragment keeps its list in R.id.listView1, while the contacts list
        // uses android.R.id.list. The method returns null while no fragment view exists yet.
        return f == null || f.getView() == null ? null : (ListView) f.getView().findViewById(
                f instanceof ViewContactEntryFragment ? R.id.listView1 : android.R.id.list);
    }

    private static List<String> names(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.textView1)).getText().toString());
        return out;
    }

    /** Section headers, then each part with its label when one is shown. */
    private static List<String> parts(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            // Section header rows are recognised by their R.id.sectext view and added as their
            // text alone.
            if (v.findViewById(R.id.sectext) != null) {
                out.add(((TextView) v.findViewById(R.id.sectext)).getText().toString());
                continue;
            }
            TextView label = v.findViewById(R.id.textView2);
            out.add(((TextView) v.findViewById(R.id.textView1)).getText()
                    + (label.getVisibility() == View.VISIBLE ? " " + label.getText() : ""));
        }
        return out;
    }

    @Test
    public void listsTheVisibleContactsByNameWithLetterSectionsAndPhotos() {
        ListView lv = list();

        // Zed is left out because contact 4 is not visible. The lowercase "bob" still falls under
        // the section "B".
        assertEquals(List.of("Amy", "Ann", "bob"), names(lv));
        SectionIndexer sections = (SectionIndexer) lv.getAdapter();
        assertEquals(List.of("A", "B"), Arrays.asList(sections.getSections()));
        // Section 1, "B", starts at position 2, which is bob's row after Amy and Ann.
        assertEquals(2, sections.getPositionForSection(1));
        ImageView amy = lv.getAdapter().getView(0, null, lv).findViewById(R.id.imageView1);
        // Amy's photo blob is decoded into a bitmap, while bob, who has none, gets the
        // ic_action_user drawable.
        assertTrue(amy.getDrawable() instanceof BitmapDrawable);
        ImageView bob = lv.getAdapter().getView(2, null, lv).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_action_user, shadowOf(bob.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theFilterSwitchesToAllContacts() {
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.filter, 0);
        // Item 1 of the filter dialog selects all contacts, which brings in Zed from the
        // non-visible contact 4.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("Amy", "Ann", "bob", "Zed"), names(list()));
    }

    @Test
    public void aContactShowsItsPhonesEmailsAndSitesAsActionsAndRestoresThroughTheContactsApp() {
        ListView contacts = list();
        contacts.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        ListView lv = list();
        // The deviceContacts stub returns one row for "Amy", which gives this count message.
        assertEquals("1 contact exists with this name", ((TextView) a.findViewById(R.id.tv14)).getText().toString());
        // The name row (mimetype 7) is not listed. A data2 of 2 shows as MOBILE for a phone and
        // WORK for an email, and the website shows its data3 label "Shop". Positions run 0 Phone,
        // 1 number, 2 Email, 3 address, 4 Nickname, 5 Ames, 6 Website, 7 URL.
        assertEquals(List.of("Phone", "5551234567 MOBILE", "Email", "amy@example.com WORK", "Nickname", "Ames",
                "Website", "http://amy.example.com Shop"), parts(lv));

        lv.performItemClick(null, 1, 0);
        assertEquals("tel:5551234567", shadowOf(a).getNextStartedActivity().getDataString());
        lv.performItemClick(null, 3, 0);
        // The email action is wrapped: the started intent carries the SENDTO mailto intent in
        // EXTRA_INTENT.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getScheme());
        assertEquals("amy@example.com", mail.getData().getSchemeSpecificPart());
        lv.performItemClick(null, 7, 0);
        Intent site = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://amy.example.com", site.getDataString());

        // Restore opens the contacts app with Amy's phone number as a tel: URI.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.restore, 0);
        Intent restore = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", restore.getAction());
        assertEquals("tel:5551234567", restore.getDataString());
    }
}
