/*
 * Checks whether root and busybox are present and reads their versions, behind a progress dialog
 * that cannot be cancelled. onPreExecute shows the dialog and doInBackground fills the
 * hasSu/hasbusy flags and the version fields. onPostExecute then dismisses the dialog and hands
 * all four values to the CheckListener. A version stays null if its tool is missing or the query
 * yields nothing usable.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;

public class CheckPreconditionsAsync extends AsyncTask<Void, Void, Void> {

	private CheckListener listener;
	/**
	 * Both flags start true and only doInBackground clears them.
	 */
	private boolean hasbusy = true;
	private boolean hasSu = true;
	private String busybox_version;
	private String su_version;
	private Context context;
	private ProgressDialog prj;

	public CheckPreconditionsAsync(Context c, CheckListener l) {
		listener = l;
		context = c;
	}

	@Override
	protected void onPreExecute() {
		prj = new ProgressDialog(context);
		prj.setMessage("Making sure all necessary tools are installed...");
		prj.setCancelable(false);
		prj.show();
	}

	private void getSuVersion() {
		Command command = new Command(0, "su -v") {
			@Override
			public void output(int id, String line) {
				// Each non-empty line overwrites the previous one, so the last line of the su -v
				// output is kept.
				if (line.length() > 0) {
					su_version = line;
				}
			}
		};

		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
	}

	private void getBusyBoxVersion() {
		Command command = new Command(0,
				"busybox | grep -i \"BusyBox v\"") {
			@Override
			public void output(int id, String line) {
				if (line.length() > 0) {
					busybox_version = line;
				}
			}
		};

		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		
		if (busybox_version != null) {
			try {
				// Reduces the banner to major.minor. "BusyBox v1.20.2 multi-call binary" gives
				// ss[1]="v1.20.2", then "1.20.2", then "1.20". With two or fewer tokens the raw
				// line is kept. A version with no dot throws on aa[1] and clears the field to
				// null.
				String[] ss = busybox_version.split(" ");
				if (ss != null && ss.length > 2) {
					String[] aa = ss[1].replace("v", "").split("\\.");
					busybox_version = aa[0] + "." + aa[1];
				}
			} catch (Exception e) {
				busybox_version = null;
			}
		}
	}

	private boolean hasBusybox() {
		// Only these two locations count, so a busybox installed anywhere else is reported as
		// missing.
		return (new File("/system/bin/busybox").exists() || new File(
				"/system/xbin/busybox").exists());
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		if (!RootTools.isRootAvailable()) {
			hasSu = false;
		}
		if (!hasBusybox()) {
			hasbusy = false;
		}

		if (hasSu) {
			getSuVersion();
		}
		if (hasbusy) {
			getBusyBoxVersion();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Exceptions from dismiss are swallowed so that the listener is still called.
		try {
			prj.dismiss();
		} catch (Exception e) {

		}
		listener.onCheckDone(hasSu, hasbusy, busybox_version, su_version);
	}

	public interface CheckListener {
		public void onCheckDone(boolean su, boolean busybox,
				String busybox_version, String su_version);
	}

}
