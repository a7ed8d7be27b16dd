/*
 * Lists the files in the directory passed as the "path" intent extra and lets the user open backup
 * images to browse inside them. A single adapter holds both views: mode 0 shows the backup files,
 * and any other mode shows entries inside the chosen backup. Tapping a recognised image reads its
 * listing in an async task on the first open, stores it on the file item, then switches the
 * adapter to that backup's root. In browsing mode the back key reopens the first row's item, and a
 * special marker path on it returns to the file list.
 */
package com.obnenor.bkrestore;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.obnenor.bkrestore.adp.BackupExplorerAdapter;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.dialog.FileDialog;
import com.obnenor.bkrestore.dialog.MD5FileDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupExplorerActivity extends SherlockListActivity {
	private BackupExplorerAdapter adp;
	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// path must be set before init(), which lists it; without the extra it is null and new
		// File(null) throws NullPointerException.
		path = getIntent().getStringExtra("path");
		getListView().setBackgroundResource(R.color.gray_bkg);
		getListView().setScrollingCacheEnabled(false);
		init();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean toret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toret = true;
			// mode 0 is the backup file list, anything else is browsing inside a backup
			if (adp.getMode() == 0)
				finish();
			else {
				// Back reuses the item in row 0, the same one a tap on the first row opens; if it
				// is not a directory the key is still consumed and nothing changes.
				BackupItem item = adp.getBackupItem(0);
				if (item.isDir)
					browseTo(item);
			}
		} else {
			toret = super.onKeyDown(keyCode, event);
		}
		return toret;
	}

	private void init() {
		List<BackupFileItem> data = new ArrayList<BackupFileItem>();
		// listFiles returns null when path is not a readable directory, so the list just starts
		// empty.
		File[] fls = new File(path).listFiles();
		if (fls != null) {
			for (File f : fls) {
				data.add(new BackupFileItem(f));
			}
		}
		adp = new BackupExplorerAdapter(data, this);
		setListAdapter(adp);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (adp.getMode() == 0) {
			BackupFileItem f = adp.getRealFile(position);
			// Checks use the lowercased name and run in order, so "SYSTEM.EXT4.WIN" is read as
			// tar, and "system.ext4.win.md5" opens the checksum dialog.
			String s = f.getName().toLowerCase();
			if (s.endsWith(".md5")) {
				new MD5FileDialog(this, f.getRoot()).show();
			} else if (s.endsWith("yaffs2.img")) {
				readYaffs2(f);
			} else if (s.endsWith(".tar") || s.endsWith(".ext4.win")
					|| s.endsWith("ext3.win") || s.endsWith("ext2.win")) {
				readTar(f);
			} else {
				Toast.makeText(this, "Cannot open this type of file!",
						Toast.LENGTH_LONG).show();
			}
		} else {
			BackupItem item = adp.getBackupItem(position);
			if (item.isDir) {
				browseTo(item);
			} else {
				// Entries whose rawSize is "-1", in any letter case, get no options dialog, and
				// the tap does nothing.
				if (!item.rawSize.equalsIgnoreCase("-1")) {
					fileOpts(item);
				}

			}
		}
	}

	private void fileOpts(BackupItem item) {
		new FileDialog(this, item, adp.getMainfile()).show();
	}

	private void browseTo(BackupItem item) {
		// This marker path (RootItem's) leaves the backup and returns to the file list instead of
		// browsing.
		if (item.path.equalsIgnoreCase("<备份文件列表>")) {
			adp.setMode(0);
			adp.notifyDataSetChanged();
			getSupportActionBar().setTitle(R.string.title_activity_backup_explorer);
		} else {
			// A slash is appended before browsing, so an item path "/data" is browsed as "/data/".
			adp.browseTo(item.path + "/");
		}
		// Every navigation jumps back to the top so the new listing does not open at the old
		// scroll position.
		getListView().setSelection(0);
	}

	private void browseToRoot(BackupFileItem f) {
		// The main file and mode are set before browseTo("/") so the root listing is built for
		// this backup.
		adp.setMainFile(f);
		adp.setMode(1);
		adp.browseTo("/");
		getSupportActionBar().setTitle(f.getName());
		getListView().setSelection(0);
	}

	private void readTar(final BackupFileItem f) {
		// setDirs caches the parsed listing on the file item, so only the first open of a file
		// starts a read.
		if(f.hasDirs())
			browseToRoot(f);
		else
		new ListDirectoriesTarAsync(this, f.getRoot().getAbsolutePath(),
				new ListDirectoriesTarAsync.ReadTarListener() {

					@Override
					public void onFinishReadDir(List<BackupItem> data) {
						// The listing is stored before browseToRoot so the adapter can read it.
						f.setDirs(data);
						browseToRoot(f);
					}
				}).execute();
	}

	private void readYaffs2(final BackupFileItem f) {
		// Same caching as readTar; only the first open of an image parses it.
		if(f.hasDirs())
			browseToRoot(f);
		else
		new ListDirectoriesYaffsAsync(this, f.getRoot().getAbsolutePath(),
				new ListDirectoriesYaffsAsync.ReadYaffsListener() {
					@Override
					public void onFinishReadDir(List<BackupItem> data) {
						f.setDirs(data);
						browseToRoot(f);
					}
				}).execute();
	}
}
