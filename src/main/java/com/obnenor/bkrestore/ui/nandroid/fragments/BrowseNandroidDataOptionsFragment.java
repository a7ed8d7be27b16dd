/*
 * Lists four browse options for the backup: WiFi access points, text messages, call logs and
 * wallpaper, each with its own icon. Any tap first checks that the backup holds a data partition.
 * If it does not, an alert appears and nothing else happens. Otherwise the first three rows open
 * their matching navigation destinations, passing the backup under "backup". The wallpaper row
 * only shows a "Not Yet Added" toast.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.NandroidBackup;

public class BrowseNandroidDataOptionsFragment extends Fragment {

	private View root;
	private OptionsAdapter adp;
	private NandroidBackup backup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_browse_nandroid_data_options, container, false);
		// The backup is placed under "data" by the parent tab adapter.
		backup = (NandroidBackup) getArguments().getSerializable("data");
		initListView();
		return root;
	}

	private void initListView() {
		ListView lv = root.findViewById(R.id.lv);
		lv.setAdapter(adp = new OptionsAdapter());
		// The null divider and zero height together draw the rows with no separators.
		lv.setDivider(null);
		lv.setDividerHeight(0);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> p1, View v, int position, long p4) {
				// The check runs before the position is looked at, so every row, wallpaper
				// included, needs the data partition.
				if (!backup.hasDataPartition()) {
					new AlertDialog.Builder(getActivity())
							.setMessage("Unable to browse because data partition " +
									"is not in backup!")
							.setPositiveButton(R.string.button_close, null)
							.show();
				} else {
					Bundle bundle = new Bundle();
					// The browse destinations read the backup under the key "backup", not "data".
					bundle.putSerializable("backup", backup);
					switch (position) {
						case 0:
							Navigation.findNavController(v).navigate(R.id.browseWifiAccessPoints, bundle);
							break;
						case 1:
							Navigation.findNavController(v).navigate(R.id.browseSMSFragment, bundle);
							break;
						case 2:
							Navigation.findNavController(v).navigate(R.id.browseCallLogsFragment, bundle);
							break;
						// Position 3, the wallpaper row, has no destination and lands here.
						default:
							Toast.makeText(getActivity(), "Not Yet Added",
									Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	private class OptionsAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup p3) {
			if (convertView == null) {
				// Rows are inflated only when there is no recycled view to reuse. A reused view
				// has its icon and text overwritten below, so no old row content carries over.
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_restore_option, null);
			}

			ImageView img = convertView.findViewById(R.id.imageFile);
			img.setImageResource(getIcon(position));

			TextView txtName = convertView.findViewById(R.id.textFileName);
			txtName.setText(getTitle(position));
			return convertView;
		}

		/**
		 * The order here must match getIcon and the click switch; for example, position 2 is "Call
		 * Logs", its phone icon and browseCallLogsFragment.
		 */
		private String getTitle(int position) {
			switch (position) {
				case 0:
					return "WiFi Access Points";
				case 1:
					return "Text Messages";
				case 2:
					return "Call Logs";
				case 3:
					return "Wallpaper";
			}
			return "unset";
		}

		private int getIcon(int position) {
			switch (position) {
				case 0:
					return R.drawable.ic_wifi;
				case 1:
					return R.drawable.ic_sms_msg;
				case 2:
					return R.drawable.ic_phone;
				case 3:
					return R.drawable.ic_wallpaper;
			}
			return R.drawable.ic_file;
		}

		@Override
		public int getCount() {
			// Four rows, matching cases 0 to 3 in getTitle and getIcon.
			return 4;
		}

		@Override
		public Object getItem(int p1) {
			// Rows are built from their position alone, so no item object is needed.
			return null;
		}

		@Override
		public long getItemId(int p1) {
			return 0;
		}

	}
}
