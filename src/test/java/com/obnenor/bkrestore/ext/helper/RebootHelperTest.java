package com.obnenor.bkrestore.ext.helper;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.device.DeviceShell;

@RunWith(RobolectricTestRunner.class)
public class RebootHelperTest {
    @Test
    public void rebootRecoveryAsksTheDevicesRebootForRecovery() throws Exception {
        assertEquals("/system/bin/reboot", RebootHelper.getReboot());
        RebootHelper.rebootRecovery();
        List<String> log = Files.readAllLines(new File(DeviceShell.deviceRoot(), "device.log").toPath());
        assertEquals("reboot recovery", log.get(log.size() - 1));
    }
}
