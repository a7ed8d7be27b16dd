/*
 * Runs as a foreground service that extracts chosen entries from backup archives into an output
 * folder, using root and a worker thread, and reports to a client Messenger. The first start
 * command reads "output_path", the serialized "data" list and "msg", then builds an ExtractRunner.
 * Its constructor remounts /data and /system read-write, and later starts only reattach a
 * Messenger. The worker creates each directory entry with a root mkdir -p and hands each file
 * entry to the tar, yaffs or dup extractor chosen by its type. finish remounts /system read-only
 * and stops the service.
 */
package com.obnenor.bkrestore.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.obnenor.bkrestore.DummyActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.ExtractBackupItem;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.io.File;
import java.util.List;

public class ExtractFolderService extends Service {
	/**
	 * Notification id for startForeground, distinct from the other services' ids.
	 */
	private static final int id = 654631;
	
	private Thread t;
	
	private ExtractRunner er;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		startForeground(id, getNotification());
	}
	
	private Notification getNotification()
	{
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentText("Extracting folder from nandroid backup...")
		.setContentTitle("Extracting Folder")
		.setOngoing(true);
		Intent i = new Intent(this, DummyActivity.class);
		b.setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		return b.build();
	}

	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		if (i == null)
		{
			// restarted by the system without the original data, nothing to extract
			stopSelf();
			return START_NOT_STICKY;
		}
		Messenger msg = null;
		try
		{
			msg = (Messenger)i.getExtras().get("msg");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The unchecked cast relies on the sender putting a List of ExtractBackupItem under
		// "data".
		if (t == null)
		{
			// thread not started, so start thread with proper values
			er = new ExtractRunner(i.getStringExtra("output_path"), (List<ExtractBackupItem>)i.getSerializableExtra("data"));
			er.updateMessanger(msg);
			t = new Thread(er);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else
		{
			er.updateMessanger(msg);
		}
		return START_STICKY;
	}
	
	public static final int INIT_LIST = 0;
	public static final int UPDATE_STATUS = 1;
	public static final int FINISH = 2;
	public static final int UPDATE_MESSAGE = 3;
	public static final int UPDATE_PERCENT = 4;
	
	private class ExtractRunner implements Runnable
	{
		private List<ExtractBackupItem> data;
		private String output_path;
		private Messenger msg;
		
		private String statusMessage;
		
		public ExtractRunner(String outputPath, List<ExtractBackupItem> items)
		{
			data = items;
			output_path = outputPath;
			statusMessage = "Starting extract...";
            // Both remounts run in the constructor, on the thread that handles onStartCommand, so
            // they finish before the worker thread starts.
            RootTools.remount("/data", "RW");
            RootTools.remount("/system", "RW");
		}
		
		private void send(Message m) {
			try {
				msg.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		public void updateMessanger(Messenger m)
		{
			msg = m;
			Message mg = Message.obtain();
			mg.what = INIT_LIST;
			mg.obj = data;
			send(mg);
			mg = Message.obtain();
			mg.what = UPDATE_MESSAGE;
			mg.obj = statusMessage;
			send(mg);
		}
		
		
		private void finish(boolean error, String msg)
		{
            // /system is switched back to read-only before the service stops and the client gets
            // FINISH.
            RootTools.remount("/system", "RO");
			stopForeground(true);
			stopSelf();
			Message m = Message.obtain();
			m.what = FINISH;
			send(m);
		}
		
		private void updateStatusMessage(String s)
		{
			statusMessage = s;
			Message mg = Message.obtain();
			mg.what = UPDATE_MESSAGE;
			mg.obj = statusMessage;
			send(mg);
		}
		
		/**
		 * Writes the status into the shared item and mirrors it to the client, with loc as arg1
		 * and the status as arg2.
		 */
		private void updateStatus(int loc, int status)
		{
			ExtractBackupItem itm = data.get(loc);
			itm.status = status;
			Message m = Message.obtain();
			m.what = UPDATE_STATUS;
			m.arg1 = loc;
			m.arg2 = status;
			send(m);
		}

		@Override
		public void run() {
			for (int i = 0; i < data.size(); i++)
			{
				ExtractBackupItem itm = data.get(i);
				updateStatusMessage("Extracting " + itm.path);
				updateStatus(i, 1); // running
				extract(itm);
				// extract returns no result, so every item is reported as finished once it
				// returns.
				updateStatus(i, 2); // finished
			}
			finish(false, null);
		}
		
		private void extract(ExtractBackupItem itm)
		{
			// output_path joined with itm.path is used only for directory entries; file entries
			// build their target from itm.subpath().
			File f = new File(output_path, itm.path);
			if (itm.isDir)
			{
				mkdir(f.getAbsolutePath());
			}
			else
			{
				// archive type: 0 = tar, 1 = yaffs, 2 = dup
				switch (itm.type)
				{
				// A type outside 0 to 2 matches no case, so the file is skipped but still reported
				// finished.
				case 0:
					ExtractFileTarAsync.extractFile(new File(output_path, itm.subpath()).getAbsolutePath(), itm.parent_file, itm.arch_path, itm.getName());
					break;
				case 1:
					ExtractFileYaffsAsync.extractFile(new File(output_path, itm.subpath()).getAbsolutePath(), itm.parent_file, itm.arch_path, itm.getName());
					break;
				case 2:
					ExtractFileDupAsync.extract(itm.arch_path, new File(output_path, itm.subpath()).getAbsolutePath(), itm.getName());
					break;
				}
			}
		}
		
		private void mkdir(String path)
		{
			// single-quote the path so the shell does not interpret it
			Command cmd = new Command(0, "mkdir -p '" + path.replace("'", "'\\''") + "'")
			{
				@Override
				public void output(int arg0, String line) {
					Log.d("zzz", "mkdir cmd: " + line);
				}
			};
			try {
				// waitForFinish blocks the worker until the root shell has run mkdir, so later
				// entries that are written into this directory find it present.
				RootTools.getShell(true).add(cmd).waitForFinish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	

}
