/*
 * Shows the contacts stored in a backup. GetDatabaseAsync scans the backup's data and sd-ext
 * archives for the contacts provider database, extracts it to cache and reports its path through
 * GetCallsDatabaseListener. On success the activity puts a ListContactsFragment, given the path as
 * its "path" argument, into R.id.froot; otherwise an error dialog closes the activity. A fragment
 * transaction committed after onSaveInstanceState is rejected, so a result that arrives while
 * state is saved is parked with hasPending and committed in the next onResume.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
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
import com.obnenor.bkrestore.fragment.ListContactsFragment;

import java.io.File;

public class ExploreContactsActvitiy extends SherlockFragmentActivity {

	/**
	 * Kept so onResume can build the deferred fragment from it.
	 */
	private String path;	
	/**
	 * True between onSaveInstanceState and the next onResume, when committing the fragment would
	 * be refused.
	 */
	private boolean saved = false;
	/**
	 * Marks a successful result that arrived while saved was true and still needs its fragment.
	 */
	private boolean hasPending = false;
	/**
	 * Set once this activity is destroyed, so a late result is not shown on a dead window.
	 */
	private boolean destroyed = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_explore_sms);
		Backup bk = (Backup) getIntent().getSerializableExtra("bk");
		// The shared layout's default-SMS control has no use when showing contacts.
		findViewById(R.id.change_sms_default).setVisibility(View.GONE);
		new GetDatabaseAsync(bk, this, new GetCallsDatabaseListener() {
			@Override
			public void onGetDatabase(String path) {
				if (destroyed) {
					return;
				}
				// Stored before the existence check so a deferred onResume commit can read it.
				ExploreContactsActvitiy.this.path = path;
				if (path != null && new File(path).exists()) {
					if (!saved) {
						ListContactsFragment f = new ListContactsFragment();
						Bundle b = new Bundle();
						b.putString("path", path);
						f.setArguments(b);
						FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
						fm.replace(R.id.froot, f);
						fm.commit();
					} else {
						hasPending = true;
					}
				} else {
					showError();
				}
			}
		}).execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// State is live again, so a pending fragment can now be committed.
		saved = false;
		if (hasPending) {
			hasPending = false;
			ListContactsFragment f = new ListContactsFragment();
			Bundle b = new Bundle();
			b.putString("path", path);
			f.setArguments(b);
			FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
			fm.replace(R.id.froot, f);
			fm.commit();
		}
	}

	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saved = true;
	}
	
	@Override
	protected void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
	
	private void showError() {
		new AlertDialog.Builder(this).setTitle(R.string.alert).setMessage("Contacts database could not be found in backup!").setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).show();
	}
	
	/**
	 * Same archive scan as the call-log screen, but only the contacts database entry is recorded
	 * and no table name is returned.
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
		
		private BackupItem database;
		
		public GetDatabaseAsync(Backup b, Context c, GetCallsDatabaseListener l) {
			super();
			bk = b;
			this.c = c;
			listener = l;
		}
		
		protected void onPreExecute() {
			prj = new ReadAppsProgressDialog(c);
			prj.setTitle(c.getString(R.string.title_activity_explore_contacts_actvitiy));
			prj.updateText("Getting contacts database from backup...");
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
			// A null result makes the callback show the error dialog.
			if (database != null) {
				out = ExtractHelper.extractToCache(database.archivePath, database.parent_file_path, database.getName());
			} else {
				out = null;
			}
			return out;
		}
		
		private void initListeners() {
			readEntryListener = new ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener() {
				@Override
				public void readEntry(BackupItem f) {
					// A later matching entry replaces an earlier one, so the last one read is
					// extracted.
					if (f.getName().startsWith("contacts") && f.getName().endsWith(".db") && f.path.contains("/com.android.providers.contacts/databases")) {
						database = f.copy();
					}
				}
			};
		}
		
		protected void onPostExecute(String res) {
			try {
				// The dialog's window may already be gone, so a failing dismiss is ignored and the
				// listener still runs.
				prj.dismiss();
			} catch (Exception e) { }
			listener.onGetDatabase(res);
		}
		
	}

	public static interface GetCallsDatabaseListener {
		public void onGetDatabase(String path);
	}
	

}
