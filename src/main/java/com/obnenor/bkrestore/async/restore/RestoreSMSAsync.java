package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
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
import com.obnenor.bkrestore.ext.Keys;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreSMSAsync extends AsyncTask<Void, String, Boolean> {
    /**
     * Used twice: as the only filter given to the .dup and tar listers, and as the substring an
     * entry's path must contain in processData.
     */
    private static final String inLoc = "com.android.providers.telephony/databases";
    private static final String[] filter = {inLoc};
    /**
     * Stays null when the three-argument constructor is used. It is only called from a dialog
     * dismiss listener, which is registered on API 17 and later.
     */
    private RestoreListener listener;
    private Backup bk;
    /**
     * May be reset to false by clearSMS when clearing fails, which makes restore fall back to
     * checking each backup row against the device.
     */
    private boolean overwrite;
    private ReadAppsProgressDialog prj;
    private ContentResolver cr;
    private Context c;
    private String error;
    /**
     * restored counts rows queued for insert, total is the row count of the backup's sms table,
     * and repeat counts rows skipped because the device already has the same date and body.
     */
    private int restored = 0;
    private int total = 0;
    private int repeat = 0;
    private File parent;
    private long start, end;

    public RestoreSMSAsync(Backup b, Context c, boolean over) {
        bk = b;
        cr = c.getContentResolver();
        overwrite = over;
        this.c = c;
    }

    public RestoreSMSAsync(Backup b, Context c, boolean over, RestoreListener l) {
        bk = b;
        cr = c.getContentResolver();
        overwrite = over;
        this.c = c;
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        prj = new ReadAppsProgressDialog(c);
        prj.setTitle(c.getString(R.string.restore_txt_message));
        prj.show();
    }

    /**
     * The first value is either a command or text to display. "set progress" and "update progress"
     * need a numeric second value, parsed with Integer.parseInt, so publishProgress("set
     * progress", "120") passes 120 to prj.setProgress. Any other first value is shown as status
     * text.
     */
    @Override
    protected void onProgressUpdate(String... values) {
        if (values[0].equalsIgnoreCase("show progress")) prj.showProgress();
        else if (values[0].equalsIgnoreCase("hide progress")) prj.hideProgress();
        else if (values[0].equalsIgnoreCase("set progress")) prj.setProgress(Integer.parseInt(values[1]));
        else if (values[0].equalsIgnoreCase("update progress")) prj.updateProgress(Integer.parseInt(values[1]));
        else prj.updateText(values[0]);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // A null file array leaves data empty, and the method then fails with the "not found"
        // error.
        File[] fls = bk.getFiles();
        List<BackupItem> data = new ArrayList<BackupItem>();
        if (fls != null) {
            for (FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)) {
                String name = f.getName().toLowerCase();
                // Checksum and log files are skipped. The test is a plain suffix match, so any
                // name ending in "log" is skipped.
                if (name.endsWith(".md5") || name.endsWith("log")) continue;
                // The type tests run in order: .dup first, then tar-like names or content accepted
                // by isTar, then .img. A file that isTar accepts is therefore listed as tar even
                // if its name ends in .img.
                if (name.endsWith(".dup")) {
                    // Only partition images whose file name starts with data or sd-ext are read;
                    // all others are ignored.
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
                        // The yaffs lister gets no filter, so it returns every entry, and
                        // processData narrows them down afterwards.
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
            error = "Data file was not found in backup.";
            return b;
        } else {
            // Duplicates are removed before processing, so the same archive entry listed by more
            // than one file is handled once.
            b = processData(removeRepeats(data));
        }
        return b;
    }

    /**
     * Case-insensitive linear search, which makes removeRepeats quadratic in the number of
     * entries.
     */
    private synchronized boolean has(List<BackupItem> d, String s) {
        for (BackupItem itm : d) {
            if (itm.path.equalsIgnoreCase(s)) return true;
        }
        return false;
    }

    /**
     * Keeps the first item for each path, compared ignoring case, and preserves order. For
     * example, "A/x.db", "a/X.db", "b" becomes "A/x.db", "b".
     */
    private synchronized List<BackupItem> removeRepeats(List<BackupItem> data) {
        List<BackupItem> d = new ArrayList<BackupItem>();
        for (BackupItem itm : data) {
            if (has(d, itm.path)) continue;
            d.add(itm);
        }
        return d;
    }

    /**
     * Selects entries whose path contains inLoc and whose name starts with "mmssms" and ends with
     * "db". "mmssms.db" matches; "mmssms.db-journal" does not.
     */
    private synchronized Boolean processData(List<BackupItem> d) {
        Log.d("zzz", "processing data");
        List<BackupItem> itms = new ArrayList<BackupItem>();
        Boolean b = false;
        for (BackupItem b2 : d) {
            if (b2.path.contains(inLoc) &&
                    b2.getName().startsWith("mmssms") &&
                    b2.getName().endsWith("db")) {
                itms.add(b2);
            }
        }
        if (itms.size() == 0) {
            error = "/mmssms.db was not found in nandroid backup.";
            return b;
        } else {
            b = extract(itms);
        }
        return b;
    }

    /**
     * Each matching item is extracted in turn, but path is overwritten on every pass, so restore
     * only receives the result of the last extraction in the list.
     */
    private synchronized boolean extract(List<BackupItem> b) {
        String path = null;
        for (BackupItem i : b) {
            // The archive type is decided from the lowercased name of the containing archive file.
            // A TarBackupItem always takes the tar branch, whatever its name.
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
                // .dup entries are extracted from realPath, not from the parent and archive path
                // pair used by the other two branches.
                path = ExtractFileDupAsync.extract(i.realPath, Main.cache_dir, i.getName());
            }
        }
        return restore(path);
    }

    /**
     * Deletes messages one timestamp at a time: each delete removes every message with that date,
     * so later cursor rows with the same date delete nothing. i adds up the deleted row counts for
     * the progress bar. Any exception, including one from a null cursor, sets overwrite to false
     * so restore checks for duplicates instead.
     */
    private void clearSMS() {
        publishProgress("Clearing previous text message data...");
        publishProgress("show progress");
        try {
            String[] where = {"date"};
            Cursor c = cr.query(Uri.parse("content://sms"), where, null, null, null);
            int i = 0;
            publishProgress("set progress", c.getCount() + "");
            while (c.moveToNext()) {
                publishProgress("update progress", i + "");
                // The where clause is built from the stored date string; a date of 1400000000000
                // gives "date=1400000000000".
                String w = "date=" + c.getString(c.getColumnIndex("date"));
                i += cr.delete(Uri.parse("content://sms"), w, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            overwrite = false;
        }
    }

    /**
     * Returns false when a device message has the same date and body, ignoring case, and true
     * otherwise. The query narrows candidates by date, then each candidate's body is compared. A
     * backup row with date "1400000000000" and body "hi" matches a device row with body "Hi".
     */
    private boolean compare(ContentValues v) {
        String[] select2 = {"date", "body"};
        Cursor c = cr.query(Uri.parse("content://sms"), select2, "date=?",
                new String[]{String.valueOf(v.getAsString("date"))}, null);
        while (c.moveToNext()) {
            String orgdate = c.getString(c.getColumnIndex("date"));
            String orgnum = c.getString(c.getColumnIndex("body"));
            if (orgdate.equalsIgnoreCase(v.getAsString("date")) && orgnum.equalsIgnoreCase(v.getAsString("body"))) {
                c.close();
                return false;
            }
        }
        c.close();
        return true;
    }

    /**
     * Returns false without touching the device if the extracted file is missing. Otherwise it
     * reports success only if reading and inserting finish without an exception.
     */
    private boolean restore(String path) {
        start = System.currentTimeMillis();
        File fl = new File(path);
        if (!fl.exists()) {
            error = "mmssms.db was not found in cache. Extract of file failed.";
            return false;
        }

        publishProgress("show progress");
        publishProgress("Restoring data...");
        try {
            // The extracted copy is opened read-only; only the device provider is written to.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(fl.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            // These eleven columns are copied. Every value is read with getString and stored as a
            // string in the ContentValues.
            String[] select = new String[]{
                    "address",
                    "person",
                    "date",
                    "protocol",
                    "read",
                    "status",
                    "type",
                    "subject",
                    "body",
                    "seen",
                    "locked"
            };
            Cursor c = db.query("sms", select, null, null, null, null, null);
            // When overwrite is set, existing messages are removed only after the backup database
            // has been opened and its sms table queried.
            if (overwrite) {
                clearSMS();
                publishProgress("Restoring data...");
            }
            int i = 0;
            List<ContentValues> vals = new ArrayList<ContentValues>();
            // The progress maximum is the backup's row count, and i advances once per backup row,
            // whether the row is inserted or skipped.
            publishProgress("set progress", c.getCount() + "");
            total = c.getCount();
            while (c.moveToNext()) {
                publishProgress("update progress", i + "");
                ContentValues values = new ContentValues();
                values.put("address", c.getString(c.getColumnIndex("address")));
                values.put("person", c.getString(c.getColumnIndex("person")));
                values.put("date", c.getString(c.getColumnIndex("date")));
                values.put("protocol", c.getString(c.getColumnIndex("protocol")));
                values.put("read", c.getString(c.getColumnIndex("read")));
                values.put("status", c.getString(c.getColumnIndex("status")));
                values.put("type", c.getString(c.getColumnIndex("type")));
                values.put("subject", c.getString(c.getColumnIndex("subject")));
                values.put("body", c.getString(c.getColumnIndex("body")));
                values.put("seen", c.getString(c.getColumnIndex("seen")));
                values.put("locked", c.getString(c.getColumnIndex("locked")));
                // In overwrite mode the device was cleared, so the per-row duplicate query is
                // skipped.
                if (overwrite) {
                    vals.add(values);
                    restored++;
                } else {
                    if (compare(values)) {
                        vals.add(values);
                        restored++;
                    } else {
                        repeat++;
                    }
                }
                // Rows are sent five at a time; the loop after it flushes the rest. For 12 queued
                // rows, the inserts are 5, 5 and then 2.
                if (vals.size() >= 5) {
                    cr.bulkInsert(Uri.parse("content://sms"), vals.toArray(new ContentValues[vals.size()]));
                    vals.clear();
                }
                i++;
            }
            if (vals.size() > 0) {
                cr.bulkInsert(Uri.parse("content://sms"), vals.toArray(new ContentValues[vals.size()]));
            }
            publishProgress("hide progress");
            publishProgress("Finishing restore...");
            cr.delete(Uri.parse("content://sms/conversations/-1"), null, null);
            db.close();
            end = System.currentTimeMillis();
        } catch (SQLiteException e) {
            error = "Could not read database. The database format may be different than the format used on this current rom!\nFull Error: " + e.getMessage();
            return false;
        } catch (Exception e) {
            error = "The following error occured: " + e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Dismissing is attempted in a try block and errors are ignored. The result dialog is then
     * shown, and on KitKat and later the change-default-SMS request always follows, for failure as
     * well as success. It uses the package saved under key_prev_sms_app, or "com.android.mms" if
     * none was saved.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            prj.dismiss();
        } catch (Exception e) {
        }
        if (result) showSucessDialog();
        else showFailDialog();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String s = Keys.getSharedPrefs(c).getString("key_prev_sms_app", "com.android.mms");
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, s);
            c.startActivity(intent);
        }
    }

    private void showFailDialog() {
        // Built from the progress dialog's context, which is still used after prj has been
        // dismissed.
        AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());
        b.setTitle(R.string.alert);
        b.setMessage(error + " Nothing was restored.");
        b.setPositiveButton(R.string.button_close, null);
        // The dismiss listener, and so the listener callback, is registered on API 17 and later
        // only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) listener.onFinish();
                }
            });
        }
        b.show();
    }

    private void showSucessDialog() {
        StringBuilder sb = new StringBuilder();
        // For example, total 120, restored 110 and repeat 10 gives "110 of 120 text messages
        // restored." followed by the duplicate line.
        sb.append("Restore was successful!\n\n" + restored + " of " + total + " text messages restored.\n");
        if (repeat > 0) {
            sb.append(repeat + " were duplicate entries either on the device or in the restore data and were not restored.\n\n");
        }
        sb.append("It is now recommended that you open up your sms app. On some devices it can take a long time to index the new message data. If you get a blank screen or if the phone asks you to \"Force Close\" or \"Wait\" just press \"Wait\" and leave the Messaging app running for a while. It will eventually finish and the app will become usable again.");

        AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());
        b.setTitle("Success");
        b.setMessage(sb.toString());
        b.setNegativeButton(R.string.button_close, null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (listener != null) listener.onFinish();
                }
            });
        }
        b.show();
    }

    /**
     * Notified when the success or failure dialog is dismissed.
     */
    public interface RestoreListener {
        void onFinish();
    }
}
