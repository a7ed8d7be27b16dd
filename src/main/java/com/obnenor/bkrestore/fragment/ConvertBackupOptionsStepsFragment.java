/*
 * Lists the steps a backup conversion will perform, as rows of an icon and text. onCreate reads
 * "type" and a serialized list of ConvertActionItem from its arguments. initList groups those
 * items by action code into UI items: a heading for the direction, one rename item, one MD5
 * combine item, one merge item for each split TWRP entry, and a closing item for unknown files.
 * ListAdapter renders each row and shows the MD5 badge in place of an icon when ico is 0.
 */
package com.obnenor.bkrestore.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineMD5ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineSplitTWRPConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.RenameConvertActionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ConvertBackupOptionsStepsFragment extends ListFragment {

	private int type;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = getArguments().getInt("type");
		// type is read first because initList uses it to choose the heading.
		initList((List<ConvertActionItem>)getArguments().getSerializable("data"));
	}
	@SuppressWarnings("unchecked")
	private void initList(List<ConvertActionItem> items) {
		List<ConvertActionUIItem> data = new ArrayList<ConvertBackupOptionsStepsFragment.ConvertActionUIItem>();
		if(type == 0) {
			data.add(new ConvertActionUIItem("Backup will be converted from TWRP to CWM.", R.drawable.ic_action_export));
		} else if(type == 1) {
			data.add(new ConvertActionUIItem("Backup will be converted from CWM to TWRP.", R.drawable.ic_action_export));
		}
		// The rename and MD5 rows are added before the loop, even when empty, and the unknown row
		// after it, giving the order: heading, rename, MD5, merges, unknown.
		RenameConvertActionUIItem rn = new RenameConvertActionUIItem();
		UnknownConvertActionUIItem un = new UnknownConvertActionUIItem();
		MD5CombineConvertActionUIItem cmd5 = new MD5CombineConvertActionUIItem();
		data.add(rn);
		data.add(cmd5);
		for(ConvertActionItem i : items) {
			// Action codes are 0 for rename (name to extra), 1 for unknown, 2 for MD5 combine and
			// 4 for a split TWRP merge; items with any other code are left out.
			switch(i.action) {
			case 0:
				RenameConvertActionItem rc = (RenameConvertActionItem)i;
				// For example, name "a.img" with extra "b.win" adds the line "- a.img to b.win".
				rn.append("- " + rc.name + " to " + rc.extra + "\n");
				break;
			case 1:
				un.append("- " + i.name + "\n");
				break;
			case 2:
				CombineMD5ConvertActionItem ci = (CombineMD5ConvertActionItem)i;
				// Adds one line for each file, using only the file name and not its directory.
				cmd5.append(ci.getFiles());
				break;
			case 4:
				CombineSplitTWRPConvertActionItem ct = (CombineSplitTWRPConvertActionItem)i;
				CombineTWRPConvertActionUIItem itm = new CombineTWRPConvertActionUIItem(ct.name);
				for(String s: ct.files) {
					itm.append("- " + new File(s).getName() + "\n");
				}
				data.add(itm);
				break;
			}
		}
		data.add(un);
		setListAdapter(new ListAdapter(data));
	}
	/**
	 * ico holds a drawable resource id, or 0 to ask the adapter for the MD5 badge.
	 */
	public static class ConvertActionUIItem {
		public String msg;
		public int ico;
		public ConvertActionUIItem(String msg, int ico) {
			this.msg = msg;
			this.ico = ico;
		}
	}
	public static class UnknownConvertActionUIItem extends ConvertActionUIItem {

		public UnknownConvertActionUIItem() {
			super("The following files are unknown and will be ignored when converting:\n\n", R.drawable.ic_action_help);
		}
		public void append(String msg) {
			this.msg += msg;
		}

	}
	public static class MD5CombineConvertActionUIItem extends ConvertActionUIItem {

		public MD5CombineConvertActionUIItem() {
			// An ico of 0 makes ListAdapter hide the icon and show the MD5 badge instead.
			super("The following MD5 files will be conbined into nandroid.md5:\n\n", 0);
		}

		public void append(List<String> d) {
			StringBuilder sb = new StringBuilder(msg);
			for(String s: d) {
				sb.append("- " + new File(s).getName() + "\n");
			}
			msg = sb.toString();
		}

	}
	public static class RenameConvertActionUIItem extends ConvertActionUIItem {

		public RenameConvertActionUIItem() {
			super("The following files will be converted:\n\n", R.drawable.ic_action_edit);
		}

		public void append(String msg) {
			this.msg += msg;
		}

	}
	public static class CombineTWRPConvertActionUIItem extends ConvertActionUIItem {

		public CombineTWRPConvertActionUIItem(String name) {
			super("The following files will be merged to " + name + ":\n\n", R.drawable.ic_action_edit);
		}
		public void append(String msg) {
			this.msg += msg;
		}

	}
	/**
	 * getItem returns null and getItemId returns 0, so rows are built only from data by position
	 * in getView.
	 */
	private class ListAdapter extends BaseAdapter {

		private List<ConvertActionUIItem> data;
		public ListAdapter(List<ConvertActionUIItem> data) {
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row may carry the other icon state, so both views get their visibility
			// set on every call.
			if(v == null) {
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_ico_and_text, null);
			}
			ConvertActionUIItem a = data.get(position);
			// items without an icon show the MD5 badge instead
			if(a.ico == 0) {
				v.findViewById(R.id.ico).setVisibility(View.GONE);
				v.findViewById(R.id.md5ico).setVisibility(View.VISIBLE);
			} else {
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				v.findViewById(R.id.md5ico).setVisibility(View.GONE);
				((ImageView)v.findViewById(R.id.ico)).setImageResource(a.ico);
			}
			((TextView)v.findViewById(R.id.txt)).setText(a.msg);
			return v;
		}

	}
}
