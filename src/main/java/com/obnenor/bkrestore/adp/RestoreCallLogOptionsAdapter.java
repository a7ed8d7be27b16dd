/*
 * Supplies two fixed rows for restoring call logs, merge and overwrite. Each row's title and
 * description are read from string resources through the parent's context, and the image view is
 * hidden. The adapter holds no state, so it needs no Context when it is created.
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

public class RestoreCallLogOptionsAdapter extends BaseAdapter {
	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public Object getItem(int p) {
		return null;
	}

	@Override
	public long getItemId(int p) {
		return 0;
	}

	/**
	 * Index 0 is merge and 1 is overwrite. Any other index yields "", though getCount only
	 * produces 0 and 1.
	 */
	private String getTitle(int i, Context c) {
		return i == 0 ? c.getString(R.string.mrg_call_log)
				: i == 1 ? c.getString(R.string.over_call_log) : "";
	}

	private String getMsg(int i, Context c) {
		return i == 0 ? c.getString(R.string.msg_mrg_call_log)
				: i == 1 ? c.getString(R.string.msg_over_call_log) : "";
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		if (v == null) {
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.restore_data_list_item, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(getTitle(position, parent.getContext()));
		tv = (TextView) v.findViewById(R.id.msg);
		tv.setText(getMsg(position, parent.getContext()));
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		iv.setVisibility(View.GONE);
		return v;
	}
}
