/*
 * Runs once per request on the IntentService worker thread to check root prerequisites and install
 * bundled command-line tools into the app's files folder, reporting to a client Messenger.
 * onHandleIntent stores the Messenger, goes foreground, and runs checkTools; installTools runs
 * only if every check passes. installTools copies each asset file, marks it executable through a
 * root shell and verifies that it exists. Per-tool problems collect in the shared sb field. Every
 * run ends with a FINISHED message whose arg1 is RESULT_OK or RESULT_ERROR.
 */
package com.obnenor.bkrestore.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.obnenor.bkrestore.DummyActivity;
import com.obnenor.bkrestore.R;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FirstRunService extends IntentService {
	/**
	 * Notification id for startForeground while the checks and installs run.
	 */
	private static final int id = 55;
	
	public static final int ERROR_NO_BUSYBOX = 0;
	public static final int ERROR_NO_SU = 1;
	public static final int ERROR_INSTALL_TOOLS = 2;
	public static final int FINISHED = 3;
	public static final int UPDATE = 4;
	public static final int RESULT_OK = 5;
	public static final int RESULT_ERROR = 6;
	public static final int ERROR_BAD_SU = 7;
	
	private Messenger msg;
	
	/**
	 * Error text gathered across installTool calls; installTools resets it before the first tool.
	 */
	private StringBuilder sb;
	
	public FirstRunService() {
		super("FirstRunService");
	}
	
	private boolean checkTools()
	{
		boolean result = false;
		// The checks run in order: busybox, then root access, then hasBadSu. Only the first
		// failing check sends its error code.
		if (!RootTools.isBusyboxAvailable())
		{
			Message m = Message.obtain();
			m.what = ERROR_NO_BUSYBOX;
			send(m);
		}
		else if (!RootTools.isAccessGiven())
		{
			Message m = Message.obtain();
			m.what = ERROR_NO_SU;
			send(m);
		}
		else if (hasBadSu())
		{
			Message m = Message.obtain();
			m.what = ERROR_BAD_SU;
			send(m);
		}
		else
		{
			result = true;
		}
		return result;
	}

    private boolean hasBadSu()
    {
        return false;
    }
	
	private void send(Message m)
	{
		try {
			msg.send(m);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private boolean installTools()
	{
		boolean result = true;
		Message m = Message.obtain();
		m.what = UPDATE;
		m.obj = "正在初始化运行...";
		send(m);
		sb = new StringBuilder();
		installTool("yaffstool");
		installTool("reboot");
		installTool("fix_permissions");
		installTool("flash_image");
		installTool("busybox");
		installTool("ungzip");
		// Any text at all means at least one tool failed; the full newline-separated report goes
		// to the client as obj.
		if (sb.toString().length() != 0)
		{
			m = Message.obtain();
			m.what = ERROR_INSTALL_TOOLS;
			m.obj = sb.toString();
			send(m);
			result = false;
		}
		return result;
	}
	
	private void installTool(String tool) {
		final StringBuilder result = new StringBuilder();
		try {
			// Any existing copy is removed through a root shell before the new one is written.
			CommandCapture c = new CommandCapture(0, "rm /data/data/com.obnenor.bkrestore/files/" + tool);
			RootTools.getShell(true).add(c).waitForFinish();
			
        	InputStream input = new BufferedInputStream(getAssets().open(tool));
        	// openFileOutput writes into the app's private files folder, which the shell commands
        	// address by its absolute /data/data path.
        	OutputStream output = this.openFileOutput(tool, MODE_WORLD_READABLE);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
    
			while ((count = input.read(data)) != -1) {
			    total += count;
			    output.write(data, 0, count);
			}

			output.flush();
			output.close();
			input.close();
			
			CommandCapture command = new CommandCapture(0, "chmod 0755 /data/data/com.obnenor.bkrestore/files/" + tool);
            try
            {
                RootTools.getShell(true).add(command).waitForFinish();
            }
            catch (Exception e)
            {
                // A chmod failure is recorded, but the existence test still runs.
                sb.append("chmod error: " + e.getMessage() + "\n");
            }

			// The shell prints true or false, and every output line is appended to result.
			Command cmd = new Command(0, "test -e /data/data/com.obnenor.bkrestore/files/" +
					tool + " && echo \"true\" || echo \"false\"")
			{

				@Override
				public void output(int arg0, String line) {
					result.append(line);
				}
				
			};
			RootTools.getShell(true).add(cmd).waitForFinish();
			
			// parseBoolean is true only for "true", ignoring case, so no output or "false" marks
			// the tool as not installed.
			if (!Boolean.parseBoolean(result.toString()))
			{
				sb.append(tool + " 未安装。\n");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A failure anywhere in the copy or shell steps records a read error for this tool,
			// and the remaining tools are still attempted.
			sb.append("read error: " + e.getMessage() + "\n");
		}

	}

	@SuppressWarnings("deprecation")
	private Notification getNotification()
	{
		NotificationCompat.Builder b = new NotificationCompat.Builder(this);
		b.setSmallIcon(R.drawable.ic_launcher).setContentText("正在初始化运行...")
		.setContentTitle("Nandroid Manager")
		.setOngoing(true);
		Intent i = new Intent(this, DummyActivity.class);
		b.setContentIntent(PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
		return b.build();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent i) {
		// get messaging stuff
		msg = (Messenger)i.getExtras().get("msg");
		startForeground(id, getNotification());
        Message m;
		int result = RESULT_OK;
		// Each failure path has already sent its specific error message; this only sets the
		// overall result code.
		if (checkTools())
		{
			if (!installTools())
			{
				result = RESULT_ERROR;
			}
		}
		else
		{
			result = RESULT_ERROR;
		}
		m = Message.obtain();
		m.what = FINISHED;
		m.arg1 = result;
		// FINISHED is always the last message, whichever path was taken.
		send(m);
		stopForeground(true);
		stopSelf();
	}

}
