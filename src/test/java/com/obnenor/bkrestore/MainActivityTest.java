/*
 * Checks that MainActivity shows its "Change Log" dialog on the first start and not again on a
 * second start in the same test, by counting the AlertDialogs with that title among all dialogs
 * shown so far.
 */
package com.obnenor.bkrestore;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static long changeLogs() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "Change Log".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
        return n;
    }

    @Test
    public void changeLogShowsOnceAfterAnUpdate() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, changeLogs());
        Robolectric.buildActivity(MainActivity.class).setup();
        // Shown dialogs add up across both starts, so a count still at 1 means the second start
        // showed none.
        assertEquals(1, changeLogs());
    }
}
