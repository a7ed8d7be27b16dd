/*
 * Shows the progress of decompressing the backup at the intent's path. onCreate starts
 * DecompressBackupService and passes it a Messenger wrapping the handler, so the service reports
 * back through messages. Message 0 delivers the item list and builds the adapter, 1 sets one
 * item's status, 2 closes the screen, 3 sets the status text, and 4 sets the percentage. The
 * adapter turns each item's status code into an icon and one visible label. The back key is
 * swallowed, so the screen stays until message 2 arrives.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.service.DecompressBackupService;
import com.obnenor.bkrestore.service.DecompressBackupService.DecompressItem;

import java.util.List;

public class DecomopressBackupActivity extends SherlockActivity {

	private DecompressBackupAdatper adp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convert_backup_activty);

		String path = getIntent().getStringExtra("path");

		Intent i = new Intent(DecomopressBackupActivity.this,
				DecompressBackupService.class);
		i.putExtra("path", path);
		Messenger messenger = new Messenger(handler);
		i.putExtra("msg", messenger);
		startService(i);

	}

	/**
	 * Built as a field initializer when the activity is created on the main thread, so it exists
	 * before onCreate hands it to the service, and its messages are handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				adp = new DecompressBackupAdatper(
						(List<DecompressItem>) msg.obj);
				((ListView) findViewById(R.id.listView1)).setAdapter(adp);
				break;
			case 1:
				// Status updates that arrive before the message-0 list are dropped, because there
				// is no adapter yet to apply them to.
				if (adp != null)
					adp.update(msg.arg1, msg.arg2);
				break;
			case 2:
				finish();
				break;
			case 3:
				((TextView) findViewById(R.id.txt)).setText(msg.obj.toString());
				break;
			case 4:
				((TextView) findViewById(R.id.percent)).setText(msg.arg1 + "%");
				((ProgressBar) findViewById(R.id.progressBar2))
						.setProgress(msg.arg1);
				break;
			}
		}
	};

	private class DecompressBackupAdatper extends BaseAdapter {

		private List<DecompressItem> data;

		public DecompressBackupAdatper(List<DecompressItem> d) {
			data = d;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * loc indexes the list from message 0. Changing the status and calling
		 * notifyDataSetChanged makes getView redraw the row.
		 */
		public void update(int loc, int status) {
			DecompressItem itm = data.get(loc);
			itm.status = status;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.list_item_convert_backup, null);
			}

			DecompressItem item = data.get(position);

			((TextView) v.findViewById(R.id.txt)).setText(item.name);

			// Status codes map to row looks: 0 is a minus icon with textView4, 1 is a spinner with
			// textView3, 2 is a tick with warn_1, and 3 is a cancel icon with textView2. Each
			// branch sets all six views because a recycled row keeps the previous item's
			// visibility, and any other code leaves it that way.
			switch (item.status) {
			case 0:
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_minus);

				v.findViewById(R.id.warn_1).setVisibility(View.GONE);
				v.findViewById(R.id.textView2).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.VISIBLE);

				break;
			case 1:
				v.findViewById(R.id.prog).setVisibility(View.VISIBLE);
				v.findViewById(R.id.ico).setVisibility(View.GONE);

				v.findViewById(R.id.warn_1).setVisibility(View.GONE);
				v.findViewById(R.id.textView2).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.VISIBLE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);
				break;
			case 2:
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_tick);

				v.findViewById(R.id.warn_1).setVisibility(View.VISIBLE);
				v.findViewById(R.id.textView2).setVisibility(View.GONE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);
				break;
			case 3:
				v.findViewById(R.id.prog).setVisibility(View.GONE);
				v.findViewById(R.id.ico).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.ico))
						.setImageResource(R.drawable.ic_action_cancel);

				v.findViewById(R.id.warn_1).setVisibility(View.GONE);
				v.findViewById(R.id.textView2).setVisibility(View.VISIBLE);
				v.findViewById(R.id.textView3).setVisibility(View.GONE);
				v.findViewById(R.id.textView4).setVisibility(View.GONE);
				break;
			}

			return v;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes Back, so only the service's message 2 can close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
