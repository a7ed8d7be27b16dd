/*
 * Shows the progress of a backup conversion that runs in ConvertBackupService. onCreate forwards
 * the launching intent's path, delete flag, action list, type and opath to the service, together
 * with a Messenger wrapping this activity's handler. The service reports back by message code: 0
 * supplies the action list for the adapter, 1 sets one item's status (arg1 index, arg2 status), 2
 * closes the screen, 3 sets the status text and 4 sets the percentage. The screen stays on and
 * Back is ignored, so the activity ends only on message 2.
 */
package com.obnenor.bkrestore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.CombineSplitTWRPConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.ConvertActionItem;
import com.obnenor.bkrestore.async.PreConvertBackupAsync.RenameConvertActionItem;
import com.obnenor.bkrestore.service.ConvertBackupService;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ConvertBackupActivty extends SherlockActivity {

	/**
	 * The handler is created on the main thread, so messages sent through the Messenger are
	 * handled on the UI thread and may touch views directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				adp = new ConvertBackupAdapter((List<ConvertActionItem>) msg.obj);
				((ListView) findViewById(R.id.listView1))
						.setAdapter(adp);
				break;
			}
			case 1: {
				// Status updates that arrive before message 0 has built the adapter are dropped.
				if (adp == null)
					break;
				adp.update(msg.arg1, msg.arg2);
				break;
			}
			case 2:
				finish();
				break;
			case 3:
				((TextView)findViewById(R.id.txt)).setText(msg.obj.toString());
				break;
			case 4:
				( (TextView)findViewById(R.id.percent)).setText(msg.arg1+"%");
				((ProgressBar)findViewById(R.id.progressBar2)).setProgress(msg.arg1);
				break;
			}
		}

	};
	private ConvertBackupAdapter adp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convert_backup_activty);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String path = getIntent().getStringExtra("path");
		boolean delete = getIntent().getBooleanExtra("delete", false);
		// This is an unchecked cast: the extra must be a serialized List of ConvertActionItem. It
		// is passed on to the service as Serializable.
		List<ConvertActionItem> data = (List<ConvertActionItem>) getIntent().getSerializableExtra("data");
		int type = getIntent().getIntExtra("type", 0);
		Intent i = new Intent(this, ConvertBackupService.class);
		i.putExtra("path", path);
		i.putExtra("delete", delete);
		i.putExtra("data", (Serializable) data);
		i.putExtra("type", type);
		i.putExtra("opath", getIntent().getStringExtra("opath"));
		Messenger messenger = new Messenger(handler);
		i.putExtra("msg", messenger);
		startService(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	private class ConvertBackupAdapter extends BaseAdapter {

		private List<ConvertActionItem> data;

		public ConvertBackupAdapter(List<ConvertActionItem> d) {
			data = d;
		}

		/**
		 * loc is an index into the list from message 0, and an out-of-range index throws from
		 * List.get. After status changes, notifyDataSetChanged re-runs getView, which picks the
		 * views for the new status.
		 */
		public void update(int loc, int status) {
			ConvertActionItem itm = data.get(loc);
			itm.status = status;
			notifyDataSetChanged();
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

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null)
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_convert_backup, null);
			ConvertActionItem i = data.get(position);

			// Action 0 renders as "name -> extra", so name a with extra b gives "a -> b". Action 4
			// lists the base file names of the files to be combined. Other action codes leave the
			// recycled row's text unchanged.
			switch (i.action) {
			case 0: {
				RenameConvertActionItem rn = (RenameConvertActionItem) i;
				String s = new StringBuilder(String.valueOf(rn.name)).append(" -> ").toString()+rn.extra;
				((TextView) v.findViewById(R.id.txt)).setText(""+s);
				break;
			}
			case 2: {
				((TextView) v.findViewById(R.id.txt)).setText("Combine MD5 Files");
				break;
			}
			case 4: {
				CombineSplitTWRPConvertActionItem ci = (CombineSplitTWRPConvertActionItem) i;
				StringBuilder sb = new StringBuilder();
				sb.append("The following will be converted to " + ci.name + ":\n\n");
				for (String s : ci.files) {
					sb.append("- " + new File(s).getName() + "\n");
				}
				((TextView) v.findViewById(R.id.txt)).setText(sb.toString());
				break;
			}
			}

			// Each status branch sets the visibility of all six views, because a recycled row
			// keeps whatever the previous item left. Status 0 shows the minus icon and textView4,
			// 1 shows prog and textView3, 2 shows the tick icon and warn_1, and 3 shows the cancel
			// icon and textView2.
			switch (i.status) {
			case 0: {
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_minus);
				v.findViewById(R.id.warn_1).setVisibility(View.GONE);
				v.findViewById(R.id.textView2).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.VISIBLE);

				break;
			}
			case 1: {
				v.findViewById(R.id.prog).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ico).setVisibility(View.GONE);
			v.findViewById(R.id.warn_1).setVisibility(View.GONE);
              v.findViewById(R.id.textView2).setVisibility(View.GONE);
              v.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);

				break;
			}
			case 2: {
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_tick);
					v.findViewById(R.id.warn_1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.textView2).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);

				break;
			}
			case 3:{
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_cancel);
				v.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
				v.findViewById(R.id.warn_1).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);
				break;
			}
			}
			return v;
		}

	}

}
