/*
 * Backs the checkbox list used to choose which backed-up apps to restore and how. It edits the
 * restore flag and restore_type on the caller's BackupAppInfo objects in place; types 0, 1 and 2
 * are shown as App+Data, App and Data. Each bulk select method returns how many entries it marked,
 * and every change calls notifyDataSetChanged so the list redraws.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.BackupAppInfo;

import java.util.Iterator;
import java.util.List;

public class ChooseRestoreAppsAdapter extends BaseAdapter {

	/**
	 * Kept by reference: getData returns this same list, and the caller sees every flag change.
	 */
	private List<BackupAppInfo> data;

	public ChooseRestoreAppsAdapter(List<BackupAppInfo> apps) {
		data = apps;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		// Items are reached through getData, not getItem, which returns null; ids are all 0.
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	public List<BackupAppInfo> getData() {
		return data;
	}

	public void unselectAll() {
		Iterator<BackupAppInfo> l = data.iterator();
		while (l.hasNext()) {
			BackupAppInfo nfo = l.next();
			nfo.restore = false;
		}
		this.notifyDataSetChanged();
	}

	public int selectAll(int type) {
		Iterator<BackupAppInfo> l = data.iterator();
		int num = 0;
		while (l.hasNext()) {
			BackupAppInfo nfo = l.next();
			// data-only restore (type 2) needs the app to be installed
			if (nfo.isInstalled() || type != 2) {
				nfo.restore = true;
				nfo.restore_type = type;
				num++;
			}
		}
		this.notifyDataSetChanged();
		return num;
	}

	public int selectNonSystemAll(int type) {
		Iterator<BackupAppInfo> l = data.iterator();
		int num = 0;
		while (l.hasNext()) {
			BackupAppInfo nfo = l.next();
			// Entries failing this test keep their old state; system apps that pass are unchecked.
			if (nfo.isInstalled() || type != 2) {
				if (nfo.isSystem == false) {
					nfo.restore = true;
					nfo.restore_type = type;
					num++;
				} else {
					nfo.restore = false;
				}
			}
		}
		this.notifyDataSetChanged();
		return num;
	}

	public int selectNotIntalled(int type) {
		Iterator<BackupAppInfo> l = data.iterator();
		int num = 0;
		while (l.hasNext()) {
			BackupAppInfo nfo = l.next();
			// The type is not used for filtering, and every entry is set, so afterwards exactly
			// the uninstalled apps are checked.
			if (nfo.isInstalled()) {
				nfo.restore = false;
			} else {
				nfo.restore = true;
				nfo.restore_type = type;
				num++;
			}
		}
		this.notifyDataSetChanged();
		return num;
	}

	public void setChecked(int position, int what) {

		// Toggles the check. The type is stored even when unchecking, but it is shown only while
		// checked.
		data.get(position).restore = !data.get(position).restore;
		data.get(position).restore_type = what;

		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View v, ViewGroup arg2) {

		BackupAppInfo bk = data.get(position);

		// Views are recycled, so every field is set again below on each bind.
		if (null == v) {

			v = LayoutInflater.from(arg2.getContext()).inflate(
					R.layout.list_item_restore_app, null);
		}

		((TextView) v.findViewById(R.id.title)).setText(bk.name);
		((TextView) v.findViewById(R.id.v1)).setText(bk.version);
		((TextView) v.findViewById(R.id.v2)).setText(bk.installed_version);
		((CheckBox) v.findViewById(R.id.checkBox1)).setChecked(bk.restore);
		if (bk.restore) {
			v.findViewById(R.id.lv6).setVisibility(View.VISIBLE);
			switch (bk.restore_type) {
			case 0:
				((TextView) v.findViewById(R.id.restore)).setText("App+Data");
				break;
			case 1:
				((TextView) v.findViewById(R.id.restore)).setText("App");
				break;
			case 2:
				((TextView) v.findViewById(R.id.restore)).setText("Data");
				break;
			}
		} else {
			v.findViewById(R.id.lv6).setVisibility(View.GONE);
		}
		if (bk.isSystem) {
			v.findViewById(R.id.system_apo).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.system_apo).setVisibility(View.GONE);
		}
		// The icon is hidden on every row.
		v.findViewById(R.id.ico).setVisibility(View.GONE);

		return v;
	}
}
