/*
 * Reuses the extract-file layout as a non-cancelable dialog that asks for a directory and then
 * starts an asynchronous compression of the given backup into it. Button1 opens a directory
 * chooser that writes its pick back into the text field. Button2 validates that field and launches
 * CompressBackupAsync. Button3 closes the dialog.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.CompressBackupAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;

import java.io.File;

public class CompressBackupDialog extends Dialog implements View.OnClickListener {

	private Backup backup;

	public CompressBackupDialog(Context context, Backup backup) {
		super(context, R.style.DialogDark);
		this.backup = backup;
		setCancelable(false);
		// The title, message and confirm label are set in code because this layout is also used by
		// ExtractFileDialog.
		setContentView(R.layout.dialog_extract_file);
		((TextView) findViewById(R.id.title)).setText("压缩备份");
		((TextView) findViewById(R.id.msg)).setText("选择保存压缩备份目录。");
		((Button) findViewById(R.id.button2)).setText("压缩");
		// The progress bar stays hidden, since this dialog dismisses itself before the task
		// starts.
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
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
			// An empty path and a nonexistent path each get their own toast and leave the dialog
			// open. Only an existing path dismisses it and starts the task.
			if (path.length() == 0) {
				Toast.makeText(getContext(), R.string.msg_no_path_chosen,
						Toast.LENGTH_SHORT).show();
			} else if (!(new File(path).exists())) {
				Toast.makeText(getContext(), R.string.msg_path_no_exit,
						Toast.LENGTH_SHORT).show();
			} else {
				dismiss();
				new CompressBackupAsync(backup, getContext(), path).execute();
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
}
