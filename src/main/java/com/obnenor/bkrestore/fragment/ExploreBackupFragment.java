/*
 * Lists the files of the backup folder named by the fragment arguments and shows them through
 * BackupExplorerAdapter, grouping split archives by the backup type argument. The adapter has two
 * modes: mode 0 is the flat file list; any other mode browses entries inside one chosen backup
 * file (the "main file"). Tapping a file picks a reader from its lowercase name: a recovery image
 * reader, a text dialog, or a tar, yaffs2 or dup lister. Each lister caches the file-system
 * listing on the item and then opens it at "/" in mode 1. A long press on a folder offers
 * extraction: it collects entries and hands them to ExtractFolderActivity.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.obnenor.bkrestore.ExtractFolderActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.adp.BackupExplorerAdapter;
import com.obnenor.bkrestore.async.CheckCompressedBackupAsync;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.ReadRecoverImageAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheDupFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheTarFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheYaffsFileSystemAsync;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.CompressedBackupFileItem;
import com.obnenor.bkrestore.data.ExtractBackupItem;
import com.obnenor.bkrestore.data.RootItem;
import com.obnenor.bkrestore.data.SplitBackupFileItem;
import com.obnenor.bkrestore.data.SplitTWRPBackupFileItem;
import com.obnenor.bkrestore.dialog.FileDialog;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.dialog.MD5FileDialog;
import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;
import com.obnenor.bkrestore.recovery.RecoveryImage;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExploreBackupFragment extends ListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Stays null until init gets a non-null directory listing; its mode decides whether taps open
	 * backup files or navigate inside the current main file.
	 */
	private BackupExplorerAdapter adp;
	/**
	 * Compared case-insensitively with "Clockworkmod"; any other value takes the branch that
	 * handles compressed files and ".win000" split sets.
	 */
	private String type;
	private String path;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setScrollingCacheEnabled(false);
		getListView().setDivider(new ColorDrawable(0xFF606060));
		getListView().setDividerHeight(1);
		// Both "path" and "type" must be in the arguments; init dereferences type as soon as the
		// folder has a file.
		path = getArguments().getString("path");
		type = getArguments().getString("type");
		
		getListView().setOnItemLongClickListener(this);
		init();
	}
	/**
	 * In browse mode, position 0 of the adapter is treated as the parent entry, so going "back" is
	 * browsing to it. In mode 0, or if anything throws, the activity is finished.
	 */
	public void handleBackPressed() {
		try {
			if (adp == null)
				getActivity().finish();
			if (adp.getMode()!=0) {
				BackupItem i = adp.getBackupItem(0);
				
				if (i.isDir) {
					browseTo(i);
				}
			} else {
				try {
					getActivity().finish();
				} catch (Exception e) {}
			}
		} catch (Exception e) {
			getActivity().finish();
		}
	}
	/**
	 * The preference is set to false right after the overlay is shown, so the tips appear once per
	 * install unless the key changes.
	 */
	private static final String KEY_SHOW_TIPS = "show_tips_explore_backup_1";
	@SuppressWarnings("deprecation")
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		if (isVisibleToUser) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean show = sp.getBoolean(KEY_SHOW_TIPS, true);
			if (show) {
				TipsOverlayPopup tp = new TipsOverlayPopup(getActivity(), R.layout.overlay_tips_explore_backup);
				tp.show();
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean(KEY_SHOW_TIPS, false);
				ed.commit();
			}
		}
	}
	/**
	 * Rebuilding the adapter drops any browse state and returns to mode 0.
	 */
	public void setPath(String s) {
		this.path = s;
		init();
	}
	/**
	 * Matches every file whose name starts with f's name plus a dot. For example, "system.tar"
	 * matches "system.tar.a" and "system.tar.b", but not "system.tar" itself.
	 */
	private List<File> getLikeFiles(File f,File[] fls) {
		String name = f.getName() + ".";
		List<File> ffs = new ArrayList<File>();
		for (File ff : fls) {
			if (ff.getName().startsWith(name)) {
				ffs.add(ff);
			}
		}
		// The parts are read back to back, so they go in name order (.a, .b, ...).
		Collections.sort(ffs);
		return ffs;
	}
	/**
	 * Skips ".nmfs", ".db" and ".db-journal" files, then wraps each remaining file in the item
	 * type that fits the backup type.
	 */
	private void init() {
		
		List<BackupFileItem> data = new ArrayList<BackupFileItem>();
		File[] fls = new File(path).listFiles();
		if (fls!=null) {
			for (File f : fls) {
				if (f.getName().endsWith(".nmfs") || f.getName().endsWith(".db") || f.getName().endsWith(".db-journal")) {
					
				} else {
					if (type.equalsIgnoreCase("Clockworkmod")) {
						
						// A zero-length file is taken as the head of a split archive whose parts
						// are its dot-suffixed siblings. The parts contain ".tar.", so the else
						// branch keeps them out of the list; they appear only inside the split
						// item.
						if (f.length()==0) {
							data.add(new SplitBackupFileItem(f, getLikeFiles(f,fls)));
						} else {
							if (!f.getName().contains(".tar."))
								data.add(new BackupFileItem(f));
						}
					} else {
						// The compressed check runs first. A ".win000" file then starts a split
						// set built from the whole listing. Later parts such as ".win001" contain
						// ".win00" and are hidden. ".win000" also contains ".win00", but it is
						// caught one test earlier.
						if (CheckCompressedBackupAsync.isCompressed(f.getAbsolutePath())) {
							data.add(new CompressedBackupFileItem(f));
						} else {
							if (f.getName().endsWith(".win000")) {
								
								data.add(new SplitTWRPBackupFileItem(f,fls));
							} else {
								if (!f.getName().contains(".win00"))
									data.add(new BackupFileItem(f));
							}
						}
					}
				}
			}
			// The adapter is replaced only when the folder could be listed; otherwise the previous
			// adapter, or null, stays.
			adp = new BackupExplorerAdapter(data, getActivity());
			setListAdapter(adp);
		}
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In mode 0 the tap opens a backup file. Names starting with "recovery" and ending in
		// ".img" or "win" go to the recovery image reader. ".log" files over 76,800 bytes (75 ×
		// 1024) are refused with a toast.
		if (adp.getMode()==0) {
			BackupFileItem f = adp.getRealFile(position);
			String s = f.getName().toLowerCase();
			if ((s.startsWith("recovery") && s.endsWith(".img")) || (s.startsWith("recovery") && 
					s.endsWith("win"))) {
				new ReadRecoverImageAsync(getActivity(),f.getPath(),new ReadRecoverImageAsync.ReadRecoveryListener() {
					
					@Override
					public void onRead(boolean success, String eror, RecoveryImage img) {
						if (success) {
							new RecoveryImageInfoDialog(getActivity(), img).show();
						} else {
							new InfoDialog(getActivity(), eror).show();
						}
					}
				}).execute();
			} else
			if (s.endsWith(".md5") || s.endsWith(".log")) {
				if (s.endsWith(".log") && f.getRoot().length() > 1024 * 75) {
					Toast.makeText(getActivity(), "日志文件太大，无法打开。日志必须小于或等于 75kb 才能打开！",
							Toast.LENGTH_SHORT).show();
				} else {
					new MD5FileDialog(getActivity(), f.getRoot()).show();
				}
			} else {
				// The suffix tests short-circuit, so the content check in
				// ListDirectoriesTarAsync.isTar runs only when no listed suffix matched.
				if (s.endsWith(".tar") || s.endsWith(".ext4.win") || s.endsWith("ext3.win") || s.endsWith("ext2.win") || s.endsWith("yaffs2.win") 
						|| s.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())) {
					readTar(f);
				} else {
					if (!s.startsWith("boot") && (s.endsWith(".img") || s.endsWith(".img"))) {
						readYaffs2(f);
					} else {
						if (s.endsWith(".dup")) {
							readDup(f);
						} else {
							Toast.makeText(getActivity(), "无法打开此类型文件！", Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		} else {
			// In browse mode, folders are entered. A file opens the options dialog unless its
			// rawSize is the string "-1".
			BackupItem i = adp.getBackupItem(position);
			if (i.isDir) {
				browseTo(i);
			} else {
				if (!i.rawSize.equalsIgnoreCase("-1")) {
					fileOpts(i);
				}
			}
		}
		
	}
	private void fileOpts(BackupItem i) {
		new FileDialog(getActivity(), i, adp.getMainfile()).show();
		
	}
	private void browseTo(BackupItem i) {
		// This marker path is the entry that leaves browse mode and shows the backup file list
		// again.
		if (i.path.equalsIgnoreCase("<备份文件列表>")) {
			adp.setMode(0);
			adp.notifyDataSetChanged();
		} else {
			// A trailing slash is appended before the adapter looks up the folder's children.
			adp.browseTo(i.path+"/");
		}
		getListView().setSelection(0);
	}
	/**
	 * The main file is set before the mode and the browse, so the adapter reads "/" from this
	 * file's cached listing.
	 */
	private void browseToRoot(BackupFileItem f) {
		adp.setMainFile(f);
		adp.setMode(1);
		adp.browseTo("/");
		getListView().setSelection(0);
	}
	/**
	 * The dup, tar and yaffs2 readers share one pattern. A listing already cached on the item
	 * opens at once. Otherwise an async task builds it, the callback stores it on the item, and
	 * later taps skip the task.
	 */
	private void readDup(final BackupFileItem f) {
		if (f.hasFileSystem()) {
			browseToRoot(f);
		} else {
			new ListAndCacheDupFileSystemAsync(getActivity(),f.getPath(),new ListAndCacheTarFileSystemAsync.LoadAndCacheListener() {
				@Override
				public void onLoad(String file) {
					f.setFileSystem(file);
					browseToRoot(f);
				}
			}).execute();
		}
	}
	private void readTar(final BackupFileItem f) {
		if (f.hasFileSystem()) {
			browseToRoot(f);
		} else {
			new ListAndCacheTarFileSystemAsync(getActivity(),f.getPath(),new ListAndCacheTarFileSystemAsync.LoadAndCacheListener() {
				@Override
				public void onLoad(String file) {
					f.setFileSystem(file);
					browseToRoot(f);
				}
			}).execute();
		}
	}
	private void readYaffs2(final BackupFileItem f) {
		if (f.hasFileSystem()) {
			browseToRoot(f);
		} else {
			new ListAndCacheYaffsFileSystemAsync(getActivity(),f.getPath(),new ListAndCacheTarFileSystemAsync.LoadAndCacheListener() {
				@Override
				public void onLoad(String file) {
					f.setFileSystem(file);
					browseToRoot(f);
				}
			}).execute();
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Ignored in mode 0 and on RootItem entries. Returning true in every case marks the long
		// press as handled.
		if (adp.getMode() == 0 || (adp.getBackupItem(position) instanceof RootItem)) {
			
		} else {
			BackupItem i = adp.getBackupItem(position);
			if (i.isDir) {
				showExtractFolderDialog(i);
			}
		}
		return true;
	}
	private void showExtractFolderDialog(final BackupItem i) {
		// The options view is inflated before the dialog so that the positive button and the
		// folder chooser button below share the same EditText and CheckBox.
		final View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_extract_folder_options, null); 
		new AlertDialog.Builder(getActivity())
		.setTitle("提取目录").setMessage("您想要提取" + i.path + "的内容吗？")
		.setView(view)
		.setPositiveButton("提取", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String s = ((EditText)view.findViewById(R.id.editText1)).getText().toString();
				if (s.length() == 0) {
					Toast.makeText(getActivity(), "You must select an output path!", Toast.LENGTH_LONG).show();
					
				} else {
					boolean recurr = ((CheckBox)view.findViewById(R.id.checkBox1)).isChecked();
					List<ExtractBackupItem> data = new ArrayList<ExtractBackupItem>();
					// Fills data with the folder's entries, using the folder's own path as the
					// root for every ExtractBackupItem.
					listContents(i, data, recurr, i.path);
					if (data.size() == 0) {
						Toast.makeText(getActivity(), "Nothing to extract! This folder is empty.", Toast.LENGTH_SHORT).show();
					} else {
						Intent in = new Intent(getActivity(),ExtractFolderActivity.class);
						in.putExtra("output_path",s);
						// The ArrayList is cast to Serializable so the whole list travels in one
						// extra.
						in.putExtra("data", (Serializable)data);
						getActivity().startActivity(in);
					}
				}
			}
		})
		.setNegativeButton(R.string.button_cancel, null)
		.show();
		// Registered after show() on the inflated view. The chooser opens at the path already
		// typed and writes the chosen path back into the field.
		view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DirChooserDialog(getActivity(),((EditText)view.findViewById(R.id.editText1)).getText().toString(),new DirChooserDialog.DirListener() {
					@Override
					public void onSelect(String path) {
						((EditText)view.findViewById(R.id.editText1)).setText(path);
					}
				}).show();
			}
		});
	}
	/**
	 * Asks the main file for the children of itm.path + "/" and starts at index 1, skipping the
	 * first entry as handleBackPressed treats position 0. With recur set, folders are added and
	 * descended into. Without it, folders go through the else branch like files, and any entry
	 * with rawSize "-1" is left out. An exception on one entry skips only that entry.
	 */
	private void listContents(BackupItem itm,List<ExtractBackupItem> data,boolean recur,String root) {
		List<BackupItem> d = adp.getMainfile().browseTo(itm.path+"/");
		for (int i=1;i<d.size();i++) {
			try {
				if (d.get(i).isDir && recur) {
					data.add(new ExtractBackupItem(d.get(i), root));
					listContents(d.get(i), data, recur,root);
				} else {
					if (!d.get(i).rawSize.equalsIgnoreCase("-1")) {
						data.add(new ExtractBackupItem(d.get(i), root));
					}
				}
			} catch (Exception e) {}
		}
	}
}
