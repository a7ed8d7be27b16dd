/*
 * Reads the backup's Wi-Fi data on a ReadWifiDataAsync and lists each network by SSID. The restore
 * button hands the same Backup to RestoreWifiDialog. The read callback replaces the list the
 * adapter reads, so the list stays empty until the read answers. A read error ends the screen
 * through a dialog that cannot be cancelled.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.restore.ReadWifiDataAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.type.WifiAccessPoint;
import com.obnenor.bkrestore.dialog.RestoreWifiDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Wi-Fi networks of the Backup passed in the "data" extra by SSID; the restore button
 * restores them.
 */
public class RestoreNandroidWiFiActivity extends SherlockActivity implements View.OnClickListener {
	private Backup backup;
	/**
	 * Starts as an empty list so getCount works before the read returns; onRead swaps the
	 * reference instead of filling this list.
	 */
	private List<WifiAccessPoint> data = new ArrayList<WifiAccessPoint>();
	/**
	 * The inner adapter reads the outer data field on every call, so replacing the field and
	 * notifying is enough to show the new rows.
	 */
	private AccessPointsAdapter adp = new AccessPointsAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restore_nandroid_wifi);
		// The caller must store a Backup under "data"; any other Serializable type makes this cast
		// throw.
		backup = (Backup) getIntent().getSerializableExtra("data");
		findViewById(R.id.button1).setOnClickListener(this);

		((ListView) findViewById(R.id.listView1)).setAdapter(adp);

		new ReadWifiDataAsync(backup, this, new ReadWifiDataAsync.WifiDataReadListener() {
			@Override
			public void onRead(List<WifiAccessPoint> d) {
				// The received list replaces the old one, and the adapter is then told to redraw
				// from it.
				data = d;
				adp.notifyDataSetChanged();
			}

			@Override
			public void onError(String error) {
				// Because the dialog cannot be cancelled, its close button is the only way out,
				// and that button finishes the activity, so the screen never stays open without
				// data.
				new AlertDialog.Builder(RestoreNandroidWiFiActivity.this).setTitle(R.string.alert).setMessage(error)
						.setCancelable(false)
						.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						}).show();
			}
		}).execute();
	}

	@Override
	public void onClick(View v) {
		// Restore is offered even before the list has loaded, because the dialog works from the
		// Backup and not from this list.
		if (v.getId() == R.id.button1)
			new RestoreWifiDialog(this, backup).show();
	}

	private class AccessPointsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A recycled row is reused. simple_list_item_1 is a single TextView, which is why the
			// row view itself is cast.
			if (v == null)
				v = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			((TextView) v).setText(data.get(position).getSSID());
			return v;
		}
	}
}
