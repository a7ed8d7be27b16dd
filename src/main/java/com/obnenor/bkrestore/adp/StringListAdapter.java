/*
 * Shows each string of a list held by reference as a simple_list_item_1 row. FlashZipsAdapter
 * shares that same list to add and remove rows.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * One plain text row per string.
 */
public class StringListAdapter extends BaseAdapter
{
	private List<String> data;
	public StringListAdapter(List<String> d)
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
		// A recycled row is reused. The layout's root is the TextView itself, so the row view is
		// cast directly.
		if (v == null)
			v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		((TextView) v).setText(data.get(position));
		return v;
	}
}
