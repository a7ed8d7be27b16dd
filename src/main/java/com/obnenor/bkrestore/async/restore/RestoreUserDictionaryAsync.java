/*
 * Restores the keyboard's user word dictionary from a backup set. It scans the backup's data or
 * sd-ext archives for entries under the user dictionary provider's databases directory, removes
 * repeated paths, extracts the user_dict database into Main.cache_dir, and reads word and
 * frequency from its words table. Each word is added through UserDictionary.Words.addWord with the
 * current locale. With overwrite, every existing entry is deleted first; otherwise only words not
 * already in the dictionary are added. Progress commands go through publishProgress to
 * onProgressUpdate, and a plain success or failure dialog ends the task.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.UserDictionary;
import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.data.TarBackupItem;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreUserDictionaryAsync extends AsyncTask<Void, String, Boolean> {
    /**
     * Ends in a slash, so a match needs the full "databases/" segment. Used both as the lister
     * filter and as the path test in processData.
     */
    private static final String inLoc = "com.android.providers.userdictionary/databases/";
    private static final String[] filter = {inLoc};
    private Backup bk;
    /**
     * When true, existing entries are cleared and every backup word is added without a duplicate
     * check.
     */
    private boolean overwrite;
    private ReadAppsProgressDialog prj;
    private ContentResolver cr;
    private Context context;
    private String error;

    public RestoreUserDictionaryAsync(Backup b, Context c, boolean over) {
        bk = b;
        context = c;
        overwrite = over;
        cr = c.getContentResolver();
    }

    @Override
    protected void onPreExecute() {
        prj = new ReadAppsProgressDialog(context);
        prj.setTitle("Restore User Word Dictionary");
        prj.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File[] fls = bk.getFiles();
        List<BackupItem> data = new ArrayList<BackupItem>();
        if (fls != null) {
            for (FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)) {
                // The same file selection as the SMS restore: skip .md5 and names ending in "log";
                // otherwise route .dup, tar-like and .img files from data or sd-ext partitions to
                // their listers.
                String name = f.getName().toLowerCase();
                if (name.endsWith(".md5") || name.endsWith("log")) continue;
                if (name.endsWith(".dup")) {
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        List<BackupItem> d = ReadDupAsync.list(f.getPath(), filter);
                        if (d != null) {
                            data.addAll(d);
                        }
                    }
                } else if (name.endsWith(".tar") ||
                        (name.endsWith(".win") && name.contains("ext")) ||
                        name.endsWith("yaffs2.win") ||
                        name.endsWith("tar.a") ||
                        ListDirectoriesTarAsync.isTar(f.getPath())) {
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        List<BackupItem> d = ListDirectoriesTarAsync.listContents(f.getPath(), filter);
                        if (d != null) {
                            data.addAll(d);
                        }
                    }
                } else if (name.endsWith(".img")) {
                    if (name.startsWith("data") || name.startsWith("sd-ext")) {
                        // The yaffs lister takes no filter and returns everything; processData
                        // does the narrowing.
                        List<BackupItem> d = ListDirectoriesYaffsAsync.list(f.getPath());
                        if (d != null) {
                            data.addAll(d);
                        }
                    }
                }
            }
        }

        Boolean b = false;
        if (data.size() == 0) {
            error = "No user word dictionary data found.";
            return b;
        } else {
            b = processData(removeRepeats(data));
        }
        return b;
    }

    /**
     * Keeps entries whose path contains inLoc and whose name starts with "user_dict" and ends with
     * "db".
     */
    private synchronized Boolean processData(List<BackupItem> d) {
        Log.d("zzz", "processing data");
        List<BackupItem> itms = new ArrayList<BackupItem>();
        Boolean b = false;
        for (BackupItem b2 : d) {
            if (b2.path.contains(inLoc) &&
                    b2.getName().startsWith("user_dict") &&
                    b2.getName().endsWith("db")) {
                itms.add(b2);
            }
        }
        if (itms.size() == 0) {
            error = "user_dict.db was not found in nandroid backup.";
            return b;
        } else {
            b = extract(itms);
        }
        return b;
    }

    /**
     * path holds only the last extraction's result, so restore works on the file from the last
     * matching item.
     */
    private synchronized boolean extract(List<BackupItem> b) {
        String path = null;
        for (BackupItem i : b) {
            String name = i.parent_file_path.toLowerCase();
            if (name.endsWith(".tar") ||
                    (name.endsWith(".win") && name.contains("ext")) ||
                    name.endsWith("yaffs2.win") ||
                    name.endsWith("tar.a") ||
                    i instanceof TarBackupItem ||
                    ListDirectoriesTarAsync.isTar(i.parent_file_path)) {
                path = ExtractFileTarAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath, i.getName());
            } else if (name.endsWith(".img")) {
                path = ExtractFileYaffsAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath, i.getName());
            } else if (name.endsWith(".dup")) {
                path = ExtractFileDupAsync.extract(i.realPath, Main.cache_dir, i.getName());
            }
        }
        return restore(path);
    }

    /**
     * Deletes dictionary rows one by one by _id. No progress maximum is set here, and i only
     * counts rows visited. Exceptions are not caught here; they reach the try block in restore and
     * end the restore with the format error.
     */
    private void clearData() {
        publishProgress("Clearing previous data...");
        publishProgress("show progress");
        String[] select = {"word"};
        Cursor c = cr.query(UserDictionary.Words.CONTENT_URI, null, null, null, null);
        int i = 0;
        while (c.moveToNext()) {
            publishProgress("update progress", i + "");
            String w = "_id=" + c.getString(c.getColumnIndex("_id"));
            cr.delete(UserDictionary.Words.CONTENT_URI, w, null);
            i++;
        }
    }

    /**
     * Returns true when the word is absent. It reads every dictionary word on each call and
     * compares case-sensitively, so the cost is backup words times dictionary size.
     */
    private boolean compare(String s) {
        String[] select2 = {"word"};
        Cursor c = cr.query(UserDictionary.Words.CONTENT_URI, select2, null, null, null);
        while (c.moveToNext()) {
            String w = c.getString(c.getColumnIndex("word"));
            if (w.equals(s)) {
                c.close();
                return false;
            }
        }
        c.close();
        return true;
    }

    /**
     * Fails early if the extracted file is missing. Otherwise it opens the copy read-only and
     * reads word and frequency from the words table.
     */
    private synchronized boolean restore(String path) {
        File fl = new File(path);
        if (!fl.exists()) {
            error = "user_dict.db was not found in cache. Extract of file failed.";
            return false;
        }

        publishProgress("show progress");
        publishProgress("Restoring data...");
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(fl.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            String[] select = {"frequency", "word"};
            Cursor c = db.query("words", select, null, null, null, null, null);
            // The count is taken before any clearing, so the progress maximum is the backup's word
            // count.
            int count = c.getCount();
            // When overwrite is set, clearing happens after the backup database is opened and read.
            if (overwrite) {
                clearData();
                publishProgress("Restoring data...");
            }
            int i = 0;
            publishProgress("set progress", count + "");
            while (c.moveToNext()) {
                publishProgress("update progress", i + "");
                // In overwrite mode compare is never called, so duplicates inside the backup
                // itself are all added. The backup's frequency is kept, and the locale is set to
                // the current one.
                if (overwrite || compare(c.getString(c.getColumnIndex("word")))) {
                    UserDictionary.Words.addWord(context, c.getString(c.getColumnIndex("word")), c.getInt(c.getColumnIndex("frequency")), UserDictionary.Words.LOCALE_TYPE_CURRENT);
                }
                i++;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            error = "Could not read database. The format may be different then the format used on this current rom!";
            return false;
        }
        return true;
    }

    /**
     * Case-insensitive path lookup used by removeRepeats.
     */
    private synchronized boolean has(List<BackupItem> d, String s) {
        for (BackupItem itm : d) {
            if (itm.path.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * Keeps the first item for each path, compared ignoring case, in the original order.
     */
    private synchronized List<BackupItem> removeRepeats(List<BackupItem> data) {
        List<BackupItem> d = new ArrayList<BackupItem>();
        for (BackupItem itm : data) {
            if (has(d, itm.path)) continue;
            d.add(itm);
        }
        return d;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Errors from dismissing the progress dialog are ignored so that the result dialog still
        // appears.
        try {
            prj.dismiss();
        } catch (Exception e) {
        }
        if (result) showSucessDialog();
        else showFailDialog();
    }

    /**
     * error holds the message from whichever step failed.
     */
    private void showFailDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());
        b.setTitle(R.string.alert);
        b.setMessage(error + " Nothing was restored.");
        b.setPositiveButton(R.string.button_close, null);
        b.show();
    }

    private void showSucessDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());
        b.setTitle("Success");
        b.setMessage("Restore was successful!");
        b.setNegativeButton(R.string.button_close, null);
        b.show();
    }

    /**
     * The same command protocol as the SMS restore: "set progress" and "update progress" need a
     * numeric second value, and any other first value is shown as text.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (values[0].equalsIgnoreCase("show progress")) prj.showProgress();
        else if (values[0].equalsIgnoreCase("hide progress")) prj.hideProgress();
        else if (values[0].equalsIgnoreCase("set progress")) prj.setProgress(Integer.parseInt(values[1]));
        else if (values[0].equalsIgnoreCase("update progress")) prj.updateProgress(Integer.parseInt(values[1]));
        else prj.updateText(values[0]);
    }
}
