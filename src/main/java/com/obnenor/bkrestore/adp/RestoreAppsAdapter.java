/*
 * Turns the chosen apps into RestoreAppItem rows and tracks a restore that runs one row at a time.
 * The cursor selected starts at -1. The caller calls next() to move to a row, marking it status 3,
 * then reports the result with updateStatus or setFail. In getView, status 0 to 3 shows exactly
 * one of the indicators p1 to p4, and status 2 also shows p5.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.BackupAppInfo;
import com.obnenor.bkrestore.data.RestoreAppItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RestoreAppsAdapter extends BaseAdapter {

	private List<RestoreAppItem> data = new ArrayList<RestoreAppItem>();
	private int selected;

	public RestoreAppsAdapter(List<BackupAppInfo> apps) {
		Iterator<BackupAppInfo> l = apps.iterator();
		while (l.hasNext()) {
			BackupAppInfo nfo = l.next();
			RestoreAppItem item = new RestoreAppItem();
			item.file = nfo.file;
			item.isSystem =nfo.isSystem;
			item.name = nfo.name;
			item.path = nfo.path;
			item.pkg_name = nfo.pkg_name;
			item.restore_files = nfo.restore_files;
			item.restore_type = nfo.restore_type;
			// A null installed_version counts as installed; only the text "not installed", in any
			// case, marks an app as missing.
			if(nfo.installed_version != null &&
					nfo.installed_version.equalsIgnoreCase("not installed"))
				item.isInstalled = false;
			else
				item.isInstalled = true;
			data.add(item);
		}
		// -1 means no row is current yet; getCurrent, setFail and updateStatus(int) need a prior
		// next(), or get(-1) throws IndexOutOfBoundsException.
		selected = -1;

	}

	public List<RestoreAppItem> getData() {
		return data;
	}
	
	public RestoreAppItem getItemAt(int position){
		return data.get(position);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void setFail(String error) {
		// Status 2 also turns on p5 in getView, and the error text is kept on the item.
		data.get(selected).status = 2;
		data.get(selected).error = error;
		this.notifyDataSetChanged();
	}

	public boolean next() {
		boolean toret = false;
		// Example with two rows: calls return true, true, false, and selected goes 0, 1, then
		// stays at 1.
		if ((selected + 1) >= data.size()) {

		} else {
			toret = true;
			selected++;
			// The newly selected row gets status 3, which shows indicator p4.
			data.get(selected).status = 3;
			this.notifyDataSetChanged();
		}
		return toret;
	}

	public void updateStatus(int stat) {
		data.get(selected).status = stat;
		this.notifyDataSetChanged();
	}

	public RestoreAppItem getCurrent() {
		return data.get(selected);
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {

		RestoreAppItem itm = data.get(position);
		if (null == v) {
			v = LayoutInflater.from(arg2.getContext()).inflate(
					R.layout.list_item_install_restore_app, null);
		}
		((TextView) v.findViewById(R.id.title)).setText(itm.name);
		// p5 is shown only for status 2, the status setFail writes.
		if (itm.status == 2)
			v.findViewById(R.id.p5).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.p5).setVisibility(View.GONE);
		switch (itm.restore_type) {
		case 0:
			((TextView) v.findViewById(R.id.restore))
					.setText("Restoring: App+Data");
			break;
		case 1:
			((TextView) v.findViewById(R.id.restore))
					.setText("Restoring: App");
			break;
		case 2:
			((TextView) v.findViewById(R.id.restore))
					.setText("Restoring: Data");
			break;
		}
		// show exactly one of the four status indicators
		switch (itm.status) {
		case 0:
			v.findViewById(R.id.p1).setVisibility(View.VISIBLE);
			v.findViewById(R.id.p2).setVisibility(View.GONE);
			v.findViewById(R.id.p3).setVisibility(View.GONE);
			v.findViewById(R.id.p4).setVisibility(View.GONE);

			break;
		case 1:
			v.findViewById(R.id.p1).setVisibility(View.GONE);
			v.findViewById(R.id.p2).setVisibility(View.VISIBLE);
			v.findViewById(R.id.p3).setVisibility(View.GONE);
			v.findViewById(R.id.p4).setVisibility(View.GONE);
			break;
		case 2:
			v.findViewById(R.id.p1).setVisibility(View.GONE);
			v.findViewById(R.id.p2).setVisibility(View.GONE);
			v.findViewById(R.id.p3).setVisibility(View.VISIBLE);
			v.findViewById(R.id.p4).setVisibility(View.GONE);
			break;
		case 3:
			v.findViewById(R.id.p1).setVisibility(View.GONE);
			v.findViewById(R.id.p2).setVisibility(View.GONE);
			v.findViewById(R.id.p3).setVisibility(View.GONE);
			v.findViewById(R.id.p4).setVisibility(View.VISIBLE);
			break;
		}

		return v;
	}

	/**
	 * Sets any row by index without moving the cursor used by next() and getCurrent().
	 */
	public void updateStatus(int loc, int stat) {
		data.get(loc).status = stat;
		this.notifyDataSetChanged();
		
	}
}
