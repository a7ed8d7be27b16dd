/*
 * Restores the user word dictionary database from the data partition of a nandroid backup, using a
 * root shell. After the constructor's confirmation, findDataInBackup starts a reader for the
 * archive type. onLoad passes the matches to extractData, and the extractor's onFileExtract
 * callback runs restore. restore copies user_dict.db from /data/local/tmp into the dictionary
 * provider's databases folder and gives it the owner and group found on that provider's data
 * folder. All stages share the progress dialog in prj, which each ending path dismisses before its
 * result dialog.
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

import eu.chainfire.libsuperuser.Shell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RestoreUserDict implements LoadNandroidFileFilesystemListener, FileExtractListener
{

	private Context context;
	private NandroidBackup backup;
	private ProgressDialog prj;
	private View root;
	/**
	 * A single path, relative to the data partition root, naming the provider's database; only the
	 * tar and dup readers receive it.
	 */
	private List<String> filter = new ArrayList<>(Arrays.asList("data/com.android.providers.userdictionary/databases/user_dict.db"));

	public RestoreUserDict(Context context, NandroidBackup backup)
	{
		this.context = context;
		this.backup = backup;

		// Without a data partition only a notice is shown and prj is never created.
		if (!backup.hasDataPartition())
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_urs_dic)
					.setMessage("User word dictionary data cannot be restored from this backup because backup does not contain the data partition!")
					.setNegativeButton(R.string.button_close, null)
					.show();
		}
		else
		{
			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_urs_dic)
					.setMessage("Are you sure you want to restore user word dictionary data from this backup?\n\nNOTE: This will ONLY restore the user word dictionary for keyboards that use the User Dictionary Provider like the default keyboard!")
					.setNegativeButton(R.string.button_close, null)
					.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							// prj is created here, after confirmation, so callbacks that use it
							// can only arrive after this point.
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
		// Each case starts an asynchronous task that reports to onLoad; other archive types start
		// none.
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

	@Override
	public void onProgress(int progress)
	{

	}

	@Override
	public void onCancel()
	{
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
		// No matching entry in the archive ends the flow with a not-found message.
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
					.setMessage("User word dictionary data not found in backup. Cannot restore data from this backup.")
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

		// The first item's type picks the extractor; ramdisk items are reported as unsupported,
		// and any other type just closes the dialog without a message.
		if (!(files.get(0) instanceof RamdiskBackupItem))
		{
			if (files.get(0) instanceof TarBackupItem)
			{
				// Output goes to /data/local/tmp, the folder restore copies from.
				new ExtractFileFromTarAsync(context, files, backup.getDataPartitionFile(), "/data/local/tmp", RestoreUserDict.this).execute();
			}
			else if (files.get(0) instanceof DupBackupItem)
			{
				new ExtractFileFromDupAsync(context, files, "/data/local/tmp", RestoreUserDict.this).execute();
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
					.setMessage("User word dictionary data cannot be restored from this backup type.")
					.setNegativeButton(R.string.button_close, null)
					.show();
		}
	}

	@Override
	public void onFileExtract()
	{
		restore();
	}

	private void restore()
	{
		prj.setMessage("Restoring data...");

		try
		{
			List<String> out = new ArrayList<>();
			ArrayList<String> err = new ArrayList<>();
			// The owner and group are read from the ls -l line for the provider's data folder. For
			// example, "drwxr-x--x 4 u0_a5 u0_a5 4096 ..." splits into line[2]="u0_a5" and
			// line[3]="u0_a5". If nothing matches, out.get(0) throws, the catch below skips the
			// whole copy, and a failure dialog appears instead.
			Shell.Pool.SU_2.run("cd /data/data;busybox ls -l | grep -i \"com.android.providers.userdictionary\"", out, err, true);

			// Splitting on runs of whitespace keeps column positions fixed even when ls pads
			// fields with several spaces.
			String[] line = out.get(0).split("\\s+");
			String owner = line[2];
			String group = line[3];

			// One pooled root session runs in order: copy, mode 660, deletion of the journal
			// beside the database, chown to the parsed owner and group, then temp cleanup.
			Shell.Threaded session = Shell.Pool.SU_2.get();
			//Copy dictionary db into database folder
			session.run("cp /data/local/tmp/user_dict.db /data/data/com.android.providers.userdictionary/databases/");
			//Set file CHMOD
			session.run("chmod 660 /data/data/com.android.providers.userdictionary/databases/user_dict.db");
			//Delete the journal if it exists
			session.run("rm /data/data/com.android.providers.userdictionary/databases/user_dict.db-journal");
			//Set file ownership
			session.run("chown " + owner + ":" + group + " /data/data/com.android.providers.userdictionary/databases/user_dict.db");
			//Delete temp directory files
			session.run("rm /data/local/tmp/user_dict.*");

			session.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();

			try
			{
				prj.dismiss();
			}
			catch (Exception ex)
			{

			}

			new AlertDialog.Builder(context)
					.setTitle(R.string.restore_urs_dic)
					.setMessage("Restore failed! User word dictionary data could not be restored.")
					.setNegativeButton(R.string.button_close, null)
					.show();
			return;
		}

		// The dialog is dismissed and completion is reported unless an exception was raised
		// above.
		try
		{
			prj.dismiss();
		}
		catch (Exception e)
		{

		}

		// Unlike the Bluetooth flow, this dialog can be closed without rebooting; the reboot
		// button runs reboot through the pooled root shell.
		new AlertDialog.Builder(context)
				.setTitle(R.string.restore_urs_dic)
				.setMessage("Restore Complete! It is recommended that you reboot your device.")
				.setPositiveButton(R.string.button_close, null)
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
				}).show();
	}
}
