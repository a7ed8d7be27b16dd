/*
 * Backs a list that shows either the backup files themselves or the entries inside one chosen
 * backup. In MODE_REAL_FILE the rows come from the name-sorted file list given to the constructor.
 * In MODE_MNT_FILE they come from mntFile, which browseTo fills, so setMainFile must be called
 * before browseTo, and the caller switches views with setMode. When the main file has a filesystem
 * cache set, browseTo parses that cache XML in a background task behind a progress dialog;
 * otherwise it asks the main file directly on the calling thread.
 */
package com.obnenor.bkrestore.adp;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.RootItem;
import com.obnenor.bkrestore.xml.TarFileSystemCacheXMLReader;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BackupExplorerAdapter extends BaseAdapter {
	public static final int MODE_REAL_FILE = 0;
	public static final int MODE_MNT_FILE = 1;
	private List<BackupFileItem> realFiles;
	private BackupFileItem mainFile;
	private List<BackupItem> mntFile;
	private int mode;
	private Context context;

	public BackupExplorerAdapter(List<BackupFileItem> files, Context context) {
		this.context = context;
		this.realFiles = files;
		// The caller's list is sorted in place, case-insensitively by name, so the caller sees the
		// same order.
		Collections.sort(files, new Comparator<BackupFileItem>() {

			@Override
			public int compare(BackupFileItem lhs, BackupFileItem rhs) {
				return lhs.getName().toLowerCase()
						.compareTo(rhs.getName().toLowerCase());
			}

		});
		mode = MODE_REAL_FILE;
	}

	public int getCount() {
		// Before the first browseTo, mntFile is null and mount mode reports zero rows.
		return mode == MODE_REAL_FILE ? realFiles.size() : mntFile == null ? 0
				: mntFile.size();
	}

	public void browseTo(String path) {
		if (mainFile.isFileSystemSet()) {
			// The dialog is not cancelable, so the user waits until the listener dismisses it
			// after the load.
			final ProgressDialog prj = new ProgressDialog(context);
			prj.setTitle("正在加载...");
			prj.setMessage("正在加载 " + path);
			prj.setCancelable(false);
			prj.show();
			// mainFile.fileSystem is the cache XML file to parse. The listener runs from
			// onPostExecute on the UI thread, which is why it can replace mntFile and notify the
			// list there.
			new LoadDirsAsync(mainFile.fileSystem, path,
					new LoadListener() {

						public void onLoadFinish(List<BackupItem> items) {
							mntFile = items;
							notifyDataSetChanged();
							prj.dismiss();
						}
					}).execute();
		} else {
			mntFile = mainFile.browseTo(path);
			notifyDataSetChanged();
		}
	}

	public BackupItem getBackupItem(int position) {
		// Only meaningful in mount mode after a load. With a cache load, position 0 is the
		// RootItem for the current path.
		return mntFile.get(position);
	}

	public void setMainFile(BackupFileItem file) {
		mainFile = file;
	}

	public BackupFileItem getMainfile() {
		return mainFile;
	}

	public BackupFileItem getRealFile(int position) {
		return realFiles.get(position);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public Object getItem(int position) {
		// Rows are fetched by callers through getRealFile or getBackupItem according to the mode,
		// not through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private String getType(String name) {
		// The tests run in order and the first match wins. For example, "recovery.log" fails the
		// recovery test because it ends in .log and gets the log label, "boot.md5" gets the MD5
		// label because that test comes before boot, and "system.ext4.tar" matches ".ext" and gets
		// the partition label.
		if (name.contains(".ext") || name.contains(".yaffs") || name.startsWith(".android_secure")) {
			return "分区";
		} else if (name.startsWith("and-sec")) {
			return "ASEC 应用程序";
		} else if(name.endsWith(".md5")){
			return "MD5 哈希文件";
		}else if(name.startsWith("recovery")&&!name.endsWith(".log")){
			return "Recovery 映像";
		}else if(name.startsWith("boot")){
			return "Boot 映像";
		}else if(name.endsWith(".log")){
			return "日志文件";
		}
		else {
			return "";
		}
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.backup_explorer_item, null);
		((TextView) convertView.findViewById(R.id.date)).setVisibility(View.VISIBLE);
		if (mode == MODE_REAL_FILE) {
			BackupFileItem fileItem = realFiles.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(fileItem
					.getName());
			((TextView) convertView.findViewById(R.id.date)).setText(fileItem
					.getDate());
			((TextView) convertView.findViewById(R.id.size)).setText(fileItem
					.getSize());
			((TextView) convertView.findViewById(R.id.location))
					.setText(getType(fileItem.getName()));
		} else {
			BackupItem item = mntFile.get(position);
			((TextView) convertView.findViewById(R.id.title)).setText(item
					.getName());
			if (item.date == null){
				((TextView) convertView.findViewById(R.id.date)).setVisibility(View.GONE);
			}
			else{
				((TextView) convertView.findViewById(R.id.date))
				.setText(item.date);
			}
			if(item.isDir){
			((TextView) convertView.findViewById(R.id.size))
					.setText("<文件夹>");
			}else if(item.rawSize.equalsIgnoreCase("-1")){
				((TextView) convertView.findViewById(R.id.size))
				.setText("<链接>");
			}else {
				try{
					((TextView) convertView.findViewById(R.id.size))
					.setText(BackupFileItem.formatBytes(Long.parseLong(item.rawSize)));
				}catch (Exception ex) {
					// size is not a number: leave the field as it is
				}
			}
			// An empty path is the backup's root and is shown as "/".
			if (item.path.length() == 0) {
				((TextView) convertView.findViewById(R.id.location))
						.setText("/");
			} else {
				((TextView) convertView.findViewById(R.id.location))
						.setText(item.path);
			}
		}
		return convertView;
	}

	/**
	 * Builds one directory listing from the cache XML: it collects directories and files
	 * separately, sorts each case-insensitively, and puts a RootItem for the path at the head.
	 */
	private class LoadDirsAsync extends AsyncTask<Void, Void, Void> {
		private String path;
		private LoadListener listener;
		private List<BackupItem> data;
		private String file;

		public LoadDirsAsync(String _f, String _p, LoadListener ll) {
			listener = ll;
			data = new ArrayList<BackupItem>();
			this.path = _p;
			this.file = _f;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The reader is given the path and its level from BackupFileItem.lvl, and it collects
			// the entries it matches into its dirs and fls lists.
			int lvl = BackupFileItem.lvl(path);
			TarFileSystemCacheXMLReader cacheXMLReader = new TarFileSystemCacheXMLReader(
					path, lvl);
			// A parse or open failure is only logged, and whatever the reader collected up to that
			// point is still used, so the list may be partial or hold only the root row.
			try {
				Xml.parse(new FileReader(file), cacheXMLReader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			List<BackupItem> dirs = cacheXMLReader.dirs;
			List<BackupItem> files = cacheXMLReader.fls;
			Collections.sort(dirs, new Comparator<BackupItem>() {

				@Override
				public int compare(BackupItem lhs, BackupItem rhs) {
					// Items that are equal compare as 0 before any names are compared.
					return lhs.equals(rhs) ? 0 : lhs.getName().toLowerCase()
							.compareTo(rhs.getName().toLowerCase());
				}
			});
			Collections.sort(files, new Comparator<BackupItem>() {
				@Override
				public int compare(BackupItem lhs, BackupItem rhs) {
					return lhs.equals(rhs) ? 0 : lhs.getName().toLowerCase()
							.compareTo(rhs.getName().toLowerCase());
				}
			});
			// Directories go first, then files, each group in its own sorted order.
			data.addAll(dirs);
			data.addAll(files);
			BackupItem root = new RootItem(path);
			// The RootItem is inserted at index 0 after both groups are added, so it always sits
			// ahead of every entry.
			data.add(0, root);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			listener.onLoadFinish(data);
		}

	}

	public static interface LoadListener {
		public void onLoadFinish(List<BackupItem> items);
	}
}
