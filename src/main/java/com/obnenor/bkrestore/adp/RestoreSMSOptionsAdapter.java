/*
 * Supplies two rows for restoring text messages, merge and overwrite. The title and description
 * are chosen by the mode given at construction: text appears only when mode equals MODE_SMS, and
 * any other mode gives an empty title and description. The icon is always hidden.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;

public class RestoreSMSOptionsAdapter extends BaseAdapter
{
	private int mode;
	public static final int MODE_SMS=0;
	public static final int MODE_MMS=0;
	public RestoreSMSOptionsAdapter(int m)
	{
		mode=m;
	}
	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public Object getItem(int p)
	{
		return null;
	}

	@Override
	public long getItemId(int p)
	{
		return 0;
	}

	/**
	 * With mode 0, index 0 gives the merge text and index 1 the overwrite text. Any other index or
	 * mode falls through to "".
	 */
	private String getTitle(int i,Context c)
	{
		if(mode==MODE_SMS)
		{
			if(i==0)
				return c.getString(R.string.mrg_txt_msg);
			if(i==1)
				return c.getString(R.string.ovr_txt_msg);
		}
		return "";
	}
	/**
	 * Follows the same mode and index rules as getTitle, returning the description strings.
	 */
	private String getMsg(int i,Context c)
	{
		if(mode==MODE_SMS)
		{
			if(i==0)
				return c.getString(R.string.msg_mrg_txt_msg);
			if(i==1)
				return c.getString(R.string.msg_ovr_txt_msg);
		}
		return "";
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if (v == null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.restore_data_list_item, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(getTitle(position,parent.getContext()));
		tv = (TextView) v.findViewById(R.id.msg);
		tv.setText(getMsg(position,parent.getContext()));
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		iv.setVisibility(View.GONE);
		return v;
	}

}
