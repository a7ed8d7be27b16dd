/*
 * Restores call-log entries from a nandroid backup's data partition into the device call log. The
 * constructor either starts the search at once or, without WRITE_CALL_LOG, only asks the fragment
 * for that permission. The search shows a progress dialog and starts a reader chosen by archive
 * type, and the reader reports back through onLoad. extractData then starts an extraction task
 * into fpath, which calls onFileExtract, and restore hands the extracted database to RestoreAsync.
 * RestoreAsync copies each row of its calls table through the ContentResolver and then deletes the
 * extracted files with a root shell.
 */
package com.obnenor.bkrestore.restore_nandroid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.CallLog;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadRamdiskAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RamdiskBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.dialog.PercentProgressDialog;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Keys;

import eu.chainfire.libsuperuser.Shell;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestoreAllCallLogs implements LoadNandroidFileFilesystemListener, FileExtractListener {

    private Context context;
    private NandroidBackup backup;
    private View root;
    /**
     * Archive paths the TAR and DUP readers search for; restore later looks only at the file
     * names, preferring calllog.db over contacts2.db.
     */
    private List<String> filter = new ArrayList<>(Arrays.asList("data/com.android.providers.contacts/databases/calllog.db", "data/com.android.providers.contacts/databases/contacts2.db"));
    /**
     * Created in findDataInBackup and shared by every later callback, each of which may dismiss
     * it; it stays null until the search starts.
     */
    private ProgressDialog prj;
    /**
     * App-specific external files directory: the extraction target, the place restore looks for
     * the databases, and the directory the shell cleanup deletes from.
     */
    private String fpath;
    public RestoreAllCallLogs(Activity c, NandroidBackup b, Fragment f){
        context = c;
        backup = b;

        fpath = c.getExternalFilesDir(null).getAbsolutePath();

        // When the permission is missing, the request goes through the fragment with code 4085 and
        // this constructor does not start the search.
        if(ActivityCompat.checkSelfPermission(c, Manifest.permission.WRITE_CALL_LOG)==PackageManager.PERMISSION_GRANTED) {
            findDataInBackup();
        }else
            f.requestPermissions(new String[] { Manifest.permission.WRITE_CALL_LOG }, 4085);
    }

    private void findDataInBackup(){
        prj = new ProgressDialog(context);
        prj.setCancelable(false);
        prj.setMessage("Finding data in backup...");
        // The keep-screen-on flag is a user setting read through Keys and is set on the dialog
        // window before it is shown.
        if(Keys.keepScreenOnWhileRestoring(context)){
            prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        prj.show();

        NandroidFileItem i = backup.getDataPartitionFile();

        // Every reader gets this object as its listener, so results arrive in onLoad. An archive
        // type not listed here starts no reader and leaves the dialog showing.
        switch (NandroidFileItem.getArchiveType(i)){
            case TAR:
                new ReadTarFileSystem(i.getPath(), filter, i.getRawFileSize(), this).execute();
                break;
            case RAMDISK:
                new ReadRamdiskAsync(i.getFile(), context, this).execute();
                break;
            case DUP:
                new ReadDupAsync(i.getPath(), filter, this).execute();
                break;
        }
    }

    /**
     * The type of the first item decides the path, so this relies on onLoad passing a non-empty
     * list. The TAR and DUP extractors write into fpath and then call onFileExtract.
     */
    private void extractData(List<BackupItem> items){
        prj.setMessage("Extracting data for restore...");

        if (items.get(0) instanceof RamdiskBackupItem) {
            try{
                // Exceptions from dismiss are swallowed so that the error dialog below is still
                // shown.
                prj.dismiss();
            }catch(Exception ex){}
            new AlertDialog.Builder(context)
                    .setMessage("Call logs cannot be restored from this backup type.")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        } else if (items.get(0) instanceof TarBackupItem) {
            new ExtractFileFromTarAsync(context, items, backup.getDataPartitionFile(), fpath, this).execute();
        } else if (items.get(0) instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(context, items, fpath, this).execute();
        }else{
            try{
                prj.dismiss();
            }catch(Exception ex){}
        }
    }

    @Override
    public void onProgress(int percent) {
        //Nothing needs to do here
    }

    /**
     * An empty list means the reader matched no entry of the filter, so the dialog is closed and
     * the user is told nothing can be restored.
     */
    @Override
    public void onLoad(List<BackupItem> items) {
        if(items.size() == 0) {
            try{
                prj.dismiss();
            }catch(Exception ex){}
            new AlertDialog.Builder(context)
                    .setMessage("Call log data not found in backup. Cannot restore data from this backup.")
                    .setNegativeButton(R.string.button_close, null).show();
        }else {
            extractData(items);
        }
    }

    @Override
    public void onCancel() {
        // Only dismissed while still showing; a cancel that arrives after another callback closed
        // the dialog does nothing.
        if(prj.isShowing()){
            try{
                prj.dismiss();
            }catch(Exception ex){}
        }
    }

    /**
     * Runs after extraction. calllog.db wins when both databases were extracted, and contacts2.db
     * is used only when calllog.db is absent. If neither file exists, the progress dialog closes
     * and nothing else happens.
     */
    private void restore(){
        prj.dismiss();

        File f = new File(fpath, "calllog.db");
        if(f.exists()) {
            new RestoreAsync(context, f).execute();
        }else{
            f = new File(fpath, "contacts2.db");
            if(f.exists()){
                new RestoreAsync(context, f).execute();
            }
        }
    }

    @Override
    public void onFileExtract() {
        restore();
    }

    /**
     * Background copy of the extracted calls table into CallLog.Calls. Its own
     * PercentProgressDialog field prj hides the outer class's prj inside this class.
     */
    private class RestoreAsync extends AsyncTask<Void, Integer, Void> {
        private ContentResolver contentResolver;
        private PercentProgressDialog prj;
        private File file;

        public RestoreAsync(Context context, File file) {
            contentResolver = context.getContentResolver();
            prj = new PercentProgressDialog(context, "Restoring Call Logs...");
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Opened read-only, so the extracted copy is only read and is deleted afterwards
            // anyway.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            Cursor cursor = db.query("calls", null, null, null, null, null, null);
            // Used as the divisor for progress; a table with zero rows never enters the loop, so
            // it is never divided by.
            final int count = cursor.getCount();
            int index = 0;
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                // These seven columns are read without checking that they exist, so the calls
                // table must contain each of them. Every value is taken as a string.
                cv.put(CallLog.Calls.NUMBER, cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
                cv.put(CallLog.Calls.DATE, cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
                cv.put(CallLog.Calls.DURATION, cursor.getString(cursor.getColumnIndex(CallLog.Calls.DURATION)));
                cv.put(CallLog.Calls.TYPE, cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
                cv.put(CallLog.Calls.CACHED_NAME, cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
                cv.put(CallLog.Calls.CACHED_NUMBER_TYPE, cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE)));
                cv.put(CallLog.Calls.CACHED_NUMBER_LABEL, cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL)));
                // These two columns are copied only on API 21 and later, and only when the backup has them.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO) >= 0)
                        cv.put(CallLog.Calls.COUNTRY_ISO, cursor.getString(cursor.getColumnIndex(CallLog.Calls.COUNTRY_ISO)));
                    if (cursor.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION) >= 0)
                        cv.put(CallLog.Calls.GEOCODED_LOCATION, cursor.getString(cursor.getColumnIndex(CallLog.Calls.GEOCODED_LOCATION)));
                }
                // Unlike the two columns above, this one is copied on every API level, but only
                // when the backup has it.
                if (cursor.getColumnIndex(CallLog.Calls.IS_READ) >= 0)
                    cv.put(CallLog.Calls.IS_READ, cursor.getString(cursor.getColumnIndex(CallLog.Calls.IS_READ)));
                // Each row is inserted as a new entry with no check against existing call-log
                // rows, so restoring the same backup twice adds the entries twice.
                contentResolver.insert(CallLog.Calls.CONTENT_URI, cv);
                index++;
                // Percent done after each row; for example, row 3 of 8 gives 3/8 = 0.375, times
                // 100 = 37.5, truncated to 37. The last row always gives 100.
                publishProgress((int) (((float) index / (float) count) * 100f));
            }
            cursor.close();
            db.close();

            try {
                // The globs remove the extracted databases together with any same-prefix companion
                // files, such as a journal. A dead root shell is only logged, and the restore
                // still counts as done.
                Shell.Pool.SU_2.run("rm " + fpath + "/contacts2.*; rm " + fpath + "/calllog.*;");
            } catch (Shell.ShellDiedException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread after all rows are inserted and the cleanup has run.
            prj.dismiss();
            new AlertDialog.Builder(context)
                    .setTitle(R.string.restore_call_logs)
                    .setMessage("Restore Complete!")
                    .setPositiveButton(R.string.button_close, null)
                    .show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards the newest percentage from publishProgress to the dialog.
            prj.updateProgress(values[0]);
        }
    }
}
