/*
 * Supplies the rows of a navigation list: two option rows, a section header read from
 * R.string.tools, and two more option rows with fixed English labels. Each row is a
 * ListViewOption. Rows whose isSection flag is set get the header layout; the others get the big
 * list item with an icon, and their info view is hidden.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.fragment.ExportNandroidDataFragment.ListViewOption;

import java.util.ArrayList;
import java.util.List;

public class MainNavigationAdapter extends BaseAdapter
{
	private List<ListViewOption> data;
	/**
	 * Each value equals the index of its entry in data, so a clicked position can be compared
	 * directly with these constants. Index 2 has no constant.
	 */
	public static final int OPTION_SETTINGS=0;
	public static final int OPTION_CHANGE_LOG=1;
	public static final int OPTION_FIX_PERMISSIONS=3;
	public static final int OPTION_ONB=4;
	public MainNavigationAdapter()
	{
		data=new ArrayList<ListViewOption>();
		data.add(new ListViewOption(R.string.menu_settings, R.drawable.settings));
		data.add(new ListViewOption(R.string.change_log, R.drawable.ic_action_help));
		// This entry is given no icon.
		data.add(new ListViewOption(R.string.tools));
		data.add(new ListViewOption("Fix Permissions", R.drawable.ic_action_android));
		data.add(new ListViewOption("Online Nandroid Backup", R.drawable.onb));
	}
	@Override
	public int getCount()
	{
		return data.size();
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

	@Override
	public View getView(int p, View v, ViewGroup parent)
	{
		ListViewOption lvo=data.get(p);
		if(lvo.isSection)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.list_section_header, null);
			TextView tv=(TextView) v.findViewById(R.id.sectext);
			tv.setText(lvo.getName(parent.getContext()));
		}
		else
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.restore_data_list_item_big, null);
			TextView tv=(TextView) v.findViewById(R.id.title);
			tv.setText(lvo.getName(parent.getContext()));
			ImageView iv=(ImageView) v.findViewById(R.id.imageView1);
			iv.setImageResource(lvo.ico);
			v.findViewById(R.id.nfo_view).setVisibility(View.GONE);
		}
		return v;
	}

}
