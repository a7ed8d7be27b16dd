/*
 * Lets the user pick which apps in a backup database to restore, and how, then hands that choice
 * to RestoreAppsActivity. onCreate opens the database named in the intent, queries its app rows
 * and runs ListInstalledAppsAsync to find which of those packages are installed, and at what
 * version, keyed by cursor row. When that finishes, initList builds ChooseRestoreAppsAdapter over
 * the same cursor, so row positions in the installed map match list positions. Selections live in
 * the adapter's itms map from row position to restore type (0 app and data, 1 app only, 2 data
 * only). The continue button saves that map to a file before the restore screen starts.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.data.RestoreAppEntry;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.ext.ObjectFile;

import java.util.HashMap;
import java.util.List;

public class ChooseAppsRestoreActivity extends SherlockActivity implements
		View.OnClickListener {
	private NandroidAppsDatabase database;
	private ChooseRestoreAppsAdapter adp;

	/**
	 * Pairs an installed package's versionCode (i) with its display label s, which is built as
	 * versionName followed by the versionCode in parentheses, for example "2.1 (21)".
	 */
	private static class StringIntPair {
		public int i;
		public String s;

		public StringIntPair(int i, String s) {
			this.i = i;
			this.s = s;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_choose_restore_apps);

		((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.selt_aps).setOnClickListener(this);
		((TextView) findViewById(R.id.fname)).setText("0");

		// The backup database path comes from the launching intent; the same path is forwarded to
		// RestoreAppsActivity, and the connection is closed in onDestroy.
		database = new NandroidAppsDatabase(getIntent().getStringExtra(
				"database"));
		// Both flags default to true when the extra is missing, so an intent without them lists
		// both user and system apps; the flags are passed on unchanged to the restore screen.
		Cursor c = database.getAppListForShow(
				getIntent().getBooleanExtra("user", true),
				getIntent().getBooleanExtra("system", true));
		// The adapter is created only once this background lookup finishes, so adp stays null
		// until then.
		new ListInstalledAppsAsync(this, c,
				new ListInstalledAppsAsync.ListListener() {
					@Override
					public void onList(Cursor c,
							HashMap<Integer, StringIntPair> installed) {
						initList(c, installed);
					}
				}).execute();
		findViewById(R.id.sa).setVisibility(View.GONE);
	}

	/**
	 * Called from the async task's onPostExecute on the UI thread. Tapping a selected row
	 * deselects it directly, while tapping an unselected row opens the restore-type dialog, which
	 * does the selecting.
	 */
	public void initList(Cursor c, HashMap<Integer, StringIntPair> installed) {
		adp = new ChooseRestoreAppsAdapter(c, installed);
		((ListView) findViewById(R.id.listView1)).setAdapter(adp);
		((ListView) findViewById(R.id.listView1))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							final int i, long arg3) {
						if (adp.itms.containsKey(i)) {
							// The -1 is never stored: the row is already a key, so setChecked
							// removes it and ignores the type argument on this path.
							adp.setChecked(i, -1);
							((TextView) findViewById(R.id.fname)).setText(""
									+ adp.getSelectedCount());
						} else {
							selectRestoreType(i);
						}
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.choose_apps_restore, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Menu entries map to the negative codes that selectRestoreType understands: -1 for every
		// row, -2 for non-system rows and -3 for rows whose app is not installed.
		switch (item.getItemId()) {
		case R.id.select_non_system:
			selectRestoreType(-2);
			break;
		case R.id.select_all:
			selectRestoreType(-1);
			break;
		case R.id.unselect_all:
			adp.unselectAll();
			((TextView) findViewById(R.id.fname)).setText("" + 0);
			break;
		case R.id.select_not_installed:
			selectRestoreType(-3);
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private Context getContext() {
		return this;
	}

	/**
	 * i is either a row position (0 or more) or one of the negative bulk codes from the menu. The
	 * chosen dialog index becomes the restore type, so the item order must stay app-and-data,
	 * app-only, data-only to match the labels in getView.
	 */
	private void selectRestoreType(final int i) {
		CharSequence[] name;
		// The data-only choice is left out for the not-installed bulk action and for a single row
		// missing from the installed map, since neither case involves an installed app.
		if (i == -3) {
			CharSequence[] restore_apps_name = { getString(R.string.restore_app_nd_data),
					getString(R.string.restore_just_app) };
			name = restore_apps_name;
		} else if (i > -1 && !adp.installed.containsKey(i)) {
			CharSequence[] restore_single_app = { getString(R.string.restore_app_nd_data),
					getString(R.string.restore_just_app) };
			name = restore_single_app;
		} else {
			CharSequence[] restore_type = { getString(R.string.restore_app_nd_data),
					getString(R.string.restore_just_app), getString(R.string.restore_just_data) };
			name = restore_type;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(getContext());
		b.setTitle(R.string.restore_type);
		b.setItems(name, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				int num = 0;
				switch (i) {
				case -1:
					num = adp.selectAll(arg1);
					break;
				case -2:
					num = adp.selectNonSystemAll(arg1);
					break;
				case -3:
					num = adp.selectNotIntalled(arg1);
					break;
				default:
					// Only unselected rows reach this point, so setChecked adds the row rather
					// than toggling it. For a not-installed row the dialog offers only indices 0
					// and 1, so the toast branch is for arg1 2 on such a row.
					if (adp.installed.containsKey(i) || arg1 == 0 || arg1 == 1) {
						adp.setChecked(i, arg1);
					} else {
						Toast.makeText(getContext(),
								R.string.msg_app_mst_b_in_to_rt_dd, Toast.LENGTH_SHORT).show();
					}
					break;
				}
				// num starts at 0 and single-row choices leave it there, so those choices also
				// refresh the counter.
				if (num != -1) {
					((TextView) findViewById(R.id.fname)).setText(""
							+ adp.getSelectedCount());
				}
			}
		});
		b.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Runs the PackageManager lookups off the UI thread behind a non-cancellable progress dialog,
	 * then passes the cursor and the filled installed map to its listener on the UI thread.
	 */
	private static class ListInstalledAppsAsync extends
			AsyncTask<Void, Void, Void> {
		public static interface ListListener {
			public void onList(Cursor c,
					HashMap<Integer, StringIntPair> installed);
		}

		private Context c;
		private Cursor data;
		private ListListener listener;
		/**
		 * Maps row position to installed version; a row is absent when its package is not
		 * installed.
		 */
		private HashMap<Integer, StringIntPair> installed;
		private PackageManager pm;
		private ProgressDialog prj;

		public ListInstalledAppsAsync(Context c, Cursor data, ListListener l) {
			this.c = c;
			this.data = data;
			listener = l;
			installed = new HashMap<Integer, StringIntPair>();
			pm = c.getPackageManager();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Exceptions from dismiss are swallowed so that the listener is still called.
			try {
				prj.dismiss();
			} catch (Exception e) {
			}
			listener.onList(data, installed);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			prj = new ProgressDialog(c);
			prj.setTitle("Please Wait");
			prj.setMessage("Checking installed apps...");
			prj.setCancelable(false);
			prj.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// An empty cursor leaves the map empty, and every row then shows as not installed. The
			// loop leaves the cursor at its end, but getView repositions it for each row.
			if (data.moveToFirst()) {
				do {
					String pkg = data.getString(data.getColumnIndex("pkgname"));
					try {
						PackageInfo p = pm.getPackageInfo(pkg, 0);
						String s = p.versionName + " (" + p.versionCode + ")";
						// Keyed by cursor position, which the adapter later uses as its list
						// position.
						installed.put(data.getPosition(), new StringIntPair(
								p.versionCode, s));
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				} while (data.moveToNext());
			}
			return null;
		}

	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.button1:
			// Nothing is restored unless at least one row is selected.
			if (adp.itms.size() == 0) {
				Toast.makeText(getContext(),R.string.msg_mst_select_one_app,0).show();
				break;
			}

			new AlertDialog.Builder(getContext())
					.setMessage(R.string.msg_begin_restore)
					.setPositiveButton(
							R.string.button_continue,
							new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which)
            {
            	// The selections are handed over as a file rather than an intent extra;
            	// RestoreAppsActivity receives only the file name.
            	String name = "apps_to_restore.hashmap";
    					ObjectFile.saveFile(getContext(), adp.itms, name);
    					// The database path and the user/system flags this screen was started with
    					// are forwarded unchanged.
    					Intent i = new Intent(getContext(),
    							RestoreAppsActivity.class);
    					i.putExtra("name", name);
    					i.putExtra("database", database.getPath());
    					i.putExtra("user",
    							getIntent().getBooleanExtra("user", true));
    					i.putExtra("system",
    							getIntent().getBooleanExtra("system", true));
    					getContext().startActivity(i);
    					// finish() removes this screen, so Back from the restore screen does not
    					// return to the selection.
    					finish();
            }
          }).setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
	}

	public static class ChooseRestoreAppsAdapter extends BaseAdapter {
		/**
		 * Maps row position to restore type (0 app and data, 1 app only, 2 data only); a row
		 * counts as selected exactly when its position is a key.
		 */
		public HashMap<Integer, Integer> itms;
		private Cursor data;
		public HashMap<Integer, StringIntPair> installed;

		public ChooseRestoreAppsAdapter(Cursor c,
				HashMap<Integer, StringIntPair> inst) {
			data = c;
			itms = new HashMap<Integer, Integer>();
			installed = inst;
		}

		@Override
		public int getCount() {
			return data.getCount();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		public int getSelectedCount() {
			return itms.size();
		}

		public synchronized void unselectAll() {
			itms.clear();
			notifyDataSetChanged();
		}

		/**
		 * Overwrites any earlier choice on every row, except that data-only (2) skips rows whose
		 * app is not installed. Returns the row count.
		 */
		public int selectAll(int i) {
			int num = 0;
			for (; num < getCount(); num++) {
				if (i != 2 || installed.containsKey(num))
					itms.put(num, i);
			}
			notifyDataSetChanged();
			return num;
		}

		public int selectNonSystemAll(int i) {
			int num = 0;
			return num;
		}

		/**
		 * Assigns type i to each row missing from the installed map and leaves earlier choices on
		 * installed rows alone. It returns the total row count, not the number changed: with 5
		 * rows where rows 1 and 3 are not installed, only keys 1 and 3 are written and 5 is
		 * returned.
		 */
		public int selectNotIntalled(int i) {
			int num = 0;
			for (; num < getCount(); num++) {
				if (!installed.containsKey(num))
					itms.put(num, i);
			}
			notifyDataSetChanged();
			return num;
		}

		/**
		 * Toggles the row: an already selected row is removed whatever the value of what, and an
		 * unselected row is stored with type what.
		 */
		public synchronized void setChecked(int i, int what) {
			if (itms.containsKey(i)) {
				itms.remove(Integer.valueOf(i));
			} else {
				itms.put(i, what);
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int i, View v, ViewGroup p) {
			// The cursor is shared with the async task and moved by every call, so it must be
			// positioned before any column is read.
			data.moveToPosition(i);
			if (v == null) {
				v = LayoutInflater.from(p.getContext()).inflate(
						R.layout.list_item_restore_app, null);
			}
			int app_version_int;
			String app_version_string;
			boolean isSystem;

			app_version_string = data.getString(data
					.getColumnIndex("versionstring"));
			// versionint is read as a string and parsed, so a non-numeric value throws
			// NumberFormatException here.
			app_version_int = Integer.parseInt(data.getString(data
					.getColumnIndex("versionint")));
			// Boolean.parseBoolean yields true only for the text "true" in any case; anything
			// else, including null, counts as a non-system app.
			isSystem = Boolean.parseBoolean(data
					.getString(data
							.getColumnIndex("issystemapp")));

			((TextView) v.findViewById(R.id.title)).setText(data.getString(data
					.getColumnIndex("appname")));

			((TextView) v.findViewById(R.id.v1)).setText(new StringBuilder(String.valueOf(app_version_string)).append(" (").append(app_version_int).append(")").toString());

			if (!installed.containsKey(i)) {
				((TextView) v.findViewById(R.id.v2)).setText("Not Installed");
			} else {
				StringIntPair p1 = installed.get(i);
				((TextView) v.findViewById(R.id.v2)).setText(p1.s);
			}

			((CheckBox) v.findViewById(R.id.checkBox1)).setChecked(itms
					.containsKey(i));
			// Both version labels turn yellow when the backed-up versionCode is below the
			// installed one, for example backup 10 against installed 12. Equal or higher versions,
			// and not-installed rows, are set back to white because a recycled row view keeps the
			// last colour it was given.
			if (installed.containsKey(i)) {
				if (app_version_int < installed.get(i).i) {
					((TextView) v.findViewById(R.id.v1)).setTextColor(p
							.getContext().getResources()
							.getColor(R.color.ics_yellow));
					((TextView) v.findViewById(R.id.v2)).setTextColor(p
							.getContext().getResources()
							.getColor(R.color.ics_yellow));
				} else {
					((TextView) v.findViewById(R.id.v1)).setTextColor(p
							.getContext().getResources().getColor(R.color.white));
					((TextView) v.findViewById(R.id.v2)).setTextColor(p
							.getContext().getResources().getColor(R.color.white));
				}
			} else {
				((TextView) v.findViewById(R.id.v1)).setTextColor(p.getContext()
						.getResources().getColor(R.color.white));
				((TextView) v.findViewById(R.id.v2)).setTextColor(p.getContext()
						.getResources().getColor(R.color.white));
			}

			/*
			 * Set actions to be performed
			 */
			if (itms.containsKey(i)) {
				v.findViewById(R.id.lv6).setVisibility(View.VISIBLE);

				// Types outside 0 to 2 leave the restore label as the recycled view last had it.
				switch (itms.get(i)) {
				case 0:
					((TextView)v.findViewById(R.id.restore)).setText(v.getContext().getString(R.string.app_nd_data));
					break;
				case 1:
					((TextView)v.findViewById(R.id.restore)).setText(v.getContext().getString(R.string.app));
					break;
				case 2:
					((TextView)v.findViewById(R.id.restore)).setText(v.getContext().getString(R.string.data));
					break;
				}
			} else
				v.findViewById(R.id.lv6).setVisibility(View.GONE);

			if (!isSystem) {
				v.findViewById(R.id.system_apo).setVisibility(View.GONE);
			} else {
				v.findViewById(R.id.system_apo).setVisibility(View.VISIBLE);
			}

			v.findViewById(R.id.ico).setVisibility(View.GONE);
			return v;
		}
	}

	private class SelectedAppsAdapter extends BaseAdapter {
		private List<RestoreAppEntry> data;

		public SelectedAppsAdapter(List<RestoreAppEntry> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public RestoreAppEntry getItem(int arg0) {
			return data.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int i, View v, ViewGroup p) {
			if (v == null) {
				v = LayoutInflater.from(p.getContext()).inflate(
						R.layout.list_item_string, null);
			}
			return v;
		}

	}
}
