/*
 * Restores the device call log from a nandroid-style backup on a background thread. doInBackground
 * lists entries from the backup's data and sd-ext archives, limited to two provider database
 * folders, drops entries with repeated paths, and hands the rest to processData. processData
 * prefers a Samsung logs.db and otherwise uses a contacts*.db; either one is extracted to
 * Main.cache_dir and its rows are inserted into Calls.CONTENT_URI. The background steps send
 * progress as string commands through publishProgress to onProgressUpdate, and leave error and the
 * counters for onPostExecute to choose the result dialog. onPreExecute must create progressDialog
 * first, because every progress update and both result dialogs use it.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.CallLog.Calls;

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
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreCallLogAsync extends AsyncTask<Void, String, Boolean> {

    /**
     * Created in onPreExecute; its context is also used to build the result dialogs, so it has to
     * stay set after it is dismissed.
     */
    private ReadAppsProgressDialog progressDialog;
    private Context context;
    /**
     * Stays null on success; any background step that fails stores a user-facing message here, and
     * onPostExecute treats a non-null value as failure even when the result is true.
     */
    private String error;
    private Backup backup;
    private ContentResolver contentResolver;

    /**
     * When true, the device log is cleared and every backup row is inserted; when false, a row is
     * inserted only if compare finds no device row with the same date and number.
     */
    private boolean overwrite;
    /**
     * Row count of the backup table that was read; with restored and repeat it feeds the success
     * message.
     */
    private int total = 0;
    private int restored = 0;
    private int repeat = 0;

    /**
     * Folder of the standard contacts provider databases; matched with contains against each
     * entry's path and also passed in filter to the listing helpers.
     */
    private static final String inLoc ="com.android.providers.contacts/databases";
    /**
     * Samsung logs provider folder; an entry here named logs.db takes priority over the standard
     * database in processData.
     */
    private static final String samsunLoc ="com.sec.android.provider.logsprovider/databases/";

    /**
     * Passed to the .dup and tar listing helpers so that they return only entries under these two
     * folders; the .img listing gets no filter.
     */
    private static final String[] filter = new String[] {
            inLoc,
            samsunLoc
    };

    public RestoreCallLogAsync(Backup back, Context cont, boolean o){
        backup = back;
        overwrite = o;
        // The resolver is taken once here and used for every query, delete and insert on the call
        // log.
        contentResolver = cont.getContentResolver();
        context = cont;
    }

    @Override
    protected void onPreExecute(){
        progressDialog = new ReadAppsProgressDialog(context);
        progressDialog.setTitle("Restore Call Logs");
        progressDialog.show();
    }

    /**
     * Names are lowercased before matching, so the suffix and prefix tests ignore case; the
     * else-if order matters because a name is routed to the first branch it matches.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        File[] files = backup.getFiles();
        List<BackupItem> data = new ArrayList<BackupItem>();

        if(files != null){
            for(FileItemFactory.FileItem i : FileItemFactory.generateFileItems(files)){
                String name = i.getName().toLowerCase();

                // Checksum files and any name ending in "log" are skipped before the format tests,
                // so they are never probed as archives.
                if(name.endsWith(".md5") || name.endsWith("log")){
                    continue;
                }
                else if(name.endsWith(".dup")){
                    // Only archives whose names start with data or sd-ext are listed, since those
                    // are the partitions that can hold the provider databases.
                    if(name.startsWith("data") || name.startsWith("sd-ext")){
                        List<BackupItem> temp = ReadDupAsync.list(i.getPath(), filter);
                        if(temp != null){
                            data.addAll(temp);
                        }
                    }
                }
                else if(name.endsWith(".tar") || (name.endsWith(".win") && name.contains("ext")) || name.endsWith("yaffs2.win") || name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(i.getPath())){
                    if(name.startsWith("data") || name.startsWith("sd-ext")){
                        List<BackupItem> temp = ListDirectoriesTarAsync.listContents(i.getPath(), filter);
                        if(temp != null)
                            data.addAll(temp);
                    }
                }
                else if(name.endsWith(".img")){
                    if(name.startsWith("data") || name.startsWith("sd-ext")){
                        List<BackupItem> temp = ListDirectoriesYaffsAsync.list(i.getPath());
                        if(temp != null)
                            data.addAll(temp);
                    }
                }
            }
        }

        // An empty list means no archive gave an entry in either provider folder, so the task
        // fails before any extraction.
        if(data.size() == 0){
            error = "Data file was not found in backup.";
            return false;
        }

        //Remove Repeats
        data = removeRepeats(data);

        // Duplicates have been removed by path at this point, so each database entry is considered
        // once.
        return processData(data);
    }

    /**
     * If a logs.db entry exists it alone is restored; otherwise every contacts*.db under the
     * standard folder is collected and handed to extract.
     */
    private synchronized Boolean processData(List<BackupItem> data){
        //Prefer the Samsung logs provider database when present
        BackupItem s = hasSamsunLog(data);
        if(s == null){
            List<BackupItem> regulars = new ArrayList<BackupItem>();
            for(BackupItem i : data){
                if(i.path.contains(inLoc)){
                   // Matches names such as contacts2.db; the name test is case-sensitive even
                   // though the path test uses contains.
                   if(i.getName().startsWith("contacts") && i.getName().endsWith("db")){
                       //path that matters
                       regulars.add(i);
                   }
                }
            }

            if(regulars.size() == 0){
                error = "/contacts.db was not found in nandroid backup.";
                return false;
            }

            return extract(regulars);
        }
        else{
            // ExtractHelper.extract returns the path of the extracted copy, which
            // restoreFromSamsung checks for existence before opening.
            return restoreFromSamsung(ExtractHelper.extract(s));
        }
    }

    /**
     * Returns the first entry whose path contains the Samsung folder and whose name is logs.db,
     * ignoring case, or null when none matches.
     */
    private BackupItem hasSamsunLog(List<BackupItem> items){
        for(BackupItem i : items){
            if(i.path.contains(samsunLoc) && i.getName().equalsIgnoreCase("logs.db")){
                return i;
            }
        }

        return null;
    }

    /**
     * Chooses the extractor from the parent archive's lowercased name, with the same tar rules as
     * doInBackground plus a TarBackupItem check; .dup entries are extracted from realPath rather
     * than from the archive path.
     */
    private synchronized boolean extract(List<BackupItem> data){
        String item = null;
        for(BackupItem i : data){
            String path = i.parent_file_path.toLowerCase();

            // The tar test comes first, so a .img or .dup entry that is a TarBackupItem or passes
            // isTar is extracted as tar.
            if(path.endsWith(".tar") || (path.endsWith(".win") && path.contains("ext")) || path.endsWith("yaffs2.win") || path.endsWith("tar.a") || (i instanceof TarBackupItem) || ListDirectoriesTarAsync.isTar(i.parent_file_path)){
                item = ExtractFileTarAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath,i.getName());
            }
            else if(path.endsWith(".img")){
                item = ExtractFileYaffsAsync.extractFile(Main.cache_dir, i.parent_file_path, i.archivePath, i.getName());
            }
            else if(path.endsWith(".dup")){
                item = ExtractFileDupAsync.extract(i.realPath, Main.cache_dir, i.getName());
            }
        }

        // Each pass overwrites item, so only the path from the last list entry is passed to
        // restore.
        return restore(item);
    }

    /**
     * Removes the device call log one date at a time, reporting each step so the dialog bar runs
     * from 0 to the row count.
     */
    private void clearCallLog(){
        publishProgress("Clearing previous call log data...");
        publishProgress("show progress");

        String[] projection = new String[]{Calls.DATE};
        final Cursor tempCursor = contentResolver.query(Calls.CONTENT_URI, projection, null, null, null);

        int c = 0;

        if(tempCursor != null){
            publishProgress("set progress", tempCursor.getCount()+"");
            while(tempCursor.moveToNext()){
                publishProgress("update progress", c+"");

                // The delete removes every row with this date, so when two calls share a date the
                // later cursor row finds nothing left to delete.
                String where = Calls.DATE + "=" + tempCursor.getString(tempCursor.getColumnIndex(Calls.DATE));
                contentResolver.delete(Calls.CONTENT_URI, where, null);
                c++;
            }
        }
    }

    /**
     * Returns true when no device row has the same date and number. The query narrows by date; the
     * number is then compared ignoring case. Example: backup row with date 1000 and number 555
     * against a device row with date 1000 and number 555 returns false, and the caller counts a
     * repeat.
     */
    private boolean compare(ContentValues values){
        String[] projection = new String[]{Calls.DATE, Calls.NUMBER};
        String where = Calls.DATE + "=" + values.getAsString(Calls.DATE);
        final Cursor tempCursor = contentResolver.query(Calls.CONTENT_URI, projection, where, null, null);

        while(tempCursor.moveToNext()){
            String date = tempCursor.getLong(tempCursor.getColumnIndex(Calls.DATE)) + "";
            String number = tempCursor.getString(tempCursor.getColumnIndex(Calls.NUMBER));

            // Both dates are turned into decimal strings of a long before comparing, so the stored
            // and queried values match when their numbers are equal.
            if(date.equalsIgnoreCase(values.getAsLong(Calls.DATE)+"") && number.equalsIgnoreCase(values.getAsString(Calls.NUMBER))){
                //Event already exists
                tempCursor.close();
                return false;
            }
        }

        tempCursor.close();
        return true;
    }

    /**
     * Reads the logs table of the extracted Samsung database in read-only mode and copies each row
     * into the call log, with the same overwrite and duplicate rules as restore.
     */
    private boolean restoreFromSamsung(String file){
        File db = new File(file);

        if(!db.exists()){
            error = "Call log data was not able to be extracted.";
            return false;
        }

        publishProgress("show progress");
        publishProgress("Restoring data...");

        try {
            SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            String[] projection = new String[]{"number", "name", "date", "type", "new", "duration", "numberlabel", "numbertype"};
            // A missing table or column throws here or in the loop and ends in the catch with
            // error set; rows inserted before the exception stay on the device.
            final Cursor tempCursor = database.query("logs", projection, null, null, null, null, null);
            // When overwrite is set, the device's calls are removed only after the backup database
            // has been opened and queried.
            if(overwrite){
                clearCallLog();
                publishProgress("Restoring data...");
            }

            int c = 0;
            publishProgress("set progress", tempCursor.getCount()+"");

            // Set from the backup table, so a later success message compares inserted rows with
            // all rows read.
            total = tempCursor.getCount();

            while(tempCursor.moveToNext()){
                publishProgress("update progress", c+"");
                int type = tempCursor.getInt(tempCursor.getColumnIndex("type"));
                ContentValues values = new ContentValues();
                values.put(Calls.NUMBER, tempCursor.getString(tempCursor.getColumnIndex("number")));
                values.put(Calls.DATE, tempCursor.getLong(tempCursor.getColumnIndex("date")));
                values.put(Calls.DURATION, tempCursor.getLong(tempCursor.getColumnIndex("duration")));

                // Types 1 to 3 are copied unchanged; 0 and anything above 3 become 1. Example:
                // type 5 is stored as 1, and a negative type passes through unchanged.
                if(type > 3 || type == 0){
                    values.put(Calls.TYPE, 1); //unknown type, stored as incoming
                }
                else{
                    values.put(Calls.TYPE, tempCursor.getInt(tempCursor.getColumnIndex("type")));
                }

                values.put(Calls.NEW, tempCursor.getInt(tempCursor.getColumnIndex("new")));
                values.put(Calls.CACHED_NAME, tempCursor.getString(tempCursor.getColumnIndex("name")));
                values.put(Calls.CACHED_NUMBER_TYPE, tempCursor.getInt(tempCursor.getColumnIndex("numbertype")));
                values.put(Calls.CACHED_NUMBER_LABEL, tempCursor.getString(tempCursor.getColumnIndex("numberlabel")));

                // In overwrite mode the log was cleared first, so rows are inserted without a
                // duplicate check and two equal backup rows both go in.
                if(overwrite){
                    contentResolver.insert(Calls.CONTENT_URI, values);
                    restored++;
                }
                else{
                    if(compare(values)){
                        contentResolver.insert(Calls.CONTENT_URI, values);
                        restored++;
                    }
                    else{
                        //Do not add again due to duplicate event
                        repeat++;
                    }
                }

                c++;
            }

            database.close();
        } catch (Exception e) {
            error = "Could not read database. The format may be different then the format used on this current rom!";
            return false;
        }

        return true;
    }

    /**
     * Reads the calls table of the extracted contacts database and inserts each row; unlike the
     * Samsung path, the type column is copied as it is.
     */
    private synchronized boolean restore(String file){
        File db = new File(file);

        if(!db.exists()){
            error = "contacts2.db was not found in cache. Extract of file failed.";
            return false;
        }

        publishProgress("show progress");
        publishProgress("Restoring data...");

        try{
            SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
            String[] projection = new String[]{"number", "name", "date", "type", "new", "duration", "numberlabel", "numbertype"};
            final Cursor tempCursor = database.query("calls", projection, null, null, null, null, null);
            // When overwrite is set, the device's calls are removed only after the backup database
            // has been opened and queried.
            if(overwrite){
                clearCallLog();
                publishProgress("Restoring data...");
            }

            int c = 0;
            publishProgress("set progress", tempCursor.getCount()+"");

            total = tempCursor.getCount();

            while(tempCursor.moveToNext()){
                // The counter c goes out before the row is handled, so the bar shows rows already
                // done.
                publishProgress("update progress", c+"");
                ContentValues values = new ContentValues();
                values.put(Calls.NUMBER, tempCursor.getString(tempCursor.getColumnIndex("number")));
                values.put(Calls.DATE, tempCursor.getLong(tempCursor.getColumnIndex("date")));
                values.put(Calls.DURATION, tempCursor.getLong(tempCursor.getColumnIndex("duration")));
                values.put(Calls.TYPE, tempCursor.getInt(tempCursor.getColumnIndex("type")));
                values.put(Calls.NEW, tempCursor.getInt(tempCursor.getColumnIndex("new")));
                values.put(Calls.CACHED_NAME, tempCursor.getString(tempCursor.getColumnIndex("name")));
                values.put(Calls.CACHED_NUMBER_TYPE, tempCursor.getInt(tempCursor.getColumnIndex("numbertype")));
                values.put(Calls.CACHED_NUMBER_LABEL, tempCursor.getString(tempCursor.getColumnIndex("numberlabel")));

                if(overwrite){
                    contentResolver.insert(Calls.CONTENT_URI, values);
                    restored++;
                }
                else{
                    if(compare(values)){
                        contentResolver.insert(Calls.CONTENT_URI, values);
                        restored++;
                    }
                    else{
                        //Do not add again due to duplicate event
                        repeat++;
                    }
                }

                c++;
            }

            database.close();
        } catch (Exception e) {
            error = "Could not read database. The format may be different then the format used on this current rom!";
            return false;
        }

        return true;
    }

    /**
     * Linear scan comparing whole paths ignoring case; used by removeRepeats once per item.
     */
    private synchronized boolean has(List<BackupItem> data, String x){
        for(BackupItem item : data){
            if(item.path.equalsIgnoreCase(x)){
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps the first item for each path, in list order. Example: if the same database path is
     * listed from both a data and an sd-ext archive, the entry from the archive scanned first
     * wins.
     */
    private synchronized List<BackupItem> removeRepeats(List<BackupItem> items){
        List<BackupItem> temp = new ArrayList<BackupItem>();

        for(BackupItem i : items){
            if(!has(temp, i.path)){
                temp.add(i);
            }
        }

        return temp;
    }

    @Override
    protected void onPostExecute(Boolean r){
        // Errors from dismissing the dialog are ignored so that the result dialog is still shown.
        try{
            progressDialog.dismiss();
        }
        catch(Exception e){
            // do nothing
        }

        // Success needs both a true result and no error message.
        if(r && error == null){
            showSucessDialog();
        }
        else{
            showFailDialog();
        }
    }

    private void showFailDialog(){
        // The progress dialog's context is used because it is the window that was shown for this
        // task.
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(progressDialog.getContext());
        helpBuilder.setTitle(R.string.alert);
        // The error text always ends with " Nothing was restored." appended here.
        helpBuilder.setMessage(error + " Nothing was restored.");

        helpBuilder.setPositiveButton(R.string.button_close, null);

        helpBuilder.show();
    }

    /**
     * Example message: with restored 8, total 10 and repeat 2 it reads "8 of 10 call log entries
     * restored." followed by the duplicate sentence, which is added only when repeat is above
     * zero.
     */
    private void showSucessDialog(){
        StringBuilder sb = new StringBuilder();
        sb.append("Restore was successful!\n\n");
        sb.append(restored + " of "+total+" call log entries restored.\n");

        if(repeat > 0){
            sb.append(repeat+" were duplicate entries either on the device or in the restore data and were not restored.");
        }

        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(progressDialog.getContext());
        helpBuilder.setTitle("Success");
        helpBuilder.setMessage(sb.toString());

        helpBuilder.setNegativeButton(R.string.button_close, null);

        helpBuilder.show();
    }

    /**
     * The first string is a command or, if it is not one, plain status text; "set progress" and
     * "update progress" carry a decimal number as the second string, parsed with Integer.parseInt.
     */
    @Override
    protected void onProgressUpdate(String... msg){
        if(msg[0].equalsIgnoreCase("show progress")){
            progressDialog.showProgress();
        }
        else if(msg[0].equalsIgnoreCase("hide progress")){
            progressDialog.hideProgress();
        }
        else if(msg[0].equalsIgnoreCase("set progress")){
            progressDialog.setProgress(Integer.parseInt(msg[1]));
        }
        else if(msg[0].equalsIgnoreCase("update progress")){
            progressDialog.updateProgress(Integer.parseInt(msg[1]));
        }
        else{
            progressDialog.updateText(msg[0]);
        }
    }
}
