/*
 * Restores SMS rows from a nandroid backup's data partition into the Telephony SMS provider. If
 * the backup has no data partition, the constructor shows a dialog and stops. Otherwise the flow
 * runs findDataInBackup, then a reader, onLoad, extractData, extraction into fpath, onFileExtract,
 * restore and RestoreAsync. Two fields carry state across these callbacks: the progress dialog prj
 * and the extraction directory fpath. After the rows are inserted and the extracted files are
 * deleted, the completion dialog offers to launch the previous SMS app stored in Keys. Below API
 * 29 it also asks for that app to become the default SMS app again.
 */
package com.obnenor.bkrestore.restore_nandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Telephony;
import android.view.View;
import android.view.WindowManager;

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

public class RestoreAllSMSMessages implements LoadNandroidFileFilesystemListener, FileExtractListener {

    private Activity context;
    private NandroidBackup backup;
    private View root;
    /**
     * Two archive locations are searched; restore only checks that a file named mmssms.db ended up
     * in fpath.
     */
    private List<String> filter = new ArrayList<>(Arrays.asList("data/com.android.providers.telephony/databases/mmssms.db", "data/com.android.providers/telephony/database/mmssms.db"));
    /**
     * Created only when the backup has a data partition; the callbacks that use it fire only after
     * findDataInBackup has run.
     */
    private ProgressDialog prj;
    private String fpath;
    public RestoreAllSMSMessages(Activity c, NandroidBackup b){
        backup = b;
        context = c;
        fpath = c.getExternalFilesDir(null).getAbsolutePath();
        // The data partition is checked first, because both the search and the extraction read
        // backup.getDataPartitionFile().
        if (!backup.hasDataPartition()) {
            new AlertDialog.Builder(c)
                    .setTitle(R.string.restore_txt_message)
                    .setMessage("Text Messages cannot be restored from this backup because backup does not contain the data partition!")
                    .setNegativeButton(R.string.button_close, null).show();
        } else {
            findDataInBackup();
        }
    }

    private void findDataInBackup(){
        prj = new ProgressDialog(context);
        prj.setCancelable(false);
        prj.setMessage("Finding data in backup...");
        if(Keys.keepScreenOnWhileRestoring(context)){
            prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        prj.show();

        NandroidFileItem i = backup.getDataPartitionFile();

        // The reader is chosen by the data partition's archive type and reports to this object
        // through onLoad. An unlisted type starts nothing and leaves the dialog open.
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
     * Branches on the first item's type and relies on onLoad never passing an empty list. A
     * ramdisk backup ends with a message. TAR and DUP extract into fpath and continue in
     * onFileExtract.
     */
    private void extractData(List<BackupItem> items){
        prj.setMessage("Extracting data for restore...");

        if (items.get(0) instanceof RamdiskBackupItem) {
            try{
                prj.dismiss();
            }catch(Exception ex){}
            new AlertDialog.Builder(context)
                    .setMessage("Text Messages cannot be restored from this backup type.")
                    .setNegativeButton(R.string.button_close, null)
                    .show();
        } else if (items.get(0) instanceof TarBackupItem) {
            new ExtractFileFromTarAsync(context, items, backup.getDataPartitionFile(), fpath, this).execute();
        } else if (items.get(0) instanceof DupBackupItem) {
            new ExtractFileFromDupAsync(context, items, fpath, this).execute();
        }else{
            // Items of any other type close the progress dialog and show no message.
            try{
                prj.dismiss();
            }catch(Exception ex){}
        }
    }

    @Override
    public void onProgress(int percent) {
        //Nothing needs to do here
    }

    @Override
    public void onLoad(List<BackupItem> items) {
        // An empty list means neither filter path was found in the archive.
        if(items.size() == 0) {
            try{
                prj.dismiss();
            }catch(Exception ex){}
            new AlertDialog.Builder(context)
                    .setMessage("Text message data not found in backup. Cannot restore data from this backup.")
                    .setNegativeButton(R.string.button_close, null).show();
        }else {
            extractData(items);
        }
    }

    @Override
    public void onCancel() {
        // Dismissed only while still showing, so a late cancel after another callback closed the
        // dialog is harmless.
        if(prj.isShowing()){
            try{
                prj.dismiss();
            }catch(Exception ex){}
        }
    }

    /**
     * Only mmssms.db is looked for; when extraction produced no such file, the dialog closes and
     * no restore or message follows.
     */
    private void restore(){
        prj.dismiss();

        File f = new File(fpath, "mmssms.db");
        if(f.exists()) {
            new RestoreAsync(context, f).execute();
        }
    }

    @Override
    public void onFileExtract() {
        restore();
    }

    /**
     * Copies every row of the extracted sms table into Telephony.Sms.CONTENT_URI, reports percent
     * progress, then deletes the extracted files through a root shell.
     */
    private class RestoreAsync extends AsyncTask<Void, Integer, Void> {
        private ContentResolver contentResolver;
        private PercentProgressDialog prj;
        private File file;

        public RestoreAsync(Context context, File file) {
            contentResolver = context.getContentResolver();
            prj = new PercentProgressDialog(context, "Restoring SMS Messages...");
            this.file = file;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Opened read-only; the file is a temporary extracted copy that is deleted at the end.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);

            // Columns missing from the backup's sms table are skipped, since getColumnIndex
            // returns -1 for them. All values are copied as strings.
            Cursor cursor=db.query("sms", null, null, null, null, null, null);
            // The divisor for progress; with zero rows the loop body never runs, so no division by
            // zero occurs.
            final int count = cursor.getCount();
            int index = 0;
            while (cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.ADDRESS);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.DATE);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.DATE_SENT);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.PROTOCOL);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.READ);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.STATUS);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.TYPE);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.BODY);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.LOCKED);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.ERROR_CODE);
                putColumn(cv, cursor, Telephony.TextBasedSmsColumns.SEEN);
                // Each row is inserted as a new message with no duplicate check. On Android 4.4
                // and later the SMS provider only persists writes from the default SMS app.
                contentResolver.insert(Telephony.Sms.CONTENT_URI, cv);
                index++;
                // For example, after row 1 of 3 the value is (1/3)*100 = 33.3, truncated to 33;
                // the final row gives 100.
                publishProgress((int) (((float) index / (float) count) * 100f));
            }

            // Issued once, after every row has been inserted and before the source database is
            // closed.
            contentResolver.delete(Uri.parse("content://sms/conversations/-1"), null, null);

            cursor.close();
            db.close();

            try {
                // The glob also removes any same-prefix companion files of mmssms.db. If the root
                // shell dies, this is only logged and onPostExecute still reports success.
                Shell.Pool.SU_2.run("rm " + fpath + "/mmssms.*;");
            } catch (Shell.ShellDiedException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Adds the column only when the cursor has it. A backup table without date_sent, for
         * example, gives idx -1, so that key is simply left out of cv instead of failing the
         * insert.
         */
        private void putColumn(ContentValues cv, Cursor cursor, String column) {
            int idx = cursor.getColumnIndex(column);
            if (idx != -1) {
                cv.put(column, cursor.getString(idx));
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the UI thread once the background copy and cleanup have finished.
            prj.dismiss();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(R.string.restore_txt_message)
                    .setMessage("Restore Finished! You should now open your SMS app to complete the restore.")
                    .setPositiveButton("Open SMS App", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Launch intent for the package Keys stored as the previous SMS app;
                            // when no such launchable package exists it is null and the button
                            // just closes the dialog.
                            Intent ii = context.getPackageManager()
                                    .getLaunchIntentForPackage(Keys.getPreviousSmsApp(context));
                            if (ii != null) {
                                ii.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(ii);
                            }
                        }
                    });

            // Below API 29, ACTION_CHANGE_DEFAULT is fired right away to offer the stored app the
            // default SMS role. Only these versions also get a Close button, so on API 29 and
            // later the dialog has just the Open button.
            if(Build.VERSION.SDK_INT < 29){
                Intent i = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                i.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, Keys.getPreviousSmsApp(context));
                context.startActivity(i);

                builder.setNegativeButton(R.string.button_close, null);
            }

            builder.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Forwards the newest percentage from publishProgress to this task's dialog.
            prj.updateProgress(values[0]);
        }
    }
}
