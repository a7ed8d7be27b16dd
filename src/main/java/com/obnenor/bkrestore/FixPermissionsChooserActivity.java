/*
 * Lets the user pick installed apps for a permission fix and hands the picked ones to
 * FixPermissionsActivity. init() loads the app list through ListInstalledAppsAsync and creates the
 * adapter only when that load finishes, so adp stays null until then. Taps toggle single rows,
 * menu entries change the selection in bulk, and button1 collects the selected items and starts
 * the fix screen.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.adp.FixPermissionsChooserAdapter;
import com.obnenor.bkrestore.async.ListInstalledAppsAsync;
import com.obnenor.bkrestore.data.FixPermissionItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FixPermissionsChooserActivity extends SherlockActivity implements AdapterView.OnItemClickListener
{
	private FixPermissionsChooserAdapter	adp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fix_permissions_chooser);
		((ListView) findViewById(R.id.listView1)).setOnItemClickListener(this);
		((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
		findViewById(R.id.button1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				startFix();
			}
		});
		findViewById(R.id.md5_ico).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				findViewById(R.id.md5_ico).setVisibility(View.GONE);
			}
		});
		init();
	}

	/**
	 * With nothing selected it only shows a toast; otherwise it passes the selection in the "data"
	 * extra and finishes, so Back from the fix screen does not come back here.
	 */
	private void startFix()
	{
		List<FixPermissionItem> d = listData();
		if (d.size() == 0)
		{
			Toast.makeText(this, R.string.msg_must_select_for_fx_perm, Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent i = new Intent(FixPermissionsChooserActivity.this, FixPermissionsActivity.class);
			// The cast picks the Serializable overload of putExtra; listData() builds an
			// ArrayList, which is serializable.
			i.putExtra("data", (Serializable) d);
			startActivity(i);
			finish();
		}
	}

	/**
	 * Walks the adapter's items in order and keeps those whose selected flag is set; the result is
	 * empty when none are.
	 */
	private List<FixPermissionItem> listData()
	{
		List<FixPermissionItem> d = new ArrayList<FixPermissionItem>();
		for (FixPermissionItem i : adp.getData())
		{
			if (i.selected)
				d.add(i);
		}
		return d;
	}

	private void init()
	{
		new ListInstalledAppsAsync(this, new ListInstalledAppsAsync.ListAppsListener()
		{
			@Override
			public void onFinish(List<FixPermissionItem> apps)
			{
				adp = new FixPermissionsChooserAdapter(FixPermissionsChooserActivity.this, apps);
				((ListView) findViewById(R.id.listView1)).setAdapter(adp);
			}
		}).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.activity_fix_permissions_chooser, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.select_all:
			adp.selectAll();
			break;
		case R.id.unselect_all:
			adp.unselectAll();
			break;
		case R.id.select_all_sys:
			adp.selectSystem();
			break;
		case R.id.select_non_system:
			adp.selectNonSystem();
			break;
		case R.id.help:
			showInfo();
			break;
		}
		// Every item, whether handled above or not, is reported as consumed.
		return true;
	}

	private void showInfo()
	{
		new AlertDialog.Builder(this).setTitle(R.string.title_what_is_fx_perm).setMessage(R.string.msg_what_is_fx_perm).setPositiveButton(R.string.button_close, null).show();
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int pos, long id)
	{
		adp.setChecked(pos);
	}
}
