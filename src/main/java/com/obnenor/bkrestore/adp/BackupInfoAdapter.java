/*
 * Supplies four pager tabs for one backup: export, restore, basic info and explore. Each fragment
 * is built once in the constructor and returned by index. Restore and export share one argument
 * bundle carrying the backup, and explore gets the backup root path and type. Renaming in the info
 * fragment forwards the new folder to the explore fragment so its path follows the rename. Page
 * titles come from a list whose order must match the switch in getItem.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.fragment.BackupInfoFragment;
import com.obnenor.bkrestore.fragment.ExploreBackupFragment;
import com.obnenor.bkrestore.fragment.ExportNandroidDataFragment;
import com.obnenor.bkrestore.fragment.RestoreDataFragment;

import java.util.ArrayList;
import java.util.List;

public class BackupInfoAdapter extends FragmentPagerAdapter {
	private BackupInfoFragment backupInfoFragment;
	private ExploreBackupFragment explore;
	private RestoreDataFragment restore;
	private ExportNandroidDataFragment export;

	private List<String> title;

	public BackupInfoAdapter(FragmentManager fm, Backup bk, Context context) {
		super(fm);
		backupInfoFragment = new BackupInfoFragment(bk,
				new BackupInfoFragment.RenameListener() {

					@Override
					public void onRename(String folder) {
						// explore is read when the rename callback fires, not when the listener is
						// created, so it is already set by the time a rename can happen.
						explore.setPath(folder);
					}
				});
		explore = new ExploreBackupFragment();
		Bundle args = new Bundle();
		args.putString("path",
				bk.getRoot().getAbsolutePath());
		args.putString("type", bk.getBackupType());
		explore.setArguments(args);
		restore = new RestoreDataFragment();
		Bundle args2 = new Bundle();
		args2.putSerializable("data", bk);
		restore.setArguments(args2);
		export=new ExportNandroidDataFragment();
		// Export receives the same Bundle instance as restore, with the backup under "data".
		export.setArguments(args2);
		initTitle(context);
	}

	private void initTitle(Context context) {
		title = new ArrayList<String>();
		// Index order here must match getItem: 0 export, 1 restore, 2 info, 3 explore.
		title.add("导出和浏览");
		title.add(context.getString(R.string.restore_data));
		title.add(context.getString(R.string.title_basic_info));
		title.add(context.getString(R.string.explore_backup));

	}

	@Override
	public Fragment getItem(int i) {
		switch (i) {
		case 0:
			return export;
		case 1:
			return restore;
		case 2:
			return backupInfoFragment;
		case 3:
			return explore;
		}
		// Any index outside 0 to 3 yields null.
		return null;

	}

	@Override
	public int getCount() {
		// The count follows the title list, so adding a tab needs both a title and a case in
		// getItem.
		return title.size();
	}

	public void handleBackPressForExploreBackup() {
		explore.handleBackPressed();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return title.get(position);
	}

}
