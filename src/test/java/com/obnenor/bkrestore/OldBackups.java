package com.obnenor.bkrestore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obnenor.bkrestore.data.Backup;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarHeader;
import org.kamranzafar.jtar.TarOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Backups for the older restore screens' tests, built in the test: archives, databases, APKs. */
public final class OldBackups {
    private OldBackups() {
    }

    /** A TWRP backup under root whose data.ext4.win holds the given entries (see tar). */
    public static Backup twrp(File root, Object... dataEntries) throws IOException {
        File dir = new File(root, "TWRP/BACKUPS/serial/b");
        tar(new File(dir, "data.ext4.win"), dataEntries);
        return new Backup(dir);
    }

    /** A tar archive of pairs: entry name, content (String or bytes); a name ending in "/" is a folder. */
    public static File tar(File f, Object... entries) throws IOException {
        f.getParentFile().mkdirs();
        try (TarOutputStream out = new TarOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                String name = (String) entries[i];
                boolean dir = name.endsWith("/");
                byte[] data = dir ? new byte[0] : entries[i + 1] instanceof byte[] ? (byte[]) entries[i + 1]
                        : entries[i + 1].toString().getBytes(StandardCharsets.UTF_8);
                out.putNextEntry(new TarEntry(TarHeader.createHeader(name, data.length, 1577880000L, dir, dir ? 0755 : 0640)));
                out.write(data);
            }
        }
        return f;
    }

    /** The bytes of a SQLite database made by the given statements. */
    public static byte[] db(String... sql) throws IOException {
        File f = File.createTempFile("backup", ".db");
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        for (String s : sql) db.execSQL(s);
        db.close();
        byte[] b = Files.readAllBytes(f.toPath());
        f.delete();
        return b;
    }

    /** A minimal APK of the package, made with aapt as the build makes the app's resources. */
    public static byte[] apk(String pkg, int version) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\">"
                + "<application android:label=\"" + pkg + "\" /></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("aapt failed");
        return Files.readAllBytes(apk.toPath());
    }

    /**
     * A device provider (SMS, MMS, call log, dictionary, browser) over SQLite: one table per path
     * without ids (content://mms/7/part and content://mms/8/part share one), rows inserted,
     * queried and deleted through the resolver, so a restore can read back what the device holds.
     * Deletes on sub-paths (such as content://sms/conversations/-1) change nothing.
     */
    public static class Provider extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            return true;
        }

        private String table(Uri uri) {
            String t = "t" + uri.getPath().replaceAll("/[0-9]+", "").replace('/', '_').replace('-', '_');
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY)");
            return t;
        }

        private void columns(String table, Iterable<String> names) {
            for (String n : names)
                try {
                    db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + n + " NUMERIC");
                } catch (android.database.sqlite.SQLiteException alreadyThere) {
                }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String t = table(uri);
            if (projection != null) columns(t, java.util.Arrays.asList(projection));
            return db.query(t, projection, selection, args, null, null, sort == null ? "_id" : sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String t = table(uri);
            columns(t, values.keySet());
            return Uri.withAppendedPath(uri, "" + db.insert(t, null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return uri.getPathSegments().size() > 1 ? 0 : db.delete(table(uri), where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
