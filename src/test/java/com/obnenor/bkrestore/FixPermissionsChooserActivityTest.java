/*
 * Tests the app chooser that feeds FixPermissionsActivity. Packages are registered with
 * Robolectric's shadow package manager, the list is read back by row titles, and the "select all
 * system" menu item and a row click build the selection. The button then starts
 * FixPermissionsActivity with the chosen items as "data" and finishes the chooser.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.data.FixPermissionItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FixPermissionsChooserActivityTest {

    /**
     * Registers a package with a fixed label and sourceDir; the sourceDir comes back as the item's
     * path, as the final assertion shows.
     */
    private static void install(String pkg, String label, String apk) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        p.applicationInfo.sourceDir = apk;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
    }

    @Test
    public void installedAppsAreListedAndTheSystemOnesChosenGoToTheFix() {
        install("com.android.settings", "Settings", "/system/app/Settings/Settings.apk");
        install("com.example.notes", "notes", "/data/app/com.example.notes-1/base.apk");
        FixPermissionsChooserActivity a = Robolectric.buildActivity(FixPermissionsChooserActivity.class).setup().get();
        ListView list = a.findViewById(R.id.listView1);
        // The list adapter is set only after the packages have been loaded, so the rows are read
        // only once it exists.
        waitFor(() -> list.getAdapter() != null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        // Other packages can be installed in the shadow manager, so only the two rows starting at
        // "notes" are compared; "notes" comes before "Settings" although 'n' sorts after 'S' by
        // plain character code.
        assertEquals(List.of("notes", "Settings"), rows.subList(rows.indexOf("notes"), rows.indexOf("notes") + 2));

        // select_all_sys checks the system app's row, here Settings.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.select_all_sys, 0);
        assertEquals(true, ((CheckBox) list.getAdapter().getView(rows.indexOf("Settings"), null, list).findViewById(R.id.checkBox1)).isChecked());
        // A click on the "notes" row adds that app to the selection as well.
        list.performItemClick(null, rows.indexOf("notes"), 0);
        a.findViewById(R.id.button1).performClick();
        Intent fix = shadowOf(a).getNextStartedActivity();
        assertEquals(FixPermissionsActivity.class.getName(), fix.getComponent().getClassName());
        List<String> chosen = new ArrayList<>();
        for (FixPermissionItem i : (List<FixPermissionItem>) fix.getSerializableExtra("data"))
            chosen.add(i.pkg + " " + i.path);
        // Each chosen item carries its package and sourceDir, in the same order as the rows.
        assertEquals(List.of("com.example.notes /data/app/com.example.notes-1/base.apk", "com.android.settings /system/app/Settings/Settings.apk"), chosen);
        // The chooser finishes itself once it has started the fix screen.
        assertEquals(true, a.isFinishing());
    }
}
