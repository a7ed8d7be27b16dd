/*
 * Lets the user browse the call-log entries held in a backup and insert chosen ones back into the
 * device call log. onCreate starts GetDatabaseAsync, which scans the backup's archives for a
 * call-log database, extracts it to cache and hands back its path and table name through
 * GetCallsDatabaseListener. Only then does init open that file read-only and attach
 * CallLogsAdapter. The adapter's cursor is read by position both for the list rows and for the
 * option and restore dialogs. The extracted copy is deleted in onDestroy, or by the callback
 * itself if the activity was destroyed before extraction finished.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheDupFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheTarFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheYaffsFileSystemAsync;
import com.obnenor.bkrestore.async.read.ReadAppsFromNandroidAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.File;
import java.util.Date;

public class ExploreCallLogs extends SherlockActivity {

	/**
	 * Stays null until init runs, so the list has no adapter and no rows to click before the
	 * database arrives.
	 */
	private CallLogsAdapter adp;
	/**
	 * Opened in init and handed to the adapter, which closes it together with its cursor.
	 */
	private SQLiteDatabase db;
	/**
	 * Set only after the extracted file is confirmed to exist, so onDestroy deletes only a copy
	 * this activity took over.
	 */
	private String path;
	/**
	 * Lets the late background callback tell that the activity is gone and discard the result
	 * instead of opening a database.
	 */
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore_call_logs);
		Backup bk = (Backup) getIntent().getSerializableExtra("bk");
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setScrollingCacheEnabled(false);
		lv.setDivider(new ColorDrawable(0xff606060));
		lv.setDividerHeight(1);
		initListViewListener(lv);
		// The callback runs on the main thread after extraction, with table "logs" or "calls", or
		// a null path and table when nothing was found.
		new GetDatabaseAsync(bk, this, new GetCallsDatabaseListener() {
			@Override
			public void onGetDatabase(String path, String table) {
				// onDestroy ran before path was stored, so it could not delete this copy; delete
				// it here so the cache file is not left behind.
				if (destroyed) {
					if (path != null) {
						new File(path).delete();
					}
					return;
				}
				// A null path means no matching database entry was seen; a path to an absent file
				// means extraction produced nothing.
				if (path != null && new File(path).exists()) {
					ExploreCallLogs.this.path = path;
					init(path, table);
				} else {
					showError();
				}
			}
		}).execute();
	}
	
	private void showError() {
		new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage("Call logs database could not be found in backup!").setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
	
	private void init(String s, String table) {
		// Read-only because rows are only read from this copy; restoring writes go through the
		// system content resolver instead.
		db = SQLiteDatabase.openDatabase(s, null, SQLiteDatabase.OPEN_READONLY);
		adp = new CallLogsAdapter(db, table);
		((ListView) findViewById(R.id.listView1)).setAdapter(adp);
	}
	
	private void initListViewListener(ListView lv) {
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int i, long arg3) {
				showOptions(i);
			}
		});
	}

	/**
	 * The title is "name (number)" when the row has a cached name, else the bare number.
	 */
	private void showOptions(final int i) {
		Cursor c = adp.getCursor();
		c.moveToPosition(i);
		final String number = c.getString(c.getColumnIndex("number"));
		final String name = c.getString(c.getColumnIndex("name"));
		final StringBuilder title = new StringBuilder();
		if (name != null) {
			title.append(name + " (" + number + ")");
		} else {
			title.append(number);
		}
		// Indexes match the switch below: 0 dials, 1 shows or creates a contact, 2 restores after
		// confirmation, and 3 has no case so the dialog just closes.
		CharSequence[] names = new CharSequence[] { "Call", "Create Contact", getString(R.string.button_restore), getString(R.string.button_close) };
		new AlertDialog.Builder(this).setTitle(title.toString()).setItems(names, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: {
					// ACTION_DIAL opens the dialer with the number filled in but does not place
					// the call.
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null));
					startActivity(intent);
					break;
				}
				case 1: {
					Intent intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT", Uri.parse("tel:" + number));
					if (name != null) {
						intent.putExtra("name", name);
					}
					startActivity(intent);
					break;
				}
				case 2: {
					new AlertDialog.Builder(ExploreCallLogs.this).setTitle(R.string.button_restore).setMessage("Are you sure you want to restore the call log for the following number:\n\n" + title.toString() + "\n").setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							restore(i);
						}
					}).setNegativeButton(R.string.button_close, null).show();
					break;
				}
				}
			}
		}).show();
	}
	
	/**
	 * Copies the row at list position i into a new system call-log entry; nothing checks for an
	 * existing entry, so restoring twice inserts two rows.
	 */
	private void restore(int i) {
		Cursor c = adp.getCursor();
		c.moveToPosition(i);
		int type = c.getInt(c.getColumnIndex("type"));
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, c.getString(c.getColumnIndex("number")));
		values.put(CallLog.Calls.DATE, c.getLong(c.getColumnIndex("date")));
		values.put(CallLog.Calls.DURATION, c.getLong(c.getColumnIndex("duration")));
		//type == 0 (unknown)
		if (type > 3 || type == 0) {
			values.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);	
		} else {
			values.put(CallLog.Calls.TYPE, c.getInt(c.getColumnIndex("type")));
		}
		values.put(CallLog.Calls.NEW, c.getInt(c.getColumnIndex("new")));
		values.put(CallLog.Calls.CACHED_NAME, c.getString(c.getColumnIndex("name")));
		getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
		Toast.makeText(this, "Call log entry restored!", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
		if (adp != null) {
			adp.onDestroy();
		}
		if (path != null) {
			new File(path).delete();
		}
	}
	
	/**
	 * Holds a single cursor over the chosen table and serves rows by moving it to the requested
	 * position; getItem and getItemId return fixed values because callers read the cursor
	 * directly.
	 */
	private class CallLogsAdapter extends BaseAdapter {
		
		private Cursor data;
		private SQLiteDatabase db;
		
		public CallLogsAdapter(SQLiteDatabase d, String table) {
			String[] select = new String[] {
				"_id",
				"number",
				"name",
				"date",
				"type",
				"new",
				"duration"
			};
			this.db = d;
			// Newest first; each selected column must exist in the queried table ("calls" or
			// "logs") or the query fails.
			this.data = db.query(table, select, null, null, null, null, "date DESC");
		}
		
		public void onDestroy() {
			data.close();
			db.close();
		}
		
		/**
		 * Lets the activity read the row behind a clicked list position.
		 */
		public Cursor getCursor() {
			return data;
		}
		
		@Override
		public int getCount() {
			return data.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup arg2) {
			if (v == null) {
				v = LayoutInflater.from(arg2.getContext()).inflate(R.layout.list_call_log_entry, null);
			}
			// The same cursor is also moved by showOptions and restore; all of them run on the
			// main thread, so positions do not interleave.
			data.moveToPosition(pos);
			String name = data.getString(data.getColumnIndex("name"));
			String number = data.getString(data.getColumnIndex("number"));
			long date = data.getLong(data.getColumnIndex("date"));
			int s = data.getInt(data.getColumnIndex("duration"));
			int type = data.getInt(data.getColumnIndex("type"));
			ImageView ico = (ImageView) v.findViewById(R.id.ico);
			// 1 is incoming and 2 outgoing; every other value, including 3, gets the missed icon.
			if (type == 1) {
				ico.setImageResource(R.drawable.ic_action_phone_incoming);
			} else if (type == 2) {
				ico.setImageResource(R.drawable.ic_action_phone_outgoing);
			} else {
				ico.setImageResource(R.drawable.ic_action_phone_missed);
			}
			((TextView) v.findViewById(R.id.date)).setText(new Date(date).toLocaleString());
			// Type 3 shows no duration; other types format seconds as h:mm:ss, e.g. 3725 gives
			// 3725/3600=1, (125)/60=2, 3725%60=5, so "1:02:05".
			if (type == 3) {
				((TextView) v.findViewById(R.id.duration)).setText("");
			} else {
				((TextView) v.findViewById(R.id.duration)).setText("Duration: " + String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, (s % 60)));
			}
			// Without a cached name the formatted number moves into the name slot and the number
			// line is cleared.
			if (name == null) {
				((TextView) v.findViewById(R.id.name)).setText(formatNumber(number));
				((TextView) v.findViewById(R.id.number)).setText("");
			} else {
				((TextView) v.findViewById(R.id.name)).setText(name);
				((TextView) v.findViewById(R.id.number)).setText(formatNumber(number));
			}
			return v;
		}
		
	}
	
	/**
	 * Ten characters become "(555) 123-4567" from "5551234567"; eleven drop the first, so
	 * "15551234567" gives the same result; other lengths are returned unchanged.
	 */
	private String formatNumber(String no) {
		if (no.length() == 10) {
			no = String.format("(%s) %s-%s", no.substring(0, 3), no.substring(3, 6), no.substring(6, 10));
		} else if (no.length() == 11) {
			no = String.format("(%s) %s-%s", no.substring(1, 4), no.substring(4, 7), no.substring(7, 11));
		}
		return no;
	}
	
	/**
	 * Runs the backup scan off the main thread behind a progress dialog and returns the extracted
	 * database path; the table name is kept in a field for onPostExecute.
	 */
	private class GetDatabaseAsync extends AsyncTask<Void, Void, String> {
		
		private Context c;
		private Backup bk;
		private GetCallsDatabaseListener listener;
		
		private ReadAppsProgressDialog prj;
		private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener readEntryListener;
		private ListAndCacheTarFileSystemAsync listFilesTar;
		private ListAndCacheYaffsFileSystemAsync listFilesYaffs;
		private ListAndCacheDupFileSystemAsync listFilesDup;
		
		private String table;
		
		/**
		 * Filled by readEntryListener while archives are read; a later matching entry replaces an
		 * earlier one.
		 */
		private BackupItem database, samasungDatabase;
		
		public GetDatabaseAsync(Backup b, Context c, GetCallsDatabaseListener l) {
			super();
			bk = b;
			this.c = c;
			listener = l;
		}
		
		protected void onPreExecute() {
			prj = new ReadAppsProgressDialog(c);
			prj.setTitle(c.getString(R.string.title_activity_explore_call_logs));
			prj.updateText("Getting call logs database from backup...");
			prj.show();
		}
		
		protected String doInBackground(Void... args) {
			File[] fls = bk.getFiles();
			String out;
			initListeners();
			listFilesTar = new ListAndCacheTarFileSystemAsync(readEntryListener);
			listFilesYaffs = new ListAndCacheYaffsFileSystemAsync(readEntryListener);
			listFilesDup = new ListAndCacheDupFileSystemAsync(readEntryListener);
			if (fls != null) {
				for (FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)) {
					String name = f.getName().toLowerCase();
					// Log files, checksums and boot or recovery images are skipped without reading
					// them.
					if (name.endsWith(".log") || name.endsWith("md5") || name.startsWith("boot") || name.startsWith("recovery")) {
						continue;
					} else if (name.endsWith(".tar") || ((name.endsWith(".win") && (name.contains("ext") || name.contains("vfat"))) || name.endsWith("yaffs2.win")) || name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())) {
						if (name.startsWith("data") || name.startsWith("sd-ext")) {
							listFilesTar.readTarArchiveForRawListApps(f.getPath());
						}
					} else if (name.endsWith(".img") && (name.startsWith("data") || name.startsWith("sd-ext"))) {
						listFilesYaffs.readYaffsArchiveForRawListApps(f.getPath());
					} else if (name.endsWith(".dup") && (name.startsWith("data") || name.startsWith("sd-ext"))) {
						listFilesDup.readDupArchiveForRawListApps(f.getPath());
					}
				}
			}
			// The "logs.db" match wins over the contacts database when both were seen; each sets
			// the table queried later.
			if (samasungDatabase != null) {
				out = ExtractHelper.extractToCache(samasungDatabase.archivePath, samasungDatabase.parent_file_path, samasungDatabase.getName());
				table = "logs";
			} else if (database != null) {
				out = ExtractHelper.extractToCache(database.archivePath, database.parent_file_path, database.getName());
				table = "calls";
			} else {
				out = null;
			}
			return out;
		}
		
		private void initListeners() {
			readEntryListener = new ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener() {
				@Override
				public void readEntry(BackupItem f) {
					// The contacts provider database is taken because its "calls" table is what
					// the adapter reads when this entry is chosen.
					if (f.getName().startsWith("contacts") && f.getName().endsWith(".db") && f.path.contains("/com.android.providers.contacts/databases")) {
						database = f.copy();
					} else if (f.getName().equalsIgnoreCase("logs.db") && f.path.contains("com.sec.android.provider.logsprovider/databases/")) {
						samasungDatabase = f.copy();
					}
				}
			};
		}
		
		protected void onPostExecute(String res) {
			try {
				// The dialog's window may already be gone if the activity finished, so a failing
				// dismiss is ignored to still reach the listener.
				prj.dismiss();
			} catch (Exception e) { }
			listener.onGetDatabase(res, table);
		}
		
	}

	public static interface GetCallsDatabaseListener {
		public void onGetDatabase(String path, String table);
	}
	
}
