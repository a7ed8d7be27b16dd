/*
 * Builds an alert that collects a file name and a save directory and passes both to an
 * ExportListener when Export is pressed. The last non-empty directory is kept in default shared
 * preferences and filled in the next time the dialog opens. The inline button opens a directory
 * chooser that starts from the current field text and writes the chosen directory back.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;

public class ExportSMSDialog implements View.OnClickListener {

	private AlertDialog.Builder dialogBuilder;
	private View root;
	private ExportListener listener;
	/**
	 * Preference key for the saved directory; its exact spelling must stay as it is, or values
	 * already stored will no longer be read.
	 */
	private static final String KEY_PATH = "defalut_path_sms_restore";

	public interface ExportListener {
		public void onExport(String fileName, String path);
	}

	public ExportSMSDialog(final Context context, String title, String name,
			ExportListener listener) {
		final SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		String p = sp.getString(KEY_PATH, null);
		dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setTitle(title);

		root = LayoutInflater.from(context).inflate(R.layout.dialog_export_sms,
				null);
		dialogBuilder.setView(root);
		((EditText) root.findViewById(R.id.editText1)).setText(name);
		dialogBuilder.setPositiveButton("Export",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = ((EditText) root
								.findViewById(R.id.editText1)).getText()
								.toString();
						String path = ((EditText) root
								.findViewById(R.id.editText2)).getText()
								.toString();
						// The directory is saved before the name is checked, so a blank name still
						// updates the stored default even though nothing is exported.
						if (path.length() > 0) {
							SharedPreferences.Editor editor = sp.edit();
							editor.putString(KEY_PATH, path);
							editor.commit();
							if (name.length() == 0) {
								Toast.makeText(root.getContext(),
										"File name cannot be left blank!",
										Toast.LENGTH_SHORT).show();
							} else {

								// The listener field is read at click time. It is assigned at the
								// end of the constructor, but clicks can only arrive after show(),
								// so it is set by then.
								ExportSMSDialog.this.listener.onExport(name,
										path);

							}
						} else {
							Toast.makeText(root.getContext(),
									"Save locaton cannot be left blank!",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		dialogBuilder.setNegativeButton(R.string.button_close, null);

		if (p != null) {
			((EditText) root.findViewById(R.id.editText2)).setText(p);
		}
		root.findViewById(R.id.button1).setOnClickListener(this);

		this.listener = listener;
	}

	public void show() {
		dialogBuilder.create().show();
	}

	@Override
	public void onClick(View v) {
		// every time someone presses the button, pop up the DirChooserDialog!
		new DirChooserDialog(
				root.getContext(),
				((EditText) root.findViewById(R.id.editText2)).getText()
						.toString(), new DirChooserDialog.DirListener() {
					@Override
					public void onSelect(String selectedDir) {
						((EditText) root.findViewById(R.id.editText2))
								.setText(selectedDir);
					}
				}).show();

	}
}
