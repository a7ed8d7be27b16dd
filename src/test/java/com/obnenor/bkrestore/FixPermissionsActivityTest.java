/*
 * Checks that FixPermissionsActivity runs fix_permissions through the root shell once per chosen
 * app, in list order, and then shows its finished state. installTools puts the tool in place
 * first, through a throwaway activity. The device log size taken before the screen starts marks
 * where this test's own commands begin, so earlier shell commands are not compared.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static com.obnenor.bkrestore.TestUtil.installTools;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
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
public class FixPermissionsActivityTest {

    /**
     * Builds an already-selected item whose name and pkg are both the package; path is the APK
     * path that becomes the fix_permissions argument.
     */
    private static FixPermissionItem app(String pkg, String apk) {
        FixPermissionItem i = new FixPermissionItem();
        i.name = pkg;
        i.pkg = pkg;
        i.path = apk;
        i.selected = true;
        return i;
    }

    @Test
    public void eachChosenAppGetsFixPermissionsThroughTheRootShellInTurn() throws Exception {
        installTools(Robolectric.buildActivity(Activity.class).setup().get());
        ArrayList<FixPermissionItem> apps = new ArrayList<>(List.of(app("com.example.notes", "/data/app/com.example.notes-1/base.apk"),
                app("com.android.settings", "/system/app/Settings/Settings.apk")));
        // Commands logged by installTools come before this index, so only the screen's own
        // commands are compared below.
        int before = deviceLog().size();
        FixPermissionsActivity a = Robolectric.buildActivity(FixPermissionsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FixPermissionsActivity.class).putExtra("data", apps)).setup().get();
        // The fixes run in the background; the "done" view turning visible is the sign that every
        // item has been handled.
        waitFor(() -> a.findViewById(R.id.done).getVisibility() == View.VISIBLE);

        // One "fix_permissions -f <path>" per item, in the order of the list passed in the "data"
        // extra.
        assertEquals(List.of("fix_permissions -f /data/app/com.example.notes-1/base.apk", "fix_permissions -f /system/app/Settings/Settings.apk"),
                deviceLog().subList(before, deviceLog().size()));
        assertEquals(a.getString(R.string.str_fx_permi_done), ((TextView) a.findViewById(R.id.finish_message)).getText().toString());
        ListView list = a.findViewById(R.id.listView1);
        View row = list.getAdapter().getView(1, null, list);
        // After the run the second row shows its p2 view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.p2).getVisibility());
    }
}
