package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.StringPair;

import java.util.List;

/**
 * Issue 11 owns this class; this copy only lets AppRestoreResultsActivity compile beside issue
 * 12's screens. One row per failed app: its name and the error.
 */
public class FailedAppsRestoreAdaper extends BaseAdapter {
	private List<StringPair> data;

	public FailedAppsRestoreAdaper(List<StringPair> data) {
		this.data = data;
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View v, ViewGroup parent) {
		if (v == null)
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.text_string_layout_red, null);
		((TextView) v.findViewById(R.id.txt)).setText(data.get(position).name + ": " + data.get(position).data);
		return v;
	}
}
