/*
 * Shows the result of an app restore from values passed in the launching intent: the total count,
 * the success count, the failed count (the size of the errors list), the elapsed time and whether
 * a reboot is needed. The buttons either run a reboot command through a root shell, close the
 * screen after cancelling notification 0, or open a dialog that lists the failed entries.
 */
package com.obnenor.bkrestore;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.adp.FailedAppsRestoreAdaper;
import com.obnenor.bkrestore.data.StringPair;
import com.obnenor.bkrestore.dialog.ListOptionsDialog;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class AppRestoreResultsActivity extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * Failed entries from the "errors" extra. This is null when the extra is absent, and then the
	 * failed count stays 0 and the view-failed button does nothing.
	 */
	private List<StringPair> errors;

	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_app_restore_results);
		
		// Read as a duration in milliseconds. The default of 0 shows as 00:00.
		long time = getIntent().getLongExtra("time", 0);
		
		(findViewById(R.id.need_reboot)).setVisibility(View.GONE);
		int total = getIntent().getIntExtra("total", 0);
		int suc = getIntent().getIntExtra("success", 0);
		errors = (List<StringPair>) getIntent().getSerializableExtra("errors");
		int fail = 0;
		
		if(errors != null) {
			fail = errors.size();
		}
		
		
		boolean needReboot = getIntent().getBooleanExtra("reboot", false);
				
		// When a reboot is needed, button3 is hidden, which leaves button1 (reboot) and button2
		// (close) as the ways forward.
		if(needReboot) {
			findViewById(R.id.need_reboot).setVisibility(View.VISIBLE);
			(findViewById(R.id.button3)).setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.flash_info)).setText(total + "");
		((TextView) findViewById(R.id.nfo_name)).setText(suc + "");
		((TextView) findViewById(R.id.textView7)).setText(fail + "");
		
		
		
		Date date = new Date(time);
		// Example: 125000 ms formats to 02:05. Only minutes and seconds are printed, so a run of
		// an hour or more wraps: 3700000 ms shows 01:40.
		DateFormat formatter = new SimpleDateFormat("mm:ss");
		// elapsed time, so format without the local zone offset
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		String dateFormatted = formatter.format(date);
				
		
		((TextView) findViewById(R.id.textView9)).setText(dateFormatted);
		
		(findViewById(R.id.button3)).setOnClickListener(this);
		(findViewById(R.id.button1)).setOnClickListener(this);
		(findViewById(R.id.button2)).setOnClickListener(this);
		(findViewById(R.id.view_failed)).setOnClickListener(this);
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				
		// Back cancels notification 0 and finishes, as button2 and button3 do. The super call
		// still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void reboot() {
		// Runs the reboot binary from the app's own files directory in a root shell. Any failure
		// to get the shell is only printed.
		CommandCapture cmd = new CommandCapture(0, new String[] { "/data/data/com.obnenor.bkrestore/files/reboot" });
		
		try {
			RootTools.getShell(true).add(cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
			case R.id.button1:
				reboot();
				break;
			case R.id.button2:
			// button2 and button3 share the close path.
			case R.id.button3:
				((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
				finish();
					
				break;
			case R.id.view_failed:
				if(errors != null) {
					new ListOptionsDialog(this, getString(R.string.faild_apps_data), new FailedAppsRestoreAdaper(errors)).show();
				}
				break;
		}
		
	}
	
}
