package com.obnenor.bkrestore.service;

import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunServiceTest {

    @Test
    public void toolsLandInTheAppsFilesFolderThroughTheRootShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> what = new ArrayList<>();
        int[] result = {-1};
        Messenger msg = new Messenger(new Handler(Looper.getMainLooper(), m -> {
            what.add(m.what);
            if (m.what == FirstRunService.FINISHED) result[0] = m.arg1;
            return true;
        }));
        Robolectric.buildService(FirstRunService.class, new Intent(app, FirstRunService.class).putExtra("msg", msg))
                .create().startCommand(0, 1);
        waitFor(() -> result[0] != -1);

        assertEquals(List.of(FirstRunService.UPDATE, FirstRunService.FINISHED), what);
        assertEquals(FirstRunService.RESULT_OK, result[0]);
        for (String tool : new String[]{"yaffstool", "reboot", "fix_permissions", "flash_image", "busybox", "ungzip"}) {
            File f = new File(app.getFilesDir(), tool);
            assertTrue(tool, f.canExecute());
            try (InputStream in = app.getAssets().open(tool)) {
                assertArrayEquals(tool, in.readAllBytes(), Files.readAllBytes(f.toPath()));
            }
        }
    }
}
