package com.obnenor.bkrestore;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnenor.bkrestore.async.InstallToolsAsync;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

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

    /** The app's first-run install of its tools (stubs/assets) into its files folder, through the root shell. */
    public static void installTools(Context activity) {
        AtomicBoolean done = new AtomicBoolean();
        new InstallToolsAsync(activity, new InstallToolsAsync.InstallToolsListener() {
            @Override
            public void onFinishInstall() {
                done.set(true);
            }

            // Its check reads the device path /data/data/... through java.io, which is not mapped here.
            @Override
            public void onError(String message) {
                done.set(true);
            }
        }).execute();
        waitFor(done::get);
    }

    /**
     * A boot/recovery image laid out as mkbootimg does: the "ANDROID!" header page, the kernel, and
     * the ramdisk (a gzipped newc cpio archive of the given files), each padded to whole pages.
     */
    public static byte[] recoveryImage(int kernelSize, int pageSize, Map<String, String> files) throws IOException {
        ByteArrayOutputStream cpio = new ByteArrayOutputStream();
        Map<String, String> entries = new LinkedHashMap<>(files);
        entries.put("TRAILER!!!", "");
        int ino = 0;
        for (Map.Entry<String, String> e : entries.entrySet()) {
            byte[] name = (e.getKey() + "\0").getBytes(), data = e.getValue().getBytes();
            boolean last = e.getKey().equals("TRAILER!!!");
            cpio.write(String.format("070701%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x%08x", last ? 0 : ++ino,
                    last ? 0 : 0100644, 0, 0, 1, 0, data.length, 0, 0, 0, 0, name.length, 0).getBytes());
            cpio.write(name);
            cpio.write(new byte[(4 - (110 + name.length) % 4) % 4]);
            cpio.write(data);
            cpio.write(new byte[(4 - data.length % 4) % 4]);
        }
        ByteArrayOutputStream ramdisk = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(ramdisk)) {
            cpio.writeTo(gz);
        }
        ByteBuffer header = ByteBuffer.allocate(pageSize).order(ByteOrder.LITTLE_ENDIAN).put("ANDROID!".getBytes())
                .putInt(kernelSize).putInt(0x10008000).putInt(ramdisk.size()).putInt(0x11000000)
                .putInt(0).putInt(0x10f00000).putInt(0x10000100).putInt(pageSize);
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        img.write(header.array());
        img.write(new byte[(kernelSize + pageSize - 1) / pageSize * pageSize]);
        img.write(ramdisk.toByteArray());
        img.write(new byte[(pageSize - ramdisk.size() % pageSize) % pageSize]);
        return img.toByteArray();
    }
}
