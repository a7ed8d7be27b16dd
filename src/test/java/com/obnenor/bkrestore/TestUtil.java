package com.obnenor.bkrestore;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.async.InstallToolsAsync;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceShell;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared test helpers: waiting for background work, writing files, reading a screen's texts. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static File write(File f, byte[] data) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** The calls the device stand-in has recorded so far ($DEVICE_ROOT/device.log), one a line, trimmed. */
    public static List<String> deviceLog() throws IOException {
        File log = new File(DeviceShell.deviceRoot(), "device.log");
        List<String> lines = new ArrayList<>();
        if (log.exists())
            for (String l : Files.readAllLines(log.toPath())) lines.add(l.trim());
        return lines;
    }

    /** The texts of the shown TextViews under v, in layout order. */
    public static void texts(View v, List<String> out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), out);
    }

    /** A tar of folders (names ending in "/") and text files: name, text, name, text... */
    public static byte[] tar(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TarOutputStream out = new TarOutputStream(bytes);
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            byte[] data = namesAndTexts[i + 1].getBytes();
            boolean dir = namesAndTexts[i].endsWith("/");
            out.putNextEntry(new TarEntry(TarHeader.createHeader(namesAndTexts[i], data.length, 1600000000, dir, dir ? 0755 : 0644)));
            out.write(data);
        }
        out.close();
        return bytes.toByteArray();
    }

    /** Installs the app's tools into its files folder as its first run does, and waits for the end. */
    public static void installTools(Activity a) {
        final boolean[] done = {false};
        new InstallToolsAsync(a, new InstallToolsAsync.InstallToolsListener() {
            @Override
            public void onFinishInstall() {
                done[0] = true;
            }

            // Its check reads the device path /data/data/... through java.io, which is not mapped here.
            @Override
            public void onError(String message) {
                done[0] = true;
            }
        }).execute();
        waitFor(() -> done[0]);
    }

    /** A Sherlock screen holding one page, as BackupInfoActivity's pager holds its pages. */
    public static class PageHost extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
        }

        public static PageHost show(Fragment page) {
            PageHost host = Robolectric.buildActivity(PageHost.class).setup().get();
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
            ShadowLooper.idleMainLooper();
            return host;
        }
    }

    /** A YAFFS2 image of 2048-byte pages with 64-byte spares holding each page's tags. */
    public static class Yaffs2Image {
        private final ByteArrayOutputStream image = new ByteArrayOutputStream();

        private void page(byte[] data, int object, int chunk, int bytes) {
            ByteBuffer b = ByteBuffer.allocate(2048 + 64).order(ByteOrder.LITTLE_ENDIAN);
            Arrays.fill(b.array(), (byte) 0xff);
            b.put(data).position(2048);
            b.putInt(0x1000).putInt(object).putInt(chunk).putInt(bytes);
            image.write(b.array(), 0, b.capacity());
        }

        /** An object header: type 1 file, 3 folder; parent 1 is the image root. */
        public Yaffs2Image object(int id, int type, int parent, String name, int mode, byte[] content) {
            ByteBuffer h = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(type).putInt(parent).putShort((short) -1).put(Arrays.copyOf(name.getBytes(), 256)).position(268);
            h.putInt(mode).putInt(0).putInt(0).putInt(1600000000).putInt(1600000000).putInt(1600000000).putInt(content.length);
            page(h.array(), id, 0, 0);
            if (content.length > 0) page(content, id, 1, content.length);
            return this;
        }

        public byte[] bytes() {
            return image.toByteArray();
        }
    }
}
