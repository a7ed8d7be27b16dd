/*
 * Writes different texts to last_log under DeviceShell.deviceRoot(), runs RecoveryVersionAsync,
 * and joins its callback text and flag with the installed type and name Recovery then reports, so
 * each case is one string. The cases fix an order of precedence: the first recognised line wins,
 * so a TWRP start line beats a later ClockworkMod line. A missing file is reported differently
 * from a file with no known line.
 */
package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.obnenor.bkrestore.recovery.Recovery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.device.DeviceShell;

/** Which recovery the device's /cache/recovery/last_log tells of, and what is kept of it. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryVersionAsyncTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private final File lastLog = new File(DeviceShell.deviceRoot(), "cache/recovery/last_log");

    /** The text shown, whether last_log was there, and the recovery type and name kept. */
    private String detect(String log) throws Exception {
        // Deleting first keeps a previous case's log from leaking in; with null no file is written
        // at all.
        lastLog.delete();
        if (log != null) write(lastLog, log.getBytes());
        List<String> result = new ArrayList<>();
        new RecoveryVersionAsync(c, (text, exists) -> result.add(text + " | " + exists)).execute();
        // The first callback ends the wait, and only its text and flag are used.
        waitFor(() -> !result.isEmpty());
        // Type and name are read after the task, so they show what the task stored.
        return result.get(0) + " | " + Recovery.getInstalledRecoveryType(c) + " | " + Recovery.getStringRepresentatoinOfRecovery(c);
    }

    @Test
    public void recoveryIsToldByTheFirstLineThatNamesIt() throws Exception {
        assertEquals("检测到 Recovery: TWRP 3.1.0-0 | true | TRWP | TWRP 3.1.0-0",
                detect("__bionic_open_tzdata: couldn't find any tzdata\nStarting TWRP 3.1.0-0 on Sat Jan  1\n"
                        + "I:Internal path defined: '/data/media/0'\nI:External path defined: '/external_sd'\n"
                        + "ClockworkMod Recovery v6.0.4.7\n"));
        // The same TWRP log also gives the internal and external media paths from its "path
        // defined" lines.
        assertEquals("/data/media/0", Recovery.getInternalTWRPMediaPath(c));
        assertEquals("/external_sd", Recovery.getExternalTWRPMediaPath(c));
        // A bare "TWRP" in a package line is enough, and the name kept is just TWRP.
        assertEquals("检测到 Recovery: TWRP | true | TRWP | TWRP", detect("I:Loading package: TWRP (openrecoveryscript)\n"));
        assertEquals("检测到 Recovery: ClockworkMod Recovery v6.0.4.7 | true | CWM | ClockworkMod Recovery v6.0.4.7",
                detect("ClockworkMod Recovery v6.0.4.7\n"));
        // The thor kernel line alone gives the name Thor Touch Recovery with type CWM.
        assertEquals("检测到 Recovery: Thor Touch Recovery | true | CWM | Thor Touch Recovery",
                detect("Kernel: 3.0.8-thor-v2.1 #1\n"));
        assertEquals("检测到 Recovery: CWM Based Recovery | true | CWM | CWM Based Recovery",
                detect("I:Checking for extendedcommand...\n"));
    }

    @Test
    public void noLastLogOrNoKnownLineLeavesTheRecoveryUnknown() throws Exception {
        // With no file the flag is false and the text differs from the unknown-line case below,
        // where the flag is true.
        assertEquals("检测到 Recovery: 未知\n点击修复！ | false | UNKNOWN | Unknown", detect(null));
        assertEquals("检测到 Recovery: 未知 / 通用 Recovery | true | UNKNOWN | Unknown", detect("Starting recovery\n"));
    }
}
