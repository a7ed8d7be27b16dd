/*
 * Shows three app-restore choices for one Backup, each with a title and a description from string
 * resources. For each row, an MD5 name is built from "apps5", the backup's raw date, its raw total
 * size and two flags. The adapter then looks for a file with that name in the app's private files
 * folder. If the file exists, a red text label is added to the row's extra area.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreAppsOptionsAdapter extends BaseAdapter
{
	private Context c;
	private Backup bk;
	private List<String> titles;

	public RestoreAppsOptionsAdapter(Backup bk, Context c)
	{
		this.c = c;
		this.bk = bk;
		initTitles();
	}
	private void initTitles()
	{
		titles = new ArrayList<String>();
		titles.add(c.getString(R.string.usr_apps_n_data));
		titles.add(c.getString(R.string.sys_apps_n_data));
		titles.add(c.getString(R.string.bth_sys_usr_appsdata));
	}
	@Override
	public int getCount()
	{
		// Fixed at three rows; getTitle would throw past index 2 if this grew without more titles.
		return 3;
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

	private String getTitle(int i)
	{
		return titles.get(i);
	}

	private String getMsg(int i)
	{
		// Any position past 2 gives empty text.
		return i == 0 ? c.getString(R.string.msg_usr_apps_n_data) : i == 1 ? c.getString(R.string.msg_sys_apps_n_data) : i == 2 ? c.getString(R.string.msg_bth_apps_n_data) : "";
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
		tv.setText(getTitle(position));
		tv = (TextView) v.findViewById(R.id.msg);
		tv.setText(getMsg(position));
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		iv.setVisibility(View.GONE);
		LinearLayout ll=(LinearLayout) v.findViewById(R.id.extra);
		// Clears labels left on a recycled row before deciding whether to add one, so a label
		// never carries over to a row whose file is missing.
		ll.removeAllViews();
		// "none" is kept only for positions outside 0..2, which getCount never produces.
		String name="none";
		switch(position)
		{
		case 0:
			// The flag pairs are: row 0 "true","false"; row 1 "false","true"; row 2 "true","true".
			// For example, a raw date of 1400000000 and a raw size of 2048 make row 0 hash
			// "apps514000000002048truefalse". Changing this string changes the file name that is
			// looked up.
			name=MD5.generateMD5("apps5"+bk.getDateRaw()+bk.totalSizeRaw()+"true"+"false");
			break;
		case 1:
			name=MD5.generateMD5("apps5"+bk.getDateRaw()+bk.totalSizeRaw()+"false"+"true");
			break;
		case 2:
			name=MD5.generateMD5("apps5"+bk.getDateRaw()+bk.totalSizeRaw()+"true"+"true");
			break;
		}
		File f=new File(c.getFilesDir(),name);
		if(f.exists())
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			View vv = li.inflate(R.layout.text_string_layout_red, null);
			TextView txt=(TextView) vv.findViewById(R.id.txt);
			txt.setText("\u5df2\u7f13\u5b58");
			ll.addView(vv);
		}
		return v;
	}

}
