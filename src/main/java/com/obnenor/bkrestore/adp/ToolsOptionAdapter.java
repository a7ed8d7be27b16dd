/*
 * Shows a fixed list of two tools, each row with its name and icon. Tapping a row's info image
 * opens an InfoDialog with that tool's description and name as the dialog text. Three lists filled
 * in the constructor hold the names, descriptions and icons, matched by index.
 */
package com.obnenor.bkrestore.adp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.dialog.InfoDialog;

import java.util.ArrayList;
import java.util.List;

public class ToolsOptionAdapter extends BaseAdapter {
	
	/**
	 * name, msg and ico are read by the same index, so they must stay the same length; getCount
	 * uses only name, so a name added without its msg and ico fails in getView.
	 */
	private List<String> name = new ArrayList<String>();
	private List<String> msg = new ArrayList<String>();
	private List<Integer> ico = new ArrayList<Integer>();
	
	public ToolsOptionAdapter(){
		name.add("Fix Permissions");
		name.add("Online Nandroid Backup");
		msg.add("If you are having trouble with some apps force closing or not working correclty after preforming a restore by this or any app this tool can fix those problems in most cases.");
		msg.add("Online Nandroid Backup is a tool that lets you create a nandroid backup of your current rom without having to reboot into recovery!");
		ico.add(R.drawable.ic_action_android);
		ico.add(R.drawable.onb);
	}

	@Override
	public int getCount() {
		return name.size();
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
	public View getView(final int position, View v, final ViewGroup parent) {
		if(v == null){
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.restore_data_list_item_big, null);
		}
		((TextView)v.findViewById(R.id.title)).setText(this.name.get(position));
		((ImageView)v.findViewById(R.id.imageView2)).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				new InfoDialog(parent.getContext(), msg.get(position), name.get(position)).show();
			}
			
		});
		((ImageView)v.findViewById(R.id.imageView1)).setImageResource(this.ico.get(position));
		return v;
	}

}
