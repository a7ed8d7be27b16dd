/*
 * Restores a saved home screen in the background by installing the selected launcher and the apps
 * behind its widgets, then putting their data files back. It may also set the wallpaper, and it
 * extracts the saved widget file next to the live one under a trailing-underscore name. It then
 * queues a recovery script that swaps that file in on the next boot into recovery. doInBackground
 * runs these steps in a fixed order and reports through publishProgress, which onProgressUpdate
 * turns into dialog commands or status text. A failed step never stops the run; it appends a line
 * to the shared error buffer, which the closing dialog shows before offering a reboot to recovery.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.FixPermissionAsync;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.AppWidgetInfo;
import com.obnenor.bkrestore.data.AsecBackupAppInfo;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.RestoreAppEntry;
import com.obnenor.bkrestore.data.RestoreItem;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ApkHelper;
import com.obnenor.bkrestore.ext.helper.AsecApkHelper;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;
import com.obnenor.bkrestore.ext.helper.RebootHelper;
import com.obnenor.bkrestore.xml.WallpaperInfoXMLReader;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class RestoreHomeDataAsync extends AsyncTask<Void, String, Boolean> {
	private Context context;
	/**
	 * Created in onPreExecute; its context also builds the closing dialogs, so it must exist
	 * before onPostExecute runs.
	 */
	private ReadAppsProgressDialog prj;
	private AppWidgetInfo awi;
	/**
	 * Collects readable error lines from every step; if it stays empty, the closing dialog shows
	 * no error section.
	 */
	private StringBuilder error;
	private WallpaperInfoXMLReader.WallpaperInfo wpi;
	/**
	 * 1 restores a static wallpaper, 2 calls the live wallpaper step, and any other value leaves
	 * the wallpaper alone.
	 */
	private int wallpaper_op;
	/**
	 * Index into awi.getLaunchers(); it picks both the launcher to install and the widgets tied to
	 * it, and an out-of-range value throws.
	 */
	private int selected;
	/**
	 * Compared case-insensitively: "TRWP" writes openrecoveryscript, "CWM" writes extendedcommand,
	 * and any other value queues no script.
	 */
	private String rec_type;

	public RestoreHomeDataAsync(Context context, AppWidgetInfo awi, WallpaperInfoXMLReader.WallpaperInfo wpi, int wallpaper_op, String rec_type, int selected) {
		this.context = context;
		this.wpi = wpi;
		this.awi = awi;
		this.wallpaper_op = wallpaper_op;
		this.error = new StringBuilder();
		this.selected = selected;
		this.rec_type = rec_type;

		// ApkHelper.pm is static, so building this task replaces the PackageManager for every user
		// of ApkHelper.
		ApkHelper.pm = context.getPackageManager();
	}

	protected void onPreExecute() {
		prj = new ReadAppsProgressDialog(context);
		prj.setTitle("Restoring Home Screen");
		prj.show();
	}

	/**
	 * The first argument is either a keyword, matched case-insensitively, or plain text. For "set
	 * progress" and "update progress" the second argument must parse as an int, e.g.
	 * publishProgress("set progress", "40").
	 */
	protected void onProgressUpdate(String... progress) {
		if (progress[0].equalsIgnoreCase("show progress")) {
			prj.showProgress();
		} else if (progress[0].equalsIgnoreCase("hide progress")) {
			prj.hideProgress();
		} else if (progress[0].equalsIgnoreCase("set progress")) {
			prj.setProgress(Integer.parseInt(progress[1]));
		} else if (progress[0].equalsIgnoreCase("update progress")) {
			prj.updateProgress(Integer.parseInt(progress[1]));
		} else {
			// Text
			prj.updateText(progress[0]);
		}
	}

	/**
	 * Always returns true, and onPostExecute ignores the result; problems surface only through the
	 * error buffer.
	 */
	@Override
	protected Boolean doInBackground(Void... params) {

		// Restore Launcher
		restoreLauncher();

		// Restore Widgets
		restoreWidgets();

		switch (wallpaper_op) {
		case 1:
			// restore wallpaper
			restoreWallPaper();
			break;
		case 2:
			// restore live wallpaper
			restoreLivewallpaper();
			break;
		}

		restoreAppWidgets();

		buildRec();

		return true;
	}

	private void restoreLauncher() {
		RestoreAppEntry rae = ((AppWidgetInfo.Launcher) awi.getLaunchers().get(selected)).apk;
		publishProgress("Restoring " + rae.name);

		// Every APK goes to the same cache name, "cache.apk", so each extraction replaces the
		// previous one; data is restored only when the install succeeds.
		String apk_path = ExtractHelper.extractToCache(rae.archive_path, rae.parent_file, "cache.apk");
		if (installApp(apk_path, rae))
		{
			publishProgress("Restoring data for " + rae.name);
			restoreData(rae.restore_files, rae.pkg_name);
			fixPermissions(rae.pkg_name);
		}
	}

	private void restoreWidgets() {
		for (AppWidgetInfo.Widget wi : awi.getAssociatedWidgets((AppWidgetInfo.Launcher) awi.getLaunchers().get(selected)))
		{
			// Widgets without a saved APK are skipped entirely.
			if (wi.apk != null)
			{
				RestoreAppEntry rae = wi.apk;
				publishProgress("Restoring " + rae.name);

				String apk_path = ExtractHelper.extractToCache(rae.archive_path, rae.parent_file, "cache.apk");
				if (installApp(apk_path, rae))
				{
					publishProgress("Restoring data for " + rae.name);
					restoreData(rae.restore_files, rae.pkg_name);
					fixPermissions(rae.pkg_name);
				}
			}
		}
	}

	private void buildRec() {
		List<String> cmds = new ArrayList<String>();
		// The script deletes the live appwidgets.xml and renames the underscore copy left by
		// restoreAppWidgets into its place. Each entry in cmds becomes one script line.
		String dir = findAppWidgets(new File("/data/system"));

		File faw = new File(dir, "appwidgets.xml");
		if (rec_type.equalsIgnoreCase("TRWP")) {
			cmds.add("mount data");
			cmds.add("cmd rm " + faw.getAbsolutePath());
			cmds.add("cmd mv " + faw.getParent() + "/appwidgets.xml_ " + faw.getAbsolutePath());
			cmds.add("unmount data");
			writeFile(cmds, "openrecoveryscript");
		} else if (rec_type.equalsIgnoreCase("CWM")) {
			cmds.add("ui_print(\"Nandroid Manager\");");
			cmds.add("ui_print(\"Restoreing homescreen data...\");");
			cmds.add("ui_print(\"Mounting data\");");
			cmds.add("run_program(\"/sbin/busybox\", \"mount\", \"/data\");");
			cmds.add("ui_print(\"Restroing data...\");");
			cmds.add("run_program(\"/sbin/busybox\", \"rm\", \"" + faw.getAbsolutePath() + "\");");
			cmds.add("run_program(\"/sbin/busybox\", \"mv\", \"" + faw.getParent() + "/appwidgets.xml_\", \"" + faw.getAbsolutePath() + "\");");
			writeFile(cmds, "extendedcommand");
		}
	}

	/**
	 * Feeds a root shell through stdin and first deletes every recovery command file, so only this
	 * script remains. Each line is appended with echo, e.g. "mount data" becomes echo 'mount data'
	 * >> /cache/recovery/openrecoveryscript. Exceptions are only printed, never added to the error
	 * buffer.
	 */
	private void writeFile(List<String> cmds, String file_name) {
		try {
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream dos = new DataOutputStream(p.getOutputStream());
			dos.writeBytes("rm -f /cache/recovery/command\n");
			dos.writeBytes("rm -f /cache/recovery/extendedcommand\n");
			dos.writeBytes("rm -f /cache/recovery/openrecoveryscript\n");
			for (String cmd : cmds) {
				dos.writeBytes("echo '" + cmd + "' >> /cache/recovery/" + file_name + "\n");
			}
			dos.writeBytes("sync\n");
			dos.writeBytes("exit\n");
			dos.flush();
			p.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void restoreLivewallpaper() {
		publishProgress("Restoring live wallpaper...");
	}

	private void restoreWallPaper() {
		publishProgress("Restoring wallpaper...");

		// Three outcomes each add one error line: no wallpaper file in the backup, extraction
		// returning null, or setWallpaper throwing.
		BackupItem bi = wpi.wallpaper_file;
		if (bi == null) {
			error.append("* Wallpaper not restored: Wallpaper file not found.\n");
		} else {
			String path = ExtractHelper.extract(bi);
			if (path == null) {
				error.append("* Wallpaper not restored: Could not extract wallpaper file.\n");
			} else {
				try {
					InputStream is = new FileInputStream(path);
					context.setWallpaper(is);
				} catch (Exception e) {
					error.append("* Wallpaper not restored: " + e.getMessage());
					e.printStackTrace();
				}
			}

		}
	}

	private void restoreAppWidgets() {
		String dir = findAppWidgets(new File("/data/system"));

		// The backup copy is written beside the live file as appwidgets.xml_, so the running
		// system keeps its own file until recovery swaps them.
		String archivePath = ExtractHelper.extract(awi.itm, dir, "appwidgets.xml_");

		// uid and gid 1000 are the Android system user, which reads the widget file.
		Command command = new Command(0, "chown 1000:1000 " + archivePath) {
			@Override
			public void output(int id, String line) {
			}
		};
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Depth-first search; a subdirectory is fully searched before its later siblings. Returns the
	 * parent directory of the first entry named appwidgets.xml, ignoring case, or null if none is
	 * found.
	 */
	private String findAppWidgets(File root) {
		File[] files = listFileSU(root);
		if (files == null) {
			return null;
		}
		for (File file : files) {
			Log.d("zzz", file.getAbsolutePath());
			if (file.isDirectory()) {
				String f = findAppWidgets(file);
				if (f != null) {
					return f;
				}
			} else if (file.getName().equalsIgnoreCase("appwidgets.xml")) {
				return file.getParent();
			}
		}
		return null;
	}

	private File[] listFileSU(File cPath) {
		final List<File> data = new ArrayList<File>();
		// -1 prints one entry per line, -d lists directories as names instead of their contents,
		// and -p appends a slash to directories. A failed listing yields an empty array rather
		// than null.
		Command command = new Command(0, "busybox ls -1dp " + cPath.getAbsolutePath() + "/*") {
			@Override
			public void output(int id, String line) {
				if (line.length() > 0) {
					data.add(new File(line));
				}
			}
		};
		try {
			RootTools.getShell(true).add(command).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}

		return data.toArray(new File[data.size()]);
	}

	/**
	 * If the package is not installed, the bare package name is passed on in place of the APK
	 * path.
	 */
	private void fixPermissions(String pkg_name) {

		PackageManager pm = context.getPackageManager();
		String apk_path = pkg_name;
		try {
			apk_path = pm.getApplicationInfo(pkg_name, 0).sourceDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		FixPermissionAsync.fixPermissions(apk_path);
	}

	private void restoreData(List<RestoreItem> itms, String pkg) {
		PackageManager pm = context.getPackageManager();
		// Fallback used when the package is missing; an installed package's dataDir replaces it.
		String path = "/data/data/" + pkg;

		try {
			path = pm.getApplicationInfo(pkg, 0).dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		RootTools.remount(path, "RW");

		for (RestoreItem itm : itms) {

			String o_path = path;

			// The target is the part of the archived path after the first occurrence of the
			// package name, appended to the data dir. With pkg com.a and path
			// data/data/com.a/files/x.db, the target is /data/data/com.a/files/x.db. For .dup
			// items, path names the copy itself, so original_path is used.
			if (itm.parent_file_path.endsWith(".dup"))
				o_path = path + itm.original_path.substring(itm.original_path.indexOf(pkg) + pkg.length());
			else
				o_path = path + itm.path.substring(itm.path.indexOf(pkg) + pkg.length());

			// Skips items whose resolved target leaves the data dir, such as a path containing
			// "..".
			if (!isWithin(path, o_path)) {
				continue;
			}

			if (itm.isDir) {
				// make directory
				CommandCapture cmd = new CommandCapture(0, "mkdir " + shellQuote(o_path), "chmod 0777 " + shellQuote(o_path));
				try {
					RootTools.getShell(true).add(cmd).waitForFinish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!itm.isDir) {
				// Archive type is chosen by suffix or isTar. Extraction goes into the target's
				// parent directory, using the last segment of the archived path as the file name.
				if (itm.parent_file_path.endsWith(".tar") || itm.parent_file_path.endsWith("ext4.win") || itm.parent_file_path.endsWith("ext2.win") || itm.parent_file_path.endsWith("ext3.win") || itm.parent_file_path.endsWith("yaffs2.win")
						|| itm.parent_file_path.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(itm.parent_file_path)) {
					String[] sp = itm.path.split("/");
					String file_name = sp[sp.length - 1];
					// extract file
					ExtractFileTarAsync.extractFile(o_path.substring(0, o_path.lastIndexOf('/')), itm.parent_file_path, itm.path, file_name);

				} else if (itm.parent_file_path.endsWith(".img")) {
					String[] sp = itm.path.split("/");
					String file_name = sp[sp.length - 1];
					// extract file
					ExtractFileYaffsAsync.extractFile(o_path.substring(0, o_path.lastIndexOf('/')), itm.parent_file_path, itm.path, file_name);
				} else if (itm.parent_file_path.endsWith(".dup")) {
					String[] sp = itm.path.split("/");
					String file_name = sp[sp.length - 1];
					// copy file
					String op = path + itm.original_path.substring(itm.original_path.indexOf(pkg) + pkg.length());
					moveFile(itm.path, file_name, op, itm.getPermissions());
				}
			}
		}

		RootTools.remount(path, "RW");

	}

	private void moveFile(String ip, String cn, String op, String perms) {
		Log.d("zzz", "copy " + ip + " to " + op);
		// Both paths are quoted for the shell; the chmod afterwards applies the permissions saved
		// with the item.
		RootTools.copyFile(shellQuote(ip), shellQuote(op), true, true);

		CommandCapture cmd = new CommandCapture(0, "chmod " + shellQuote(perms) + " " + shellQuote(op + "/" + cn));
		try {
			RootTools.getShell(true).add(cmd).waitForFinish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String shellQuote(String s) {
		// Wraps the string in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), so it's becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	private static boolean isWithin(String base, String target) {
		// URI normalization removes "." and ".." segments before the paths are compared.
		String b = new File(base).toURI().normalize().getPath();
		String t = new File(target).toURI().normalize().getPath();
		if (b.endsWith("/")) {
			b = b.substring(0, b.length() - 1);
		}
		// The slash suffix stops a sibling with a shared prefix from matching: /data/data/com.ab
		// is not within /data/data/com.a.
		return t.equals(b) || t.startsWith(b + "/");
	}

	private boolean installApp(String apk_path, RestoreAppEntry rae) {
		// Forces a user-app install for every entry, whatever was recorded in the backup.
		rae.isSystem = false;
		boolean success = true;
		publishProgress("Installing " + rae.name);

		//dont reinstall launcher if package is already installed
		if (!(rae.pkg_name.equalsIgnoreCase("com.android.launcher") && hasDefaultLauncher()))
		{
			if (rae instanceof AsecBackupAppInfo) {
				// Entries of the Asec type install through AsecApkHelper with the backup's
				// asec_key; all others install from the extracted APK file.
				if (!AsecApkHelper.installAsecApp(rae, awi.asec_key)) {
					error.append("Install Error for " + rae.name + "\n\tError: " + AsecApkHelper.last_error);
					success = false;
				}

			} else if (!ApkHelper.installApkFromFile(apk_path, rae.isSystem, rae.isInstalled(), rae.pkg_name, rae.isAppOld())) {
				error.append("Install Error for " + rae.name + "\n\tError: " + ApkHelper.last_error);
				success = false;
			}
		}

		return success;
	}

	/**
	 * Matches package names case-insensitively against every installed package.
	 */
	private boolean hasDefaultLauncher() {
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> installed_packages = pm.getInstalledPackages(0);

		for (PackageInfo installed_package : installed_packages)
		{
			if (installed_package.packageName.equalsIgnoreCase("com.android.launcher"))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Exceptions from dismiss are swallowed so the finish dialog still appears.
		try {
			prj.dismiss();
		} catch (Exception e) {
		}
		showSucessDialog();

	}

	private void showFailDialog() {
		AlertDialog.Builder aBuilder = new AlertDialog.Builder(prj.getContext());
		aBuilder.setTitle(R.string.alert);
		aBuilder.setMessage(error.toString() + "\nNothing was restored.");
		aBuilder.setPositiveButton(R.string.button_close, null);

		aBuilder.show();
	}

	private void showSucessDialog() {
		String msg = "Restore has finshed!\n\nTo finish restore you must reboot your device now!";
		if (error.toString().length() > 0) {
			msg = msg + "\n\nThe following errors have occured during restore:\n" + error.toString();
		}

		AlertDialog.Builder aBuilder = new AlertDialog.Builder(prj.getContext());
		aBuilder.setTitle("Restore Finshed");
		aBuilder.setMessage(msg);
		aBuilder.setPositiveButton(R.string.reboot_now, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rebooting into recovery runs the script that buildRec queued.
				RebootHelper.rebootRecovery();
			}
		});
		aBuilder.setNegativeButton(R.string.button_close, null);

		aBuilder.show();
	}
}
