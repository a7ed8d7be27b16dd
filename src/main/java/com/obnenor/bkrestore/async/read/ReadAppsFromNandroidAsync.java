/*
 * Scans the archives of a nandroid backup in the background, records the apps and app data found
 * into a per-backup database, then opens the restore chooser. onPreExecute shows a progress dialog
 * and clears two cache files. doInBackground hands each archive to a tar, yaffs or dup lister, and
 * all three feed one shared listener that appends app entries and data entries to those cache
 * files. After the caches are closed, processApps reads the app entries back, adds each app to the
 * database and collects package names, and processAppsDataForApp assigns data entries to those
 * packages. onPostExecute saves the user/system flags, closes the database and starts the chooser
 * with its path.
 */
package com.obnenor.bkrestore.async.read;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.view.WindowManager;

import com.obnenor.bkrestore.ChooseAppsRestoreActivity;
import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ApkHelper;
import com.obnenor.bkrestore.ext.helper.AsecApkHelper;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReadAppsFromNandroidAsync extends AsyncTask<Void, String, Void> {

	/**
	 * Holds three lines per app entry (archive path, parent file path, entry name), which
	 * processApps reads back in that order.
	 */
	private BufferedOutputStream localAppCache;
	private static final String listAppsCacheFile = "appsListText.cache";
	/**
	 * Holds three lines per data entry (archive path, parent file path, isDir), plus a fourth line
	 * with the entry path when the match came from the entry path rather than the archive path.
	 */
	private BufferedOutputStream localAppDataCache;
	private static final String listAppsDataCacheFile = "appsdatalisttext.cache";
	private boolean system;
	private boolean user;
	private Context c;
	private ReadAppsProgressDialog prj;
	/**
	 * Incremented by the listener for each cached app and used as the maximum of the progress bar.
	 */
	private int appsTotal = 0;
	private Backup bk;
	private ReadEntryFromNandroidBackupListener readEntryListener;
	private ListAndCacheTarFileSystemAsync listFilesTar;
	private ListAndCacheYaffsFileSystemAsync listFilesYaffs;
	private ListAndCacheDupFileSystemAsync listFilesDup;
	private NandroidAppsDatabase database;
	/**
	 * Filled by processApps in cache order; a data entry goes to the first package in this list
	 * whose path matches.
	 */
	private List<String> pkgs;
	private NandroidAppsDatabase.AppsInfo ap;
	/**
	 * Set when processApps throws, and then onPostExecute leaves the hasUser/hasSystem flags
	 * unchanged.
	 */
	private boolean appsFailed = false;

	public ReadAppsFromNandroidAsync(Context c, final Backup bk, final boolean user, final boolean system) {

		this.c = c;
		this.user = user;
		this.system = system;
		this.bk = bk;
		pkgs = new ArrayList<String>();
	}

	/**
	 * display progress bar
	 */
	@Override protected void onPreExecute() {
		prj = new ReadAppsProgressDialog(c);
		prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prj.show();
		// Removes cache files left from an earlier run so the listener starts from empty files.
		clearInternalCache();
	}

	@Override protected void onPostExecute(final Void result) {
		// Any exception from dismissing the dialog is ignored, so the database update and activity
		// launch still run.
		try {
			prj.dismiss();
		} catch (final Exception e) {
		}
		clearInternalCache();
		
		final Intent i = new Intent(c, ChooseAppsRestoreActivity.class);
		i.putExtra("database", database.getPath());
		i.putExtra("user", user);
		i.putExtra("system", system);

		// Marks user or system apps as read only after a run without failure; later runs then skip
		// those archives in doInBackground.
		if (user && !ap.hasUser && !appsFailed) {
			ap.updateUser();
		}
		if (system && !ap.hasSystem && !appsFailed) {
			ap.updateSystem();
		}
		
		database.updateAppsInfo(ap);
		// The database is closed here, and the chooser receives only its path.
		database.close();

		c.startActivity(i);
	}

	@Override protected void onProgressUpdate(final String... values) {
		// The first value is either a command or plain text. For example, ("set progress", "42")
		// calls setProgress(42), while "Reading data.tar" is shown as dialog text.
		if (values[0].equalsIgnoreCase("show progress"))
			prj.showProgress();
		else if (values[0].equalsIgnoreCase("hide progress"))
			prj.hideProgress();
		else if (values[0].equalsIgnoreCase("set progress"))
			prj.setProgress(Integer.parseInt(values[1]));
		else if (values[0].equalsIgnoreCase("update progress"))
			prj.updateProgress(Integer.parseInt(values[1]));
		else
			prj.updateText(values[0]);
	}

	@Override protected Void doInBackground(final Void... params) {

		database = new NandroidAppsDatabase(bk);
		// Both the database and ap must exist before initListeners, because the listener reads
		// ap.hasUser and ap.asec_key.
		ap = database.getAppsInfo();
		
		setupInternalCache();
		initListeners();
		// All three listers share one listener, so every archive type writes to the same cache
		// files.
		listFilesTar = new ListAndCacheTarFileSystemAsync(readEntryListener);
		listFilesYaffs = new ListAndCacheYaffsFileSystemAsync(readEntryListener);
		listFilesDup = new ListAndCacheDupFileSystemAsync(readEntryListener);

		final List<FileItemFactory.FileItem> itms = FileItemFactory.generateFileItems(bk.getFiles());
		for (final FileItemFactory.FileItem f : itms) {
			final String name = f.getName().toLowerCase();

			// Boot, recovery, log and md5 files are skipped; for example "boot.emmc.win" is
			// ignored even though it ends in ".win".
			if (name.endsWith(".log") || name.endsWith("md5") || name.startsWith("boot") || name.startsWith("recovery")) {
				// ignore
			}

			else if (name.endsWith(".tar") || ((name.endsWith(".win") && (name.contains("ext") || name.contains("vfat")))) || name.endsWith("yaffs2.win")
					|| name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())) {
				// A system archive is skipped if system apps were not requested or are already
				// recorded. Every archive is skipped when user apps are recorded and system was
				// not requested; with user=true, system=false, hasUser=true the caches stay empty.
				if ((name.startsWith("system") && !system) || (name.startsWith("system") && ap.hasSystem) || (ap.hasUser && !system))
					continue;
				else {
					publishProgress("Reading " + name);
					listFilesTar.readTarArchiveForRawListApps(f.getPath());
				}
			}

			else if (name.endsWith(".img")) {
				if ((name.startsWith("system") && !system) || (name.startsWith("system") && ap.hasSystem) || (ap.hasUser && !system))
					continue;
				else {
					listFilesYaffs.readYaffsArchiveForRawListApps(f.getPath());
				}
			}

			else if (name.endsWith(".dup")) {
				if ((name.startsWith("system") && !system) || (name.startsWith("system") && ap.hasSystem) || (ap.hasUser && !system))
					continue;
				else {
					listFilesDup.readDupArchiveForRawListApps(f.getPath());
				}
			}

		}
		// The buffered streams must be flushed and closed before processApps reads the files back.
		closeInternalCache();
		processApps();

		return null;
	}

	/**
	 * Each data entry goes to the first package whose "data/<pkg>/" occurs in its path, excluding
	 * "data/<pkg>/lib". For example "data/data/com.x/files/a" is stored for com.x. Entries
	 * matching no package are dropped. A fourth line is read only when the parent file ends with
	 * ".dup".
	 */
	private void processAppsDataForApp() {
		publishProgress("hide progress");
		publishProgress("Getting apps data for apps...");

		// All inserts share one transaction, which is marked successful only after the whole file
		// is read; any exception rolls back every data entry without setting appsFailed.
		database.getDatabase().beginTransaction();
		try {
			BufferedReader br = new BufferedReader(new FileReader(new File(Main.cache_dir, listAppsDataCacheFile)));
			String archive_path;
			while ((archive_path = br.readLine()) != null) {
				String parent_file = br.readLine();
				String isDir = br.readLine();
				if (parent_file.endsWith(".dup")) {
					String path = br.readLine();
					for (String s : pkgs) {
						if (path.contains("data/" + s + "/") && !path.contains("data/" + s + "/lib")) {
							database.addAppsDataDupEntry(s, parent_file, archive_path, isDir, path);
							break;
						}
					}
				} else {
					for (String s : pkgs) {
						if (archive_path.contains("data/" + s + "/") && !archive_path.contains("data/" + s + "/lib")) {
							database.addAppsDataEntry(s, parent_file, archive_path, isDir);
							break;
						}
					}
				}
			}
			database.getDatabase().setTransactionSuccessful();
			br.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			database.getDatabase().endTransaction();
		}
	}

	private void processApps() {
		PackageManager pm = c.getPackageManager();
		// ApkHelper's static package manager is set before any apk is parsed.
		ApkHelper.pm = pm;
		InternalCacheItem itm;
		try {
			int num = 0;
			BufferedReader br = new BufferedReader(new FileReader(new File(Main.cache_dir, listAppsCacheFile)));
			PackageInfo nfo;
			String line;
			publishProgress("Reading apps info...");
			publishProgress("show progress");
			publishProgress("set progress", "" + appsTotal);
			itm = new InternalCacheItem();
			while ((line = br.readLine()) != null) {
				publishProgress("update progress", "" + num);
				// Reads the triple in the order the listener wrote it.
				itm.set(line, br.readLine(), br.readLine());
				if (itm.name.endsWith(".apk")) {
					// Each apk is extracted to cache as "app<num>.apk", parsed, and deleted after
					// it is added. The continue on unreadable or own-package entries also skips
					// num++, so the next entry reuses that index.
					String path = ExtractHelper.extractToCache(itm.archive_path, itm.parent_path, "app" + num + ".apk");
					if (path != null) {
						nfo = ApkHelper.getBackupAppInfoFromFile(path);
						if (nfo == null || nfo.packageName.equalsIgnoreCase("com.obnenor.bkrestore"))
							continue;

						// isFromSystem is true when the parent path contains "system.", for
						// example "system.ext4.win".
						database.addAppEntry(nfo, c.getPackageManager(), itm.parent_path, itm.archive_path, false, itm.isFromSystem());
						pkgs.add(nfo.packageName);
						new File(path).delete();
					}
				} else if (itm.name.endsWith(".asec")) {
					// Uses the asec key that the listener read from AppsOnSd.sks while the
					// archives were being scanned.
					nfo = AsecApkHelper.getBackupAppInfo(itm.archive_path, itm.parent_path, ap.asec_key);
					if (nfo == null || nfo.packageName.equalsIgnoreCase("com.obnenor.bkrestore"))
						continue;

					database.addAppEntry(nfo, c.getPackageManager(), itm.parent_path, itm.archive_path, true, false);
					pkgs.add(nfo.packageName);
				}
				num++;
			}
			br.close();
			// Runs only after pkgs is filled; an earlier exception skips it and sets appsFailed.
			processAppsDataForApp();
		} catch (Exception e) {
			appsFailed = true;
			e.printStackTrace();
		}
	}

	/**
	 * A single instance is reused for every triple in processApps.
	 */
	public static class InternalCacheItem {
		public String name;
		public String archive_path;
		public String parent_path;

		public void set(String arch, String par, String n) {
			archive_path = arch;
			parent_path = par;
			name = n;
		}

		public boolean isFromSystem() {
			return parent_path.contains("system.");
		}
	}
	
	private void setupInternalCache() {
		try {
			// If opening fails, the streams stay null and closeInternalCache returns without
			// closing anything.
			localAppCache = new BufferedOutputStream(new FileOutputStream(new File(Main.cache_dir, listAppsCacheFile)));
			localAppDataCache = new BufferedOutputStream(new FileOutputStream(new File(Main.cache_dir, listAppsDataCacheFile)));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void closeInternalCache() {
		if (localAppCache == null || localAppDataCache == null)
			return;
		try {
			localAppCache.flush();
			localAppCache.close();
			localAppDataCache.flush();
			localAppDataCache.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initListeners() {
		readEntryListener = new ReadEntryFromNandroidBackupListener() {

			@Override public void readEntry(BackupItem entry) {

				if (entry.getName().endsWith(".apk") || entry.getName().endsWith(".asec")) {
					boolean isSystem = entry.isSystemParent();

					// System apps are cached when requested; non-system apps only when user apps
					// are requested and not already recorded.
					if ((isSystem && system) || (!isSystem && user && !ap.hasUser)) {
						try {
							localAppCache.write((entry.archivePath + "\n").getBytes());
							localAppCache.write((entry.parent_file_path + "\n").getBytes());
							localAppCache.write((entry.getName() + "\n").getBytes());
							appsTotal++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} else if (entry.getName().equalsIgnoreCase("AppsOnSd.sks") && ap.asec_key == null) {

					String path = ExtractHelper.extractToCache(entry.archivePath, entry.parent_file_path, "AppsOnSd.sks");
					if (path != null) {
						ap.setASECKey(AsecApkHelper.getKey(path));
						new File(path).delete();
					}

				} else if (entry.parent_file_path.contains("data.") || entry.parent_file_path.contains("sd-ext.")) {
					try {
						if (entry.archivePath.contains("data/")) {
							localAppDataCache.write((entry.archivePath + "\n").getBytes());
							localAppDataCache.write((entry.parent_file_path + "\n").getBytes());
							localAppDataCache.write((entry.isDir + "\n").getBytes());
						} else if (entry.path.contains("data/")) {
							localAppDataCache.write((entry.archivePath + "\n").getBytes());
							localAppDataCache.write((entry.parent_file_path + "\n").getBytes());
							localAppDataCache.write((entry.isDir + "\n").getBytes());
							localAppDataCache.write((entry.path + "\n").getBytes());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		};
	}

	/**
	 * Called both before and after the run, so no cache file outlives the task.
	 */
	private void clearInternalCache() {
		File f = new File(Main.cache_dir, listAppsCacheFile);
		if (f.exists())
			f.delete();

		 f = new File(Main.cache_dir, listAppsDataCacheFile);
		if (f.exists())
			f.delete();
	}

	/**
	 * Called by the listers once for each entry they read from an archive.
	 */
	public interface ReadEntryFromNandroidBackupListener {

		public void readEntry(BackupItem entry);
	}
}
