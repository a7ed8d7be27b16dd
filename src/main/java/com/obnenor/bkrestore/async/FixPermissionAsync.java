/*
 * Runs the fix_permissions script that InstallToolsAsync.installFixPM places in the app's files
 * directory. It runs against one path in a root shell off the UI thread, then notifies the
 * listener on the UI thread. The static fixPermissions blocks until the script ends, so it can
 * also be called directly from any background thread.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class FixPermissionAsync extends AsyncTask<Void, Void, Void> {
	
	private String path;
	private FixListener listener;
	
	public static interface FixListener {
		public void onFinish();
	}
	
	public FixPermissionAsync(String path, FixListener listener) {
		this.path = path;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Log.d("zzz", "Running fix permissions for: "+path);
		fixPermissions(path);
		
		return null;
	}
	
	public static void fixPermissions(String target) {
		Command command = new Command(0, "sh /data/data/com.obnenor.bkrestore/files/fix_permissions -f "+target) {
			@Override
			public void output(int id, String line) {
				Log.d("zzz", line);
			}
		};
		
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
	}
	
	@Override
    protected void onPostExecute(Void result) {
		// The listener is called directly, so it must not be null; it is reached even when the
		// shell command threw.
		listener.onFinish();
    }
    

}
