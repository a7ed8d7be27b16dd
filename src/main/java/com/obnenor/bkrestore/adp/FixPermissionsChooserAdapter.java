/*
 * Lets the user pick which apps to include by setting the selected flag on the FixPermissionItem
 * objects in the list the caller passed in. Changes are written straight to those items, so the
 * caller sees them through getData or through its own reference to the list. The bulk helpers set
 * the flag on every item, clear it on every item, or set it by isSystemApp. Each change triggers a
 * redraw.
 */
package com.obnenor.bkrestore.adp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.FixPermissionItem;

import java.util.List;

public class FixPermissionsChooserAdapter extends BaseAdapter {
	private List<FixPermissionItem> data;
	private PackageManager pm;

	public FixPermissionsChooserAdapter(Context context,
			List<FixPermissionItem> items) {
		pm = context.getPackageManager();
		data = items;
	}

	public List<FixPermissionItem> getData() {
		return data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	public void setChecked(int index) {
		// Toggles the flag, so tapping the same row twice returns it to its earlier state.
		data.get(index).selected = !data.get(index).selected;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	public void selectAll() {
		for (FixPermissionItem item : data) {
			item.selected = true;
		}
		notifyDataSetChanged();
	}

	public void unselectAll() {
		for (FixPermissionItem item : data) {
			item.selected = false;
		}
		notifyDataSetChanged();
	}

	/**
	 * Every item's flag is overwritten, so any earlier manual choices are replaced rather than
	 * added to.
	 */
	public void selectNonSystem() {
		for (FixPermissionItem item : data) {
			if (item.isSystemApp()) {
				item.selected = false;
			} else {
				item.selected = true;
			}
		}
		notifyDataSetChanged();
	}

	public void selectSystem() {
		for (FixPermissionItem item : data) {
			if (item.isSystemApp()) {
				item.selected = true;
			} else {
				item.selected = false;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FixPermissionItem item = data.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_fix_permissions, null);
		}
		try {
			((ImageView) convertView.findViewById(R.id.ico)).setImageDrawable(pm
					.getApplicationIcon(item.pkg));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((CheckBox) convertView.findViewById(R.id.checkBox1))
				.setChecked(item.selected);
		((TextView) convertView.findViewById(R.id.title)).setText(item
				.name);
		((TextView) convertView.findViewById(R.id.pkg)).setText(item.pkg);
		// The system marker is shown only for apps that isSystemApp reports as system apps.
		if (item.isSystemApp()) {
			convertView.findViewById(R.id.sys).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.sys).setVisibility(View.GONE);
		}

		return convertView;
	}

}
