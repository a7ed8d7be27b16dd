/*
 * Lists three recovery actions. Each row's title, icon and info-view flag are held in three
 * parallel lists, which must stay the same length and order. Row 0 hides its info view; rows 1 and
 * 2 show it. Tapping the info icon opens a dialog titled with the row name and showing that row's
 * explanation.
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

import java.util.ArrayList;
import java.util.List;

public class RecoveryOptionsAdapter extends BaseAdapter
{
	private List<String> name;
	private List<Integer> ico;
	private List<Boolean> msg;

	public RecoveryOptionsAdapter(Context c)
	{
		name = new ArrayList<String>();
		name.add(c.getString(R.string.reboot_into_recovery));
		name.add(c.getString(R.string.flash_new_rec));
		name.add(c.getString(R.string.flash_zips_via_rec));
		// msg.get(i) decides whether row i shows its info view; entry 0 is false, entries 1 and 2
		// are true.
		msg=new ArrayList<Boolean>();
		msg.add(false);
		msg.add(true);
		msg.add(true);
		ico = new ArrayList<Integer>();
		ico.add(R.drawable.ic_action_phone);
		ico.add(R.drawable.ic_action_android);
		ico.add(R.drawable.ic_action_folder_closed);
		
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
	public View getView(final int position, View v, ViewGroup parent)
	{
		if (v == null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			v = li.inflate(R.layout.restore_data_list_item_big, null);
		}
		TextView tv = (TextView) v.findViewById(R.id.title);
		tv.setText(name.get(position));
		if(msg.get(position))
			v.findViewById(R.id.nfo_view).setVisibility(View.VISIBLE);
		else
			v.findViewById(R.id.nfo_view).setVisibility(View.GONE);
		((ImageView) v.findViewById(R.id.rename_ico)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder b=new AlertDialog.Builder(v.getContext()).setPositiveButton(R.string.button_close, null);
				b.setTitle(name.get(position));
				// Position 0 sets no message, so its dialog would show only the title and the
				// Close button.
				switch(position)
				{
				case 1:
					b.setMessage(R.string.msg_flash_new_rec);
					break;
				case 2:
					b.setMessage(R.string.msg_flash_zips);
					break;
				}
				b.show();
			}
		});
		ImageView iv = (ImageView) v.findViewById(R.id.imageView1);
		iv.setImageResource(ico.get(position));
		return v;
	}
}
