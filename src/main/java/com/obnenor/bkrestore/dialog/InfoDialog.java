/*
 * Wraps an alert builder that shows a message with a close button, titled either with the generic
 * alert string or with a caller-given title; show creates a new dialog on each call.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.obnenor.bkrestore.R;

public class InfoDialog {

	private AlertDialog.Builder dialogBuilder;

	public InfoDialog(Context context, String msg) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(R.string.alert).setMessage(msg)
				.setPositiveButton(R.string.button_close, null);
	}

	public InfoDialog(Context context, String msg, String title) {
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title).setMessage(msg)
				.setPositiveButton(R.string.button_close, null);
	}

	public void show() {
		dialogBuilder.create().show();
	}
}
