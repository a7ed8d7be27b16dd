/*
 * Builds a list of .zip files and schedules them for flashing: it writes a command script under
 * /cache/recovery through a root shell, then reboots into recovery. The menu adds paths through a
 * file chooser and starts the flash, and tapping a row asks before removing it. The recovery type
 * detected at creation sets the script format: CWM gets an extendedcommand script and TRWP an
 * openrecoveryscript. A null or "unknown" type makes the user pick one first in changeRecovery().
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.adp.FlashZipsAdapter;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.helper.RebootHelper;
import com.obnenor.bkrestore.recovery.Recovery;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;
import com.obnenor.onnandbup.dirchooser.FileChooserDialog;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class FlashZipsActivity extends SherlockListActivity
{

	private SharedPreferences	sp;
	private FlashZipsAdapter	adp;

	/**
	 * Recovery name shown in the flash prompt; it starts as the detected name and is replaced by
	 * whatever label the user picks.
	 */
	private String				recovery_string;
	/**
	 * Selects the script format in showStartFlash(); null or "unknown" sends the user to the
	 * recovery picker first.
	 */
	private String				rec_type;
	/**
	 * Detected type and name stay unchanged, so the picker can offer the detected recovery again
	 * after the user has switched away from it.
	 */
	private String				org_recovery_type;
	private String				org_recovery_string;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_flash_zips);
		adp = new FlashZipsAdapter();
		((ListView) findViewById(android.R.id.list)).setScrollingCacheEnabled(false);
		setListAdapter(adp);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		org_recovery_string = Recovery.getStringRepresentatoinOfRecovery(FlashZipsActivity.this);
		rec_type = Recovery.getInstalledRecoveryType(FlashZipsActivity.this);
		org_recovery_type = rec_type;
		recovery_string = org_recovery_string;
		AppLogger.debugEnabled(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.flash_zips_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, final int position, long id)
	{
		AlertDialog.Builder b = new AlertDialog.Builder(FlashZipsActivity.this);
		b.setTitle(R.string.button_remove).setMessage(R.string.msg_remove_itm).setNegativeButton(R.string.button_no, null).setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				adp.removePath(position);
				// Removing the last path shows md5_ico again; adding a path hides it.
				if (adp.getCount() == 0)
					findViewById(R.id.md5_ico).setVisibility(View.VISIBLE);
			}
		}).show();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.item1:
		{
			String[] types = { ".zip" };
			new FileChooserDialog(FlashZipsActivity.this, types, getString(R.string.sel_fl_zip), new DirChooserDialog.DirListener()
			{
				@Override
				public void onSelect(String dir)
				{
					adp.addPath(dir);
					findViewById(R.id.md5_ico).setVisibility(View.GONE);
				}

			}).show();
			break;
		}
		case R.id.item2:
			// An empty list is rejected before any recovery question is asked.
			if (adp.getCount() == 0)
				Toast.makeText(FlashZipsActivity.this, R.string.err_must_sel_zip, Toast.LENGTH_SHORT).show();
			else if ((rec_type == null) || rec_type.equalsIgnoreCase("unknown"))
				changeRecovery();
			else
				showStartFlash();
			break;
		}
		return true;
	}

	private void changeRecovery()
	{
		final List<CharSequence> d = new ArrayList<CharSequence>();
		d.add(getString(R.string.cwm_type_recovery));
		d.add(getString(R.string.twrp_type_recovery));
		// The detected recovery becomes a third choice only when its type is known and it has a
		// name, so choice 2 exists only in that case.
		if (org_recovery_type != null && !org_recovery_type.equalsIgnoreCase("UNKNOWN") && org_recovery_string != null)
			d.add(org_recovery_string);

		new AlertDialog.Builder(this).setTitle(R.string.select_recovery).setItems(d.toArray(new CharSequence[d.size()]), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				recovery_string = d.get(which).toString();
				switch (which)
				{
				case 0:
					rec_type = "CWM";
					break;
				case 1:
					rec_type = "TRWP";
					break;
				case 2:
					// Reuses the detected type; if that is neither CWM nor TRWP, the flash button
					// in showStartFlash() only shows a toast.
					rec_type = org_recovery_type;
					break;
				default:
					break;
				}
				showStartFlash();
			}
		}).show();
	}

	public void showStartFlash()
	{
		new AlertDialog.Builder(FlashZipsActivity.this).setMessage(getString(R.string.msg_zip_flash_pt1) + " " + recovery_string + ". " + getString(R.string.msg_flash_zip_pt2))
				.setPositiveButton(R.string.flash, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The comparison ignores case, so a detected type of "cwm" also selects
						// the CWM script.
						if (rec_type.equalsIgnoreCase("CWM"))
							createCWMRestore();
						else if (rec_type.equalsIgnoreCase("TRWP"))
							createTWRPRestore();
						else
							Toast.makeText(FlashZipsActivity.this, R.string.mst_sel_rec, Toast.LENGTH_SHORT).show();
					}
				}).setNegativeButton(R.string.button_cancel, null).setNeutralButton(R.string.select_recovery, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						changeRecovery();
					}
				}).show();
	}

	private void createTWRPRestore()
	{
		List<String> cmds = new ArrayList<String>();
		// One install line per path, in list order, with each path converted by Recovery into the
		// form TWRP expects.
		for (String f : adp.getPaths())
			cmds.add("install " + Recovery.getRecoveryFriendlyPathTWRP(f, FlashZipsActivity.this));
		writeFile(cmds, "openrecoveryscript");

	}

	private void createCWMRestore()
	{
		List<String> cmds = new ArrayList<String>();
		// These lines print a banner in the recovery's screen before the installs run.
		cmds.add("ui_print(\"-------------------------------------\");");
		cmds.add("ui_print(\" Nandroid Manager \");");
		cmds.add("ui_print(\"-------------------------------------\");");
		cmds.add("ui_print(\" Flashing zips... \");");
		for (String f : adp.getPaths())
		{
			cmds.add("assert(install_zip(\"" + Recovery.getRecoveryFriendlyPathCWM(f) + "\"));");
		}
		writeFile(cmds, "extendedcommand");
	}

	private void writeFile(List<String> cmds, String file)
	{
		try
		{
			final Process p = Runtime.getRuntime().exec("su"); // $NON-NLS-1$

			final DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// All three command files are deleted first, so a script left over from an earlier run
			// in either format cannot run alongside the new one.
			os.writeBytes("rm -f /cache/recovery/command\n"); //$NON-NLS-1$
			os.writeBytes("rm -f /cache/recovery/extendedcommand\n"); //$NON-NLS-1$
			os.writeBytes("rm -f /cache/recovery/openrecoveryscript\n"); //$NON-NLS-1$
			// Each line is appended with echo, so the file keeps the order of cmds; for example, a
			// line a'b is written as echo 'a'\''b' >> followed by the target file.
			for (String cmd : cmds)
			{
				// escape single quotes so the line stays one quoted shell argument
				os.writeBytes("echo '" + cmd.replace("'", "'\\''") + "' >> /cache/recovery/" + file + "\n"); //$NON-NLS-1$
				Log.d("zzz", cmd); //$NON-NLS-1$
			}
			// The reboot is queued in the same root shell after the whole script has been written;
			// waitFor() then blocks until the shell exits.
			os.writeBytes(RebootHelper.getReboot() + " recovery\n");
			os.writeBytes("sync\n"); //$NON-NLS-1$
			os.writeBytes("exit\n"); //$NON-NLS-1$
			os.flush();
			p.waitFor();
		}
		catch (Exception e)
		{
			// Any failure, such as su being unavailable, ends here with a toast and a logged
			// trace, and the list of paths stays as it was.
			Toast.makeText(FlashZipsActivity.this, "An error occured while trying to write recovery file!", Toast.LENGTH_SHORT).show();
			AppLogger.log(e);
			e.printStackTrace();
		}
	}
}
