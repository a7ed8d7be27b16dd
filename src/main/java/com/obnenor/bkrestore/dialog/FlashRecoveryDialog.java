/*
 * A full-screen, non-cancelable dialog that keeps the screen on while callers append output
 * through appendText, then offers a reboot through a root shell. Callers drive its stages:
 * showOptoins reveals the option area, and showFinish replaces the progress view with the count
 * view. Button1 then runs the app's reboot binary, either a normal reboot or a reboot into
 * recovery, depending on the constructor flag.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.obnenor.bkrestore.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class FlashRecoveryDialog extends Dialog implements View.OnClickListener {

	private boolean reboot;

	public FlashRecoveryDialog(Context context, boolean reboot) {
		super(context, R.style.DialogDark);
		setCancelable(false);
		setContentView(R.layout.dialog_flash_recovery);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		// The option and count areas start hidden and appear only when showOptoins or showFinish
		// is called.
		findViewById(R.id.ops).setVisibility(View.GONE);
		findViewById(R.id.count).setVisibility(View.GONE);
		if (reboot) {
			((Button) findViewById(R.id.button1)).setText("Reboot Device");
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		this.reboot = reboot;
	}

	public void showOptoins() {
		findViewById(R.id.ops).setVisibility(View.VISIBLE);
	}

	public void showFinish() {
		findViewById(R.id.count).setVisibility(View.VISIBLE);
		findViewById(R.id.prg).setVisibility(View.GONE);
	}

	public void appendText(String txt) {
		((EditText) findViewById(R.id.editText1)).append(txt);
	}

	@Override
	public void onClick(View v) {
		// Button2 only falls through to dismiss; unknown ids return early without dismissing.
		switch (v.getId()) {
		case R.id.button2:

			break;
		case R.id.button1:
			if (reboot) {
				reboot();

			} else {
				rebootRecovery();
			}
			break;
		default:
			return;
		}
		dismiss();
	}

	private void reboot() {
		CommandCapture cmd = new CommandCapture(0, new String[] { "/data/data/com.obnenor.bkrestore/files/reboot" });
		try {
			// The command is queued on a root shell. A failure to get the shell is only printed,
			// and the dialog is dismissed anyway.
			RootTools.getShell(true).add(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void rebootRecovery() {
		CommandCapture cmd = new CommandCapture(0, new String[] { "/data/data/com.obnenor.bkrestore/files/reboot recovery" });
		try {
			RootTools.getShell(true).add(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
