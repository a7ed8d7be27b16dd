/*
 * Does no background work. doInBackground returns at once, and onPostExecute constructs
 * RestoreBluetooth with the context and backup, which runs the restore on its own. The task only
 * moves that construction to the end of the AsyncTask cycle.
 */
package com.obnenor.bkrestore.async.restore;

import android.content.Context;
import android.os.AsyncTask;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.restore_nandroid.RestoreBluetooth;

/**
 * Restores a backup's Bluetooth pairings. The job is the newer screens' one, so it is handed to
 * restore_nandroid.RestoreBluetooth, which finds, extracts and copies the config on its own tasks.
 */
public class RestoreBluetoothAsync extends AsyncTask<Void, Void, Void>
{
	private Backup bk;
	private Context c;

	public RestoreBluetoothAsync(Backup bk, Context c)
	{
		this.bk = bk;
		this.c = c;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// There is nothing to compute here; the work starts in onPostExecute.
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		new RestoreBluetooth(c, bk);
	}
}
