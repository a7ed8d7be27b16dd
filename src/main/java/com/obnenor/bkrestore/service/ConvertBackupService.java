/*
 * Foreground service that builds a converted backup directory from a list of actions on a
 * background thread, reporting progress to a client Messenger. The first onStartCommand starts one
 * ConvertBackup worker, and later calls only swap in the new Messenger and replay the list and
 * current message. The worker creates the target directory and marks each item RUNNING. It handles
 * action codes 0, 4 and 2, then writes the merged MD5 file. If asked, and only when every item
 * finished, it deletes the old backup. It then stops the service and sends FINISH.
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
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineMD5ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineSplitTWRPConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.RenameConvertActionItem;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;

import org.kamranzafar.jtar.TarEntry;
import org.kamranzafar.jtar.TarInputStream;
import org.kamranzafar.jtar.TarOutputStream;

public class ConvertBackupService extends Service {
	
	/**
	 * Item status codes, stored on each item and sent as arg2 of UPDATE_STATUS.
	 */
	public static final class ConvertStatus {
		public static final int PENDING = 0;
		public static final int RUNNING = 1;
		public static final int FINISHED = 2;
		public static final int ERROR = 3;
	}
	
	private ConvertBackup cb;
	
	/**
	 * The what codes of messages sent to the client Messenger.
	 */
	public static final int INIT_LIST = 0;
	public static final int UPDATE_STATUS = 1;
	public static final int FINISH = 2;
	public static final int UPDATE_MESSAGE = 3;
	public static final int UPDATE_PERCENT = 4;
	private static final int id = 168654;
	
	@Override
	public void onCreate() {
		// Enters the foreground as soon as the service is created, before any conversion starts.
		startForeground(id, getNotification());
	}
	
	@SuppressWarnings("deprecation")
	private Notification getNotification() {
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    builder.setSmallIcon(R.drawable.ic_launcher)
	                    .setContentText("Nandroid backup is being converted...")
	                    .setContentTitle("Converting Backup")
	                    .setOngoing(true);

	    // Tapping the ongoing notification opens DummyActivity.
	    Intent intent = new Intent(this, DummyActivity.class);
	    builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
	                    PendingIntent.FLAG_UPDATE_CURRENT));
	    return builder.build();
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Messenger msg = null;
		// A missing extras bundle is caught here and leaves msg null.
		try {
			msg = (Messenger) intent.getExtras().get("msg");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// t is null only before the first start, so each service instance runs a single worker and
		// repeated starts just reconnect the client.
		if (t == null) {
			if (intent == null) {
				stopForeground(true);
				stopSelf();
				return START_NOT_STICKY;
			}
			// Extras: path is the output directory, data the ordered action list, type 0 enables
			// nandroid.md5, and delete with opath control removal of the old backup.
			cb = new ConvertBackup(msg, intent.getStringExtra("path"), 
					(List<ConvertActionItem>) intent.getSerializableExtra("data"), intent.getIntExtra("type", 0),
					intent.getBooleanExtra("delete", false), intent.getStringExtra("opath"));
			t = new Thread(cb);
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else {
			cb.updateMsg(msg);
		}
		// After a kill the system may restart the service with a null intent; a fresh instance
		// then has no worker and stops itself above.
		return START_STICKY;
	}
	
	private Thread t;
	
	/**
	 * Runs on thread t; the fields hold the job parameters, the accumulated MD5 text and the
	 * latest progress text.
	 */
	private class ConvertBackup implements Runnable {
		
		private boolean delete;
		private Messenger msg;
		private String path, org_path;
		private int type;
		private List<ConvertActionItem> data;
		
		private StringBuilder md5;
		
		private String action;
		
		/**
		 * Set when combineTWRP or combineMD5 catches an exception and reset before each such item,
		 * so it reflects only the current one.
		 */
		private boolean itemFailed;
		
		/**
		 * A RemoteException, such as a client that went away, is only logged so the conversion
		 * continues.
		 */
		private void send(Message m) {
			try {
				msg.send(m);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		public ConvertBackup(Messenger msg, String path, List<ConvertActionItem> data,
				int type, boolean deleteOld, String opath) {
			this.msg = msg;
			this.path = path;
			this.data = data;
			this.type = type;
			this.delete = deleteOld;
			this.org_path = opath;
			
			md5 = new StringBuilder();
			
		}
		
		/**
		 * Called from onStartCommand while run may be sending. It replaces the Messenger, then
		 * resends INIT_LIST and the last action text so a reconnecting client can rebuild its
		 * view.
		 */
		public synchronized void updateMsg(Messenger msg) {
			this.msg = msg;
			Message m = Message.obtain();
			m.what = INIT_LIST;
			m.obj = data;
			send(m);
			if (action != null) {
				m = Message.obtain();
				m.what = UPDATE_MESSAGE;
				m.obj = action;
				send(m);
			}
		}

		/**
		 * Succeeds if path already exists or every missing directory on it was created.
		 */
		private boolean mkdir() {
			File f = new File(path);
			if (!f.exists())
				return f.mkdirs();
			else
				return true;
		}
		
		/**
		 * Leaves the foreground, stops the service, then sends FINISH with no further detail to
		 * the client.
		 */
		private void finish(boolean error, String msg) {
			stopForeground(true);
			stopSelf();
			Message m = Message.obtain();
			m.what = FINISH;
			send(m);
		}
		
		@Override
		public void run() {
			Message m = Message.obtain();
			ConvertActionItem itm;
			m.what = INIT_LIST;
			m.obj = data;
			send(m);
			// Without the output directory no item can be written, so the job ends before any item
			// is marked.
			if (!mkdir()) {
				Log.d("zzz", "Could not make dir");
				finish(true, "Could not make dir");
				return;
			}
			for (int i = 0; i < data.size(); i++) {
				itm = data.get(i);
				itm.status = ConvertStatus.RUNNING;
				Message ms = Message.obtain();
				ms.what = UPDATE_STATUS;
				ms.arg1 = i;
				ms.arg2 = ConvertStatus.RUNNING;
				send(ms);
				// Action codes handled: 0 copy-rename, 4 tar combine, 2 MD5 merge. Any other code
				// stays RUNNING, which later keeps the old backup from being deleted.
				switch(itm.action) {
					case 0: // rename
						RenameConvertActionItem rn = (RenameConvertActionItem) itm;
						action = "Converting "+rn.name;
						m = Message.obtain();
						m.what = UPDATE_MESSAGE;
						m.obj = action;
						send(m);
						if (!moveAndRename(rn)) {
							itm.status = ConvertStatus.ERROR;
						}
						else {
							itm.status = ConvertStatus.FINISHED;
						}
						ms = Message.obtain();
						ms.what = UPDATE_STATUS;
						ms.arg1 = i;
						ms.arg2 = itm.status;
						send(ms);
						break;
					case 4: // combine split TWRP archives
						CombineSplitTWRPConvertActionItem ci = (CombineSplitTWRPConvertActionItem) itm;
						action = "Converting files to "+ci.name;
						m = Message.obtain();
						m.what = UPDATE_MESSAGE;
						m.obj = action;
						send(m);
						// Combine and MD5 items are reported ERROR if an exception was caught
						// while running them.
						itemFailed = false;
						combineTWRP(ci.files, ci.name);
						itm.status = itemFailed ? ConvertStatus.ERROR : ConvertStatus.FINISHED;
						ms = Message.obtain();
						ms.what = UPDATE_STATUS;
						ms.arg1 = i;
						ms.arg2 = itm.status;
						send(ms);
						break;
					case 2: // combine MD5 files
						CombineMD5ConvertActionItem cmd5 = (CombineMD5ConvertActionItem) itm;
						action = "Combine old MD5 fils...";
						m = Message.obtain();
						m.what = UPDATE_MESSAGE;
						m.obj = action;
						send(m);
						itemFailed = false;
						combineMD5(cmd5.getFiles());
						itm.status = itemFailed ? ConvertStatus.ERROR : ConvertStatus.FINISHED;
						ms = Message.obtain();
						ms.what = UPDATE_STATUS;
						ms.arg1 = i;
						ms.arg2 = itm.status;
						send(ms);
				}
			}
			// Runs even when some items failed; writeMD5 acts only for type 0.
			writeMD5();
			// allOk needs every item FINISHED, including ones with unhandled codes, which never
			// leave RUNNING.
			boolean allOk = true;
			for (ConvertActionItem ca : data)
				if (ca.status != ConvertStatus.FINISHED)
					allOk = false;
			if (delete && allOk) {
				m = Message.obtain();
				m.what = UPDATE_MESSAGE;
				m.obj = "Deleting old backup...";
				send(m);
				// The old backup is removed only after every item finished and the MD5 file was
				// written.
				delete(new File(org_path));
			}
			finish(false, "");
		}
		
		/**
		 * Depth-first: children go first so each directory is empty when its own delete runs, and
		 * failed deletes are ignored.
		 */
		private void delete(File f) {
			File fls[] = f.listFiles();
			if (fls != null) {
				for (File fl : fls) {
					if (fl.isDirectory())
						delete(fl);
					else
						fl.delete();
				}
			}
			f.delete();
		}
		
		/**
		 * Appends every entry of each input tar, in list order, into one tar named fname under
		 * path. On any exception the partial output is deleted and itemFailed is set.
		 */
		private void combineTWRP(List<String> files, String fname) {
			try {
				FileOutputStream dest = new FileOutputStream(new File(path, fname));
				TarOutputStream out = new TarOutputStream(new BufferedOutputStream(dest));
				TarInputStream in;
				TarEntry entry;
				for (String f : files) {
					in = new TarInputStream(new BufferedInputStream(new FileInputStream(f)));
					in.setDefaultSkip(true);
					while ((entry = in.getNextEntry()) != null) {
						out.putNextEntry(entry);
						byte data[] = new byte[2048];
						int count;
						// read returns -1 at the end of the current entry, so each entry's bytes
						// are copied before the next header is read.
						while ((count = in.read(data)) != -1) {
							out.write(data, 0, count);
						}
						out.flush();
					}
					in.close();
				}
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
				itemFailed = true;
				new File(path, fname).delete();
			}
		}
		
		/**
		 * Writes the merged lines only for type 0, overwriting any existing nandroid.md5; a write
		 * failure is only logged.
		 */
		private void writeMD5() {
			if (type != 0) {
				return;
			} else {
				File f = new File(path, "nandroid.md5");
				try {
					FileWriter fw = new FileWriter(f);
					fw.write(md5.toString());
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Rewrites each line of each file and appends it to md5. Text from recovery or boot onward
		 * becomes recovery.img or boot.img, and .win becomes .tar. For example "abc
		 * recovery.emmc.win" becomes "abc  recovery.img", and "abc  data.ext4.win" becomes "abc
		 * data.ext4.tar".
		 */
		private void combineMD5(List<String> fls) {
			BufferedReader br;
			String line;
			for (String s : fls) {
				try {
					br = new BufferedReader(new FileReader(new File(s)));
					while ((line = br.readLine()) != null) {
						if (line.contains("recovery")) {
							line = line.substring(0, line.indexOf("recovery")) + "recovery.img";
						} else if (line.contains("boot")) {
							line = line.substring(0, line.indexOf("boot")) + "boot.img";
						}
						line = line.replace(".win", ".tar");
						md5.append(line + "\n");
					}
				} catch (Exception e) {
					// A failing file marks the item failed, but the later files are still read.
					e.printStackTrace();
					itemFailed = true;
				}
			}
		}
		
		/**
		 * Copies rn.file to rn.extra under path in 1 KB chunks, leaving the source in place.
		 * UPDATE_PERCENT is sent only when the integer percent rises; for a 10240-byte file the
		 * first chunk gives 10.
		 */
		private boolean moveAndRename(RenameConvertActionItem rn) {
			try {
				File f1 = new File(rn.file);
				File f2 = new File(this.path, rn.extra);
				FileChannel in = new FileInputStream(f1).getChannel();
				FileChannel out = new FileOutputStream(f2).getChannel();
				try {
					float read = 0;
					int percent = 0;
					float max = f1.length();
					ByteBuffer buff = ByteBuffer.allocate(1024);
					int len;
					while ((len = in.read(buff)) != -1) {
						// flip lets write drain the bytes just read, and clear below readies the
						// buffer for the next read.
						buff.flip();
						out.write(buff);
						read += len;
						int rd = (int) (100f * read / max);
						if (rd > percent) {
							percent = rd;
							Message m = Message.obtain();
							m.what = UPDATE_PERCENT;
							m.arg1 = percent;
							send(m);
						}
						buff.clear();
					}
				} catch (IOException e) {
					// Rethrown after finally closes both channels, so the outer catch turns it
					// into a false result.
					throw e;
				} finally {
					if (in != null)
						in.close();
					if (out != null)
						out.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
