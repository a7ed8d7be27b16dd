/*
 * Shows a list of Backup objects, filling each row with the backup's title, date, total size and
 * location strings. The adapter keeps the caller's list itself, not a copy, so getData and remove
 * work on that same list. Changes made elsewhere show only after notifyDataSetChanged.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;

import java.util.List;

public class MyBackupsAdapter extends BaseAdapter
{
	private List<Backup> data;

	public MyBackupsAdapter(List<Backup> d)
	{
        data=d;
	}
	public List<Backup> getData()
	{
		return data;
	}
	public Backup getBackup(int i)
	{
		return data.get(i);
	}
	/**
	 * Removes the first element equal to b, by List.remove(Object), and then redraws. A backup
	 * that is not in the list changes nothing but still triggers a redraw.
	 */
	public void remove(Backup b)
	{
		data.remove(b);
		notifyDataSetChanged();
	}
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int i)
	{
		return data.get(i);
	}

	@Override
	public long getItemId(int arg0)
	{
		return 0;
	}

	@Override
	public View getView(int i, View v, ViewGroup p)
	{
		Backup b=data.get(i);
		if (v == null)
		{
			LayoutInflater li = LayoutInflater.from(p.getContext());
			v = li.inflate(R.layout.backup_item, null);
		}
		TextView tv=(TextView) v.findViewById(R.id.title);
		tv.setText(b.getTitle());
		tv=(TextView) v.findViewById(R.id.date);
		tv.setText(b.getDate());
		tv=(TextView) v.findViewById(R.id.size);
		tv.setText(b.totalSize());
		tv=(TextView) v.findViewById(R.id.location);
		tv.setText(b.location());
		return v;
	}
}
