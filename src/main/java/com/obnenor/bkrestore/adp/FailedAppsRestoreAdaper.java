/*
 * Shows each failed restore as a two-line row built from a StringPair: name in the first line,
 * data (the error) in the second. The list is held by reference, not copied.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.data.StringPair;

import java.util.List;

/**
 * One row per app whose restore failed: the app's name over the error it gave.
 */
public class FailedAppsRestoreAdaper extends BaseAdapter
{
	private List<StringPair> data;
	/**
	 * The list must not be null, because getCount reads its size directly.
	 */
	public FailedAppsRestoreAdaper(List<StringPair> d)
	{
		data=d;
	}
	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int p)
	{
		return data.get(p);
	}

	@Override
	public long getItemId(int p)
	{
		// The position is used as the id.
		return p;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		// A recycled row is rebound by setting both text views every time.
		if (v == null)
			v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(data.get(position).name);
		((TextView) v.findViewById(android.R.id.text2)).setText(data.get(position).data);
		return v;
	}
}
