/*
 * Lists recovery backups found under a list of backup root paths, in ClockworkMod/COTRecovery and
 * TWRP folder layouts, sorted by an order saved in default preferences. onCreateView takes the
 * paths from the "data" argument, reads the saved sort and runs initData, which rescans the file
 * system, sorts and swaps in a new adapter, or shows the alert view when nothing is found. If
 * enabled, FindNewPathAsync looks for more backup roots; its results can be added to the saved
 * path list or to the ignore list. initData needs the inflated view, so before onCreateView it
 * does nothing.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.BackupInfoActivity;
import com.obnenor.bkrestore.BackupPathsActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.adp.MyBackupsAdapter;
import com.obnenor.bkrestore.async.FindNewPathAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.ObjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NandroidFragment extends SherlockFragment implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Built once, when the class loads, from the external storage path.
	 */
	public static final String cache_dir = Environment.getExternalStorageDirectory().getPath() + "/Nandroid_Manager/cache";
	/**
	 * Backup root folders: taken from the arguments, replaced by update, and extended by the "add"
	 * button.
	 */
	private List<String> bk_paths;
	private MyBackupsAdapter adp;
	private View root;
	/**
	 * Index 0 to 3, shared by the sort dialog choices and the cases in sort().
	 */
	private int sort;

	public void update(List<String> paths)
	{
		// A null list is ignored, so the previous paths and listing stay.
		if (paths != null)
		{
			bk_paths = paths;
			initData();
		}
	}

	@Override
	public void onCreate(Bundle x)
	{
		super.onCreate(x);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// adp is set only after a scan found backups, so from then on each resume rescans to pick
		// up changes made elsewhere.
		if (adp != null)
			initData();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res = false;
		switch (item.getItemId())
		{
		case R.id.item6:
			showSortOptions();
			res = true;
			break;

		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	private void showSortOptions()
	{
		// Each label's position is the sort value it selects, matching the cases in sort().
		CharSequence[] txt = { "按名称 (a-z)", "按名称 (z-a)", "按日期 (从新到旧)", "按日期 (从旧到新)" };
		new AlertDialog.Builder(getActivity()).setTitle("排序").setSingleChoiceItems(txt, sort, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Choices are ignored until an adapter with data exists.
				if (adp != null && adp.getData() != null)
				{
					SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
					// Saved under the same key onCreateView reads, so the order survives restarts.
					sp.putInt("KEY_ORDER_NANDS_BKS", which);
					sp.commit();
					sort = which;
					// Re-sorts the adapter's data and redraws without scanning the disk again.
					sort(adp.getData());
					adp.notifyDataSetChanged();
					dialog.dismiss();
				}
			}
		}).show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.sort_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		root = inflater.inflate(R.layout.activity_main, null);

		// Unchecked cast: the "data" argument must hold a serializable List<String>.
		bk_paths = (List<String>) getArguments().getSerializable("data");

		((ListView) root.findViewById(android.R.id.list)).setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));

		root.findViewById(R.id.alert_info).setVisibility(View.GONE);
		((ListView) root.findViewById(android.R.id.list)).setOnItemClickListener(this);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		sort = sp.getInt("KEY_ORDER_NANDS_BKS", 0);
		// Hidden until the path finder reports at least one new path.
		root.findViewById(R.id.new_path).setVisibility(View.GONE);
		root.findViewById(R.id.ll1).setOnClickListener(this);

		// Must run after root is inflated, since initData does nothing while root is null.
		initData();

		// The preference defaults to true; when it is off the det_path view is hidden at once.
		if (sp.getBoolean("key_check_for_new_paths", true))
			new FindNewPathAsync(getActivity(), bk_paths, new FindNewPathAsync.FindPathListener()
			{
				@Override
				public void onFinish(List<String> data)
				{
					root.findViewById(R.id.det_path).setVisibility(View.GONE);
					// A null or empty result leaves the new-path panel hidden.
					if (data != null && data.size() != 0)
					{
						root.findViewById(R.id.new_path).setVisibility(View.VISIBLE);
						StringBuilder sb = new StringBuilder();
						for (String s : data)
							sb.append("• " + s + "\n");
						((TextView) root.findViewById(R.id.path)).setText(sb.toString());

						initOnClick(data);
					}
				}
			}).execute();
		else
			root.findViewById(R.id.det_path).setVisibility(View.GONE);
		return root;
	}

	/**
	 * Both buttons hide the panel; button1 saves the paths into the path list and rescans, button2
	 * appends them to the ignore list, starting a new list if none is saved.
	 */
	private void initOnClick(final List<String> paths)
	{
		View.OnClickListener onClick = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				root.findViewById(R.id.new_path).setVisibility(View.GONE);
				List<String> data;
				switch (v.getId())
				{
				case R.id.button1:
					bk_paths.addAll(paths);
					ObjectFile.saveFile(getActivity(), bk_paths, ObjectFile.PATH_LIST_NAME);
					initData();
					break;
				case R.id.button2:
					data = (List<String>) ObjectFile.loadFile(getActivity(), ObjectFile.IGNORE_LIST_NAME);
					if (data == null)
						data = new ArrayList<String>();
					data.addAll(paths);
					ObjectFile.saveFile(getActivity(), data, ObjectFile.IGNORE_LIST_NAME);
					Toast.makeText(getActivity(), "Path(s) added to ignore list!", Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
		root.findViewById(R.id.button1).setOnClickListener(onClick);
		root.findViewById(R.id.button2).setOnClickListener(onClick);
	}

	// 查找ClockworkMod和COTRecovery
	private void initCMWBackups(List<Backup> data)
	{
		// The "/clockworkmod" match ignores case and "/cotrecovery" is case-sensitive; each
		// readable subfolder of backup and custom_backup becomes one Backup, even an empty one.
		for (String cmw_dir : bk_paths)
			if (cmw_dir.toLowerCase().contains("/clockworkmod") || cmw_dir.contains("/cotrecovery"))
			{
				File root = new File(cmw_dir + "/backup");
				if (root.exists())
				{
					File[] fls = root.listFiles();
					if (fls != null)
						for (File f : fls)
							if (f.isDirectory())
								if (f.listFiles() != null)
									data.add(new Backup(f));
				}

				root = new File(cmw_dir + "/custom_backup");
				if (root.exists())
				{
					File[] fls = root.listFiles();
					if (fls != null)
						for (File f : fls)
							if (f.isDirectory())
								if (f.listFiles() != null)
									data.add(new Backup(f));
				}
			}
	}

	public void initData()
	{
		// Before onCreateView root is null, so update only stores the paths.
		if (root != null)
		{
			List<Backup> data = new ArrayList<Backup>();
			initCMWBackups(data);
			initTwrpBackups(data);
			sort(data);

			if (data.size() == 0)
			{
				root.findViewById(R.id.alert_info).setVisibility(View.VISIBLE);
				root.findViewById(android.R.id.list).setVisibility(View.GONE);
			}
			else
			{
				root.findViewById(R.id.alert_info).setVisibility(View.GONE);
				root.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
				// A new adapter per scan; item clicks read from this one.
				adp = new MyBackupsAdapter(data);
				((ListView) root.findViewById(android.R.id.list)).setAdapter(adp);
			}
		}
	}

	// an unreadable directory counts as having sub folders
	private boolean hasFolder(File f)
	{
		// Example: a folder holding only .img files gives false; one with any subfolder gives
		// true.
		File[] ffs = f.listFiles();
		if (ffs != null)
		{
			for (File ff : ffs)
				if (ff.isDirectory())
					return true;
			return false;
		}
		return true;
	}

	/**
	 * Only roots whose lowercase path contains "/twrp" are scanned, starting at their BACKUPS
	 * folder.
	 */
	private void initTwrpBackups(List<Backup> data)
	{
		for (String twrp_dir : bk_paths)
			if (twrp_dir.toLowerCase().contains("/twrp"))
			{
				File root = new File(twrp_dir + "/BACKUPS");
				if (root.exists())
				{
					File[] fls = root.listFiles();
					if (fls != null)
					{
						for (File sub : fls)
						{
							if (sub.isDirectory())
							{
								// A subfolder that has folders, is unreadable or is empty is taken
								// as a device folder whose non-empty child folders are backups;
								// one holding only files is itself a backup.
								if (hasFolder(sub) || sub.listFiles() == null || sub.listFiles().length <= 0)
								{
									File[] ffs = sub.listFiles();
									if (ffs != null)
										for (File f : ffs)
											if (f.isDirectory())
											{

												if (f.listFiles() != null && f.listFiles().length > 0)
													data.add(new Backup(f));
											}
								}
								else
									data.add(new Backup(sub));
							}
						}
					}
				}
			}
	}

	/**
	 * Titles compare in lowercase and dates by getDateRaw's compareTo; a sort value outside 0 to 3
	 * keeps the scan order.
	 */
	private void sort(List<Backup> data)
	{
		switch (sort)
		{
		case 0:

			Collections.sort(data, new Comparator<Backup>()
			{
				@Override
				public int compare(Backup lhs, Backup rhs)
				{
					return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
				}
			});
			break;
		case 1:
			Collections.sort(data, new Comparator<Backup>()
			{
				@Override
				public int compare(Backup lhs, Backup rhs)
				{
					return rhs.getTitle().toLowerCase().compareTo(lhs.getTitle().toLowerCase());
				}
			});
			break;
		case 2:
			Collections.sort(data, new Comparator<Backup>()
			{
				@Override
				public int compare(Backup lhs, Backup rhs)
				{
					return rhs.getDateRaw().compareTo(lhs.getDateRaw());
				}
			});
			break;
		case 3:
			Collections.sort(data, new Comparator<Backup>()
			{
				@Override
				public int compare(Backup lhs, Backup rhs)
				{
					return lhs.getDateRaw().compareTo(rhs.getDateRaw());
				}
			});
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// position indexes the adapter built by the last initData.
		Backup b = adp.getBackup(position);
		Intent i = new Intent(getActivity(), BackupInfoActivity.class);
		i.putExtra("data", b);
		// On return, onResume rescans, so a backup changed in that screen shows up.
		startActivityForResult(i, 0);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.ll1:
			Intent i = new Intent(getActivity(), BackupPathsActivity.class);
			// Started from the activity, so the result goes to the activity, not to this fragment.
			getActivity().startActivityForResult(i, 0);
			break;
		}

	}

}
