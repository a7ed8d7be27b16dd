/*
 * Runs a permission fix on each app passed in the "data" intent extra, one at a time. next() asks
 * the adapter to advance, runFix() starts a FixPermissionAsync for the current item, and that
 * task's callback marks the item and calls next() again, so only one fix is in flight. The running
 * and cancel flags are shared by the Back key handler, the cancel dialog and the async callback.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.adp.FixPermissionsAdapter;
import com.obnenor.bkrestore.async.FixPermissionAsync;
import com.obnenor.bkrestore.data.FixPermissionItem;
import com.obnenor.bkrestore.dialog.InfoDialog;

import java.util.List;

public class FixPermissionsActivity extends SherlockActivity implements View.OnClickListener
{
	private FixPermissionsAdapter	adp;
	/**
	 * True from onCreate until next() finds nothing left; while it is set, Back opens the cancel
	 * dialog instead of leaving.
	 */
	private boolean					running;
	/**
	 * Set only by the cancel dialog's Yes; both next() and the async callback check it, so no
	 * further fix starts once the activity is finishing.
	 */
	private boolean					cancel;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_apps);
		findViewById(R.id.done).setVisibility(View.GONE);
		List<FixPermissionItem> d = (List<FixPermissionItem>) getIntent().getSerializableExtra("data");
		adp = new FixPermissionsAdapter(d, this);
		findViewById(R.id.button1).setOnClickListener(this);
		((ListView) findViewById(R.id.listView1)).setAdapter(adp);
		((ListView) findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				FixPermissionItem itm = adp.getItemAt(pos);
				// Only items with status 2 react to a tap by showing their error; concatenating
				// with "" turns the error into a String even when it is null.
				if (itm.status == 2)
				{
					new InfoDialog(FixPermissionsActivity.this, itm.error + "").show();
				}
			}
		});
		running = true;
		cancel = false;
		((ProgressBar) findViewById(R.id.tprogress)).setMax(adp.getCount());
		findViewById(R.id.cprogress).setVisibility(View.GONE);
		// Starts the first fix right away; tprogress has the item count as its maximum, and next()
		// sets its progress to the adapter's selected index before each fix.
		next();
	}

	private void next()
	{
		if (cancel || !adp.next())
		{
			finished();
			running = false;
		}
		else
		{
			((ProgressBar) findViewById(R.id.tprogress)).setProgress(adp.getSelectedIndex());
			runFix();
		}
	}

	private void runFix()
	{
		((TextView) findViewById(R.id.txt)).setText(getString(R.string.lable_fx_permission_for) + adp.getCurrent().name);
		new FixPermissionAsync(adp.getCurrent().path, new FixPermissionAsync.FixListener()
		{
			@Override
			public void onFinish()
			{
				// A fix can complete after the user has confirmed cancelling; returning here keeps
				// it from marking the item and starting the next one.
				if (cancel)
					return;
				adp.setCurrentSucess();
				next();
			}
		}).execute();
	}

	private void finished()
	{
		findViewById(R.id.info).setVisibility(View.GONE);
		findViewById(R.id.done).setVisibility(View.VISIBLE);
		findViewById(R.id.button1).setVisibility(View.GONE);
		((TextView) findViewById(R.id.finish_message)).setText(getString(R.string.str_fx_permi_done));
	}

	private void cancelDialog()
	{
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.button_cancel);
		b.setMessage(R.string.str_cancel_fix_perm);
		b.setNegativeButton(R.string.button_no, null);
		b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cancel = true;
				FixPermissionsActivity.this.finish();
			}
		});
		b.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if ((keyCode == KeyEvent.KEYCODE_BACK) && running)
		{
			cancelDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v)
	{
		cancelDialog();
	}

}
