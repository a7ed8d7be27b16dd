package com.obnenor.bkrestore.async;

import static com.obnenor.bkrestore.TestUtil.installTools;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallToolsAsyncTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    /** One YAFFS2 page of 2048 bytes and its 64-byte spare holding the page's tags. */
    private void page(byte[] data, int object, int chunk, int bytes) {
        ByteBuffer b = ByteBuffer.allocate(2048 + 64).order(ByteOrder.LITTLE_ENDIAN);
        Arrays.fill(b.array(), (byte) 0xff);
        b.put(data).position(2048);
        b.putInt(0x1000).putInt(object).putInt(chunk).putInt(bytes);
        image.write(b.array(), 0, b.capacity());
    }

    /** An object header: type 1 file, 3 folder; parent 1 is the image root. */
    private void object(int id, int type, int parent, String name, int mode, byte[] content) {
        ByteBuffer h = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(type).putInt(parent).putShort((short) -1).put(Arrays.copyOf(name.getBytes(), 256)).position(268);
        h.putInt(mode).putInt(0).putInt(0).putInt(1600000000).putInt(1600000000).putInt(1600000000).putInt(content.length);
        page(h.array(), id, 0, 0);
        if (content.length > 0) page(content, id, 1, content.length);
    }

    @Test
    public void installedYaffstoolListsAndExtractsAYaffs2Image() throws Exception {
        object(257, 3, 1, "system", 040755, new byte[0]);
        object(258, 1, 257, "build.prop", 0100644, "ro.modversion=CM-10\n".getBytes());
        File img = write(new File(tmp.getRoot(), "system.yaffs2.img"), image.toByteArray());
        installTools(Robolectric.buildActivity(Activity.class).setup().get());

        List<YaffsBackupItem> items = new ArrayList<>();
        RootTools.getShell(true).add(new Command(0, Paths.yaffsTool + " -tf '" + img + "'") {
            @Override
            public void output(int id, String line) {
                items.add(new YaffsBackupItem(line));
            }
        }).waitForFinish();
        assertEquals(2, items.size());
        assertEquals("system/build.prop", items.get(1).path);
        assertEquals("20", items.get(1).rawSize);
        File out = tmp.newFolder("out");
        ExtractFileYaffsAsync.extractFile(out.getPath(), img.getPath(), items.get(1).archivePath, "build.prop");
        assertEquals("ro.modversion=CM-10\n", new String(Files.readAllBytes(new File(out, "build.prop").toPath())));
    }
}
