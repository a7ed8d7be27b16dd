/*
 * Confirmation dialog for restoring Wi-Fi settings from a backup. Confirm dismisses the dialog and
 * starts RestoreWifiAsync with the backup and the checkbox state; cancel only dismisses.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.restore.RestoreWifiAsync;
import com.obnenor.bkrestore.data.Backup;

public class RestoreWifiDialog extends Dialog implements android.view.View.OnClickListener {
	private Backup bk;
	public RestoreWifiDialog(Context context,Backup _bk) {
		super(context,R.style.DialogDark);
		setContentView(R.layout.dialog_restore_wifi);
		bk = _bk;

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button1:
				// The checkbox is read before dismiss and passed to the task as its enable flag.
				boolean enable = (((CheckBox)findViewById(R.id.checkBox1)).isChecked());
				this.dismiss();
				new RestoreWifiAsync(bk,getContext(),enable).execute();
			break;
			case R.id.button2:
				this.dismiss();
			break;

			default:
			break;
		}
	}

}
