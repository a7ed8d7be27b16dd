/*
 * Decides on a background thread whether a backup's files must be decompressed before a restore,
 * with a non-cancelable progress dialog shown meanwhile. needDecompress walks the backup's files,
 * widens permissions through a root shell where needed, and stops at the first file whose first
 * two bytes read 1f8b. The result is kept in need_decompress and handed to the listener on the UI
 * thread in onPostExecute. The listener gets exactly one of needDecompress or onNotCompressed.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.WindowManager;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.ExtendedBackupInfo;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Formatter;

public class CheckCompressedBackupAsync extends AsyncTask<Void, Void, Void> {
	private String[] filter = new String[]{"build.prop"};
	private Context c;
	private Backup bk;
	private ProgressDialog prj;
	private CheckCompressedListener listener;
	/**
	 * Written on the worker thread and read in onPostExecute; AsyncTask runs onPostExecute only
	 * after doInBackground returns.
	 */
	private boolean need_decompress;
	
	public interface CheckCompressedListener{
		public void needDecompress();
		public void onNotCompressed();
	}

	private ExtendedBackupInfo nfo;
	
	public CheckCompressedBackupAsync(Context c, Backup bk, CheckCompressedListener l) {
		this.c = c;
		this.bk = bk;
		this.listener = l;
		this.nfo = new ExtendedBackupInfo();
		Log.d("zzz", "Compressed checked called");
	}

	@Override
	protected void onPreExecute() {
		prj = new ProgressDialog(c);
		prj.setMessage("正在检查压缩...");
		// Keeps the screen on while the dialog is showing.
		prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prj.setCancelable(false);
		prj.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!needDecompress()){
			
		} else {
			need_decompress = true;
		}
		return null;
	}
	
	private boolean needDecompress(){
		// A null file list counts as nothing to decompress, so the listener gets onNotCompressed.
		File[] ff = bk.getFiles();
		if (ff != null){
			for (File f : ff){
				if (f.getAbsolutePath().contains("/TWRP/")){
					// Files under a TWRP folder get their permissions widened on both their own
					// path and their /data/media/0 counterpart before they are read.
					fixPerm(f);
					f = new File(f.getAbsolutePath());
				}
				if (!f.canRead() || !f.canRead()){
					setPermission(f);
				}
				// a gzip header means the backup must be decompressed first
				if (matchHeader(f.getAbsolutePath()))
						return true;
			}
		}
		return false;
	}

	// wraps a path in single quotes so the root shell treats it as one literal argument
	private static String quote(String s){
		// Example: a'b becomes 'a'\''b', which closes the quote, adds an escaped quote and reopens
		// the quote.
		return "'" + s.replace("'", "'\\''") + "'";
	}
	
	private void setPermission(File f){
		Command cmd = new Command(0, "chmod 0777 " + quote(f.getAbsolutePath())){
			@Override
			public void output(int id, String line) {
				Log.d("zzz", line);
			}
		};
		try {
			// Blocks until the command finishes, so the header read afterwards sees the new
			// permissions; a failure is only printed, and the check goes on.
			RootTools.getShell(true).add(cmd).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void fixPerm(File f){
		// Example: /storage/emulated/0/TWRP/BACKUPS/x/boot.win gives
		// /data/media/0/TWRP/BACKUPS/x/boot.win. The cut starts at the first "TWRP" in the path,
		// and needDecompress calls this only for paths containing "/TWRP/", so indexOf cannot
		// return -1 here.
		String altPath = "/data/media/0/" + f.getAbsolutePath().substring(f.getAbsolutePath().indexOf("TWRP"));
		Command cmd = new Command(0, 
									"chmod 0777 " + quote(f.getAbsolutePath()), 
									"chmod 0777 " + quote(altPath)){
			@Override
			public void output(int id, String line) {
				Log.d("zzz", line);
			}
		};
		try {
			RootTools.getShell(true).add(cmd).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean matchHeader(String file){
		try {
			// A file that cannot be opened or read is caught below and counts as not compressed.
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[2];
			in.read(buf);
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			for (int i = 0; i < buf.length; i++){
				// Each byte prints as two hex digits, and a negative byte prints as its unsigned
				// value, so bytes 0x1f and 0x8b give "1f8b". A file shorter than two bytes leaves
				// zeros in buf, which never match.
				formatter.format("%02x", buf[i]);
			}
			in.close();
			return (sb.toString().equalsIgnoreCase("1f8b"));
		} catch (Exception e){

		}
		return false;
	}

	/**
	 * Runs the same two-byte check without a task instance.
	 */
	public static boolean isCompressed(String file){
		try {
			InputStream in = new FileInputStream(file);
			byte[] buf = new byte[2];
			in.read(buf);
			StringBuilder sb = new StringBuilder();
			Formatter formatter = new Formatter(sb);
			for (int i = 0; i < buf.length; i++){
				formatter.format("%02x", buf[i]);
			}
			in.close();
			return (sb.toString().equalsIgnoreCase("1f8b"));
		} catch (Exception e){

		}
		return false;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Errors from dismiss are swallowed, so the listener below is still called.
		if (prj != null && prj.isShowing())
			try{
				prj.dismiss();
			} catch (Exception e){}
		if (need_decompress){
			listener.needDecompress();
		} else {
			listener.onNotCompressed();
		}
	}
}
