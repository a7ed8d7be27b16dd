/*
 * Builds the list of recovery backup folders the app works with and shows it in a dialog where the
 * user can remove entries, type or browse for new ones, and confirm. The list starts either from a
 * scan of fixed clockworkmod and TWRP candidate paths or, in edit mode, from a saved list, and the
 * confirmed list goes to the listener. Static helpers run busybox and stat commands through a
 * RootTools root shell: they list storage roots, probe each root for backup folders, list folder
 * contents, and treat two paths as one folder when stat reports the same device and inode. Each
 * shell call waits for its command to finish or for the wait to time out, and the constructor's
 * scan can make these calls on the thread that creates the dialog.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Back and outside touches are disabled, so the dialog's own controls close it only through
 * nfo_name in edit mode, or through md5_ico once the list is non-empty.
 */
public class PathsDialog extends Dialog implements View.OnClickListener {
	/**
	 * The constructor treats any mode other than MODE_FIRST_RUN as edit mode.
	 */
	public static final int MODE_FIRST_RUN = 0;
	public static final int MODE_EDIT = 1;
	public interface FirstRunDialogListener {
		void onFinish(List<String> paths);
	}
	private ArrayAdapter<String> adapter;
	private FirstRunDialogListener listener;
	/**
	 * Backing list of the adapter and the object handed to the listener; every add or remove on it
	 * is followed by adapter.notifyDataSetChanged() so the list view updates.
	 */
	private List<String> data;
	private int mode = 0;
	/**
	 * Candidate clockworkmod backup folders, probed in array order. The entry built from
	 * Environment.getExternalStorageDirectory() is fixed when the class loads. Several entries can
	 * name one physical folder, and compare() folds those together.
	 */
	private static final String[] cmw_paths = new String[] {
		"/sdcard/clockworkmod/backup",
		Environment.getExternalStorageDirectory().getPath() + "/clockworkmod/backup",
		"/data/media/clockworkmod/backup",
		"/mnt/extSdCard/clockworkmod/backup",
		"/sdcard-ext/clockworkmod/backup",
		"/sdcard2/clockworkmod/backup",
		"/mnt/shell/emulated/clockworkmod/backup",
		"/Removable/MicroSD/clockworkmod/backup",
		"/storage/extSdCard/clockworkmod/backup",
		"/mnt/emmc/clockworkmod/backup",
		"/storage/sdcard0/clockworkmod/backup",
		"/storage/sdcard1/clockworkmod/backup"
	};

	/**
	 * TWRP candidates, probed the same way; letter case varies between entries and each entry is
	 * checked exactly as written.
	 */
	private static final String[] twrp_paths = new String[] {
		"/data/media/TWRP/backups",
		"/sdcard/TWRP/BACKUPS",
		Environment.getExternalStorageDirectory().getPath() + "/TWRP/backups",
		"/mnt/extSdCard/TWRP/backups",
		"/sdcard-ext/TWRP/BACKUPS",
		"/sdcard2/twrp/backups",
		"/mnt/shell/emulated/twrp/backups",
		"/Removable/MicroSD/twrp/backups",
		"/storage/extSdCard/twrp/backups",
		"/mnt/emmc/twrp/backups",
		"/storage/sdcard1/TWRP/backups",
		"/storage/sdcard0/TWRP/backups"
	};

	private static final String[] generic = new String[] {
		"/data/media/",
		"/storage/sdcard1/",
		"/storage/sdcard0/",
		Environment.getExternalStorageDirectory().getPath() + "/",
		"/mnt/extSdCard/",
		"/sdcard/"
	};


	public PathsDialog(Context context, int mode,
			FirstRunDialogListener listener) {
		super(context, R.style.DialogDark);
		this.listener = listener;
		this.mode = mode;
		this.setContentView(R.layout.dialog_first_run);
		this.setCancelable(false);
		this.setCanceledOnTouchOutside(false);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.md5_ico).setOnClickListener(this);
		findViewById(R.id.nfo_name).setOnClickListener(this);

		// First-run mode hides nfo_name, whose click only dismisses, along with view3, then always
		// scans; TWRP parents go into the list before clockworkmod parents.
		if (mode == MODE_FIRST_RUN) {
			findViewById(R.id.nfo_name).setVisibility(View.GONE);
			findViewById(R.id.view3).setVisibility(View.GONE);
			data = new ArrayList<String>();
			searchTWRPFolder(data);
			searchCMWFolder(data);
		} else {
			initEdit();
		}

		// The adapter wraps the same list object as data, so later changes to data appear after
		// notifyDataSetChanged().
		adapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1, data);
		((ListView)findViewById(R.id.listView1)).setAdapter(adapter);
		((ListView)findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
		((ListView)findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg2,long arg3) {
				// The tapped position is copied into a final local so the confirm callback removes
				// the row that was tapped when the prompt opened.
				final int loc = arg2;
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setTitle("Remove?");
				b.setMessage("Are you sure you want to remove this path?");
				b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Removing may leave the list empty; the md5_ico handler then refuses to
						// finish until a path is added.
						data.remove(loc);
						adapter.notifyDataSetChanged();
					}
				});
				b.setNegativeButton(R.string.button_no, null);
				b.show();
			}
		});
	}

	private void initEdit() {
		// Unchecked cast of whatever was saved under PATH_LIST_NAME; when this returns null, the
		// method falls back to the same scan as first-run mode.
		data = (List<String>) ObjectFile.loadFile(getContext(), ObjectFile.PATH_LIST_NAME);
		if (data == null) {
			data = new ArrayList<String>();
			searchTWRPFolder(data);
			searchCMWFolder(data);
		}

	}

	/**
	 * Root-shell scan of storage roots that returns the parent folders of the backup directories
	 * it finds; for example, /storage/sdcard0/clockworkmod/backup yields
	 * /storage/sdcard0/clockworkmod.
	 */
	public static List<String> FindFolders() {
		List<String> d = new ArrayList<String>();
		searchFolders(d);
		return d;
	}

	public static List<String> listPossible() {
		final List<String> st = new ArrayList<String>();
		// ls -1pd prints one entry per line, lists the matched entries themselves rather than
		// their contents, and appends / to directories. Only lines ending in / are kept, so each
		// root ends with the separator that searchFolders relies on when it appends subpaths.
		Command command = new Command(0, new String[] {"busybox ls -1pd /mnt/*","busybox ls -1pd /storage/*","busybox ls -1pd /Removable/*"}) {
			public void output(int arg0, String arg1) {
				if (arg1.length() > 0) {
					if (arg1.endsWith("/")) {
						st.add(arg1);
					}
				}
			}
		};
		try {
			RootTools.getShell(true).add(command).waitForFinish(100000);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		// These three roots are added even when the shell call throws or times out.
		st.add("/data/media/");
		st.add("/mnt/shell/emulated/");
		st.add("/data/media/0/");
		return st;
	}

	/**
	 * For each root, clockworkmod/custom_backup is checked only when clockworkmod/backup is
	 * missing, while cotrecovery/backup and TWRP/BACKUPS are checked independently. Duplicates are
	 * judged on the full backup paths, but parents are what land in d, so /x/clockworkmod and
	 * /x/TWRP can both come from one root.
	 */
	private static void searchFolders(List<String> d) {
		List<String> paths = listPossible();
		List<String> dd = new ArrayList<String>();
		for (String s : paths) {
			File f = new File(s + "clockworkmod/backup");
			File f2 = new File(s + "clockworkmod/custom_backup");
			File f3 = new File(s + "cotrecovery/backup");
			if (f.exists()) {
				if (!compare(dd, f.getPath())) {
					dd.add(f.getPath());
				}
			} else {
				if (f2.exists()) {
					if (!compare(dd,f2.getPath())) {
						dd.add(f2.getPath());
					}
				}
			}
			if (f3.exists()) {
				if (!compare(dd,f3.getPath())) {
					dd.add(f3.getPath());
				}
			}
			File f1 = new File(s + "TWRP/BACKUPS");
			if (f1.exists()) {
				if (!compare(dd,f1.getPath())) {
					dd.add(f1.getPath());
				}
			}
		}
		for (String s : dd) {
			d.add(new File(s).getParent());
		}
	}

	/**
	 * Returns the names ls prints for path as one string, with each output line appended directly
	 * after the previous one; it returns an empty string if the command fails.
	 */
	public static String rawList(String path) {
		final StringBuilder sb = new StringBuilder();
		String cmd = "busybox ls -1 " + shellQuote(path);
		// For a TWRP BACKUPS folder, the glob is appended after the closing quote so the shell
		// expands it, and the listing goes one level further down.
		if (path.contains("TWRP/BACKUPS")) {
			cmd += "/*";
		}
		com.stericson.RootTools.execution.Command command = new com.stericson.RootTools.execution.Command(0, new String[] {cmd}) {
			public void output(int arg0, String arg1) {
				sb.append(arg1);
			}
		};
		try {
			RootTools.getShell(true).add(command).waitForFinish(100000);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		return sb.toString();
	}

	/**
	 * Lists only the subdirectories of path, using the same trailing-slash test as listPossible;
	 * the glob sits outside the quotes so it expands. Returns an empty array when the shell call
	 * fails.
	 */
	public static File[] rawListDirs(String path) {
		final List<File> fls = new ArrayList<File>();
		com.stericson.RootTools.execution.Command command = new com.stericson.RootTools.execution.Command(0, new String[] {"busybox ls -1pd " + shellQuote(path) + "/*"}) {
			public void output(int arg0, String arg1) {
				if (arg1.length() > 0) {
					if (arg1.endsWith("/")) {
						fls.add(new File(arg1));
					}
				}
			}
		};
		try {
			RootTools.getShell(true).add(command).waitForFinish(100000);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("zzz", String.valueOf(e.getLocalizedMessage()));
		}
		return fls.toArray(new File[fls.size()]);
	}

	/**
	 * Wraps s in single quotes and turns each embedded quote into close-quote, escaped quote,
	 * reopen; for example, a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * True when path is already in d as an exact string, or when stat shows it is the same folder
	 * as any entry. Each entry checked costs one root-shell stat call.
	 */
	public static boolean compare(List<String> d, String path) {
		if (d.contains(path)) {
			return true;
		}
		for (String s : d) {
			if (stat(s, path)) {
				return true;
			}
		}
		return false;
	}

	// Compares device and inode fields of "stat -t" output to detect the same folder under different paths
	private static boolean stat(String path1, String path2) {
		boolean result = false;
		final StringBuilder sb = new StringBuilder();
		com.stericson.RootTools.execution.Command cmd = new com.stericson.RootTools.execution.Command(0,
				new String[] {"stat -t " + shellQuote(path1), "stat -t " + shellQuote(path2)}) {
			public void output(int arg0, String arg1) {
				sb.append(arg1 + "\n");
			}
		};

		// The output holds one line per stat call, in order, and fields 6 and 7 of each line are
		// joined into a key. Any shell error, fewer than two lines, or lines too short lands in
		// the catch and leaves result false, so the two paths count as different.
		try {
			RootTools.getShell(true).add(cmd).waitForFinish(100000);
			String[] ss = sb.toString().split("\n");
			String[] s1 = ss[0].split(" ");
			String[] s2 = ss[1].split(" ");
			String key1 = s1[6]+s1[7];
			String key2 = s2[6]+s2[7];
			result = key1.equalsIgnoreCase(key2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Keeps each existing TWRP candidate unless compare() finds it is the same folder as one
	 * already kept, then adds its parent; for example, /data/media/TWRP/backups gives
	 * /data/media/TWRP. The first match in array order wins.
	 */
	private static void	searchTWRPFolder(List<String> d) {
		List<String> dd = new ArrayList<String>();
		for (String s : twrp_paths) {
			File f = new File(s);
			if (f.exists()) {
				if (!compare(dd,s)) {
					dd.add(s);
				}
			}
		}
		for (String s : dd) {
			d.add(new File(s).getParent());
		}
	}
	/**
	 * Same pass over cmw_paths; duplicates are folded only within this pass, not against what the
	 * TWRP pass already put in d.
	 */
	private static void	searchCMWFolder(List<String> d) {
		List<String> dd = new ArrayList<String>();
		for (String s : cmw_paths) {
			File f = new File(s);
			if (f.exists()) {
				if (!compare(dd,s)) {
					dd.add(s);
				}
			}
		}
		for (String s : dd) {
			d.add(new File(s).getParent());
		}
	}

	/**
	 * Uses a plain File.exists() in the app's own process, not the root shell that the scans use.
	 */
	private boolean isValidCMW(String path) {
		File f = new File(path + "/backup");
		if (f.exists()) return true;
		return false;
	}

	private boolean isValidTWRP(String path) {
		File f = new File(path + "/BACKUPS");
		if (f.exists()) return true;
		return false;
	}
	/**
	 * Drops one trailing slash: "/sdcard/TWRP/" gives "/sdcard/TWRP", "/" gives "", and a path
	 * without a trailing slash comes back unchanged.
	 */
	public String rm (String path) {
		return (path.length() == 0) ? ""
				: (path.lastIndexOf('/') == path.length() - 1) ? path.substring(0,path.length()-1)
						: path;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button2:
			// For example, typing /sdcard/TWRP/ yields /sdcard/TWRP, which matches the twrp suffix
			// and is accepted if /sdcard/TWRP/BACKUPS exists.
			String s = rm(((EditText)findViewById(R.id.cmw)).getText().toString());
			if (s.length() == 0) {
				Toast.makeText(getContext(), "Cannot be blank" , Toast.LENGTH_SHORT ).show();
				return;
			}
			// A path is accepted, as typed, only if it ends in /clockworkmod with a backup
			// subfolder, or in /twrp with BACKUPS, in any letter case. Duplicates are not rejected.
			if (s.toLowerCase().endsWith("/clockworkmod")) {
				if (isValidCMW(s)) {
					data.add(s);
					adapter.notifyDataSetChanged();
					((EditText)findViewById(R.id.cmw)).setText("");
					return;
				}
			}
			if (s.toLowerCase().endsWith("/twrp")) {
				if (isValidTWRP(s)) {
					data.add(s);
					adapter.notifyDataSetChanged();
					((EditText)findViewById(R.id.cmw)).setText("");
					return;
				}
			}
			Toast.makeText(getContext(), "No backup folder found in path" , Toast.LENGTH_SHORT ).show();
			break;
		case R.id.button1:
			// The chooser only fills the text field; the user must still press button2 for the
			// path to be checked and added.
			new DirChooserDialog(getContext(), null, new DirChooserDialog.DirListener() {
				@Override
				public void onSelect(String path) {
					((EditText)findViewById(R.id.cmw)).setText(path);
				}
			}).show();
			break;
		case R.id.nfo_name:
			dismiss();
			break;
		case R.id.md5_ico:
			// At least one path is required. The listener receives the data list itself, not a
			// copy, before the dialog closes.
			if (data.size() == 0) {
				Toast.makeText(getContext(), R.string.alert_you_must_set_one_path, Toast.LENGTH_LONG).show();
				return;
			}
			listener.onFinish(data);
			dismiss();
			break;
		}

	}
}
