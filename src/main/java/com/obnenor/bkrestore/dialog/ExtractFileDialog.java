/*
 * Lets the user pick a destination directory and extract one file from a backup into it, choosing
 * the extractor from the file name and the backup type. The last destination is stored in default
 * shared preferences under KEY_PATH and filled in by init. Pressing extract validates the path,
 * saves it, locks the controls, shows progress and starts an async task. The task's
 * ExtractListener closes the dialog with a toast on success or on error.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.TarBackupItem;
import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;
import com.stericson.RootTools.RootTools;

import java.io.File;

public class ExtractFileDialog extends Dialog implements View.OnClickListener {

	/**
	 * Preference key holding the last directory an extraction was started into.
	 */
	public static final String KEY_PATH = "KEY_EXTRACT_FILE_PATH";

	private BackupItem backupItem;
	private BackupFileItem file;

	public ExtractFileDialog(Context context, BackupItem backupItem,
			BackupFileItem file) {
		super(context, R.style.DialogDark);
		this.backupItem = backupItem;
		this.file = file;
		// Not cancelable, so Back cannot close it during an extraction; only the buttons or the
		// task callbacks dismiss it.
		setCancelable(false);
		setContentView(R.layout.dialog_extract_file);
		((TextView) findViewById(R.id.title)).setText(backupItem.getName());
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		init();
	}

	private void init() {
		String path = PreferenceManager.getDefaultSharedPreferences(
				getContext()).getString(KEY_PATH, null);
		if (path != null) {
			((EditText) findViewById(R.id.editText1)).setText(path);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button3:
			dismiss();
			break;
		case R.id.button2:
			String path = ((EditText) findViewById(R.id.editText1)).getText()
					.toString();
			// Empty and nonexistent paths each show a toast and keep the dialog open so the user
			// can choose again.
			if (path.length() == 0) {
				Toast.makeText(getContext(), R.string.msg_no_path_chosen,
						Toast.LENGTH_SHORT).show();
			} else if (!(new File(path).exists())) {
				Toast.makeText(getContext(), R.string.msg_path_no_exit,
						Toast.LENGTH_SHORT).show();
			} else {
				extract(path);
			}
			break;
		case R.id.button1:
			new DirChooserDialog(getContext(),
					((EditText) findViewById(R.id.editText1)).getText()
							.toString(), new DirChooserDialog.DirListener() {
						@Override
						public void onSelect(String selectedDir) {
							((EditText) findViewById(R.id.editText1))
									.setText(selectedDir);
						}
					}).show();
			break;
		}

	}

	private void extract(final String path) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(getContext()).edit();
		editor.putString(KEY_PATH, path);
		// The path is saved before extraction starts, so it is remembered even if the extraction
		// then fails.
		editor.commit();
		// Paths under /data or /system are remounted read-write for the write; /system is set back
		// to read-only in both callbacks.
		if (path.startsWith("/data") || path.startsWith("/system")) {
			RootTools.remount(path, "RW");
		}
		findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.msg))
				.setText(R.string.msg_extracting_plz_wate);
		// All buttons and the field are disabled so a second extraction cannot start and the
		// dialog cannot be closed until a callback dismisses it.
		findViewById(R.id.button1).setEnabled(false);
		findViewById(R.id.button2).setEnabled(false);
		findViewById(R.id.button3).setEnabled(false);
		((EditText) findViewById(R.id.editText1)).setEnabled(false);

		ExtractListener listener = new ExtractListener() {
			@Override
			public void onExtractFinish(String path2) {

				if (path2.startsWith("/system")) {
					RootTools.remount(path2, "RO");
				}
				dismiss();
				Toast.makeText(getContext(), R.string.msg_extract_sucess,
						Toast.LENGTH_LONG).show();

			}

			@Override
			public void onError(String error) {
				if (path.startsWith("/system")) {
					RootTools.remount(path, "RO");
				}
				Toast.makeText(getContext(), "error: " + error,
						Toast.LENGTH_LONG).show();
				dismiss();
			}
		};

		// Lowercasing makes the suffix checks case-insensitive; for example, DATA.EXT4.WIN becomes
		// data.ext4.win and matches.
		String fileName = file.getName().toLowerCase();
		// The tar extractor is used for tar and the listed .win suffixes, when the file's root
		// path is a tar, or for a TarBackupItem. This test runs first, so an .img inside a tar
		// still goes to the tar extractor.
		if (fileName.endsWith(".tar")
				|| fileName.endsWith(".ext4.win")
				|| fileName.endsWith("ext3.win")
				|| fileName.endsWith("ext2.win")
				|| fileName.endsWith("yaffs2.win")
				|| fileName.endsWith("tar.a")
				|| ListDirectoriesTarAsync.isTar(file.getRoot()
						.getAbsolutePath()) || backupItem instanceof TarBackupItem) {

			new ExtractFileTarAsync(path, backupItem.parent_file_path,
					backupItem.archivePath, backupItem.getName(), false,
					listener).execute();

		} else if (fileName.endsWith(".img")) {

			// Plain .img files go to the yaffs extractor, which reads from the file's root path
			// rather than the backup's parent path.
			new ExtractFileYaffsAsync(path, file.getRoot().getAbsolutePath(),
					backupItem.archivePath, backupItem.getName(), listener)
					.execute();
		} else if (fileName.endsWith("dup")) {

			new ExtractFileDupAsync(backupItem.archivePath, path,
					backupItem.getName(), listener).execute();
		}
	}

}
