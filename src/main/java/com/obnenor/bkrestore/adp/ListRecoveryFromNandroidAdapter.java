/*
 * Builds a list of recovery image files found inside backup folders under the given storage paths,
 * and shows each file's name, absolute path, modification time and size. The constructor does all
 * the scanning once, synchronously, so the list stays fixed afterwards. Paths containing
 * "/clockworkmod" are searched two levels down and paths containing "/twrp" three levels down, and
 * in both cases the last folder reached is handed to findRecovery. Results from the first scan
 * come before those from the second.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListRecoveryFromNandroidAdapter extends BaseAdapter
{
	private List<File> data;
	public ListRecoveryFromNandroidAdapter(List<String> paths)
	{
		init(paths);
	}
	private void init(List<String> paths)
	{
		data=new ArrayList<File>();
		initCMWBackups(paths);
		initTwrpBackups(paths);
	}
	/**
	 * Adds each direct child whose name starts with "recovery" (case-sensitive) unless its
	 * lowercased name contains "md5" or ends with ".log", so "recovery.img" is kept while
	 * "recovery.img.md5" and "recovery.log" are skipped. Subfolders are not searched, and a null
	 * from listFiles adds nothing.
	 */
	private void findRecovery(File f)
	{
		File[]ffs=f.listFiles();
		if(ffs!=null)
		for(File fl: ffs)
		{
			if(fl.getName().startsWith("recovery"))
			{
				if(fl.getName().toLowerCase().contains("md5")==false && fl.getName().toLowerCase().endsWith(".log")==false)
				data.add(fl);
			}
		}
	}
	/**
	 * Expected layout: <path>/backup/<backup name>/recovery*. Each folder directly under backup is
	 * scanned as one backup, and paths without "/clockworkmod" (compared lowercased) are ignored.
	 */
	private void initCMWBackups(List<String> paths)
	{
		for(String cmw_dir: paths)
		{
			if(cmw_dir.toLowerCase().contains("/clockworkmod")==false)
				continue;
			File root;
			root=new File(cmw_dir+"/backup");
			// A missing backup folder skips only this path.
			if(root.exists()==false)
				continue;
			File[]fls=root.listFiles();
			if(fls!=null)
			for(File f: fls)
			{
				if(f.isDirectory())
				{
					File[]ffs=f.listFiles();
					if(ffs!=null)
					{
						findRecovery(f);
					}
				}
			}
		}
	}
	/**
	 * Expected layout: <path>/BACKUPS/<device folder>/<backup name>/recovery*. This is one level
	 * deeper than ClockworkMod, so there is an extra loop.
	 */
	private void initTwrpBackups(List<String> paths)
	{
		for(String twrp_dir: paths)
		{
			if(twrp_dir.toLowerCase().contains("/twrp"))
			{
				File root=new File(twrp_dir+"/BACKUPS");
				if(root.exists()==false)
					continue;
				File[]fls=root.listFiles();
				if(fls!=null)
				for(File sub: fls)
				{
					if(sub.isDirectory())
					{
						File[]ffs=sub.listFiles();
						if(ffs!=null)
						{
							for(File f: ffs)
							{
								if(f.isDirectory())
								{
									File[]files=f.listFiles();
									if(files!=null)
									{
										findRecovery(f);
									}
								}
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Returns the file at that row in scan order; an index outside 0..getCount()-1 throws.
	 */
	public File getItemAt(int i)
	{
		return data.get(i);
	}
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return null;
	}

	@Override
	public long getItemId(int pos)
	{
		return 0;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		File f=data.get(position);
		if(v==null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			// The layout is inflated with a null parent, so it is not attached to the list here.
			v = li.inflate(R.layout.backup_explorer_item, null);
		}
		TextView tv=(TextView) v.findViewById(R.id.title);
		tv.setText(f.getName());
		tv=(TextView) v.findViewById(R.id.location);
		tv.setText(f.getAbsolutePath());
		tv=(TextView) v.findViewById(R.id.date);
		// Date.toLocaleString formats with the device's default locale and time zone.
		tv.setText(new Date(f.lastModified()).toLocaleString());
		tv=(TextView) v.findViewById(R.id.size);
		tv.setText(Backup.formatBytes(f.length()));
		// Stops the row view from taking focus away from the list's own item selection.
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		return v;
	}
}
