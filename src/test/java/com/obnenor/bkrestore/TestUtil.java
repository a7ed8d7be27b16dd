package com.obnenor.bkrestore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnenor.bkrestore.data.Backup;

import org.junit.rules.TemporaryFolder;
import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import stubs.device.DeviceShell;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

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

    /** Writes a tar archive of the entries given as name, bytes, name, bytes... */
    public static File tar(File archive, Object... namesAndData) throws IOException {
        archive.getParentFile().mkdirs();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(archive))) {
            for (int i = 0; i < namesAndData.length; i += 2) {
                byte[] data = (byte[]) namesAndData[i + 1];
                out.putNextEntry(new TarEntry(TarHeader.createHeader((String) namesAndData[i], data.length, 0, false, 0644)));
                out.write(data);
            }
        }
        return archive;
    }

    /** The bytes of a SQLite database made by running the statements in a scratch file. */
    public static byte[] sqlite(File scratch, String... statements) throws IOException {
        scratch.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(scratch, null);
        for (String sql : statements) db.execSQL(sql);
        db.close();
        return Files.readAllBytes(scratch.toPath());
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
}
