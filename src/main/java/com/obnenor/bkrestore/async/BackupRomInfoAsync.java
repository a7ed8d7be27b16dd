/*
 * Finds the ROM's modversion for a backup. It picks the backup's system image, copies build.prop
 * out of it into the app cache directory, and greps that copy through a root shell. The result, or
 * "Unknown", reaches the StringListener on the UI thread in onPostExecute.
 */
package com.obnenor.bkrestore.async;

import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.interfaces.StringListener;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;

public class BackupRomInfoAsync extends AsyncTask<Void, Void, String> {

	private Backup bk;
	private StringListener listener;
	private String out;

	public BackupRomInfoAsync(Backup b, StringListener l) {
		bk = b;
		listener = l;
	}

	/**
	 * Only the first file whose name starts with "system" and ends in a tar, ext2/3/4 or yaffs2
	 * suffix is used. The extract helpers return the target path without checking that extraction
	 * worked, so a missing build.prop only shows up later as "Unknown".
	 */
	private String extractBuildprop() {
		File[] fls = bk.getFiles();
		for (File f : fls) {
			if (f.getName().startsWith("system")) {
				if (f.getName().endsWith(".tar")
						|| f.getName().endsWith("ext4.win")
						|| f.getName().endsWith("ext2.win")
						|| f.getName().endsWith("ext3.win")) {
					return ExtractFileTarAsync.extractFile(Main.cache_dir,
							f.getAbsolutePath(), "/system/build.prop",
							"build.prop");
				} else if (f.getName().endsWith("yaffs2.img")
						|| f.getName().endsWith("yaffs2.win")) {
					return ExtractFileYaffsAsync.extractFile(Main.cache_dir,
							f.getAbsolutePath(), "root//build.prop",
							"build.prop");
				}
			}
		}

		return null;
	}

	private String readBuildprop(String path) {
		Command command = new Command(0, "cat " + shellQuote(path)
				+ " | grep \"ro.modversion\"") {
			@Override
			public void output(int id, String line) {
				// Keeps the first non-empty matching line and ignores any later matches.
				if (out == null && line.length() > 0) {
					out = line;
				}
			}
		};

		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));

			return "Unknown";
		}

		if (out != null) {
			// Takes the text after the first "=", so "ro.modversion=CM-7.2" gives "CM-7.2". A line
			// with no "=" falls through to "Unknown".
			String[] parts = out.split("=");
			if (parts.length > 1) {
				return parts[1];
			}
		}

		return "Unknown";
	}

	private static String shellQuote(String s) {
		// Wraps the path in single quotes and turns each ' into '\'' so it stays one shell word,
		// e.g. a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	protected String doInBackground(Void... params) {
		String path = extractBuildprop();

		if (path == null) {
			return "Unknown";
		} else {
			return readBuildprop(path);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		listener.onString(result);
	}

}
