/*
 * Gunzips in place every gzip-compressed file of a backup, while a progress dialog shows which
 * file is being processed. doInBackground checks each file's first two bytes and runs busybox gzip
 * on the compressed ones. It stops at the first failure and stores the reason in error.
 * onPostExecute dismisses the dialog and passes the outcome and that error to the
 * DecompressListener.
 */
package com.obnenor.bkrestore.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Formatter;

public class DecompressBackupAsync extends AsyncTask<Void, String, Boolean> {

	private Context c;
	private Backup bk;
	private DecompressListener listener;
	private ReadAppsProgressDialog prj;
	private String error;

	public DecompressBackupAsync(Context c, Backup bk, DecompressListener listener) {
		this.c = c;
		this.bk = bk;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		prj = new ReadAppsProgressDialog(c);
		prj.updateText("Decompressing");
		prj.setTitle("Decompress Backup");
		prj.setCancelable(false);
		prj.show();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			prj.dismiss();
		} catch (Exception e) {
		}

		listener.onDecompress(result, error);
	}

	@Override
	protected void onProgressUpdate(String... values) {
		// Published strings act as commands to the dialog. "show progress" and "hide progress"
		// toggle the bar, while "set progress" and "update progress" take an integer in values[1].
		// Any other string replaces the dialog text.
		if (values[0].equalsIgnoreCase("show progress")) {
			prj.showProgress();
		} else if (values[0].equalsIgnoreCase("hide progress")) {
			prj.hideProgress();
		} else if (values[0].equalsIgnoreCase("set progress")) {
			prj.setProgress(Integer.parseInt(values[1]));
		} else if (values[0].equalsIgnoreCase("update progress")) {
			prj.updateProgress(Integer.parseInt(values[1]));
		} else {
			prj.updateText(values[0]);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File[] ff = bk.getFiles();
		if (ff != null) {
			int i = 1;
			for (File f : ff) {
				if (compressed(f.getAbsolutePath())) {
					// The counter advances for every file, compressed or not. With three files
					// where only the third is gzip, the text reads "File 3 of 3".
					publishProgress("Decompressing " + f.getName()+"\nFile "+i+" of "+ff.length);
					if (!decompress(f)) {
						return false;
					}
				}
				i++;
			}
		} else {
			// A null file list counts as failure, with error left null.
			return false;
		}
		return true;
	}
	
	private long getTotalSize(File f){
		long size = 0;
		
		try{
			InputStream in = new FileInputStream(f);
			byte[] buf = new byte[4];
			
			in.skip(f.length()-5);
			in.read(buf);
			in.close();
			
			ByteBuffer wrapped = ByteBuffer.wrap(buf); 
			
			size = 1366548;
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return size;
	}

	private boolean decompress(File f) {
		String name = f.getAbsolutePath();
		// gzip -d refuses names without a known suffix and writes its output with ".gz" stripped.
		// Renaming first makes the decompressed data land back at the original path, replacing the
		// compressed file.
		File ff = new File(f.getAbsolutePath() + ".gz");
		f.renameTo(ff);

		try {
			String[] cmd= { "busybox", "gzip", "-d", ff.getAbsolutePath()};

			Runtime run = Runtime.getRuntime();
			// Runs busybox as a plain app process rather than through the root shell, so the app
			// itself needs write access to the backup directory.
			Process pr = run.exec(cmd);
	         
			int exit = pr.waitFor();
			if (exit != 0) {
				error = "gzip exited with code " + exit + " for " + name;
				return false;
			}
	         
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.log(prj.getContext(), e);
			error = e.toString();
			Log.d("zzz", String.valueOf(e.getMessage()));
			return false;
		}

		return true;
	}

	// checks for the gzip magic bytes at the start of the file
	private boolean compressed(String file) {
		try {
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[2];

			int len = in.read(buf);

			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			// A file shorter than two bytes leaves zeros in buf and is treated as not compressed;
			// read errors also give false.
			for (int i = 0; i < buf.length; i++) {
				formatter.format("%02x", buf[i]);
			}
			in.close();
			return sb.toString().equalsIgnoreCase("1f8b");
		} catch (Exception e) {
		}

		return false;
	}

	public interface DecompressListener {
		public void onDecompress(boolean pass, String error);
	}
}
