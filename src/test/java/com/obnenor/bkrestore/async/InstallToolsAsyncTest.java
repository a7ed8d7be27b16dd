package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.nandroid_virtual_files.YaffsBackupItem;
import com.obnenor.bkrestore.ext.Paths;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallToolsAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void installedYaffstoolListsAndExtractsAYaffs2Image() throws Exception {
        File img = write(new File(tmp.getRoot(), "system.yaffs2.img"), new TestUtil.Yaffs2Image()
                .object(257, 3, 1, "system", 040755, new byte[0])
                .object(258, 1, 257, "build.prop", 0100644, "ro.modversion=CM-10\n".getBytes()).bytes());
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        TestUtil.installTools(a);

        List<YaffsBackupItem> items = new ArrayList<>();
        RootTools.getShell(true).add(new Command(0, Paths.yaffsTool + " -tf '" + img + "'") {
            @Override
            public void output(int id, String line) {
                items.add(new YaffsBackupItem(line));
            }
        }).waitForFinish();
        // the listers skip the "/." line naming the image root
        assertEquals(3, items.size());
        assertEquals("/.", items.get(0).path);
        assertEquals("/system/build.prop", items.get(2).path);
        assertEquals("20", items.get(2).rawSize);
        File out = tmp.newFolder("out");
        ExtractFileYaffsAsync.extractFile(out.getPath(), img.getPath(), items.get(2).archivePath, "build.prop");
        assertEquals("ro.modversion=CM-10\n", new String(Files.readAllBytes(new File(out, "build.prop").toPath())));
    }
}
