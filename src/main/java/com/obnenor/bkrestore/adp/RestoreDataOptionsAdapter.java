/*
 * Lists eleven restore actions, each row's title, icon and info-view flag kept in three parallel
 * lists indexed by row. Tapping the info icon opens a tips overlay for row 0 or a notice dialog
 * for row 5; other rows do nothing. A label drawable behind each row marks rows 3 to 7 when pro is
 * off and row 9 in every case, and is cleared on all other rows.
 */
package com.obnenor.bkrestore.adp;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.ext.BetaLabel;
import com.obnenor.bkrestore.ext.ProLabel;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import java.util.ArrayList;
import java.util.List;

public class RestoreDataOptionsAdapter extends BaseAdapter
{
	/**
	 * When false, rows 3 to 7 get the pro label.
	 */
	private boolean hasPro;
	private List<String> name;
	private List<Integer> ico;
	private List<Boolean> msg;
	
	public RestoreDataOptionsAdapter(Context c,boolean pro)
	{
		hasPro=pro;
		name = new ArrayList<String>();
		name.add(c.getString(R.string.restore_app_data));
		name.add(c.getString(R.string.restore_txt_message));
		name.add(c.getString(R.string.restore_call_logs));
		name.add(c.getString(R.string.restore_mms_data));
		name.add(c.getString(R.string.restore_wifi_access_points));
		name.add(c.getString(R.string.restore_bluetooth_pari));
		name.add(c.getString(R.string.restore_urs_dic));
		name.add(c.getString(R.string.restore_browser_data));
		name.add(c.getString(R.string.restore_and_id));
		name.add(c.getString(R.string.restore_home_scr));
		name.add(c.getString(R.string.title_activity_restore_nandroid_backup));
		// Only indexes 0 and 5 are true, and these are the two positions the info click handler
		// acts on.
		msg=new ArrayList<Boolean>();
		msg.add(true);
		msg.add(false);
		msg.add(false);
		msg.add(false);
		msg.add(false);
		msg.add(true);
		msg.add(false);
		msg.add(false);
		msg.add(false);
		msg.add(false);
		msg.add(false);
		// ico needs one entry per name, in the same order; index 8 reuses the icon of index 0.
		ico=new ArrayList<Integer>();
		ico.add(R.drawable.ic_action_android);
		ico.add(R.drawable.ic_action_monolog);
		ico.add(R.drawable.ic_action_phone_start);
		ico.add(R.drawable.ic_action_sms);
		ico.add(R.drawable.ic_action_wifi);
		ico.add(R.drawable.ic_action_bluetooth);
		ico.add(R.drawable.ic_action_book);
		ico.add(R.drawable.ic_action_globe);
		ico.add(R.drawable.ic_action_android);
		ico.add(R.drawable.ic_action_home);
		ico.add(R.drawable.ic_action_phone);
		
	}
	@Override
	public int getCount()
	{
		return name.size();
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
	public View getView(final int position, View v, final ViewGroup parent)
	{
		if (v == null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.restore_data_list_item_big, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(name.get(position));
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		iv.setImageResource(ico.get(position));
		if(msg.get(position))
			v.findViewById(R.id.nfo_view).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.nfo_view).setVisibility(View.GONE);
		((ImageView) v.findViewById(R.id.rename_ico)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(position)
				{
				case 0:
					new TipsOverlayPopup(v.getContext(),R.layout.info_restore_apps_data).show();
					break;
				case 5:
					new AlertDialog.Builder(parent.getContext()).setTitle(R.string.importatn).setMessage(R.string.msg_cannot_restoe_blutooth_pre_androd).setPositiveButton(R.string.button_close, null).show();
					break;
				}
			}
		});
		// The branches are checked in order. With pro off, rows 3 to 7 show the pro label; row 9
		// shows the beta label whether or not pro is on. Row 8 with pro off falls through to the
		// clearing branch. Every branch sets the background, so a recycled view never keeps the
		// label of its previous row.
		if(hasPro == false&&position>=3&&position<8)
			v.findViewById(R.id.view2).setBackgroundDrawable(new ProLabel(parent.getContext()));
		else if(position==9)
		{
			v.findViewById(R.id.view2).setBackgroundDrawable(new BetaLabel(parent.getContext()));
		}
		else
			v.findViewById(R.id.view2).setBackgroundColor(0x00ffffff);
		return v;
	}

}
