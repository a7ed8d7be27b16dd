/*
 * Asks the user, in a free-text field, which recovery the app failed to detect. On submit it sends
 * an e-mail intent through a chooser. The body joins the app version, Android version, device
 * identifiers, the user's text and up to 5000 characters of /cache/recovery/last_log, read through
 * a root shell. Nothing is sent when the field is empty.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

public class ReportRecoveryDetectionDialog
{
	/**
	 * Built once in the constructor; show() displays it and report() uses its context to start the
	 * chooser.
	 */
	private AlertDialog.Builder builder;
	/**
	 * Inflated layout holding the text field, read both by the submit check and by report().
	 */
	private View root;
	
	public ReportRecoveryDetectionDialog(Context c)
	{
		builder = new AlertDialog.Builder(c);
		root = LayoutInflater.from(c).inflate(R.layout.dialog_report_wong_recovery, null);
		builder.setView(root);
		builder.setTitle(R.string.report_recovery_detection);
		builder.setPositiveButton(R.string.button_submit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String s = ((EditText)root.findViewById(R.id.editText1)).getText().toString();
				
				// An empty entry only shows a toast; AlertDialog buttons dismiss by default, so
				// the alert still closes and must be reopened.
				if(s.length() == 0)
				{
					Toast.makeText(root.getContext(), "You must specify your current recovery!", Toast.LENGTH_SHORT).show();
				}
				else
					report();
			}
		}).setNegativeButton(R.string.button_cancel, null);
	}
	
	public void show()
	{
		builder.show();
	}
	
	private void report()
	{
		// Reads the field again from the inflated view; the click handler only checked that it was
		// non-empty.
		String s = ((EditText)root.findViewById(R.id.editText1)).getText().toString();
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("plain/text");
		String[] email = {"reports@mail.example"};
		i.putExtra(android.content.Intent.EXTRA_EMAIL, email);
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, root.getContext().getResources().getString(R.string.app_name) + " Unknown Recovery");
		String appVersion = "App Version: " + root.getContext().getString(R.string.version) + "\n";
		String androidVersion = "Android version: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
		String device = "\nDevice: " + Build.DEVICE + " " + Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL;
		String userRecovery = "\nUser reported recovery: " + s;
		// The log read waits for the root command to finish, so the chooser opens only after the
		// whole log has been collected.
		String lastLog = "\nContents of last_log:\n" + readLastLog();
		i.putExtra(android.content.Intent.EXTRA_TEXT, appVersion + androidVersion + device + userRecovery + lastLog);
		builder.getContext().startActivity(android.content.Intent.createChooser(i, "Send Chooser"));
	}
	
	private String readLastLog()
	{
		final StringBuilder sb = new StringBuilder();

		try
		{
			// Each output line is appended with a newline, rebuilding the file as text.
			Command c = new Command(0, new String[] {"cat /cache/recovery/last_log"})
			{
				@Override
				public void output(int id, String line)
				{
					sb.append(line + "\n");
				}
			};

			RootTools.getShell(true).add(c).waitForFinish();
		}
		catch(Exception e)
		{
			// On failure the exception message takes the log's place, so the report is still sent.
			sb.append(e.getMessage());
		}
		
		// at most the first 5000 characters of the log
		return sb.substring(0, Math.min(sb.length(), 5000));
		
		
	}
}
