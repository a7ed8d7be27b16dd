/*
 * Gathers home-screen data from a backup: launchers, widgets with their apps, and wallpaper
 * settings. doInBackground lists entries from the data, sd-ext and system images, and tar images
 * of the secure app store, using the shared filter. processData then works in a fixed order over
 * shared fields. It stores the entries in backupItems, parses the system packages.xml into pki and
 * appwidgets.xml into nfo, and resolves each launcher and widget package to its APK in the backup.
 * That APK becomes a RestoreAppEntry carrying its data files, and the wallpaper info is read last.
 * onPostExecute reports through ReadListener and treats a result without launchers as a failure.
 */
package com.obnenor.bkrestore.async.restore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.util.Xml;

import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ListDirectoriesYaffsAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.data.AppWidgetInfo;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.data.RestoreAppEntry;
import com.obnenor.bkrestore.data.RestoreItem;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.helper.ApkHelper;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;
import com.obnenor.bkrestore.xml.AppWidgetsXMLReader;
import com.obnenor.bkrestore.xml.PackagesXMLHandler;
import com.obnenor.bkrestore.xml.WallpaperInfoXMLReader;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

public class ReadHomeDataAsync extends AsyncTask<Void, String, Boolean> {
	private Backup bk;
	private Context c;
	private ReadAppsProgressDialog prj;

	public ReadHomeDataAsync(Backup b, Context _c, ReadListener l) {
		bk = b;
		c = _c;
		listener = l;
		// Assigns a static field, so every ApkHelper user sees the package manager of the most
		// recently constructed task.
		ApkHelper.pm = _c.getPackageManager();
	}

	@Override
	protected void onPreExecute() {
		prj = new ReadAppsProgressDialog(c);
		prj.setTitle("恢复主屏幕");

		prj.show();

	}

	@Override
	protected void onProgressUpdate(String... values) {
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

	/**
	 * Substrings passed to the dup and tar listers; img files are listed without them.
	 */
	private static final String[] filter = { "data/", "app/", "wallpaper",
			"appwidgets.xml", "packages.xml",
			".asec", ".sks" };

	@Override
	protected Boolean doInBackground(Void... params) {
		File[] fls = bk.getFiles();

		List<BackupItem> data = new ArrayList<BackupItem>();
		if (fls != null) {
			for (FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)) {
				String file_name = f.getName().toLowerCase();

				if (file_name.endsWith(".md5") || file_name.endsWith("log")) {
					continue;
				}
				if (file_name.endsWith(".dup")) {
					if (file_name.startsWith("data")
							|| file_name.startsWith("sd-ext")
							|| file_name.startsWith("system")) {
						publishProgress("正在读取 " + f.getName());
						List<BackupItem> d = ReadDupAsync.list(f.getPath(),
								filter);
						if (d != null)
							data.addAll(d);
					}

				} else if (file_name.endsWith(".tar")
						|| (file_name.endsWith(".win") && file_name
								.contains("ext"))
						|| file_name.endsWith("yaffs2.win")
						|| file_name.endsWith("tar.a")
						|| ListDirectoriesTarAsync.isTar(f.getPath())) {
					// The tar branch also accepts .android_secure and and-sec images, which is
					// where .asec app files come from.
					if (file_name.startsWith("data")
							|| file_name.startsWith("sd-ext")
							|| file_name.startsWith("system")
							|| file_name.startsWith(".android_secure")
							|| file_name.startsWith("and-sec")) {
						publishProgress("正在读取 " + f.getName());
						List<BackupItem> d = ListDirectoriesTarAsync
								.listContents(f.getPath(), filter);
						if (d != null)
							data.addAll(d);
					}

				} else if (file_name.endsWith(".img")) {
					if (file_name.startsWith("data")
							|| file_name.startsWith("sd-ext")
							|| file_name.startsWith("system")) {
						publishProgress("正在读取 " + f.getName());
						List<BackupItem> d = ListDirectoriesYaffsAsync
								.list(f.getPath());

						if (d != null)
							data.addAll(d);
					}
				}

			}
		}
		if (data.size() == 0) {
			error = "备份中未发现数据文件。";
			return false;
		} else
			return processData(data);
	}

	public interface ReadListener {
		public void onRead(
				com.obnenor.bkrestore.xml.WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo,
				AppWidgetInfo nfo);

		public void onFail(String error);
	}

	/**
	 * Uses the first packages.xml under a system/ path from backupItems, which processData must
	 * set before calling. Errors are stored in error and null is returned.
	 */
	private PackagesXMLHandler.PackagesInfo getPackages() {
		BackupItem pkgs = null;
		for (BackupItem i : backupItems) {
			if (i.getName().equalsIgnoreCase("packages.xml")
					&& i.path.contains("system/")) {
				pkgs = i;
				break;
			}
		}

		if (pkgs == null) {
			error = "找不到 packages.xml\n";
			return null;
		} else {
			String path = ExtractHelper.extract(pkgs);
			if (path == null) {
				error = "无法提取 packages.xml\n";
				return null;
			} else {
				PackagesXMLHandler handler = new PackagesXMLHandler();
				try {
					Xml.parse(new FileReader(path), handler);
				} catch (Exception e) {
					e.printStackTrace();
					error = e.getLocalizedMessage();
					return null;
				}
				return handler.getPackagesInfo();
			}
		}

	}

	private List<BackupItem> backupItems;
	private PackagesXMLHandler.PackagesInfo pki;
	private AppWidgetInfo nfo;
	private WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo;

	/**
	 * Only the first appwidgets.xml under system/ is tried; a failed extraction or parse returns
	 * null without looking further. The parsed data remembers its source item in itm.
	 */
	private AppWidgetInfo getAppWidgetInfo(List<BackupItem> d) {
		for (BackupItem i : d) {
			if (i.getName().equalsIgnoreCase("appwidgets.xml")
					&& i.path.contains("system/")) {
				String path = ExtractHelper.extract(i);
				if (path == null) {
					error = "无法提取 appwidgets.xml";
					return null;
				} else {
					AppWidgetsXMLReader data = new AppWidgetsXMLReader();
					try {
						Xml.parse(new FileReader(path), data);
					} catch (Exception e) {
						e.printStackTrace();
						error = e.getLocalizedMessage();
						return null;
					}
					data.getData().itm = i;
					return data.getData();
				}

			}
		}
		error = "备份中未找到 appwidgets.xml！";
		return null;
	}

	/**
	 * The order matters: backupItems feeds getPackages and getApks, and pki and nfo must be set
	 * before readLaunchers and readWidgets use them. The three readers return true in every path
	 * shown, so the result hinges on packages.xml and appwidgets.xml.
	 */
	private synchronized Boolean processData(List<BackupItem> d) {
		backupItems = d;
		pki = getPackages();
		if (pki == null)
			return false;
		else {
			nfo = getAppWidgetInfo(d);
			if (nfo == null)
				return false;
			else {
				List<BackupItem> apks = getApks();
				return readLaunchers(apks) && readWidgets(apks)
						&& readWallpaper();
			}

		}

	}

	private void compareToInstalled(RestoreAppEntry nfo) {

		List<PackageInfo> d = c.getPackageManager().getInstalledPackages(0);
		for (PackageInfo p : d) {
			if (nfo.pkg_name.equalsIgnoreCase(p.applicationInfo.packageName)) {
				return;
			}
		}

	}

	private boolean readWidgets(List<BackupItem> d) {
		publishProgress("正在读取小插件信息...");
		// For each widget, the inner loop has no break, so when several package entries match, the
		// last one's APK name is used.
		for (AppWidgetInfo.P p : nfo.getWidgets()) {
			String name = null;
			for (PackagesXMLHandler.ApkPackage pk : pki.getPackages()) {
				if (pk.pkg.equalsIgnoreCase(p.pkg))
					name = pk.apk;
			}

			if (name != null) {
				// Every backup item with that APK name is read; if there are several, the later
				// one overwrites p.apk and p.name.
				for (BackupItem i : d) {
					if (i.getName().equalsIgnoreCase(name)) {
						RestoreAppEntry nfo = getBackupAppInfo(i);
						if (nfo != null) {
							p.apk = nfo;
							p.name = nfo.name;
						}
					}
				}
			}

		}

		return true;
	}

	/**
	 * Matching is done on the lowercased path: an APK must sit under an app/ path, while any .asec
	 * file qualifies.
	 */
	private synchronized List<BackupItem> getApks() {
		List<BackupItem> d = new ArrayList<BackupItem>();
		for (BackupItem i : backupItems) {
			String s = i.path.toLowerCase();
			if ((s.contains("app/") && s.endsWith(".apk"))
					|| s.endsWith(".asec"))
				d.add(i);
		}

		return d;

	}

	private boolean readWallpaper() {
		publishProgress("正在读取壁纸信息...");
		BackupItem wallpaper = null;
		BackupItem wallpaper_info = null;
		// The wallpaper image is accepted under the settings files or system/users, and info under
		// system/. If several match, the last one in the list wins.
		for (BackupItem itm : backupItems) {
			if (itm.getName().equalsIgnoreCase("wallpaper")
					&& (itm.path.contains("com.android.settings/files") || itm
							.path.contains("system/users")))
				wallpaper = itm;
			else if (itm.getName().equalsIgnoreCase("wallpaper_info.xml")
					&& itm.path.contains("system/"))
				wallpaper_info = itm;

		}

		// Without wallpaper_info.xml, or if parsing it fails, wallpaperInfo stays null even when a
		// wallpaper image exists, and true is still returned.
		if (wallpaper_info != null) {

			String path = ExtractHelper.extract(wallpaper_info);
			if (path != null) {
				WallpaperInfoXMLReader wallpapernfo = new WallpaperInfoXMLReader();
				try {
					Xml.parse(new FileReader(path), wallpapernfo);
				} catch (Exception e) {
					e.printStackTrace();
					return true;
				}
				wallpaperInfo = wallpapernfo.getWallpaperInfo();
				if (wallpaper != null)
					wallpaperInfo.hasWallpaper = true;
				// A component without "android/" counts as a live wallpaper, so "com.x/.Live" sets
				// hasLiveWallpaper while a component containing "android/" does not.
				if (wallpaperInfo.component != null)
					if (!wallpaperInfo.component.contains("android/"))
						wallpaperInfo.hasLiveWallpaper = true;
				wallpaperInfo.wallpaper_file = wallpaper;
				wallpaperInfo.wallpaper_info_xml = wallpaper_info;
			}

		}
		return true;

	}

	/**
	 * Reads the app from its APK in the backup, with the app data found beside it. Returns null
	 * when the APK cannot be extracted or read.
	 */
	private RestoreAppEntry getBackupAppInfo(BackupItem i) {
		if (i.getName().endsWith(".apk") || i.getName().endsWith(".asec")) {
			String path = ExtractHelper.extract(i);
			PackageInfo p = path == null ? null : ApkHelper.getBackupAppInfoFromFile(path);
			if (p != null) {
				// A one-row cursor lets RestoreAppEntry be built with the same constructor used
				// for database rows. The asec column is always "false", even for .asec items.
				MatrixCursor row = new MatrixCursor(new String[] { NandroidAppsDatabase.COL_APP_NAME,
						NandroidAppsDatabase.COL_PACKAGE_NAME, NandroidAppsDatabase.COL_ARCHIVE_PATH,
						NandroidAppsDatabase.COL_PARENT_FILE, NandroidAppsDatabase.COL_IS_SYSTEM_APP,
						NandroidAppsDatabase.COL_IS_ASEC_APP, NandroidAppsDatabase.COL_VERSION_INT });
				row.addRow(new Object[] { p.applicationInfo.loadLabel(c.getPackageManager()) + "", p.packageName,
						i.archivePath, i.parent_file_path, i.isSystemParent() + "", "false", p.versionCode + "" });
				row.moveToFirst();
				RestoreAppEntry apk = new RestoreAppEntry(row, c.getPackageManager());
				// The extracted copy is deleted once it has been read; path is non-null here
				// because p could only be read from it.
				new File(path).delete();
				listBackupData(apk);
				return apk;
			}
		}
		return null;
	}

	private boolean readLaunchers(List<BackupItem> d) {
		publishProgress("正在寻找启动器...");

		for (AppWidgetInfo.H h : nfo.getLaunchers()) {
			String name = null;
			for (PackagesXMLHandler.ApkPackage p : pki.getPackages()) {
				if (p.pkg.equalsIgnoreCase(h.pkg))
					name = p.apk;
			}
			if (name != null) {
				for (BackupItem i : d) {
					if (i.getName().equalsIgnoreCase(name)) {
						RestoreAppEntry nfo = getBackupAppInfo(i);
						if (nfo != null) {
							h.apk = nfo;
							h.name = nfo.name;
						}
					}
				}
			}

		}
		return true;
	}

	private void listBackupData(RestoreAppEntry apk) {
		compareToInstalled(apk);
		for (BackupItem t : backupItems) {
			// Keeps items at or under data/<package> but skips its lib and cache subtrees. For
			// package com.a, ".../data/com.a/shared_prefs/x.xml" is kept, while
			// ".../data/com.a/cache/y" and ".../data/com.ab/z" are not.
			if ((t.path.contains("data/" + apk.pkg_name + "/") || t.path.endsWith("data/" + apk.pkg_name))
					&& !t.path.contains("data/" + apk.pkg_name + "/lib")
					&& !t.path
							.contains("data/" + apk.pkg_name + "/cache")) {
				RestoreItem itm = new RestoreItem();
				itm.isDir = t.isDir;
				itm.permissions = t.permissions;
				// For dup images, the restore item uses realPath and keeps the archive path as
				// original_path; other images use archivePath directly.
				if (t.parent_file_path.endsWith(".dup")) {
					itm.path = t.realPath;
					itm.original_path = t.path;
				} else
					itm.path = t.archivePath;
				itm.parent_file_path = t.parent_file_path;
				apk.restore_files.add(itm);
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		try {
			prj.dismiss();
		} catch (Exception e) {

		}
		// Even a successful read is reported as a failure when no launcher was found, and this
		// replaces any earlier error text.
		if (nfo == null || nfo.getLaunchers() == null
				|| nfo.getLaunchers().size() == 0) {
			result = false;
			this.error = "未发现启动器数据。";
		}
		if (result)
			showSucessDialog();
		else
			showFailDialog();

	}

	private ReadListener listener;

	private String error;

	private void showFailDialog() {
		// listener is called on the UI thread and must be non-null, since it is used without a
		// check.
		listener.onFail(error);
	}

	private void showSucessDialog() {
		listener.onRead(wallpaperInfo, nfo);
	}

}
