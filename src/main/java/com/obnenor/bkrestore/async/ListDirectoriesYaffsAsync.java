/*
 * Lists the entries of a yaffs backup by running the installed yaffstool with -tf in a root shell
 * and parsing each output line into a YaffsBackupItem. doInBackground does this behind a progress
 * dialog and hands the list to ReadYaffsListener; list does the same synchronously. Lines that
 * fail to parse are skipped, and the "/." entry is left out.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.YaffsBackupItem;
import com.obnenor.bkrestore.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.util.ArrayList;
import java.util.List;

public class ListDirectoriesYaffsAsync extends AsyncTask<Void, String, Void> {
	
	public static interface ReadYaffsListener {
		public void onFinishReadDir(List<BackupItem> data);
	}
	
	private ProgressDialog progress;
	private ReadYaffsListener listener;
	private String filePath;
	private List<BackupItem> data;
	private Context context;
	/**
	 * Read once in the constructor; when set, unparsable lines and their exceptions are also
	 * written to AppLogger.
	 */
	private boolean debug;
	
	public ListDirectoriesYaffsAsync(Context context, String path, ReadYaffsListener listener) {
		this.listener = listener;
		filePath = path;
		data = new ArrayList<BackupItem>();
		this.context = context;
		debug = AppLogger.debugEnabled(context);
	}
	
	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(context);
		progress.setTitle("正在读取备份...");
		progress.setMessage("请稍等，正在读取并处理备份...");
		progress.setCancelable(false);
		progress.show();
	}

	private static String shellQuote(String s) {
		// Wraps the path in single quotes and turns each ' into '\'' so the shell sees one literal
		// argument, e.g. it's becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Command command = new Command(0, "/data/data/com.obnenor.bkrestore/files/yaffstool -tf "+shellQuote(filePath)) {
				@Override
				public void output(int id, String line) {
					try {
						YaffsBackupItem item = new YaffsBackupItem(line);
						item.parent_file_path = filePath;
						
						// Skip the "/." root entry
						if (!item.path.equalsIgnoreCase("/.")) {
							data.add(item);
						}
					} catch (Exception e) {
						if (debug) {
							AppLogger.log("Trying to parse line: "+line+"\n");
							AppLogger.log(e);
						}
						e.printStackTrace();
					}
				}
			};
			
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", "Failed to read backup", e);
			// A shell failure replaces the list with null, so the listener must handle null as
			// well as an empty list.
			data = null;
		}
		return null;
	}
	
	/**
	 * Returns null on a shell failure, but an empty list when yaffstool printed nothing parsable;
	 * parse failures are not sent to AppLogger here.
	 */
	public static List<BackupItem> list(final String filePath) {
		final List<BackupItem> data = new ArrayList<BackupItem>();
		try {
			Command command = new Command(0, "/data/data/com.obnenor.bkrestore/files/yaffstool -tf "+shellQuote(filePath)) {
				@Override
				public void output(int id, String line) {
					try {
						YaffsBackupItem item = new YaffsBackupItem(line);
						item.parent_file_path = filePath;
						
						// Skip the "/." root entry
						if (!item.path.equalsIgnoreCase("/.")) {
							data.add(item);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getMessage()));
			
			return null;
		}
		
		return data;
	}
	
	@Override
    protected void onPostExecute(Void result) {
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (Exception e) {}
		}
		listener.onFinishReadDir(data);
    }
    

}
