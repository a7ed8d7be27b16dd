/*
 * Shows a queue of apps whose permissions are processed one at a time, each row with its icon and
 * a status indicator. selected is a cursor that starts at -1. next advances it and marks the new
 * item as fixing, returning false once the end is reached. setFail, setCurrentSucess,
 * updateStatus(int) and getCurrent all act on the item under the cursor, so next must have
 * returned true at least once before any of them is called. Every change calls
 * notifyDataSetChanged so the list redraws.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.FixPermissionItem;

import java.util.List;

public class FixPermissionsAdapter extends BaseAdapter {
	private List<FixPermissionItem> data;
	private int selected;
	private PackageManager pm;

	public FixPermissionsAdapter(List<FixPermissionItem> items, Context context) {
		this.data = items;
		// -1 means no current item yet; data.get(-1) in any current-item method would throw
		// IndexOutOfBoundsException.
		this.selected = -1;
		this.pm = context.getPackageManager();
	}

	public FixPermissionItem getItemAt(int i) {
		return data.get(i);
	}

	public int getSelectedIndex() {
		return this.selected;
	}

	// status: 0 pending, 1 success, 2 error, 3 fixing
	public void setFail(String error) {
		// The error text is stored on the item as well as status 2, so the failed row can show why
		// it failed.
		data.get(selected).status = 2;
		data.get(selected).error=error;
		notifyDataSetChanged();
	}

	public void setCurrentSucess() {
		data.get(selected).status = 1;
		notifyDataSetChanged();
	}

	public boolean next() {
		// With 3 items, selected moves -1, 0, 1, 2; at 2 the check 3 >= 3 returns false and the
		// cursor stays on the last item. An empty list returns false at once.
		if (selected + 1 >= data.size())
			return false;
		this.selected++;
		data.get(selected).status = 3;
		notifyDataSetChanged();
		return true;
	}

	public void updateStatus(int status) {
		data.get(selected).status = status;
		notifyDataSetChanged();
	}

	public FixPermissionItem getCurrent() {
		return data.get(selected);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * This overload changes any row by position and does not move the cursor.
	 */
	public void updateStatus(int position, int status) {
		data.get(position).status = status;
		notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		FixPermissionItem item = data.get(position);
		if (convertView == null) {
			convertView = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.list_item_fix_permission, null);
		}
		((TextView) convertView.findViewById(R.id.title)).setText(item
				.name);
		// If the package is not installed, the exception is logged and the icon view is left as it
		// was.
		try {
			((ImageView) convertView.findViewById(R.id.ico)).setImageDrawable(pm
					.getApplicationIcon(item.pkg));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// p5 is shown only for the error status, alongside p3.
		if(item.status==2){
			convertView.findViewById(R.id.p5).setVisibility(View.VISIBLE);
		}else{
			convertView.findViewById(R.id.p5).setVisibility(View.GONE);
		}
		// Each known status shows exactly one of p1 to p4: 0 shows p1, 1 shows p2, 2 shows p3 and
		// 3 shows p4.
		switch (item.status) {
		case 0:
			convertView.findViewById(R.id.p1).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.p2).setVisibility(View.GONE);
			convertView.findViewById(R.id.p3).setVisibility(View.GONE);
			convertView.findViewById(R.id.p4).setVisibility(View.GONE);
			break;
		case 1:
			convertView.findViewById(R.id.p1).setVisibility(View.GONE);
			convertView.findViewById(R.id.p2).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.p3).setVisibility(View.GONE);
			convertView.findViewById(R.id.p4).setVisibility(View.GONE);
			break;
		case 2:
			convertView.findViewById(R.id.p1).setVisibility(View.GONE);
			convertView.findViewById(R.id.p2).setVisibility(View.GONE);
			convertView.findViewById(R.id.p3).setVisibility(View.VISIBLE);
			convertView.findViewById(R.id.p4).setVisibility(View.GONE);
			break;
		case 3:
			convertView.findViewById(R.id.p1).setVisibility(View.GONE);
			convertView.findViewById(R.id.p2).setVisibility(View.GONE);
			convertView.findViewById(R.id.p3).setVisibility(View.GONE);
			convertView.findViewById(R.id.p4).setVisibility(View.VISIBLE);
			break;

		}
		return convertView;
	}

}
