/*
 * Reads the whole file into memory when constructed and prepares an alert dialog holding its text.
 * Each call to show builds and shows a fresh dialog from the same builder.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.obnenor.bkrestore.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shows the text of a small file from a backup folder (a .md5 list or a recovery .log), titled
 * with its name, with a single close button. A file that can't be read shows the error instead.
 */
public class MD5FileDialog {

	private AlertDialog.Builder dialogBuilder;

	public MD5FileDialog(Context context, File file) {
		String text;
		try {
			// The bytes are decoded with the platform default charset. A read failure puts the
			// exception's text into the message instead of throwing.
			text = new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			text = e.toString();
		}
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(file.getName()).setMessage(text)
				.setPositiveButton(R.string.button_close, null);
	}

	public void show() {
		dialogBuilder.create().show();
	}
}
