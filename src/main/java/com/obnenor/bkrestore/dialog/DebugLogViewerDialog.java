/*
 * Shows the text from AppLogger.readLog in a cancelable dialog with three actions: close, clear
 * the log and close, or send the log through an ACTION_SEND chooser. The log is read once in the
 * constructor, so the shown text does not refresh while the dialog is open.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.ext.AppLogger;

public class DebugLogViewerDialog extends Dialog implements View.OnClickListener {

	public DebugLogViewerDialog(Context context) {
		super(context, R.style.DialogDark);
		setCancelable(true);
		setContentView(R.layout.dialog_debug_log);
		((TextView) findViewById(R.id.title)).setText("Debug.log");
		findViewById(R.id.button).setOnClickListener(this);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		((TextView) findViewById(R.id.txt)).setText(AppLogger
				.readLog(getContext()));

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button2:
			// Clearing happens before dismiss, and the text view is not updated because the dialog
			// closes at once.
			AppLogger.clearLog(getContext());
			dismiss();
			break;
		case R.id.button1:
			Intent intent = new Intent(Intent.ACTION_SEND);
			// set the type to 'email'
			intent.setType("plain/text");
			String[] to = { "support@example.com" };
			intent.putExtra(Intent.EXTRA_EMAIL, to);

			// the mail subject
			intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getResources()
					.getString(R.string.app_name));
			// The body lists the app version, the Android codename and release, and device
			// identifiers, then a fresh read of the log, so entries added after the dialog opened
			// are included.
			String summary = "";
			summary += "App Version: " + getContext().getString(R.string.version) + "\n";
			summary += "Android version: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
			summary += "\nDevice: " + Build.DEVICE + " " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL;
			summary += "\nContents of Debug.log:\n" + AppLogger.readLog(getContext());
			intent.putExtra(Intent.EXTRA_TEXT, summary);
			getContext().startActivity(
					Intent.createChooser(intent, "Send Chooser"));
			dismiss();
			break;
		case R.id.button:
			dismiss();
			break;
		}

	}
}
