/*
 * Runs as a foreground service that finds gzip files directly inside a backup folder and
 * decompresses each one in place on a worker thread, reporting progress to a client Messenger. The
 * first start command reads the "path" and "msg" extras and builds a DecompressBackup, which scans
 * the folder in its constructor, then starts its thread. Later start commands only swap in the new
 * Messenger and resend the list and current status. The worker sends UPDATE_MESSAGE, UPDATE_STATUS
 * and UPDATE_PERCENT messages for each item, then finish stops the service and opens
 * BackupInfoActivity for the same path.
 */
package com.obnenor.bkrestore.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.obnenor.bkrestore.BackupInfoActivity;
import com.obnenor.bkrestore.DummyActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class DecompressBackupService extends Service {
	/**
	 * Notification id passed to startForeground; the notification stays posted until finish calls
	 * stopForeground.
	 */
	private static final int id = 56851684;
	private Thread t;
	private DecompressBackup db;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate()
	{
		// Going foreground in onCreate posts the notification once per service instance, before
		// the first start command is handled.
		startForeground(id, getNotification());
	}
	
	private Notification getNotification()
	{
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentText("Nandroid backup is being decompressed...")
		.setContentTitle("Decompressing Backup")
		.setOngoing(true);
		Intent i = new Intent(this, DummyActivity.class);
		b.setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		return b.build();
	}

	@Override
	public int onStartCommand(Intent i, int flags, int startId) {
		Messenger msg = null;
		try
		{
			// Reading the Messenger is wrapped so that a missing extras bundle leaves msg null
			// instead of aborting the start; later sends to a null Messenger fail inside send and
			// are at most logged.
			msg = (Messenger)i.getExtras().get("msg");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Only the first start command builds the worker. Repeated starts while it runs just
		// attach the new client, which then receives the current list and status.
		if (t == null)
		{
			// thread not started, so start thread with proper values
			if (i == null)
			{
				// START_STICKY lets the system recreate the service with a null intent; with no
				// worker yet, there is no path to use, so the service stops.
				stopSelf();
				return START_NOT_STICKY;
			}
			AppLogger.debugEnabled(this);
			db = new DecompressBackup(i.getStringExtra("path"));
			db.updateMessanger(msg);
			t = new Thread(db);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else
		{
			db.updateMessanger(msg);
		}
		return START_STICKY;
	}
	
	public static final int INIT_LIST = 0;
	public static final int UPDATE_STATUS = 1;
	public static final int FINISH = 2;
	public static final int UPDATE_MESSAGE = 3;
	public static final int UPDATE_PERCENT = 4;
	
	public static class DecompressStatus
	{
		public static final int PENDING = 0;
		public static final int RUNNING = 1;
		public static final int FINISHED = 2;
		public static final int ERROR = 3;
	}
	
	/**
	 * One gzip file found in the backup folder, with its absolute path in file and its bare name
	 * in name; status uses DecompressStatus values and starts at PENDING.
	 */
	public static class DecompressItem
	{
		public String file;
		public String name;
		public int status; // pending = 0, running = 1, finished = 2, error = 3
		public DecompressItem(String f, String n)
		{
			file = f;
			name = n;
			status = 0;
		}
	}
	
	private class DecompressBackup implements Runnable
	{
		/**
		 * Built once in the constructor; an item's index here is the arg1 of its UPDATE_STATUS
		 * messages, so the list order must stay fixed after INIT_LIST is sent.
		 */
		private List<DecompressItem> data;
		private Messenger msg;
		
		private String path;
		private String statusMessage;
		
		public DecompressBackup(String path)
		{
			this.path = path;
			initData();
			statusMessage = "Starting...";
		}

		private void initData() {
			data = new ArrayList<DecompressItem>();
			// listFiles returns null when path is not a readable directory; the list then stays
			// empty and run goes straight to finish.
			File[] fls = new File(path).listFiles();
			if (fls != null)
			{
				for (File f : fls)
				{
					if (compressed(f.getAbsolutePath()))
					{
						data.add(new DecompressItem(f.getAbsolutePath(), f.getName()));
					}
				}
			}
		}
		
		// checks for the gzip magic number
		private boolean compressed(String file) {
			boolean result = false;
			try
			{
				InputStream in = new FileInputStream(file);
				byte[] buf = new byte[2];
				in.read(buf);
				StringBuilder sb = new StringBuilder();
				Formatter formatter = new Formatter(sb);
				for (int i = 0; i < buf.length; i++)
				{
					// Each of the two bytes becomes two lowercase hex digits, e.g. 0x1f and 0x8b
					// give "1f8b". A file shorter than two bytes keeps zero bytes in the buffer,
					// and an open failure, such as on a subdirectory, falls through to false.
					formatter.format("%02x", buf[i]);
				}
				in.close();
				result = sb.toString().equalsIgnoreCase("1f8b");
			}
			catch (Exception e) {}
			return result;
		}

		public void updateMessanger(Messenger m)
		{
			// Replaces the client, then resends the whole list and the last status text so that a
			// newly attached screen can rebuild its view.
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
			// The foreground state and service are stopped before FINISH is sent and the info
			// screen is opened; the worker thread still finishes this method.
			stopForeground(true);
			stopSelf();
			Message m = Message.obtain();
			m.what = FINISH;
			send(m);
			Intent i = new Intent(DecompressBackupService.this, BackupInfoActivity.class);
			i.putExtra("NANDROID_PATH", path);
			i.putExtra("decomp", true);
			// An activity started from a Service context needs FLAG_ACTIVITY_NEW_TASK.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		
		private void updateStatusMessage(String s)
		{
			statusMessage = s;
			Message mg = Message.obtain();
			mg.what = UPDATE_MESSAGE;
			mg.obj = statusMessage;
			send(mg);
		}
		
		@Override
		public void run() {
			for (int i = 0; i < data.size(); i++) // loop through all items to decompress
			{
				DecompressItem itm = data.get(i);
				updateStatusMessage("Decompressing " + itm.name);
				
				// The item is marked RUNNING both locally and for the client before the blocking
				// decompressFile call.
				itm.status = DecompressStatus.RUNNING;
				Message m = Message.obtain();
				m.what = UPDATE_STATUS;
				m.arg1 = i; // item
				m.arg2 = DecompressStatus.RUNNING; // status
				send(m);
				
				decompressFile(itm);
				
				// decompressFile reports failure only by setting ERROR, so any other status
				// becomes FINISHED. For example, a failed item is sent with arg2 = 3.
				int st = itm.status == DecompressStatus.ERROR ? DecompressStatus.ERROR : DecompressStatus.FINISHED;
				itm.status = st;
				m = Message.obtain();
				m.what = UPDATE_STATUS;
				m.arg1 = i;
				m.arg2 = st;
				send(m);
			}
			finish(false, null);
		}
		
		private void send(Message m) {
			try {
				// All exceptions are swallowed here, including one from a missing Messenger, and
				// they are logged only when cached debug logging is on.
				msg.send(m);
			} catch (Exception e) {
				if (AppLogger.cachedDebug)
				{
					AppLogger.log(e);
				}
			}
		}
		
		private void decompressFile(DecompressItem itm) {
			// For example, /backup/system.ext4.tar is renamed to /backup/system.ext4.tar.comp, and
			// the decompressed output is then written under the original name.
			File ff = new File(itm.file + ".comp");
			new File(itm.file).renameTo(ff);
			try {
				InputStream instream = new FileInputStream(ff)
				{
					private float total;
					private float read;
					private int percent = 0;
					{
						// The total is the compressed file size, because progress counts
						// compressed bytes read from disk.
						total = (float)ff.length();
					}
					
					@Override
					public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
					{
						int len = super.read(buffer, byteOffset, byteCount);
						read += len;
						// For example, with a 4,000,000-byte file and 1,000,000 bytes read, t =
						// 25. A message goes out only when the integer percent rises, so there are
						// at most about 100 UPDATE_PERCENT messages per file.
						int t = (int)((read * 100) / total);
						if (t > percent)
						{
							percent = t;
							Message m = Message.obtain();
							m.what = UPDATE_PERCENT;
							m.arg1 = percent;
							DecompressBackup.this.send(m);
						}
						return len;
					}
				};
				// The counting stream sits under the buffer, so it sees the buffer's chunked reads
				// rather than each small read made by GZIPInputStream.
				GZIPInputStream ginstream = new GZIPInputStream(new BufferedInputStream(instream));
			
				OutputStream outstream = new BufferedOutputStream(new FileOutputStream(itm.file));

				byte[] buf = new byte[2048];
				int len;
				while ((len = ginstream.read(buf)) > 0) {
					outstream.write(buf, 0, len);
				}
				if (AppLogger.cachedDebug)
				{
					AppLogger.log("decompress complete for file: " + ff.getAbsolutePath() + "\n");
				}
				ginstream.close();
				outstream.close();
				// The compressed copy is deleted only after both streams have closed without an
				// exception.
				ff.delete();
			} catch (Exception e) {
				if (AppLogger.cachedDebug)
				{
					AppLogger.log("Error for file: " + ff.getAbsolutePath() + "\n");
					AppLogger.log(e);
				}
				e.printStackTrace();
				itm.status = DecompressStatus.ERROR;
				// On failure, any partial output is deleted and the compressed copy is renamed
				// back, leaving the file as it was. If the first rename had failed, ff does not
				// exist and the original is left untouched.
				if (ff.exists())
				{
					new File(itm.file).delete();
					ff.renameTo(new File(itm.file));
				}
			}
		}
		
	}

}
