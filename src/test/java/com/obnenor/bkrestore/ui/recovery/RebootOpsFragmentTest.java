/*
 * Tests the reboot menu opened from the drawer: each row sends its reboot command to the device,
 * and a slow root shell does not block the tap. Both tests get the list through options(). They
 * compare only the deviceLog entries added after a baseline size, since the log may already hold
 * entries.
 */
package com.obnenor.bkrestore.ui.recovery;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RebootOpsFragmentTest {
    @Test
    public void eachOptionSendsItsRebootCommandToTheDevice() throws Exception {
        ListView options = options();

        int before = deviceLog().size();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            options.performItemClick(null, i, 0);
            // n is a fresh local on each pass so the lambda can capture it; each click is expected
            // to add one log entry.
            int n = before + i + 1;
            waitFor(() -> logSize() >= n);
        }

        List<String> log = deviceLog();
        // The expected commands follow the adapter's row order, positions 0 to 4.
        assertEquals(List.of("reboot recovery", "reboot fastboot", "reboot bootloader", "reboot", "reboot -p"),
                log.subList(before, log.size()));
    }

    @Test
    public void aSlowRootShellDoesNotHoldUpTheTap() throws Exception {
        ListView options = options();
        File bin = Files.createTempDirectory("stubs").resolve("bin").toFile();
        bin.mkdirs();
        File su = new File(bin, "su");
        // The stub su sleeps 3 seconds, then runs the project's own stub su with the same
        // arguments, so the command still reaches the log.
        Files.write(su.toPath(), ("#!/bin/sh\nsleep 3\nexec " + System.getProperty("user.dir") + "/stubs/bin/su \"$@\"\n").getBytes());
        su.setExecutable(true);
        String old = System.getProperty("bkrestore.stubs");
        // The property is set to the directory that holds bin, and the old value is kept so the
        // finally block can restore it.
        System.setProperty("bkrestore.stubs", bin.getParent());
        try {
            int before = deviceLog().size();
            long start = System.currentTimeMillis();
            options.performItemClick(null, 0, 0);
            // su sleeps 3 seconds, so a click returning within 1000 ms shows the command does not
            // run on the calling thread.
            assertTrue(System.currentTimeMillis() - start < 1000);
            waitFor(() -> logSize() > before);
            assertEquals("reboot recovery", deviceLog().get(before));
        } finally {
            if (old == null) System.clearProperty("bkrestore.stubs");
            else System.setProperty("bkrestore.stubs", old);
        }
    }

    /** The reboot menu's rows, opened from the drawer. */
    private static ListView options() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_reboot, 0);
        // Idling the main looper lets the navigation to the reboot screen finish before
        // options_view is looked up.
        ShadowLooper.idleMainLooper();
        return a.findViewById(R.id.options_view);
    }

    private static int logSize() {
        // deviceLog throws the checked IOException, which the waitFor lambda cannot throw, so it
        // is rethrown unchecked.
        try {
            return deviceLog().size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
