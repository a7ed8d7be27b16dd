/*
 * Copies the helper binaries and scripts bundled as assets into the app's private files directory
 * so later root commands can run them. Each asset is streamed to a temporary "_name" file on
 * external storage, copied into place with RootTools, made executable with chmod 0755 in a root
 * shell, and the temporary file deleted. No step aborts the run; each failure adds a line to sb.
 * onPostExecute calls onError with that text if any was collected, otherwise onFinishInstall.
 */
package com.obnenor.bkrestore.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.obnenor.bkrestore.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class InstallToolsAsync extends AsyncTask<Void, Void, Void> {
	
	public interface InstallToolsListener {
		public void onFinishInstall();
		public void onError(String message);
	}
	
	private InstallToolsListener listener;
	private Context context;
	private ProgressDialog progress;
	/**
	 * Holds one line per failed step; staying empty to the end is the only success signal.
	 */
	private StringBuilder sb;
	
	public InstallToolsAsync(Context c, InstallToolsListener listener) {
		this.context = c;
		this.listener = listener;
		sb = new StringBuilder();
	}

	private void initPrj() {
		progress = new ProgressDialog(context);
		progress.setTitle("请稍候...");
		progress.setMessage("正在初始化运行...");
		progress.setCancelable(false);
		progress.setCanceledOnTouchOutside(false);
		progress.show();
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the non-cancelable dialog is up before
		// any install work starts.
		initPrj();
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// mkdir must come first because every later copy targets
		// /data/data/com.obnenor.bkrestore/files. Only an exception is recorded, so an already
		// existing directory adds nothing to sb.
		mkdir();
		installReboot();
		// fix_permissions and reboot use their own methods instead of installTool, which is the
		// only path that checks afterwards that the installed file exists.
		installFixPM();
		installTool("yaffstool");
		installTool("flash_image");
		installTool("e2fsck");
		installTool("tegra_flash_image");
		installTool("erase_image");
		installTool("tune2fs");
		installTool("busybox");
		installTool("ungzip");
		return null;
	}
	
	private void mkdir() {
		RootTools.remount("/data", "RW");
		CommandCapture command = new CommandCapture(0, "mkdir /data/data/com.obnenor.bkrestore/files");
		
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			sb.append("mkdir error: "+e.getMessage()+"\n");
		}
	}
	
	/**
	 * Example: "busybox" is staged as <external storage>/_busybox and ends up as
	 * /data/data/com.obnenor.bkrestore/files/busybox. An exception while reading the asset or
	 * writing the staging file skips the remaining steps for that tool and is recorded as a "read
	 * error" line.
	 */
	private void installTool(String filename) {
		Log.d("zzz", "install tool "+filename);
		try {
			InputStream in = new BufferedInputStream(context.getAssets().open(filename));
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_"+filename);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			long total = 0;
			while ((len = in.read(buf)) != -1) {
			    total += len;
			    out.write(buf, 0, len);
			}
			// Both streams are closed before the root copy so the staging file is complete when it
			// is copied.
			out.flush();
			out.close();
			in.close();
			
			RootTools.copyFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_"+filename, "/data/data/com.obnenor.bkrestore/files/"+filename, false, true);
			CommandCapture command = new CommandCapture(0, "chmod 0755 /data/data/com.obnenor.bkrestore/files/"+filename);
			
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				sb.append("chmod error: "+e.getMessage()+"\n");
			}
			
			
			File del = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_"+filename);
			// The staging file is deleted even when chmod failed; the result of delete is ignored.
			del.delete();
			
			// A missing file adds a line to sb and is also written to AppLogger.
			if (!RootTools.exists("/data/data/com.obnenor.bkrestore/files/"+filename)) {
				sb.append(filename+" was not installed.\n");
				AppLogger.log("Intall error for "+filename);
			}
		
		} catch (Exception e) {
			AppLogger.log(e);
			sb.append("read error: "+e.getMessage()+"\n");
		}
		
		
	}
	
	private void installFixPM() {
		try {
			InputStream in = new BufferedInputStream(context.getAssets().open("fix_permissions"));
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_fix_permissions");
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			long total = 0;
			while ((len = in.read(buf)) != -1) {
			    total += len;
			    out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			
			// Unlike installTool, the third flag here is true, and there is no existence check
			// afterwards; FixPermissionAsync later runs this script through sh.
			RootTools.copyFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_fix_permissions", "/data/data/com.obnenor.bkrestore/files/fix_permissions", true, true);
			RootTools.remount("/data/data/com.obnenor.bkrestore/files/fix_permissions", "RW");
			CommandCapture command = new CommandCapture(0, "chmod 0755 /data/data/com.obnenor.bkrestore/files/fix_permissions");
			
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				sb.append("chmod error: "+e.getMessage()+"\n");
			}
			
			File del = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_fix_permissions");
			del.delete();
			
		} catch (Exception e) {
			AppLogger.log(e);
			sb.append("read error: "+e.getMessage()+"\n");
		}
	}
	
	private void installUnyaffs() {
		try {
			InputStream in = new BufferedInputStream(context.getAssets().open("yaffstool"));
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_yaffstool");
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			long total = 0;
			while ((len = in.read(buf)) != -1) {
			    total += len;
			    out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			
			RootTools.copyFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_yaffstool", "/system/bin/yaffstool", true, true);
			RootTools.remount("/system/bin/yaffstool", "RW");
			CommandCapture command = new CommandCapture(0, "chmod 0755 /system/bin/yaffstool");
			
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				sb.append("chmod error: "+e.getMessage()+"\n");
			}
			RootTools.remount("/system/bin/yaffstool", "RO");
			
			File del = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_yaffstool");
			del.delete();
			
		} catch (Exception e) {
			AppLogger.log(e);
			sb.append("read error: "+e.getMessage()+"\n");
		}
	}
	
	private void installReboot() {
		try {
			InputStream in = new BufferedInputStream(context.getAssets().open("reboot"));
			OutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_reboot");
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			long total = 0;
			while ((len = in.read(buf)) != -1) {
			    total += len;
			    out.write(buf, 0, len);
			}
			out.flush();
			out.close();
			in.close();
			
			// Uses the same stage, copy, chmod and delete sequence as fix_permissions.
			RootTools.copyFile(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_reboot", "/data/data/com.obnenor.bkrestore/files/reboot", true, true);
			RootTools.remount("/data/data/com.obnenor.bkrestore/files/reboot", "RW");
			CommandCapture command = new CommandCapture(0, "chmod 0755 /data/data/com.obnenor.bkrestore/files/reboot");
			
			try {
				RootTools.getShell(true).add(command).waitForFinish();
			} catch (Exception e) {
				sb.append("chmod error: "+e.getMessage()+"\n");
			}
			
			File del = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/_reboot");
			del.delete();
			
		} catch (Exception e) {
			AppLogger.log(e);
			sb.append("read error: "+e.getMessage()+"\n");
		}
	}
	
	@Override
    protected void onPostExecute(Void result) {
		// Errors on dismiss are swallowed so that the listener is always reached afterwards.
		if (progress != null && progress.isShowing()) {
			try {
				progress.dismiss();
			} catch (Exception e) {}
		}
		
		// Any collected text, even from one failed tool out of many, routes to onError instead of
		// onFinishInstall.
		if (sb.toString().length() > 0) {
			listener.onError(sb.toString());
		} else {
			listener.onFinishInstall();
		}
    }
    

}
