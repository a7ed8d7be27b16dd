/*
 * Flashes a recovery image by running a caller-supplied command in a root shell and streaming each
 * output line into a FlashRecoveryDialog. First it checks that the file at path starts with the
 * Android boot image magic; if that check fails, the command never runs. The dialog is created and
 * shown in the constructor, so the task must be built on the UI thread.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.dialog.FlashRecoveryDialog;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.FileInputStream;
import java.io.InputStream;

public class FlashRecoveryAsync extends AsyncTask<Void, String, Boolean> {
	private static final String magic = "ANDROID!";
	
	private FlashRecoveryDialog dialog;
	private String cmd;
	private boolean needReboot;
	private String path;
	
	public FlashRecoveryAsync(Context c, String path, String cmd, boolean reboot) {
		dialog = new FlashRecoveryDialog(c, reboot);
		this.cmd = cmd;
		dialog.show();
		needReboot = reboot;
		this.path = path;
	}
	@Override
	protected void onProgressUpdate(String... values) {
		dialog.appendText(values[0]);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		//A simple check to make sure only android recovery images are flashed
		if (!verifyImage()) {
			publishProgress("Verify of image failed!\nAre you sure this is a andorid recovery image?");
			return false;
		}
		
		publishProgress("Running command: "+cmd+"\n");
		Command command = new Command(0, cmd) {
			@Override
			public void output(int id, String line) {
				publishProgress(line+"\n");
			}
		};
		
		try {
			RootTools.getShell(true).add(command).waitForFinish();
			if (needReboot) {
				publishProgress("It is now recommended that you reboot your device (not reboot recovery)!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		
		return true;
	}
	
	private boolean verifyImage() {
		boolean valid = true;
		try {
			InputStream in = new FileInputStream(path);
			byte[] b = new byte[8];
			in.read(b);
			in.close();
			// The first 8 bytes are compared to magic ignoring case, so "android!" at offset 0
			// passes as well.
			valid = new String(b).equalsIgnoreCase(magic);
		} catch (Exception e) {
			e.printStackTrace();
			valid = false;
		}
		
		return valid;
	}
	
	@Override
    protected void onPostExecute(Boolean result) {
		// The finish state and options are shown whatever doInBackground returned, including after
		// a failed verification.
		dialog.showFinish();
		dialog.showOptoins();
    }
    

}
