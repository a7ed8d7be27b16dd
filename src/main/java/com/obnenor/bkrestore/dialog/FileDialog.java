/*
 * Offers a three-item menu for one file in a backup: open it, extract it elsewhere through
 * ExtractFileDialog, or close. Opening extracts the file into the app's cache directory, choosing
 * the extractor by suffix as ExtractFileDialog does. On success it launches an ACTION_VIEW intent
 * for the extracted file. A progress dialog covers the extraction and is dismissed in both
 * listener callbacks.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.BackupFileItem;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.TarBackupItem;
import com.obnenor.bkrestore.interfaces.ExtractListener;

import java.io.File;

public class FileDialog {

	private BackupItem backupItem;
	private AlertDialog.Builder dialogBuilder;
	private Context context;
	private BackupFileItem file;

	public FileDialog(Context context, BackupItem backupItem,
			BackupFileItem file) {

		this.context = context;
		this.backupItem = backupItem;
		this.file = file;
		CharSequence[] names = { this.context.getString(R.string.open),
				this.context.getString(R.string.button_extract),
				this.context.getString(R.string.button_close) };

		dialogBuilder = new AlertDialog.Builder(context)
				.setTitle(backupItem.getName()).setItems(names,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Indexes follow the names array: 0 is open, 1 is extract and 2 is
								// close. Close needs no code because tapping any item dismisses
								// the list.
								switch (which) {
								case 0:
									open();
									break;
								case 1:
									new ExtractFileDialog(FileDialog.this.context,
											FileDialog.this.backupItem,
											FileDialog.this.file).show();
									break;
								default:
									break;
								}
							}
						});
	}

	public void show() {
		dialogBuilder.create().show();
	}

	private void open() {
		final ProgressDialog progress = new ProgressDialog(context);
		progress.setMessage(this.context.getText(R.string.msg_extracting_plz_wate));
		progress.show();
		ExtractListener listener = new ExtractListener() {
			@Override
			public void onExtractFinish(String path) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				File file = new File(path);
				// The MIME type is guessed from the backup item's name; for example, a name ending
				// in .jpg gives image/jpeg. An unknown or missing extension falls back to the
				// wildcard type.
				String extension = MimeTypeMap
						.getFileExtensionFromUrl(backupItem.getName());
				String mimetype = "*/*";
				if (extension != null) {
					mimetype = MimeTypeMap.getSingleton()
							.getMimeTypeFromExtension(extension);
					if (mimetype == null) {
						mimetype = "*/*";
					}
				}
				intent.setDataAndType(Uri.fromFile(file), mimetype);
				try {
					context.startActivity(intent);
				} catch (Exception e) {
					Intent intent2 = new Intent();
					intent2.setAction(android.content.Intent.ACTION_VIEW);
					intent2.setDataAndType(Uri.fromFile(file), "*/*");
					try {
						context.startActivity(intent2);
					} catch (Exception e2) {
						new InfoDialog(context, e2.toString()).show();
					}
				}
				// The progress dialog is dismissed only after the viewer launch attempts.
				progress.dismiss();
			}

			@Override
			public void onError(String error) {
				progress.dismiss();
				new InfoDialog(context, error).show();

			}
		};
		// Unlike ExtractFileDialog, the tar test here checks the backup's parent path rather than
		// the file's root path.
		String fileName = file.getName().toLowerCase();
		if (fileName.endsWith(".tar") || fileName.endsWith(".ext4.win")
				|| fileName.endsWith("ext3.win") || fileName.endsWith("ext2.win") || fileName.endsWith("yaffs2.win")
				|| fileName.endsWith("tar.a")
				|| ListDirectoriesTarAsync.isTar(backupItem.parent_file_path) || backupItem instanceof TarBackupItem) {

			// Passes true here, where ExtractFileDialog passes false, because this extraction is
			// for viewing.
			new ExtractFileTarAsync(Main.cache_dir, backupItem.parent_file_path,
					backupItem.archivePath, backupItem.getName(), true,listener)
					.execute();

		} else if (fileName.endsWith(".img")) {

			new ExtractFileYaffsAsync(Main.cache_dir, file.getRoot()
					.getAbsolutePath(), backupItem.archivePath,
					backupItem.getName(), listener).execute();
		} else if (fileName.endsWith(".dup")) {

			new ExtractFileDupAsync(backupItem.archivePath, Main.cache_dir,
					backupItem.getName(), listener).execute();
		}
	}
}
