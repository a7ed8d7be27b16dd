package com.obnenor.bkrestore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.tabs.TabLayout;
import com.obnenor.bkrestore.async.InstallToolsAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.util.Keys;

import org.junit.rules.TemporaryFolder;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceShell;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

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

    /** A sqlite database at f made by the given statements. */
    public static File sqlite(File f, String... sql) {
        f.getParentFile().mkdirs();
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql) db.execSQL(s);
        db.close();
        return f;
    }

    /** The first length bytes of whole, gzip-compressed with a stream that stops there unfinished. */
    public static byte[] gzipCutShort(byte[] whole, int length) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(gz, true);
        out.write(whole, 0, length);
        out.flush();
        return gz.toByteArray();
    }

    /**
     * A tar archive's bytes: pairs of entry name and content (a File, a String or bytes); a name
     * ending in "/" is a folder. Files get mode 0640, folders 0755.
     */
    public static byte[] tarBytes(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarOutputStream out = new TarOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                String name = (String) entries[i];
                boolean dir = name.endsWith("/");
                Object c = entries[i + 1];
                byte[] data = dir ? new byte[0] : c instanceof byte[] ? (byte[]) c
                        : c instanceof File ? Files.readAllBytes(((File) c).toPath())
                        : c.toString().getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, 1577880000L, dir, dir ? 0755 : 0640)));
                out.write(data);
            }
        }
        return bytes.toByteArray();
    }

    /** Writes tarBytes(entries) to f. */
    public static File tar(File f, Object... entries) throws IOException {
        return write(f, tarBytes(entries));
    }

    /**
     * Starts the app with storage as the backup folder, taps the backup titled title, its Browse
     * tab and there the row titled row; returns the screen shown then.
     */
    public static Fragment browse(File storage, String title, String row) {
        MainActivity a = openBackup(storage, title);
        tapRow(tab(a, 4).findViewById(R.id.lv), R.id.textFileName, row);
        return shown(a);
    }

    public static Fragment shown(MainActivity a) {
        NavHostFragment host = (NavHostFragment) a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The view of the newest window: a popup menu's list or a popup window's content. */
    public static View latestWindow() {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        return WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]);
    }

    /** The first view of this type under v, depth first. */
    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Browses the row of a backup under storage whose data archive lacks what the screen looks for,
     * waits for the dialog with this message, closes it and returns where the navigation is.
     */
    public static int backAfterNotFound(File storage, String row, String message) throws IOException {
        tar(new File(storage, "TWRP/BACKUPS/serial/backup/data.ext4.win"), "data/misc/other", "x");
        Activity a = browse(storage, "backup", row).requireActivity();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        return Navigation.findNavController(a, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    /** Starts the app with storage as the backup folder and taps the backup titled title. */
    public static MainActivity openBackup(File storage, String title) {
        Keys.UpdateNandroidPaths(RuntimeEnvironment.getApplication(), Collections.singleton(storage.getPath()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView lv = a.findViewById(R.id.listView);
        waitFor(() -> lv.getChildCount() > 0);
        tapRow(lv, R.id.backupTitle, title);
        waitFor(() -> a.findViewById(R.id.pager) != null);
        return a;
    }

    /** Selects the backup screen's tab at position and returns its page, once shown. */
    public static View tab(MainActivity a, int position) {
        TabLayout tabs = null;
        ViewGroup bar = a.findViewById(R.id.appBarLayout);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof TabLayout) tabs = (TabLayout) bar.getChildAt(i);
        tabs.getTabAt(position).select();
        Fragment host = a.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        waitFor(() -> host.getChildFragmentManager().findFragmentByTag("f" + position) != null
                && host.getChildFragmentManager().findFragmentByTag("f" + position).getView() != null);
        return host.getChildFragmentManager().findFragmentByTag("f" + position).getView();
    }

    /** Scrolls to and taps the row of a list whose TextView with the given id holds text. */
    public static void tapRow(ListView lv, int textId, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((TextView) lv.getAdapter().getView(i, null, lv).findViewById(textId)).getText().toString().equals(text)) {
                lv.setSelection(i);
                ShadowLooper.idleMainLooper();
                lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, lv.getAdapter().getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /**
     * A TWRP backup folder whose data.ext4.win holds the entries given as name, bytes...; the app's
     * cache folder is made as Main makes it.
     */
    public static Backup twrpBackup(TemporaryFolder tmp, Object... entries) throws IOException {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01");
        tar(new File(dir, "data.ext4.win"), entries);
        new File(Main.cache_dir).mkdirs();
        return new Backup(dir);
    }

    /** A small picture encoded as "png" or "jpg" (a JFIF file). */
    public static byte[] picture(String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, out);
        return out.toByteArray();
    }

    /**
     * Stands in for the device's contacts provider: a query answers, under its projection, the rows
     * that answer gives for its uri and selection arguments.
     */
    public static void deviceContacts(BiFunction<Uri, String[], List<Object[]>> answer) {
        ShadowContentResolver.registerProviderInternal("com.android.contacts", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor c = new MatrixCursor(projection);
                for (Object[] row : answer.apply(uri, args)) c.addRow(row);
                return c;
            }

            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String s, String[] a) { return 0; }
            @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** The app's first-run install of its tools (stubs/assets) into its files folder, through the root shell. */
    public static void installTools(Context activity) {
        AtomicBoolean done = new AtomicBoolean();
        new InstallToolsAsync(activity, new InstallToolsAsync.InstallToolsListener() {
            @Override
            public void onFinishInstall() {
                done.set(true);
            }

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

    /**
     * Starts BackupInfoActivity as a tapped backup in Main's list does ("data" = the backup in
     * folder) and waits for its compressed-backup check: its pages, or its decompress warning.
     */
    public static BackupInfoActivity backupInfo(File folder) {
        return backupInfo(new Intent(RuntimeEnvironment.getApplication(), BackupInfoActivity.class).putExtra("data", new Backup(folder)));
    }

    public static BackupInfoActivity backupInfo(Intent start) {
        BackupInfoActivity a = Robolectric.buildActivity(BackupInfoActivity.class, start).setup().get();
        ViewPager pager = a.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return a;
    }

    /** Turns the pager of an older screen (BackupInfoActivity, Main) to page n and returns that page. */
    public static android.support.v4.app.Fragment page(FragmentActivity a, int n) {
        ((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(n, false);
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + n);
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
