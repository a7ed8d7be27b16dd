/*
 * Restores browser bookmarks and history from a backup into the device's browser content provider
 * on a background thread. doInBackground scans the backup's files and lists entries under the
 * browser databases folder from each data or sd-ext archive (dup, tar-like or img), then drops
 * entries whose path repeats. processData then picks one browser database entry, and extract pulls
 * it into the cache directory. The extracted SQLite file is read as either the older single-table
 * layout or the newer layout with separate bookmarks and history tables, and each row not already
 * in the provider is inserted. Progress reaches the dialog as string commands through
 * publishProgress, and the error field set on the worker thread is read in onPostExecute to build
 * the failure message.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.Browser;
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
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreBrowserDataAsync extends AsyncTask<Void, String, Boolean> {
    /**
     * A path matches when it contains this fragment anywhere. It is used both as the listing
     * filter and by processData to recognise the database entry.
     */
    private static final String inLoc = "com.android.browser/databases/";
    private ReadAppsProgressDialog progressDialog;
    /**
     * Set on every path that makes the task return false. showFailDialog prints it followed by "
     * Nothing was restored."
     */
    private String error;
    private ContentResolver resolver;
    private Context context;
    /**
     * Passed to the dup and tar listers only. The img lister gets no filter, so its full listing
     * reaches processData, which applies inLoc itself.
     */
    private static final String[] filter = new String[] { inLoc };
    private Backup backup;
    private boolean overwrite;

    /**
     * Takes the ContentResolver up front, so the background methods can query and insert without
     * going back to the context.
     */
    public RestoreBrowserDataAsync(Backup backup, Context context, boolean overwrite) {
        this.backup = backup;
        this.overwrite = false;
        resolver = context.getContentResolver();
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // onPreExecute runs before doInBackground, so the dialog exists before any publishProgress
        // call reaches onProgressUpdate.
        progressDialog = new ReadAppsProgressDialog(context);
        progressDialog.setTitle("Restore Browser Data");
        progressDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // getFiles may return null. In that case data stays empty and the task fails with "No
        // browser data found."
        File[] backupFiles = backup.getFiles();
        List<BackupItem> data = new ArrayList<BackupItem>();
        if (backupFiles != null) {
            for (FileItemFactory.FileItem file : FileItemFactory.generateFileItems(backupFiles)) {
                // data.pack.dup, data.pack.tar, data.ext3.win, data.ext4.win, data.yaffs2.win, data.img
                String name = file.getName().toLowerCase();
                // Checksum and log files are tested first, so a name like "data.tar.md5" is
                // skipped even though it also contains "tar".
                if (name.endsWith(".md5") || name.endsWith("log"))
                    continue;
                else if (name.endsWith(".dup")) {
                    // Only archives whose lowercased name starts with "data" or "sd-ext" are
                    // listed, so for example "system.dup" is ignored.
                    if (!(name.startsWith("data") || name.startsWith("sd-ext")))
                        continue;
                    List<BackupItem> found = ReadDupAsync.list(file.getPath(), filter);
                    if (found != null)
                        data.addAll(found);
                }
                else if (name.endsWith(".tar") || name.endsWith("tar.a") || (name.endsWith(".win") && name.contains("ext"))
                		|| name.endsWith("yaffs2.win") || ListDirectoriesTarAsync.isTar(file.getPath())) {
                	// The branch matches by extension first and otherwise by the isTar content
                	// probe. isTar is called for every name the earlier tests missed, including
                	// ".img" names, so an image reaches the img branch only if isTar rejects it.
                	if (!(name.startsWith("data") || name.startsWith("sd-ext")))
                        continue;
                    List<BackupItem> found = ListDirectoriesTarAsync.listContents(file.getPath(), filter);
                    if (found != null)
                        data.addAll(found);
                }
                else if (name.endsWith(".img")) {
                	if (!(name.startsWith("data") || name.startsWith("sd-ext")))
                        continue;
                    List<BackupItem> found = ListDirectoriesYaffsAsync.list(file.getPath());
                    if (found != null)
                        data.addAll(found);
                }
            }
        }
        // An empty list here means no archive yielded any entry.
        if (data.size() == 0) {
            error = "No browser data found.";
            return Boolean.valueOf(false);
        }
        // removeRepeats keeps the first entry per path, ignoring case. Entries from files earlier
        // in the generateFileItems order therefore win over later ones with the same path.
        return processData(removeRepeats(data));
    }

    /**
     * Only the first qualifying entry is tried. Both "browser.db" and "browser2.db" qualify, so
     * list order decides which one is used. A name like "browserx.db" also passes here and then
     * fails in extract as an unknown database, without any later entry being tried.
     */
    private synchronized Boolean processData(List<BackupItem> json) {
    	Log.d("zzz", "processing data");
        for (BackupItem bi : json) {
            if (bi.path.contains(inLoc) && bi.getName().startsWith("browser") && bi.getName().endsWith("db")) {
                return Boolean.valueOf(extract(bi));
            }
        }
        error = "browser.db was not found in nandroid backup.";
        return Boolean.valueOf(false);
    }

    /**
     * Picks the extractor from the parent archive's name, using the same tests as the scan plus a
     * TarBackupItem type check. Dup entries use realPath instead of the parent and archive paths.
     */
    private synchronized boolean extract(BackupItem bi) {
        String outPath = null;
        String name = bi.parent_file_path.toLowerCase();
        if (name.endsWith(".tar") || (name.endsWith(".win") && name.contains("ext"))
        		|| name.endsWith("yaffs2.win") || name.endsWith("tar.a") || bi instanceof TarBackupItem
        		|| ListDirectoriesTarAsync.isTar(bi.parent_file_path)) {
        	outPath = ExtractFileTarAsync.extractFile(Main.cache_dir, bi.parent_file_path, bi.archivePath, bi.getName());
        }
        else if (name.endsWith(".img")) {
            outPath = ExtractFileYaffsAsync.extractFile(Main.cache_dir, bi.parent_file_path, bi.archivePath, bi.getName());
        }
        else if (name.endsWith(".dup")) {
            outPath = ExtractFileDupAsync.extract(bi.realPath, Main.cache_dir, bi.getName());
        }
        // A null path is how the extractors report failure.
        if (outPath == null) {
            error = "Extract error.";
            return false;
        }
        File f = new File(outPath);
        if (!f.exists()) {
            error = "File not found!";             
            return false;
        }
        boolean res = false;
        // Chooses the schema reader by the extracted file name, ignoring case.
        if (f.getName().equalsIgnoreCase("browser.db")) {
            res = restoreBookmarksV1(f);
        }
        else if (f.getName().equalsIgnoreCase("browser2.db")) {
            res = restoreBookmarksV2(f);
        }
        else
            error = "Unknown browser database: " + f.getName();
        return res;
    }

    /**
     * Older layout: one bookmarks table holds both bookmarks and history. Its visits, bookmark
     * flag and date columns are copied as strings. Flag 1 is SQLiteDatabase.OPEN_READONLY.
     */
    private boolean restoreBookmarksV1(File f) {
        publishProgress(new String[] { "show progress" });
        publishProgress(new String[] { "Restoring bookmarks & history..." });
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 1);
            Cursor cursor = db.query("bookmarks", null, null, null, null, null, null);
            // The row count goes with "set progress" and each cursor position with "update
            // progress". For example, 120 rows send positions 0 through 119.
            publishProgress(new String[] { "set progress", cursor.getCount() + "" });

            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("url", cursor.getString(cursor.getColumnIndex("url")));
                values.put("visits", cursor.getString(cursor.getColumnIndex("visits")));
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("bookmark", cursor.getString(cursor.getColumnIndex("bookmark")));
                values.put("date", cursor.getString(cursor.getColumnIndex("date")));
                // Each row triggers a full provider query in compareBookmark, so the cost grows
                // with backup rows times provider rows.
                if(compareBookmark(values))
                    resolver.insert(Browser.BOOKMARKS_URI, values);
                publishProgress(new String[] { "update progress", cursor.getPosition() + "" });
            }
            db.close();
        }
        catch (Exception e) {
            AppLogger.log(e);
            e.printStackTrace();
            error = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Newer layout: bookmarks and history are separate tables and are both written into the single
     * provider URI. The bookmark flag tells them apart: 1 for bookmarks and 0 for history, with
     * visits fixed at 1.
     */
    private boolean restoreBookmarksV2(File f) {
        publishProgress(new String[] { "show progress" } );
        publishProgress(new String[] { "Restoring bookmarks..." });
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, 1);
            Cursor cursor = db.query("bookmarks", null, null, null, null, null, null);
            publishProgress(new String[] { "set progress", cursor.getCount() + "" });

            while (cursor.moveToNext()) {
                // Skips rows with no url, rows marked deleted, and rows with an account name. Only
                // local, undeleted entries that have a URL are restored.
                if (cursor.getString(cursor.getColumnIndex("url")) == null) {
                    continue;
                }
                if (cursor.getInt(cursor.getColumnIndex("deleted")) == 1) {
                    continue;
                }
                if (cursor.getString(cursor.getColumnIndex("account_name")) != null) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("url", cursor.getString(cursor.getColumnIndex("url")));
                values.put("visits", 1);
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("bookmark", 1);
                // The provider's date is taken from the backup's created column.
                values.put("date", cursor.getString(cursor.getColumnIndex("created")));
                
                if(compareBookmark(values))
                    resolver.insert(Browser.BOOKMARKS_URI, values);
                publishProgress(new String[] { "update progress", cursor.getPosition() + "" });
            }

            publishProgress(new String[] { "Restoring history..." });
            cursor = db.query("history", null, null, null, null, null, null);
            // Resets the position to 0 before sending the history row count, because the same
            // progress display is reused for the second table.
            publishProgress(new String[] { "update progress", 0 + "" });
            publishProgress(new String[] { "set progress", cursor.getCount() + "" });
            
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                values.put("url", cursor.getString(cursor.getColumnIndex("url")));
                values.put("visits", 1);
                values.put("title", cursor.getString(cursor.getColumnIndex("title")));
                values.put("bookmark", Integer.valueOf(0));
                values.put("date", cursor.getString(cursor.getColumnIndex("date")));
                
                if(compareBookmark(values))
                    resolver.insert(Browser.BOOKMARKS_URI, values);
                publishProgress(new String[] { "update progress", cursor.getPosition() + "" });
            }
            db.close();
        }
        catch (Exception e) {
            AppLogger.log(e);
            e.printStackTrace();
            error = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Returns true when no provider row has the same title, url and bookmark flag, all compared
     * ignoring case. Two null titles also count as equal. getAsString turns the Integer 1 into
     * "1", so it compares with a stored "1". Example: an existing row ("News", url, "1") against
     * values ("news", same url in other case, 1) gives false, and the insert is skipped.
     */
    private boolean compareBookmark(ContentValues values) {
    	String[] projection = { "title", "url", "bookmark" };
    	Cursor cursor = resolver.query(Browser.BOOKMARKS_URI, projection, null, null, null);
    	try {
    	while(cursor.moveToNext()) {
    		String title = cursor.getString(cursor.getColumnIndex("title"));
    		String url = cursor.getString(cursor.getColumnIndex("url"));
    		String bookmark = cursor.getString(cursor.getColumnIndex("bookmark"));
    		boolean sameTitle = title == null ? values.getAsString("title") == null
    				: title.equalsIgnoreCase(values.getAsString("title"));
    		if(sameTitle && url.equalsIgnoreCase(values.getAsString("url"))
    				&& bookmark.equalsIgnoreCase(values.getAsString("bookmark"))) {
    			return false;
    		}
    	}
    	return true;
    	}
    	finally {
    		// Closes the cursor on both return paths.
    		cursor.close();
    	}
	}

	/**
	 * Linear, case-insensitive path search. It makes removeRepeats quadratic in the number of
	 * entries.
	 */
	private synchronized boolean has(List<BackupItem> json, String path) {
        for (BackupItem bi : json) {
            if (bi.path.equalsIgnoreCase(path))
                return true;
        }
        return false;
    }

    private synchronized List<BackupItem> removeRepeats(List<BackupItem> json) {
        List<BackupItem> ret = new ArrayList<BackupItem>();
        for (BackupItem bi : json) {
            if (!has(ret, bi.path)) {
                ret.add(bi);
            }
        }
        return ret;
    }
    
    /**
     * Runs on the UI thread. Exceptions from dismiss are ignored so that the result dialog is
     * still shown.
     */
    protected void onPostExecute(Boolean result) {
        try {
            progressDialog.dismiss();
        }
        catch (Exception localException1) {
        }
        if (result.booleanValue())
            showSucessDialog();
        else
            showFailDialog();
    }

    private void showFailDialog() {
        // Builds the dialog from the progress dialog's context, which exists because onPreExecute
        // created it.
        AlertDialog.Builder builder = new AlertDialog.Builder(progressDialog.getContext());
        builder.setTitle(R.string.alert);
        builder.setMessage(error + " Nothing was restored.");
        builder.setPositiveButton(R.string.button_close, null);
        builder.show();
    }

    private void showSucessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(progressDialog.getContext());
        builder.setTitle("Success");
        builder.setMessage("Restore was successful!");
        builder.setNegativeButton(R.string.button_close, null);
        builder.show();
    }

    /**
     * values[0] is a command. The numeric commands parse values[1], and any unrecognised string is
     * shown as the dialog text, which is how the "Restoring ..." messages appear.
     */
    protected void onProgressUpdate(String[] values) {
        if (values[0].equalsIgnoreCase("show progress"))
            progressDialog.showProgress();
        else if (values[0].equalsIgnoreCase("hide progress"))
            progressDialog.hideProgress();
        else if (values[0].equalsIgnoreCase("set progress"))
            progressDialog.setProgress(Integer.parseInt(values[1]));
        else if (values[0].equalsIgnoreCase("update progress"))
            progressDialog.updateProgress(Integer.parseInt(values[1]));
        else
            progressDialog.updateText(values[0]);
    }
}
