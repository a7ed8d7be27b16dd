/*
 * Shows a progress dialog, then in the background grants WRITE_SECURE_SETTINGS through a root
 * shell, waits for the grant, and writes the id into Settings.Secure. The outcome travels back
 * through the Boolean result and the error field. onPostExecute turns them into a dialog showing
 * either the new id or the error.
 */
package com.obnenor.bkrestore.async.restore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.obnenor.bkrestore.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

/**
 * Puts a backed-up ANDROID_ID back into the device's secure settings, where Android keeps it.
 * Writing secure settings needs WRITE_SECURE_SETTINGS, which the root shell grants to this app
 * first.
 */
public class RestoreAndroidIdAsync extends AsyncTask<Void, Void, Boolean>
{
	private Context c;
	private String id;
	private ProgressDialog prj;
	private String error;

	public RestoreAndroidIdAsync(Context _c, String id)
	{
		c = _c;
		this.id = id;
	}

	@Override
	protected void onPreExecute()
	{
		prj = new ProgressDialog(c);
		prj.setMessage("正在恢复 ANDROID_ID...");
		// Not cancellable, so the dialog stays until onPostExecute dismisses it.
		prj.setCancelable(false);
		prj.show();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		// The command's output lines are ignored; 0 is the command id.
		Command grant = new Command(0, "pm grant " + c.getPackageName() + " android.permission.WRITE_SECURE_SETTINGS")
		{
			@Override
			public void output(int id, String line)
			{
			}
		};
		try
		{
			// getShell(true) asks for a root shell, and waitForFinish blocks this background
			// thread, so the settings write below runs only after the grant has finished.
			RootTools.getShell(true).add(grant).waitForFinish();
			// A false return from putString leaves the error set on the next line. An exception
			// from the shell or from the write is caught below, and its message becomes the error.
			if (Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, id))
				return true;
			error = "无法写入 ANDROID_ID";
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error = e.getLocalizedMessage();
		}
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			// Dismiss can throw once the dialog's window is gone; that exception is swallowed so
			// the result dialog still appears.
			prj.dismiss();
		}
		catch (Exception e)
		{
		}
		AlertDialog.Builder b = new AlertDialog.Builder(c).setTitle(R.string.restore_and_id);
		// doInBackground only returns true or false, so unboxing result cannot fail.
		if (result)
			b.setMessage("ANDROID_ID 已恢复为 " + id + "。请重启设备。");
		else
			b.setMessage(error + "\n未恢复。");
		b.setPositiveButton(R.string.button_close, null).show();
	}
}
