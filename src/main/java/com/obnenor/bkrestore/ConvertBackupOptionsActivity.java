/*
 * Collects conversion options for a backup and passes them on to the conversion screen. The
 * intent's item list, type and name set up a two-page pager: page 0 is the options fragment and
 * page 1 is the steps fragment. When button1 is pressed, the path, name and delete flag are read
 * from the live options fragment. The path is then completed by constructPath, items with action 1
 * are dropped, ConvertBackupActivty is started, and this screen finishes.
 */
package com.obnenor.bkrestore;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertActionItem;
import com.obnenor.bkrestore.fragment.ConvertBackupOptionsFragment;
import com.obnenor.bkrestore.fragment.ConvertBackupOptionsStepsFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ConvertBackupOptionsActivity extends SherlockFragmentActivity
		implements OnClickListener {

	private List<ConvertActionItem> data;
	private int type;
	private String name;
	private PagerAdapter adp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convert_backup_options);

		// Unchecked cast, and getData later iterates this list, so the caller must supply the
		// "data" extra.
		data = (List<ConvertActionItem>) getIntent().getSerializableExtra(
				"data");
		type = getIntent().getIntExtra("type", 0);
		name = getIntent().getStringExtra("name");

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		adp = new PagerAdapter(getSupportFragmentManager(), type, data, name);
		pager.setAdapter(adp);
		// With only two pages, a limit of 1 keeps both fragments alive, so input on the options
		// page survives swiping over to Steps.
		pager.setOffscreenPageLimit(1);
		pager.setPageMargin(1);
		pager.setPageMarginDrawable(R.color.dk_gray);

		findViewById(R.id.button1).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button1:

			String path = adp.getOps().getPath();
			// name is overwritten before constructPath runs, so the built path uses the name from
			// the options page rather than the intent's.
			name = adp.getOps().getName();
			boolean delete = adp.getOps().getDelete();

			Intent intent = new Intent(ConvertBackupOptionsActivity.this,
					ConvertBackupActivty.class);
			intent.putExtra("path", constructPath(path));
			intent.putExtra("delete", delete);
			intent.putExtra("data", (Serializable) getData());
			intent.putExtra("type", type);
			intent.putExtra("opath", getIntent().getStringExtra("opath"));
			startActivity(intent);
			finish();

			break;

		}
	}

	// Items whose action is 1 are left out of the conversion.
	private List<ConvertActionItem> getData() {
		List<ConvertActionItem> d = new ArrayList<ConvertActionItem>();
		for (ConvertActionItem item : data) {
			if (item.action != 1)
				d.add(item);
		}
		return d;
	}

	/**
	 * Appends the backup folder for the layout the chosen path points at. Example with name "b1":
	 * "/sdcard/clockworkmod" gives "/sdcard/clockworkmod/backup/b1/", and "/sdcard/TWRP/BACKUPS/x"
	 * (matched case-insensitively) gives "/sdcard/TWRP/BACKUPS/x/b1/". Any other path with type 0
	 * gives "<path>/clockworkmod/backup/b1/", and otherwise the path is returned unchanged.
	 */
	private String constructPath(String path) {
		StringBuilder sb = new StringBuilder(path);
		if (path.endsWith("clockworkmod"))
			sb.append("/backup/" + name + "/");
		else if (path.toLowerCase().contains("twrp/backups"))
			sb.append("/" + name + "/");
		else if (type == 0)
			sb.append("/clockworkmod/backup/" + name + "/");
		return sb.toString();
	}

	/**
	 * Fixed two-page adapter whose fragments are created up front with their argument bundles, so
	 * getItem only hands them out.
	 */
	private class PagerAdapter extends FragmentPagerAdapter {

		private ConvertBackupOptionsStepsFragment steps = new ConvertBackupOptionsStepsFragment();
		private ConvertBackupOptionsFragment ops;

		public PagerAdapter(FragmentManager fm, int type,
				List<ConvertActionItem> d, String name) {
			super(fm);

			Bundle args = new Bundle();
			args.putSerializable("data", (Serializable) d);
			args.putInt("type", type);
			steps.setArguments(args);

			ops = new ConvertBackupOptionsFragment();
			Bundle opsArgs = new Bundle();
			opsArgs.putInt("type", type);
			opsArgs.putString("name", name);
			ops.setArguments(opsArgs);
		}

		public ConvertBackupOptionsFragment getOps() {
			return ops;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a configuration change the FragmentManager can restore an existing fragment
			// instead of calling getItem. ops is therefore repointed at the instance actually
			// shown, otherwise getOps would read a fragment that was never attached.
			Object o = super.instantiateItem(container, position);
			if (position == 0)
				ops = (ConvertBackupOptionsFragment) o;
			return o;
		}

		@Override
		public Fragment getItem(int i) {
			Fragment f = null;
			switch (i) {
			case 0:
				f = ops;
				break;
			case 1:
				f = steps;
				break;
			}
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			CharSequence seq = null;
			switch (position) {
			case 0:
				seq = "Options";
				break;
			case 1:
				seq = "Steps";
				break;
			default:
				seq = super.getPageTitle(position);
				break;
			}
			return seq;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}
}
