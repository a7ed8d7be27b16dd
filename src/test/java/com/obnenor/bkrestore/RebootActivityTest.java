/*
 * Starts the reboot screen twice, with and without the recovery extra, and checks which device
 * command each screen's button issues. The tools are installed first so those commands can run,
 * and the device log's length is taken before the clicks so that only the two new lines are
 * compared.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static com.obnenor.bkrestore.TestUtil.installTools;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebootActivityTest {

    private static RebootActivity start(Intent extras) {
        // Setting the class on the caller's intent lets its extras reach the activity as its
        // launch intent.
        return Robolectric.buildActivity(RebootActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), RebootActivity.class)).setup().get();
    }

    @Test
    public void rebootsIntoRecoveryWithTheAppsToolOrRestartsAndroid() throws Exception {
        // installTools needs a context, so it is given a bare activity before either reboot screen
        // exists.
        installTools(Robolectric.buildActivity(Activity.class).setup().get());
        RebootActivity recovery = start(new Intent().putExtra("data", "Reboot into recovery to finish.").putExtra("recovery", true));
        assertEquals("Reboot into recovery to finish.", ((TextView) recovery.findViewById(R.id.txt)).getText().toString());
        RebootActivity restart = start(new Intent().putExtra("data", "Restart Android to finish."));
        int before = deviceLog().size();

        // The recovery screen is clicked first, so its command must come first in the log:
        // recovery true gives "reboot recovery", and without the extra the zygote service is
        // restarted instead.
        recovery.findViewById(R.id.button1).performClick();
        restart.findViewById(R.id.button1).performClick();
        assertEquals(List.of("reboot recovery", "setprop ctl.restart zygote"), deviceLog().subList(before, deviceLog().size()));
    }
}
