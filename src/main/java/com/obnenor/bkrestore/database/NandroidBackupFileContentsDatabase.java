/*
 * Keeps a SQLite file named nandroid.db inside a backup's root folder, with one table per archive
 * and one row per item listed from that archive. The constructor opens the writable database at
 * once, and every method works through that single handle, so close ends all use of the object.
 * Tables come only from createNandroidFileTable, since onCreate makes none, and a version change
 * wipes the whole schema.
 */
package com.obnenor.bkrestore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;

import java.io.File;
import java.io.IOException;

public class NandroidBackupFileContentsDatabase extends SQLiteOpenHelper {
    /**
     * Raising this number makes onUpgrade run on an existing file, which erases every table it
     * holds.
     */
    private static final int VERSION = 3;

    private static final String DB_NAME = "nandroid.db";

    public final static String COLUMN_ID = "_id";

    private SQLiteDatabase db;

    public NandroidBackupFileContentsDatabase(Context c, NandroidBackup backup) throws IOException {
        // The path is the canonical form of root/nandroid.db, so each backup gets its own
        // database; resolving it can throw IOException, which the constructor passes on.
        super(c, new File(backup.getRoot(), DB_NAME).getCanonicalPath(), null, VERSION);
        db = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void close() {
        db.close();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("PRAGMA writable_schema = 1;");
        db.execSQL("delete from sqlite_master where type in ('table', 'index', 'trigger');");
        db.execSQL("PRAGMA writable_schema = 0;");
        onCreate(db);
    }

    public static class BackupItemTable {
        public final static String COLUMN_PATH = "path";
        public final static String COLUMN_ARCHIVE_PATH = "archivePath";
        public final static String COLUMN_PARENT_FILE_PATH = "parentFilePath";
        public final static String COLUMN_REAL_PATH = "realPath";
        public final static String COLUMN_RAW_SIZE = "rawSize";
        public final static String COLUMN_DATE = "date";
        public final static String COLUMN_PERMISSION_AS_NUMBER = "pan";
        public final static String COLUMN_PERMISSION_AS_STRING = "pas";
        public final static String COLUMN_LEVEL = "lvl";
        public final static String COLUMN_OWNER = "gOwner";
        public final static String COLUMN_GROUP = "gGroup";
        public final static String COLUMN_SYM_LINK_PATH = "symLinkPath";
        public final static String COLUMN_IS_DIR = "isdir";
    }

    /**
     * The archive name is concatenated unquoted into the statement, so it must be a valid SQL
     * identifier, and with no IF NOT EXISTS the call throws if the table already exists. Level and
     * isdir are the only INTEGER columns; isdir holds 1 or 0.
     */
    public void createNandroidFileTable(String archive_name){
        //create the table
        db.execSQL("CREATE TABLE " + archive_name
                + " ( "
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"

                + BackupItemTable.COLUMN_ARCHIVE_PATH + " TEXT, "
                + BackupItemTable.COLUMN_RAW_SIZE + " TEXT, "
                + BackupItemTable.COLUMN_DATE + " TEXT, "
                + BackupItemTable.COLUMN_PERMISSION_AS_NUMBER + " TEXT, "
                + BackupItemTable.COLUMN_PERMISSION_AS_STRING + " TEXT, "
                + BackupItemTable.COLUMN_LEVEL + " INTEGER, "
                + BackupItemTable.COLUMN_OWNER + " TEXT, "
                + BackupItemTable.COLUMN_GROUP + " TEXT, "
                + BackupItemTable.COLUMN_SYM_LINK_PATH + " TEXT, "
                + BackupItemTable.COLUMN_IS_DIR + " INTEGER "
                + " )");
    }
    
    public void deleteTable(String markId){
        db.execSQL("DROP TABLE IF EXISTS " + markId);
    }
    
    /**
     * Writes one row per item, with isDir stored as 1 or 0 and _id assigned by SQLite.
     * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing.
     */
    public void insertBackupItem(String table_name, BackupItem data){
            ContentValues values = new ContentValues();
            values.put(BackupItemTable.COLUMN_ARCHIVE_PATH, data.archivePath);
            values.put(BackupItemTable.COLUMN_RAW_SIZE, data.rawSize);
            values.put(BackupItemTable.COLUMN_DATE, data.date);
            values.put(BackupItemTable.COLUMN_PERMISSION_AS_NUMBER, data.permissionsAsNumber);
            values.put(BackupItemTable.COLUMN_PERMISSION_AS_STRING, data.permissionsAsString);
            values.put(BackupItemTable.COLUMN_LEVEL, data.lvl);
            values.put(BackupItemTable.COLUMN_OWNER, data.owner);
            values.put(BackupItemTable.COLUMN_GROUP, data.group);
            values.put(BackupItemTable.COLUMN_SYM_LINK_PATH, data.symlinkPath);
            values.put(BackupItemTable.COLUMN_IS_DIR, data.isDir?1:0);
            db.insert(table_name, null, values);
    }
    
    /**
     * Matches rows at exactly the given depth whose archive path starts with the given prefix; for
     * level 2 and prefix system/app/, a row system/app/Foo stored at level 2 matches. In SQLite,
     * LIKE ignores ASCII case, and % or _ inside the prefix act as wildcards. The caller owns the
     * returned cursor and must close it.
     */
    public Cursor queryBackupItemsForBrowse(String table_name, int level, String path_parent_current){
        String selection = BackupItemTable.COLUMN_LEVEL + " = ?" + " AND " + BackupItemTable.COLUMN_ARCHIVE_PATH + " LIKE ?";
        String[] selectionArgs = { level + "", path_parent_current + "%" };
        
        return db.query(table_name, null,
                selection,
                selectionArgs, null, null, null, null);
    }
    
    public boolean tableExists(String marId){
        //check if table exists
        String[] params = new String[2];
        params[0] = "table";
        params[1] = marId;
        // Counts sqlite_master entries of type table with that name, binding both as parameters; a
        // missing result row also means false.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", params);
        
        if (!c.moveToFirst()) {
            c.close();
            return false;
        }
        
        int count = c.getInt(0);
        c.close();
        
        return count > 0;
    }
}
