/*
 * Restores MMS messages from a device backup into the phone's messaging content provider, with a
 * progress dialog shown while it runs. The background step reads each data or sd-ext archive in
 * the backup and hands every entry to one listener, which keeps the telephony mmssms.db entry and,
 * if extras are wanted, the app_parts attachment entries. The database is then extracted to cache
 * and opened read-only. Each row of its pdu table is inserted as a new MMS, followed by its part
 * and addr rows under the new message id. Counters and the error text are set in the background
 * and read by the result dialog on the UI thread.
 */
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
import android.util.Log;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheDupFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheTarFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheYaffsFileSystemAsync;
import com.obnenor.bkrestore.async.read.ReadAppsFromNandroidAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The String progress values form a small command protocol handled in onProgressUpdate; the
 * Boolean result picks the success or failure dialog.
 */
public class RestoreMMSAsync extends AsyncTask<Void, String, Boolean> {

	private static final String[] ID_PROJECTION = { "_id" };
	private static final Uri THREAD_ID_CONTENT_URI = Uri.parse("content://mms-sms/threadID");
	
	//old data. com.android.providers.telephony
	private static final String inLoc = "com.android.providers.telephony/databases/mmssms.db";
	/**
	 * Last mmssms.db entry reported by any archive reader; if several archives hold one, each
	 * later entry replaces the earlier copy.
	 */
	private BackupItem database;
	
	private RestoreSMSAsync.RestoreListener listener;

	private ReadAppsProgressDialog prj;
	private Context c;
	private ContentResolver cr;
	private Backup bk;
	/**
	 * restored and total feed the success text; total is the pdu row count and restored counts
	 * rows fully inserted.
	 */
	private int restored = 0;
	private int total = 0;
	private int repeat = 0;
	private boolean restoreExtra;
	/**
	 * Attachment entries from app_parts, collected only when restoreExtra is true and matched
	 * later against each part's old _data path.
	 */
	private List<BackupItem> extraItems;
	/**
	 * Set on every failure path before false is returned, and shown in the failure dialog.
	 */
	private String error;

	public RestoreMMSAsync(Backup b, Context c, boolean extra){
		this.bk = b;
		cr = c.getContentResolver();
		restoreExtra = extra;
		this.c = c;
		extraItems = new ArrayList<BackupItem>();
	}

	/**
	 * Same as the first constructor but also stores a listener, which is told when the result
	 * dialog is dismissed.
	 */
	public RestoreMMSAsync(Backup b, Context c, boolean extra, RestoreSMSAsync.RestoreListener l){
		this.bk = b;
		cr = c.getContentResolver();
		this.c = c;
		restoreExtra = extra;
		this.listener = l;
		extraItems = new ArrayList<BackupItem>();
	}

	@Override
	protected void onPreExecute(){
		prj = new ReadAppsProgressDialog(c);
		prj.setTitle(c.getString(R.string.restore_mms_data));
		prj.show();
	}


	@Override
	protected void onProgressUpdate(String... values) {
		// The first value is a command; for "set progress" and "update progress" the second value
		// must be a decimal integer, e.g. ("set progress", "12") passes 12 to setProgress. Any
		// other first value is shown as status text.
		if(values[0].equalsIgnoreCase("show progress")){
			prj.showProgress();
		}else if(values[0].equalsIgnoreCase("hide progress")){
			prj.hideProgress();
		}else if(values[0].equalsIgnoreCase("set progress")){
			prj.setProgress(Integer.parseInt(values[1]));
		}else if(values[0].equalsIgnoreCase("update progress")){
			prj.updateProgress(Integer.parseInt(values[1]));
		}else{
			prj.updateText(values[0]);
		}
	}

	private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener readEntryListener;
	@Override
	protected Boolean doInBackground(Void... params) {

		File[] fls = bk.getFiles();

		// Must run before the readers are built, since each reader receives readEntryListener and
		// would otherwise get null.
		initListeners();
		listFilesTar = new ListAndCacheTarFileSystemAsync(readEntryListener);
		listFilesYaffs = new  ListAndCacheYaffsFileSystemAsync(readEntryListener);
		listFilesDup = new ListAndCacheDupFileSystemAsync(readEntryListener);

		if(fls != null){
			for(FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)){
				String name = f.getName().toLowerCase();

				// Names are lowercased first, so "Boot.emmc.win" is skipped here and logs and md5
				// files are never opened.
				if(name.endsWith(".log") || name.endsWith("md5") || name.startsWith("boot") || name.startsWith("recovery")){
					continue;
				}else if(name.endsWith(".tar") || ((name.endsWith(".win") && (name.contains("ext") || name.contains("vfat"))) || name.endsWith("yaffs2.win")) || name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())){
					//read the tar file and hand its entries to the listener
					if(name.startsWith("data") || name.startsWith("sd-ext")){
						publishProgress("Reading " + name); //this reads the entire data .tar file.
						listFilesTar.readTarArchiveForRawListApps(f.getPath());		
					}
				}else if(name.endsWith(".img")){
					if(name.startsWith("data") || name.startsWith("sd-ext")){
						publishProgress("Reading " + name);
						listFilesYaffs.readYaffsArchiveForRawListApps(f.getPath());		
					}
				}else if(name.endsWith(".dup")){
					if(name.startsWith("data") || name.startsWith("sd-ext")){
						publishProgress("Reading " + name); 
						listFilesDup.readDupArchiveForRawListApps(f.getPath());		
					}
				}

			}
		}

		boolean success = false;

		// Checked only after every archive has been scanned, so database holds whatever the
		// listener stored last.
		if(database != null){

			//got to extract the database.
			String path = ExtractHelper.extractToCache(database.archivePath, database.parent_file_path, database.getName());
			success = restore(path);
		}else{
			error = "MMS database not found in backup!";
		}

		return success;
	}

	private void initListeners(){

		readEntryListener = new ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener() {

			@Override
			public void readEntry(BackupItem entry) {

				// The name test ignores case but the path test does not, so both the file name and
				// its telephony databases folder must match.
				if(entry.getName().equalsIgnoreCase("mmssms.db") && entry.path.contains("/com.android.providers.telephony/databases")){
					database = entry.copy();
				}else if(restoreExtra && entry.path.contains("/com.android.providers.telephony/app_parts/")){
					extraItems.add(entry.copy());
				}
			}
		};
	}

	private ListAndCacheTarFileSystemAsync listFilesTar;
	private ListAndCacheYaffsFileSystemAsync listFilesYaffs;
	private ListAndCacheDupFileSystemAsync listFilesDup; 


	/**
	 * Returns true only when every pdu row and its parts and addresses were inserted without an
	 * exception; any thrown error becomes the error text and false.
	 */
	private boolean restore(String path){

		File fl = new File(path);

		if(!fl.exists()){
			error = "mmssms.db was not found in cache. Extract of file failed.";
			return false;
		}

		publishProgress("show progress");


		try{

			// Opened read-only so the extracted backup copy is never changed; a missing pdu column
			// in an older or newer schema raises SQLiteException here or in the query.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(fl.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY); 

			restoreMMSData(db);

			db.close();

			return true;

		}catch(SQLiteException e){
			error = "Could not read database. The database format may be different than the format used on this current rom!" + "\nFull Error: " + e.getMessage();
			return false;
		} catch (Exception e) {
			error = "The following error occured: " + e.getMessage();
			return false;
		}

	}

	/**
	 * Asks the provider for the thread matching this recipient set, which creates the thread if
	 * none exists. Duplicates are dropped first, so {"555", "555", "777"} becomes two recipient
	 * parameters.
	 */
	private long getOrCreateThreadId(String[] addrs) {
		Set<String> recipients = new HashSet<String>();

		for (String s : addrs)
		{
			recipients.add(s);
		}

		Uri.Builder uriBuilder = THREAD_ID_CONTENT_URI.buildUpon();

		for (String recipient : recipients) {
			uriBuilder.appendQueryParameter("recipient", recipient);
		}

		Uri uri = uriBuilder.build();

		// A null cursor or a cursor with no rows both end in the exception below, which aborts the
		// whole restore loop.
		Cursor cursor = cr.query(uri, ID_PROJECTION, null, null, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getLong(0); }
				else {
					Log.e("zzz", "getOrCreateThreadId returned no rows!"); }
			} finally {
				cursor.close();
			}
		}

		Log.e("zzz", "getOrCreateThreadId failed with uri " + uri.toString());
		throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
	}

	/**
	 * The old thread_id is read but not reused; each message gets a thread id from the live
	 * provider based on its addresses, so old and new thread numbering may differ.
	 */
	private void restoreMMSData(SQLiteDatabase db){
		publishProgress("Restoring MMS Messages...");

		String[] select = new String[]{"_id","thread_id","date","msg_box","read","m_id","sub","sub_cs","ct_t","ct_l","exp","m_cls","m_type","v","m_size","pri","rr","rpt_a","resp_st","st","tr_id","retr_st","retr_txt","retr_txt_cs","read_status","ct_cls","resp_txt","d_tm","d_rpt","locked","seen"};

		Cursor c = db.query("pdu", select, null, null, null, null, null);

		// Sets the bar maximum to the pdu row count; progress is published before each insert, so
		// it shows the number of rows already finished.
		publishProgress("set progress", ""+c.getCount());

		total = c.getCount();
		int i = 0;
		while(c.moveToNext()){

			// The old pdu _id is the key for this message's addr and part rows in the backup
			// database.
			String[] addr = getAddrs(db, c.getString(c.getColumnIndex("_id")));
			long threadId = getOrCreateThreadId(addr);


			publishProgress("update progress", ""+i);

			//dummy values just to get a unique uri to delete after
			ContentValues dummyValues = new ContentValues();
			dummyValues.put("thread_id", threadId);
			dummyValues.put("body", "Dummy SMS body.");
			Uri dummySms = cr.insert(Uri.parse("content://sms/sent"), dummyValues);

			//now generate real content values
			ContentValues values = new ContentValues();
			values.put("thread_id", threadId);
			// Every column is copied as a string, including numeric ones such as date and msg_box;
			// a null column stays null in the new row.
			values.put("date", c.getString(c.getColumnIndex("date")));
			values.put("msg_box", c.getString(c.getColumnIndex("msg_box")));
			values.put("read", c.getString(c.getColumnIndex("read")));
			values.put("m_id", c.getString(c.getColumnIndex("m_id")));
			values.put("sub", c.getString(c.getColumnIndex("sub")));
			values.put("sub_cs", c.getString(c.getColumnIndex("sub_cs")));
			values.put("ct_t", c.getString(c.getColumnIndex("ct_t")));
			values.put("ct_l", c.getString(c.getColumnIndex("ct_l")));
			values.put("exp", c.getString(c.getColumnIndex("exp")));
			values.put("m_cls", c.getString(c.getColumnIndex("m_cls")));
			values.put("m_type", c.getString(c.getColumnIndex("m_type")));
			values.put("v", c.getString(c.getColumnIndex("v")));
			values.put("m_size", c.getString(c.getColumnIndex("m_size")));
			values.put("pri", c.getString(c.getColumnIndex("pri")));
			values.put("rr", c.getString(c.getColumnIndex("rr")));
			values.put("rpt_a", c.getString(c.getColumnIndex("rpt_a")));
			values.put("resp_st", c.getString(c.getColumnIndex("resp_st")));
			values.put("st", c.getString(c.getColumnIndex("st")));
			values.put("tr_id", c.getString(c.getColumnIndex("tr_id")));
			values.put("retr_st", c.getString(c.getColumnIndex("retr_st")));
			values.put("retr_txt", c.getString(c.getColumnIndex("retr_txt")));
			values.put("retr_txt_cs", c.getString(c.getColumnIndex("retr_txt_cs")));
			values.put("read_status", c.getString(c.getColumnIndex("read_status")));
			values.put("ct_cls", c.getString(c.getColumnIndex("ct_cls")));
			values.put("resp_txt", c.getString(c.getColumnIndex("resp_txt")));
			values.put("d_tm", c.getString(c.getColumnIndex("d_tm")));
			values.put("d_rpt", c.getString(c.getColumnIndex("d_rpt")));
			values.put("locked", c.getString(c.getColumnIndex("locked")));
			values.put("seen", c.getString(c.getColumnIndex("seen")));

			Uri res = cr.insert(Uri.parse("content://mms"), values);

			String messageId = res.getLastPathSegment().trim();

			restorePart(db, messageId, c.getString(c.getColumnIndex("_id")));
			restoreAddr(db, messageId, c.getString(c.getColumnIndex("_id")));

			// The placeholder SMS is removed only after the message's parts and addresses are
			// written.
			cr.delete(dummySms, null, null);

			restored++;
			i++;
		}

		c.close();

	}


	/**
	 * Collects every address row for the message whatever its type, so sender and recipients
	 * together decide the thread.
	 */
	private String[] getAddrs(SQLiteDatabase db, String id){

		List<String> d = new ArrayList<String>();

		Cursor c = db.query("addr", new String[]{"msg_id", "address"}, "msg_id=?", new String[]{id}, null, null, null);

		if(c.moveToFirst()){
			do{
				d.add(c.getString(c.getColumnIndex("address")));
			}while(c.moveToNext());
		}
		c.close();

		return (String[])d.toArray(new String[d.size()]);
	}

	private void restoreAddr(SQLiteDatabase db, String messageId, String oldId) {

		Uri addrUri = Uri.parse("content://mms/" + messageId + "/addr");

		Cursor c = db.query("addr", new String[]{"msg_id", "address", "type", "charset"}, "msg_id=?", new String[]{oldId}, null, null, null);

		if(c.moveToFirst()){
			do{
				ContentValues values = new ContentValues();

				// msg_id is rewritten to the new message id; type and charset are copied unchanged
				// from the backup.
				values.put("msg_id", messageId);
				values.put("address", c.getString(c.getColumnIndex("address")));
				values.put("type", c.getString(c.getColumnIndex("type")));
				values.put("charset", c.getString(c.getColumnIndex("charset")));

				cr.insert(addrUri, values);

			}while(c.moveToNext());
		}
		c.close();


	}

	/**
	 * Copies each part row of the old message under the new message's part URI, one insert per
	 * row.
	 */
	private void restorePart(SQLiteDatabase db, String messageId, String oldId) {
		Uri partUri = Uri.parse("content://mms/" + messageId + "/part");

		Cursor c = db.query("part", new String[] {"mid","seq","ct","name","chset","cd","fn","cid","cl","ctt_s","ctt_t","_data","text"}, "mid=?", new String[]{oldId}, null, null, null);

		if(c.moveToFirst()){
			do{

				// _data is the old on-device file path; it is never copied as a column, only used
				// to find the matching backed-up attachment.
				String _data = c.getString(c.getColumnIndex("_data"));

				ContentValues values = new ContentValues();

				values.put("mid", messageId);

				// Only non-null columns are put, so a column absent from the backup row is left to
				// the provider's default.
				if (c.getString(c.getColumnIndex("seq")) != null) {
					values.put("seq", c.getString(c.getColumnIndex("seq")));
				}

				if (c.getString(c.getColumnIndex("ct")) != null) {
					values.put("ct", c.getString(c.getColumnIndex("ct")));
				}

				if (c.getString(c.getColumnIndex("name")) != null) {
					values.put("name", c.getString(c.getColumnIndex("name")));
				}

				if (c.getString(c.getColumnIndex("chset")) != null) {
					values.put("chset", c.getString(c.getColumnIndex("chset")));
				}

				if (c.getString(c.getColumnIndex("cd")) != null) {
					values.put("cd", c.getString(c.getColumnIndex("cd")));
				}

				if (c.getString(c.getColumnIndex("fn")) != null) {
					values.put("fn", c.getString(c.getColumnIndex("fn")));
				}

				if (c.getString(c.getColumnIndex("cid")) != null) {
					values.put("cid", c.getString(c.getColumnIndex("cid")));
				}

				if (c.getString(c.getColumnIndex("cl")) != null) {
					values.put("cl", c.getString(c.getColumnIndex("cl")));
				}

				if (c.getString(c.getColumnIndex("ctt_s")) != null) {
					values.put("ctt_s", c.getString(c.getColumnIndex("ctt_s")));
				}

				if (c.getString(c.getColumnIndex("ctt_t")) != null) {
					values.put("ctt_t", c.getString(c.getColumnIndex("ctt_t")));
				}

				if (c.getString(c.getColumnIndex("text")) != null) {
					values.put("text", c.getString(c.getColumnIndex("text")));
				}

				Uri uri = cr.insert(partUri, values);

				// Attachment bytes are written only for parts the provider accepted and that had a
				// file path in the backup.
				if (restoreExtra && uri != null && _data != null) {
					restoreExtraPart(_data, uri);
				}else if(uri == null){
					Log.d("zzz", "null uri");
				}

			}while(c.moveToNext());
		}

		c.close();
	}


	/**
	 * Finds the first extra item whose path or archive path is a substring of the old _data path,
	 * extracts it to cache, streams it into the part's URI in 256-byte chunks, deletes the cache
	 * copy and stops. With no match nothing is written.
	 */
	private void restoreExtraPart(String _data, Uri uri) {

		for(BackupItem itm : extraItems){
			if(_data.contains(itm.path) || _data.contains(itm.archivePath)){
				String path = ExtractHelper.extractToCache(itm.archivePath, itm.parent_file_path, itm.getName());

				try{
					OutputStream os = cr.openOutputStream(uri);
					InputStream is = new FileInputStream(path);

					byte[] buffer = new byte[256];
					int len = 0;

					while((len = is.read(buffer)) != -1){
						os.write(buffer, 0, len);
					}

					os.close();
					is.close();

				}catch(Exception e){
					e.printStackTrace();
				}

				new File(path).delete();
				break;
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// Dismiss may throw if the dialog's window is already gone, so the error is ignored to
		// still show the result.
		try{
			prj.dismiss();		
		}catch(Exception e){}

		if(result){
			showSucessDialog();
		}else{
			showFailDialog();
		}

		//ask to switch the default sms app back to the previous one
		if(Build.VERSION.SDK_INT >= 19){
			String prevApp = Keys.getSharedPrefs(c).getString("key_prev_sms_app", "com.android.mms");
			Intent intent = new Intent("android.provider.Telephony.ACTION_CHANGE_DEFAULT");
			intent.putExtra("package", prevApp);
			c.startActivity(intent);
		}

	}

	private void showFailDialog(){
		AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());

		b.setTitle(R.string.alert);

		b.setMessage(error + " Nothing was restored.");

		b.setPositiveButton(R.string.button_close, null);

		// AlertDialog.Builder.setOnDismissListener exists from API 17, so below that the
		// listener's onFinish is never called.
		if(Build.VERSION.SDK_INT >= 17){
			b.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(listener != null){
						listener.onFinish();
					}
				}
			});
		}

		b.show();
	}

	private void showSucessDialog(){

		// E.g. 10 pdu rows with 10 inserted reads "10 of 10 MMS messages restored."
		StringBuilder sb = new StringBuilder("Restore was successful!\n\n" + restored + " of " + total + " MMS messages restored.\n");

		if(repeat > 0){
			sb.append(repeat + " were duplicate entries either on the device or in the restore data and were not restored.\n\n");
		}

		sb.append("It is now recommended that you open up your sms app. On some devices it can take a long time to index the new message data. If you get a blank screen or if the phone asks you to \"Force Close\" or \"Wait\" just press \"Wait\" and leave the Messaging app running for a while. It will eventually finish and the app will become usable again.");

		AlertDialog.Builder b = new AlertDialog.Builder(prj.getContext());

		b.setTitle("Success");

		b.setMessage(sb.toString());

		b.setNegativeButton(R.string.button_close, null);

		// As in the failure dialog, onFinish fires on dismiss only from API 17 up.
		if(Build.VERSION.SDK_INT >= 17){
			b.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					if(listener != null){
						listener.onFinish();
					}
				}
			});
		}

		b.show();
	}
}
