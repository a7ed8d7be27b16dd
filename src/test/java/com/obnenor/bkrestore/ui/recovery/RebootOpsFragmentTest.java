/*
 * Opens the reboot screen from the navigation drawer of a freshly set-up MainActivity and taps
 * every option in adapter order. It then checks that each tap sends its reboot command, as
 * recorded in TestUtil's device log.
 */
package com.obnenor.bkrestore.ui.recovery;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebootOpsFragmentTest {
    @Test
    public void eachOptionSendsItsRebootCommandToTheDevice() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reboot, 0);
        // The menu action only queues the fragment change, so the looper must run before
        // options_view can be found.
        ShadowLooper.idleMainLooper();
        ListView options = a.findViewById(R.id.options_view);

        // The device log is shared and may already hold entries from setup, so only the lines
        // after this mark are compared.
        int before = deviceLog().size();
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            options.performItemClick(null, i, 0);

        List<String> log = deviceLog();
        // There is one command per option, in list order, so the adapter must hold exactly these
        // five rows.
        assertEquals(List.of("reboot recovery", "reboot fastboot", "reboot bootloader", "reboot", "reboot -p"),
                log.subList(before, log.size()));
    }
}
