/*
 * Builds fixtures for the tests of the older restore screens. twrp() writes a tar of the given
 * entries as data.ext4.win inside a fixed TWRP folder layout and wraps the folder as a Backup.
 * apk() writes a small manifest and runs aapt on it to get the APK bytes. Provider is a
 * ContentProvider over an in-memory SQLite database that creates its tables and columns on first
 * use, so a restore's inserts can be queried back.
 */
package com.obnenor.bkrestore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.obnenor.bkrestore.data.Backup;


import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Backups for the older restore screens' tests, built in the test: archives and APKs. */
public final class OldBackups {
    /**
     * Only static helpers; no instances.
     */
    private OldBackups() {
    }

    /** A TWRP backup under root whose data.ext4.win holds the given entries (see TestUtil.tarBytes). */
    public static Backup twrp(File root, Object... dataEntries) throws IOException {
        // The folder is always the same under root, so the backup is named "b" under a fixed
        // serial folder.
        File dir = new File(root, "TWRP/BACKUPS/serial/b");
        TestUtil.tar(new File(dir, "data.ext4.win"), dataEntries);
        return new Backup(dir);
    }

    /** A minimal APK of the package, made with aapt as the build makes the app's resources. */
    public static byte[] apk(String pkg, int version) throws Exception {
        // A fresh temporary folder per call keeps the manifest and APK of separate calls apart;
        // nothing deletes it.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        // versionName is the code with ".0" added, e.g. 3 gives "3.0"; the label is the package
        // name.
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + pkg + "\" android:versionCode=\"" + version + "\" android:versionName=\"" + version + ".0\">"
                + "<application android:label=\"" + pkg + "\" /></manifest>").getBytes(StandardCharsets.UTF_8));
        File apk = new File(dir, "app.apk");
        // aapt must be on the PATH, and the framework resources are read from a fixed path;
        // inheritIO passes aapt's output to the test log.
        Process p = new ProcessBuilder("aapt", "package", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        // A nonzero exit from aapt becomes an IOException instead of a missing or partial APK.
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
        /**
         * create(null) gives an in-memory database, so each Provider instance starts empty and
         * keeps its rows only while it exists.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            return true;
        }

        private String table(Uri uri) {
            String t = "t" + uri.getPath().replaceAll("/[0-9]+", "").replace('/', '_').replace('-', '_');
            // Every table starts with only _id; other columns are added on use.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + t + " (_id INTEGER PRIMARY KEY)");
            return t;
        }

        /**
         * Columns are added one at a time as NUMERIC; adding a column that already exists throws,
         * which is ignored.
         */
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
            // Adding the projected columns first lets a query name columns never inserted and get
            // nulls back rather than an error.
            if (projection != null) columns(t, java.util.Arrays.asList(projection));
            // Without a sort order rows come back by _id, the insertion order.
            return db.query(t, projection, selection, args, null, null, sort == null ? "_id" : sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String t = table(uri);
            columns(t, values.keySet());
            // The new row id is appended to the given URI; a failed insert returns -1, giving
            // ".../-1".
            return Uri.withAppendedPath(uri, "" + db.insert(t, null, values));
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return uri.getPathSegments().size() > 1 ? 0 : db.delete(table(uri), where, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            // Updates are accepted but change nothing and report 0 rows.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is given for any URI.
            return null;
        }
    }
}
