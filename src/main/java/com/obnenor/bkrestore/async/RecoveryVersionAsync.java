/*
 * Works out which custom recovery is installed by reading /cache/recovery/last_log through a root
 * shell, and reports a display string to a listener. doInBackground first checks that the log
 * exists, then streams it line by line. Each line may record TWRP storage paths, and lines are
 * matched against known recovery banners until a type is found. Results go into a
 * SharedPreferences editor that is committed only in onPostExecute, after the listener is called.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.obnenor.bkrestore.recovery.Recovery;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class RecoveryVersionAsync extends AsyncTask<Void, Void, String> {

	public String type;
	private Context c;
	private FinishListener listener;
	/**
	 * Edits collect here and are written by the commit in onPostExecute.
	 */
	private SharedPreferences.Editor sp;
	private boolean exist;
	private static final String KEY_LAST_CHECKED = "KEY_LAST_CHECKED_FOR_LAST_LOG";
	
	public RecoveryVersionAsync(Context c, FinishListener listener) {
		this.listener = listener;
		sp = PreferenceManager.getDefaultSharedPreferences(c).edit();
		this.exist = false;
		this.c = c;
	}
	
	private boolean lastLogExist() {
		final StringBuilder sb = new StringBuilder();
		// The shell prints true or false; any other output or a failure leaves the result false.
		Command cmd = new Command(0, "test -e /cache/recovery/last_log && echo \"true\" || echo \"false\"") {
			@Override
			public void output(int id, String line) {
				sb.append(line);
			}
		};
		boolean exist = false;
		try {
			RootTools.getShell(true).add(cmd).waitForFinish();
			exist = Boolean.parseBoolean(sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		return exist;
	}

	@Override
	protected String doInBackground(Void... params) {
		exist = lastLogExist();
		
		if (!exist) {
			sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "UNKNOWN");
			return "未知\n点击修复！";
		} else {
			Command cmds = new Command(0, "cat /cache/recovery/last_log") {
				@Override
				public void output(int id, String line) {
					// parseLines is skipped once type is set, so the first matching line decides;
					// setDataFromLine still sees every line.
					if (type == null)
						parseLines(line);
					
					setDataFromLine(line);
				}
			};

			try {
				RootTools.getShell(true).add(cmds).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
			}
			
			// No banner matched anywhere in the log.
			if (type == null) {
				sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "UNKNOWN");
				return "未知 / 通用 Recovery";
			} else
				return type;
		}
	}
	
	private void setDataFromLine(String line) {
		try {
			if (line.startsWith("I:Internal path defined")) {
				// Quotes are removed and the third colon-separated piece is taken with spaces
				// stripped; I:Internal path defined: '/data/media' gives /data/media. Exceptions
				// are printed and the line is skipped.
				String pathInternal = line.replace("'", "").split(":")[2].replace(" ", "");
				Recovery.setInternalTWRPMediaPath(c, pathInternal);
			} else if (line.startsWith("I:External path defined:")) {
				String pathExternal = line.replace("'", "").split(":")[2].replace(" ", "");
				Recovery.setExternalTWRPMediaPath(c, pathExternal);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void parseLines(String s) {
		String[] parts = s.split(" ");
		
		// Needs at least four words; a TWRP start line yields its second and third words, so
		// Starting TWRP 2.8 on device gives TWRP 2.8.
		if (parts.length > 3 && s.contains("TWRP") && s.startsWith("Starting")) {
			type = parts[1] + " " + parts[2];
			sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "TRWP");
		} else if (s.startsWith("I:Loading package: TWRP")) {
			type = "TWRP";
			sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "TRWP");
		} else if (s.startsWith("ClockworkMod Recovery v") ||
				s.startsWith("CWM-based") ||
				s.startsWith("CWMR Touch v") ||
				s.contains("CWM v") ||
				(s.startsWith("CWMR") && s.contains("v")) ||
				s.startsWith("PhilZ Touch") ||
				(s.startsWith("Kernel:") && s.contains("-thor-")) ||
				s.contains("4EXT Recovery Touch") || s.contains("4EXT Recovery")
				|| s.startsWith("Semaphore CWM Recovery")
				|| s.startsWith("Sk8s CWMRTouch")
				|| s.startsWith("OUDhs CWM")
				|| s.startsWith("CWM based")
				|| s.startsWith("AGAT_Recovery")
				|| s.startsWith("Devil Touch Recovery")) {
			// For CWM-family banners the whole line becomes the type, normalised below.
			type = s;
			sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "CWM");
		} else if (s.startsWith("I:Checking for extendedcommand...")) {
			type = "CWM Based Recovery";
			sp.putString("KEY_INSTALLED_RECOVERY_TYPE", "CWM");
		}
		// Stores the type as the display string; thor kernel lines and 4EXT lines map to fixed
		// names, and anything else only loses its double quotes.
		if (type != null) {
			if (type.startsWith("Kernel:") && type.contains("-thor-")) {
				sp.putString("KEY_INSTALLED_RECOVERY_STRING", "Thor Touch Recovery");
				type = "Thor Touch Recovery";
			} else if (type.contains("4EXT Recovery Touch")) {
				sp.putString("KEY_INSTALLED_RECOVERY_STRING", "4EXT Touch Recovery");
				type = "4EXT Touch Recovery";
			} else if (type.contains("4EXT Recovery")) {
				sp.putString("KEY_INSTALLED_RECOVERY_STRING", "4EXT Recovery");
				type = "4EXT Recovery";
			} else {
				type = type.replaceAll("\"", "");
				sp.putString("KEY_INSTALLED_RECOVERY_STRING", type);
			}
		}
	}

	@Override
	protected void onPostExecute(String result) {
		String prefix = "检测到 Recovery: ";
		
		// The editor is committed after the listener runs.
		listener.onFinish(prefix + result, exist);
		
		sp.commit();
	}
	
	public static interface FinishListener {
		void onFinish(String result, boolean exists);
	}
}
