/*
 * Checks the app-restore screen together with its service, and the results screen on its own,
 * starting each with the extras its callers pass. In the first test the activity starts the
 * service, the test builds that service from the queued intent and runs its start command itself,
 * and then a package-added broadcast must show up as the screen's status text. The second test
 * feeds counts, a duration and an error list to the results screen and opens the failed-apps
 * dialog.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.data.StringPair;
import com.obnenor.bkrestore.service.RestoreAppsService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The app restore screen and its service, and the results screen, started with the extras their
 * callers give (the whole flow from the restore page is in RestoreDataFragmentTest).
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreAppsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The application is shared by both tests to save files, build intents and send broadcasts.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void packagesAndroidReportsInstalledShowAsTheRestoreStatus() {
        // An empty map is saved under the file name the activity is given in its "name" extra.
        com.obnenor.bkrestore.ext.ObjectFile.saveFile(app, new java.util.HashMap<Integer, Integer>(), "apps_to_restore.hashmap");
        // The database path lies inside the temporary folder, so each run starts with a database
        // that does not exist yet.
        Intent in = new Intent(app, RestoreAppsActivity.class).putExtra("name", "apps_to_restore.hashmap")
                .putExtra("database", new File(tmp.getRoot(), "apps.db").getPath());
        RestoreAppsActivity restore = Robolectric.buildActivity(RestoreAppsActivity.class, in).setup().get();
        // Robolectric records started services without running them, so the test creates the
        // service from the activity's intent and runs startCommand with start id 1 itself.
        Robolectric.buildService(RestoreAppsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // This is the broadcast Android sends after a package is installed, with the package name
        // in a package: URI; the screen turns it into "Installed com.example.notes", and waitFor
        // polls until the text matches instead of checking just once.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.notes")));
        waitFor(() -> "Installed com.example.notes".equals(((TextView) restore.findViewById(R.id.txt)).getText().toString()));
    }

    @Test
    public void resultsListTheFailedAppsWithTheirErrors() {
        ArrayList<StringPair> errors = new ArrayList<>();
        errors.add(new StringPair("Notes", "405 asec operation failed"));
        // The extras give 2 apps in total, 1 success, 65000 ms of elapsed time, and one failed app
        // with its error.
        Intent in = new Intent(app, AppRestoreResultsActivity.class).putExtra("total", 2).putExtra("success", 1)
                .putExtra("time", 65000L).putExtra("errors", errors);
        AppRestoreResultsActivity done = Robolectric.buildActivity(AppRestoreResultsActivity.class, in).setup().get();
        // textView7 reads "1", which here equals both the success count and total minus success, 2
        // − 1.
        assertEquals("1", ((TextView) done.findViewById(R.id.textView7)).getText().toString());
        // 65000 ms is 65 s, which is 1 minute and 5 seconds, shown as "01:05".
        assertEquals("01:05", ((TextView) done.findViewById(R.id.textView9)).getText().toString());
        done.findViewById(R.id.view_failed).performClick();
        ListView lv = dialog().getListView();
        // Each row in the failed-apps dialog is a two-line item: the app's name in text1 and its
        // error in text2.
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Notes", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("405 asec operation failed", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
