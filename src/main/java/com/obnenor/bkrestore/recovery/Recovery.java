/*
 * Maps file paths on the running device to the paths a recovery environment would use, and keeps
 * recovery settings in default shared preferences. Path mapping first asks isExternalStorage,
 * which reads the mount table through RootTools. It then resolves the path's real target with a
 * root shell readlink and swaps the matching mount point prefix for a media root. The CWM variant
 * uses fixed roots plus known prefix rewrites, while the TWRP variant uses roots saved through the
 * setters here. When nothing matches or a mount lookup fails, both return the input path
 * unchanged.
 */
package com.obnenor.bkrestore.recovery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.obnenor.bkrestore.ext.AppLogger;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.containers.Mount;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.List;

public class Recovery {

	public static final String TYPE_UNKNOWN = "UNKNOWN";
	public static final String TYPE_TWRP = "TRWP";
	public static final String TYPE_CWM = "CWM";

	private static final String KEY_EXTERNAL_MEDIA_TWRP = "KEY_EXT_MEDIA_TWRP";
	private static final String KEY_INTERNAL_MEDIA_TWRP = "KEY_INT_MEIDA_TWRP";

	/**
	 * Neither preference key read by this and the next method is written in this class, so callers
	 * get the defaults until something else stores them.
	 */
	public static String getStringRepresentatoinOfRecovery(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("KEY_INSTALLED_RECOVERY_STRING", "Unknown");
	}

	public static String getInstalledRecoveryType(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString("KEY_INSTALLED_RECOVERY_TYPE", TYPE_UNKNOWN);
	}

	public static void setInternalTWRPMediaPath(Context c, String path) {
		// commit writes synchronously, so a getter called right after this returns sees the new
		// value.
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		ed.putString(KEY_INTERNAL_MEDIA_TWRP, path);
		ed.commit();
	}

	public static void setExternalTWRPMediaPath(Context c, String path) {
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(c).edit();
		ed.putString(KEY_EXTERNAL_MEDIA_TWRP, path);
		ed.commit();
	}

	public static String getInternalTWRPMediaPath(Context c) {
		// Defaults to /sdcard when no internal media root has been saved.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(KEY_INTERNAL_MEDIA_TWRP, "/sdcard");
	}

	public static String getExternalTWRPMediaPath(Context c) {
		// Returns null when unset, and getRecoveryFriendlyPathTWRP then falls back to the internal
		// root.
		return PreferenceManager.getDefaultSharedPreferences(c).getString(KEY_EXTERNAL_MEDIA_TWRP, null);
	}

	private static String shellQuote(String s) {
		// Wraps the text in single quotes and turns each embedded quote into '\'' so the shell
		// reads it as one literal argument; for example a'b becomes 'a'\''b'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Blocks until a root readlink -f finishes and joins its output lines into the fully resolved
	 * path. On failure, or when nothing is printed, it returns an empty string, which starts with
	 * no mount point below.
	 */
	private static String getSym(final String path) {
		final StringBuilder sb = new StringBuilder();
		Command cmd = new Command(0, "busybox readlink -f " + shellQuote(path)) {
			@Override
			public void output(int id, String line) {
				sb.append(line);
			}
		};
		try {
			RootTools.getShell(true).add(cmd).waitForFinish();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Known external prefixes are rewritten onto /external_sd and internal ones onto /sdcard.
	 * Otherwise the resolved target's mount point is replaced by that root, kept only if the file
	 * exists; for example sym /storage/sdcard1/x under mount /storage/sdcard1 tries
	 * /external_sd/x.
	 */
	public static String getRecoveryFriendlyPathCWM(String path) {
		if (AppLogger.cachedDebug) {
			AppLogger.log("==Building cwm friendly path");
		}
		if(isExternalStorage(path)) {
			if (AppLogger.cachedDebug) {
				AppLogger.log("Is external media\n");
			}
			String newPath = "/external_sd";
			String sym = getSym(path);
			if (AppLogger.cachedDebug) {
				AppLogger.log("SYM: " + sym + "\n");
			}
			if (path.startsWith("/external_sd")) {
				return path;
			} else if (path.startsWith("/extSdCard/")) {
				return path.replace("/extSdCard", newPath);
			} else if (path.startsWith("/mnt/extSdCard")) {
				return path.replace("/mnt/extSdCard", newPath);
			} else {
				try {
					List<Mount> mnt = RootTools.getMounts();
					for (Mount m : mnt) {
						// The first mount that prefixes the resolved path and gives an existing
						// file wins, so mount table order decides between overlapping mount
						// points.
						if (sym.startsWith(m.getMountPoint().getAbsolutePath())) {
							File f = new File(newPath, sym.replace(m.getMountPoint().getAbsolutePath(), ""));
							if (f.exists()) {
								return f.getAbsolutePath();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (AppLogger.cachedDebug) {
						AppLogger.log(e);
					}
				}
			}
		} else {
			if (AppLogger.cachedDebug) {
				AppLogger.log("Internal detected\n");
			}
			String newPath = "/sdcard";
			String sym = getSym(path);
			if (AppLogger.cachedDebug) {
				AppLogger.log("SYM: " + sym + "\n");
			}
			// These prefixes reach the internal branch only when isExternalStorage found no fuse
			// mount, and they are then rewritten onto /sdcard.
			if (path.startsWith("/extSdCard/")) {
				return path.replace("/extSdCard", newPath);
			}
			else if (path.startsWith("/mnt/extSdCard")) {
				return path.replace("/mnt/extSdCard", newPath);
			} else {
				try {
					List<Mount> mnt = RootTools.getMounts();
					for (Mount m : mnt) {
						if (sym.startsWith(m.getMountPoint().getAbsolutePath())) {
							if (AppLogger.cachedDebug) {
								AppLogger.log("Possible: " + m.getMountPoint().getAbsolutePath() + "\n");
							}
							File f = new File(newPath, sym.replace(m.getMountPoint().getAbsolutePath(), ""));
							if (f.exists()) {
								return f.getAbsolutePath();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (AppLogger.cachedDebug) {
						AppLogger.log(e);
					}
				}
			}
		}
		// Reached when no rule matched or the mount lookup threw; the caller gets the original
		// path back.
		return path;
	}

	/**
	 * Same mount-prefix swap as the CWM variant, without its fixed prefix rules. External paths
	 * use the saved external media root, or the internal root when none is saved.
	 */
	public static String getRecoveryFriendlyPathTWRP(String path, Context c) {
		if(isExternalStorage(path)) {
			String newPath = getExternalTWRPMediaPath(c);
			if (newPath == null) {
				newPath = getInternalTWRPMediaPath(c);
			}
			String sym = getSym(path);
			try {
				List<Mount> mnt = RootTools.getMounts();
				for (Mount m : mnt) {
					if (sym.startsWith(m.getMountPoint().getAbsolutePath())) {
						File f = new File(newPath, sym.replace(m.getMountPoint().getAbsolutePath(), ""));
						if (f.exists()) {
							return f.getAbsolutePath();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			String newPath = getInternalTWRPMediaPath(c);
			String sym = getSym(path);
			try {
				List<Mount> mnt = RootTools.getMounts();
				for (Mount m : mnt) {
					if (sym.startsWith(m.getMountPoint().getAbsolutePath())) {
						File f = new File(newPath, sym.replace(m.getMountPoint().getAbsolutePath(), ""));
						if (f.exists()) {
							return f.getAbsolutePath();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return path;
	}

    /**
     * Only reports whether primary shared storage is mounted; unlike isExternalStorage it does not
     * read the mount table.
     */
    public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private static boolean hasfuse (List<Mount> mnt) {
		// Returns true as soon as any mount's type is fuse, compared case-insensitively.
		for (Mount m : mnt) {
			if (m.getType().equalsIgnoreCase("fuse")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * This will return true if the provided path points to
	 * Storage that isn't built-in
	 * @param path full path of file
	 * @return true if on external media
	 */
	public static boolean isExternalStorage(String path) {
		try {
			List<Mount> mnt = RootTools.getMounts();
			// Without any fuse mount every path counts as internal and no prefix rule is
			// consulted, so /extSdCard/a gives false.
			if (!hasfuse(mnt)) {
				return false;
			}
			if (path.startsWith("/extSdCard") || path.startsWith("/external_sd")
					|| path.startsWith("/mnt/extSdCard")) {
				return true;
			} else {
				// Otherwise the resolved target is external only when it lies under a vfat mount
				// point.
				String sym = getSym(path);
				for (Mount m : mnt) {
					if (m.getType().equalsIgnoreCase("vfat")) {
						if (sym.startsWith(m.getMountPoint().getAbsolutePath())) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached when fuse exists but no rule matched, or a lookup threw: only /sdcard and
		// /mnt/sdcard prefixes are internal, so /storage/emulated/0/a is reported external.
		if (path.startsWith("/sdcard") || path.startsWith("/mnt/sdcard"))
			return false;

		return true;
	}
}
