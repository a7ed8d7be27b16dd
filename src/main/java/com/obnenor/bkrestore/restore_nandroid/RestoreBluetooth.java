/*
 * Restores Bluetooth pairing configuration from the data partition of a nandroid backup onto the
 * running device, using a root shell. The constructor only asks for confirmation. On approval,
 * findDataInBackup shows a progress dialog and starts a background reader chosen by archive type,
 * and that reader calls back onLoad with the matching entries. extractData then starts an
 * extractor that writes them into /data/local/tmp, and its onFileExtract callback runs restore to
 * place the file in /data/misc/bluedroid. Every stage shares the single progress dialog in prj,
 * which each ending path dismisses before showing its result.
 */
package com.obnenor.bkrestore.restore_nandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ExtractFileFromDupAsync;
import com.obnenor.bkrestore.async.ExtractFileFromTarAsync;
import com.obnenor.bkrestore.async.ReadDupAsync;
import com.obnenor.bkrestore.async.ReadRamdiskAsync;
import com.obnenor.bkrestore.async.ReadTarFileSystem;
import com.obnenor.bkrestore.data.NandroidBackup;
import com.obnenor.bkrestore.data.nandroid_files.NandroidFileItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.DupBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.RamdiskBackupItem;
import com.obnenor.bkrestore.data.nandroid_virtual_files.TarBackupItem;
import com.obnenor.bkrestore.interfaces.LoadNandroidFileFilesystemListener;
import com.obnenor.bkrestore.listener.FileExtractListener;
import com.obnenor.bkrestore.util.Keys;
import com.stericson.RootTools.RootTools;

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestoreBluetooth implements LoadNandroidFileFilesystemListener, FileExtractListener
{

	private Context context;
	private NandroidBackup backup;
	private ProgressDialog prj;
	private View root;
	/**
	 * Paths are relative to the data partition root and cover both the .conf and the .xml pairing
	 * file; the tar and dup readers receive this list, but the ramdisk reader does not.
	 */
	private List<String> filter = new ArrayList<>(Arrays.asList("misc/bluedroid/bt_config.conf", "misc/bluedroid/bt_config.xml"));

	public RestoreBluetooth(Context context, NandroidBackup backup)
	{
		this.context = context;
		this.backup = backup;

		// Without a data partition only a notice is shown and nothing else runs, so prj is never
		// created.
		if (!backup.hasDataPartition())
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_bluetooth_pari)
					.setMessage("Bluetooth pairings data cannot be restored from this backup because backup does not contain the data partition!")
					.setNegativeButton(R.string.button_close, null)
					.show();
		}
		else
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_bluetooth_pari)
					.setMessage("Are you sure you want to restore the bluetooth pairings from this backup? You will need to reboot your device once this process has completed.")
					.setNegativeButton(R.string.button_close, null)
					.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// All work starts here, so prj exists only after the user confirms,
							// and any listener callback that uses it arrives later.
							findDataInBackup();
						}
					}).show();
		}
	}

	private void findDataInBackup()
	{
		prj = new ProgressDialog(context);
		prj.setCancelable(false);
		prj.setMessage("Finding data in backup...");

		if (Keys.keepScreenOnWhileRestoring(context))
		{
			prj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		prj.show();

		NandroidFileItem dataFile = backup.getDataPartitionFile();
		// Each case starts an asynchronous task and returns at once, with results arriving in
		// onLoad. Archive types other than TAR, RAMDISK and DUP start no task.
		switch (NandroidFileItem.getArchiveType(dataFile))
		{
			case TAR:
				new ReadTarFileSystem(
						dataFile.getPath(),
						filter,
						dataFile.getRawFileSize(),
						this).execute();
				break;

			case RAMDISK:
				new ReadRamdiskAsync(
						dataFile.getFile(),
						context,
						this).execute();
				break;

			case DUP:
				new ReadDupAsync(
						dataFile.getPath(),
						filter,
						this).execute();
				break;
		}
	}

	private void showSuccess()
	{
		prj.dismiss();
		// The dialog cannot be cancelled and offers only a reboot button, which runs reboot
		// through the pooled root shell; a dead shell is only logged.
		new AlertDialog.Builder(context)
				.setTitle(R.string.restore_bluetooth_pari)
				.setMessage("Bluetooth pairing have been restored! You must now reboot your device.")
				.setCancelable(false)
				.setNegativeButton(R.string.reboot_now, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i)
					{
						try
						{
							Shell.Pool.SU_2.run("reboot");
						}
						catch (Shell.ShellDiedException e)
						{
							e.printStackTrace();
						}
					}
				})
				.show();
	}

	private void showFailure()
	{
		// Any exception from dismissing is swallowed so that the failure dialog is still shown.
		try
		{
			prj.dismiss();
		}
		catch (Exception e)
		{

		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.restore_bluetooth_pari)
				.setMessage("Bluetooth pairings could not be restored because the root shell was lost.")
				.setPositiveButton(R.string.button_close, null)
				.show();
	}

	@Override
	public void onFileExtract()
	{
		restore();
	}

	@Override
	public void onProgress(int progress)
	{

	}

	@Override
	public void onCancel()
	{
		// A cancel callback only closes a visible progress dialog; no message follows.
		if (prj.isShowing())
		{
			try
			{
				prj.dismiss();
			}
			catch (Exception e)
			{

			}
		}
	}

	@Override
	public void onLoad(List<BackupItem> files)
	{
		// An empty list means no matching entry was found in the archive, so the flow stops with a
		// not-found message.
		if (files.size() == 0)
		{
			try
			{
				prj.dismiss();
			}
			catch (Exception e)
			{

			}

			new AlertDialog.Builder(context)
					.setMessage("Bluetooth pairings data not found in backup. Cannot restore data from this backup.")
					.setNegativeButton(R.string.button_close, null)
					.show();
		}
		else
		{
			extractData(files);
		}
	}

	private void extractData(List<BackupItem> files)
	{
		prj.setMessage("Extracting data for restore...");

		// Only the first item's type selects the extractor; a ramdisk item ends the flow with an
		// unsupported-type message.
		if (!(files.get(0) instanceof RamdiskBackupItem))
		{
			if (files.get(0) instanceof TarBackupItem)
			{
				// Both extractors write into /data/local/tmp, where restore later looks for the
				// file by name, and both report completion through onFileExtract.
				new ExtractFileFromTarAsync(context, files, backup.getDataPartitionFile(), "/data/local/tmp", RestoreBluetooth.this).execute();
			}
			else if (files.get(0) instanceof DupBackupItem)
			{
				new ExtractFileFromDupAsync(context, files, "/data/local/tmp", RestoreBluetooth.this).execute();
			}
			else
			{
				// For an item of any other type the dialog is closed and no message is shown.
				try
				{
					prj.dismiss();
				}
				catch (Exception e)
				{

				}
			}
		}
		else
		{
			try
			{
				prj.dismiss();
			}
			catch (Exception e)
			{

			}

			new AlertDialog.Builder(context)
					.setMessage("Bluetooth pairings cannot be restored from this backup type.")
					.setNegativeButton(R.string.button_close, null)
					.show();
		}
	}

	private void restore()
	{
		prj.setMessage("Restoring data...");

		// The .xml name is checked first, so if both files were extracted, only the .xml branch
		// runs.
		if (RootTools.exists("/data/local/tmp/bt_config.xml"))
		{
			try
			{

				// One pooled root session runs the commands in order: it removes the old .conf and
				// .bak, then copies the .xml in with mode 660 and owner bluetooth:bluetooth.
				Shell.Threaded session = Shell.Pool.SU_2.get();
				//Delete config file
				session.run("rm /data/misc/bluedroid/bt_config.conf");
				//Delete config file backup
				session.run("rm /data/misc/bluedroid/bt_config.bak");
				//Copy config file to directory
				session.run("cp /data/local/tmp/bt_config.xml /data/misc/bluedroid/ ");
				//Set config file CHMOD
				session.run("chmod 660 /data/misc/bluedroid/bt_config.xml");
				//Set config file ownership
				session.run("chown bluetooth:bluetooth /data/misc/bluedroid/bt_config.xml");
				//Delete temp directory file
				session.run("rm /data/local/tmp/bt_config.xml");

				session.close();
			}
			catch (Shell.ShellDiedException e)
			{
				e.printStackTrace();
				// A lost root shell stops the sequence and reports failure instead of success.
				showFailure();
				return;
			}

			// This runs only when every command was sent to the shell.
			showSuccess();
		}
		else if (RootTools.exists("/data/local/tmp/bt_config.conf"))
		{
			List<String> out = new ArrayList<>();
			ArrayList<String> err = new ArrayList<>();

			try
			{
				// Any output line means the device already holds a bt_config.xml. For example, one
				// matching line makes out non-empty, so the backup's .conf is refused and the
				// method returns after the warning.
				Shell.Pool.SU_2.run("cd /data/misc/bluedroid;busybox ls -l | grep -i \"bt_config.xml\"", out, err, true);

				if (!out.isEmpty())
				{
					try
					{
						prj.dismiss();
					}
					catch (Exception e)
					{

					}

					new AlertDialog.Builder(context)
							.setTitle(R.string.restore_bluetooth_pari)
							.setMessage("Unable to restore a newer version of bluetooth pairings on an older rom at this time!")
							.setPositiveButton(R.string.button_close, null)
							.show();

					return;
				}

				// For the .conf file only the copy and the temp cleanup run.
				Shell.Threaded session = Shell.Pool.SU_2.get();
				//Copy config file to directory
				session.run("cp /data/local/tmp/bt_config.conf /data/misc/bluedroid/ ");
				//Delete temp directory file
				session.run("rm /data/local/tmp/bt_config.conf");

				session.close();
				showSuccess();
			}
			catch (Shell.ShellDiedException e)
			{
				e.printStackTrace();
				showFailure();
			}
		}
		else
		{
			// Neither file reached /data/local/tmp, so nothing on the device is changed.
			try
			{
				prj.dismiss();
			}
			catch (Exception e)
			{

			}

			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_bluetooth_pari)
					.setMessage("Unable to find bluetooth pairings data for restore in nandroid backup! In some stock roms from Samsung and other device manufacturers bluetooth pairings data is not in the usual place. To get support for this rom please make a post on the XDA Forum.")
					.setPositiveButton(R.string.button_close, null)
					.show();
		}
	}
}
