/*
 * Shows a caller's list of DownloadItem as two-line rows, name above folder. The list is held by
 * reference, so the caller must call notifyDataSetChanged after changing it.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.data.DownloadItem;

import java.util.List;

/**
 * The recovery images offered for download: the file name, and below it the folder it is listed in.
 */
public class DownloadRecoveryItemAdapter extends BaseAdapter
{
	private List<DownloadItem> data;

	public DownloadRecoveryItemAdapter(List<DownloadItem> data)
	{
		this.data = data;
	}

	/**
	 * Typed access for click handlers: the same element getItem returns, without the cast.
	 */
	public DownloadItem getItemAt(int position)
	{
		return data.get(position);
	}

	@Override
	public int getCount()
	{
		return data.size();
	}

	@Override
	public Object getItem(int position)
	{
		return data.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id, so ids shift whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		// Only a null convertView inflates a new row. A recycled row has both texts overwritten,
		// so no values are left over from its previous item.
		if (v == null)
			v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		((TextView) v.findViewById(android.R.id.text1)).setText(data.get(position).name);
		((TextView) v.findViewById(android.R.id.text2)).setText(data.get(position).folder);
		return v;
	}
}
