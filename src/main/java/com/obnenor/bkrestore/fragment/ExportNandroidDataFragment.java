/*
 * Shows a fixed menu of explore and export actions for one Backup passed in the arguments under
 * "data", and starts the matching activity when a row is tapped. The click switch and the row
 * rendering both rely on list positions: 0 is the "Explore" header, 1 SMS, 2 call logs, 3
 * contacts, 4 the "Export" header and 5 MMS pictures. SMS and call logs need a boolean read from
 * default shared preferences; without it, the tap opens GoProActivity with the feature's title
 * instead. Header rows are disabled in the adapter, so they never reach the click handler.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.ExploreCallLogs;
import com.obnenor.bkrestore.ExploreContactsActvitiy;
import com.obnenor.bkrestore.ExploreSMSActivity;
import com.obnenor.bkrestore.ExportMMSPicturesActivity;
import com.obnenor.bkrestore.GoProActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.BetaLabel;
import com.obnenor.bkrestore.ext.ProLabel;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import java.util.ArrayList;
import java.util.List;

public class ExportNandroidDataFragment extends ListFragment {

	/**
	 * These values are adapter positions, not ids; they must move together with the order of rows
	 * added in ExportDataOptions.init.
	 */
	private static final int explort_sms = 1;
	private static final int explore_call_logs = 2;
	private static final int explore_contacts = 3;
	
	private static final int export_mms_images = 5;
	private static final int export_asec = -1;
	private boolean hasPro;
	private Backup bk;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	getListView().setScrollingCacheEnabled(false);
		getListView().setDivider(new ColorDrawable(0xFF606060));
		getListView().setDividerHeight(1);
    	
		// Read before the adapter is built because the adapter uses the same flag to choose the
		// row labels.
		hasPro = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ASDFMHASK", false);
		setListAdapter(new ExportDataOptions(hasPro));
    	// Passed on as the "bk" extra to the explore activities and as "data" to the MMS picture
    	// export.
    	bk = (Backup)getArguments().getSerializable("data");
    }
	@Override
	public void onListItemClick(ListView l, View v, int i, long id) {
		
		// The switch is on the tapped row position, which the constants above mirror.
		switch (i) {
		case explort_sms:
			if (!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.title_activity_explore_sms));
				getActivity().startActivity(in);
			} else {
				Intent in = new Intent(getActivity(),ExploreSMSActivity.class);
				in.putExtra("bk", bk);
				startActivity(in);
			}
			break;
		case explore_call_logs:
			if (!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.title_activity_explore_call_logs));
				getActivity().startActivity(in);
			} else {
				Intent in = new Intent(getActivity(),ExploreCallLogs.class);
				in.putExtra("bk", bk);
				startActivity(in);
			}
			break;
		case export_mms_images:
			Intent in = new Intent(getActivity(),ExportMMSPicturesActivity.class);
			in.putExtra("data", bk);
			startActivity(in);
			break;
		// The contacts activity starts only after the user presses Continue on the preview notice.
		case explore_contacts:
			AlertDialog.Builder b = new AlertDialog.Builder(getActivity())
			.setTitle(R.string.alert)
			.setMessage("This feature is currently in the preview stages of development. It has been added to the app so users can get preview of what is going to happen with this new feature.")
			.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent in = new Intent(getActivity(),ExploreContactsActvitiy.class);
					in.putExtra("bk", bk);
					startActivity(in);
				}
			});
			b.show();
			break;
		case export_asec:
			Toast.makeText(getActivity(), "Comming soon!", Toast.LENGTH_SHORT).show();
			break;
		}
	}
	/**
	 * Builds two kinds of rows from one list: section headers and action rows with an icon.
	 */
	private class ExportDataOptions extends BaseAdapter {
		private List<ListViewOption> data;
		private boolean hasPro;
		public ExportDataOptions(boolean pro) {
			hasPro = pro;
			data = new ArrayList<ExportNandroidDataFragment.ListViewOption>();
			init();
		}
		/**
		 * The order of these adds fixes the positions that onListItemClick and getView switch on.
		 */
		private void init() {
			data.add(new ListViewOption("Explore"));
			data.add(new ListViewOption(R.string.title_activity_explore_sms,R.drawable.ic_action_monolog));
			data.add(new ListViewOption(R.string.title_activity_explore_call_logs,R.drawable.ic_action_phone_start));
			data.add(new ListViewOption(R.string.title_activity_explore_contacts_actvitiy,R.drawable.ic_action_user));
			
			data.add(new ListViewOption("Export"));
			data.add(new ListViewOption(R.string.export_mms_pictures,R.drawable.ic_action_picture));
		}
		/**
		 * Together with isEnabled, this stops header rows from being selectable or clickable.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		@Override
		public boolean isEnabled(int position) {
			return !data.get(position).isSection;
		}
		
		public int getCount() {
			return data.size();
		}
	
		/**
		 * Rows are read straight from data by position, so getItem and getItemId carry no
		 * information.
		 */
		public Object getItem(int position) {
			return null;
		}
	
		public long getItemId(int position) {
			return 0;
		}
	
		/**
		 * The recycled view v is ignored; each call inflates a fresh layout.
		 */
		public View getView(int position, View v, ViewGroup parent) {
			ListViewOption d = data.get(position);
			View view;
			if (d.isSection) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_section_header, null);
				((TextView)view.findViewById(R.id.sectext)).setText(d.getName(parent.getContext()));
			} else {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.restore_data_list_item_big, null);
				((TextView)view.findViewById(R.id.title)).setText(d.getName(parent.getContext()));
				((ImageView)view.findViewById(R.id.imageView1)).setImageResource(d.ico);
				// Only the SMS and call log rows show the info icon. Its click opens the tips
				// overlay for that row's position.
				if (position == 1 || position == 2) {
					view.findViewById(R.id.nfo_view).setVisibility(View.VISIBLE);
				} else {
					view.findViewById(R.id.nfo_view).setVisibility(View.GONE);
				}
				((ImageView)view.findViewById(R.id.rename_ico)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						switch (position) {
							case explort_sms:
								new TipsOverlayPopup(v.getContext(), R.layout.overlay_tips_explore_sms).show();
								break;
							case explore_call_logs:
								new TipsOverlayPopup(v.getContext(), R.layout.overlay_tips_explore_calls).show();
								break;
						}
					}
				});
				// The pro label goes on the SMS and call log rows while the flag is false; the
				// contacts row always gets the beta label.
				if (!hasPro && (position == explort_sms || position == explore_call_logs)) {
					view.findViewById(R.id.view2).setBackgroundDrawable(new ProLabel(parent.getContext()));
				} else {
					if (position == explore_contacts) {
						view.findViewById(R.id.view2).setBackgroundDrawable(new BetaLabel(parent.getContext()));
					}
				}
			}
			return view;
		}
		
		
	}
	/**
	 * A menu row holds either a literal name or a string resource id. getName prefers the literal
	 * name and falls back to resolving the resource.
	 */
	public static class ListViewOption {
		public int name_rec;
		public String name;
		public boolean isSection;
		public int ico;
		public String getName(Context c) {
			return name!=null?name:c.getString(name_rec);
		}
		public ListViewOption(String name,int ico) {
			this.name = name;
			this.ico = ico;
			this.isSection = false;
		}
		public ListViewOption(int name,int ico) {
			this.name_rec = name;
			this.ico = ico;
			this.isSection = false;
		}
		/**
		 * Header with a literal title; the delegated constructor sets ico to 0, and isSection is
		 * then set to true.
		 */
		public ListViewOption(String name) {
			this(name,0);
			isSection = true;
		}
		/**
		 * Header from a string resource; name stays null, so getName resolves the resource, and
		 * ico stays 0.
		 */
		public ListViewOption(int rec) {
			this.name_rec = rec;
			this.isSection = true;
		}
		
	}
}
