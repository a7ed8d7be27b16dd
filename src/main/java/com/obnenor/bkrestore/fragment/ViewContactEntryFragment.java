/*
 * Shows one contact read from a backed-up contacts database and lets the user restore it to the
 * device. onCreateView takes the "name", "path" and "id" arguments. init then loads the contact's
 * rows from the SQLite file into a PartsAdapter, and initExists counts matching rows in the
 * device's contacts provider to set exist. The adapter keeps one flat list in which a header entry
 * comes before each non-empty group. Both the item clicks and the restore menu item read from that
 * list.
 */
package com.obnenor.bkrestore.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.R;

import java.util.ArrayList;
import java.util.List;

public class ViewContactEntryFragment extends SherlockFragment{

	// mimetype_id values in the backed-up contacts database
	private int TYPE_EMAIL = 1;
	private int TYPE_NICKNAME = 3;
	private int TYPE_PHONE = 5;
	private int TYPE_NAME = 7;
	private int TYPE_ADDRESS = 8;
	private int TYPE_WEBSITE = 14;
	
	private View root;
	private PartsAdapter adp;
	/**
	 * Set only by initExists; the restore menu item starts an intent only while this is true.
	 */
	private boolean exist;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment never gets onCreateOptionsMenu, so the restore item would not
		// appear.
		setHasOptionsMenu(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.restore:
				if(exist){
					// The URI is the backed-up contact's first phone number, or else its first
					// email. getPhoneOrEmailUri returns null when it has neither.
					Intent intent = new Intent(
							"com.android.contacts.action.SHOW_OR_CREATE_CONTACT",
							adp.getPhoneOrEmailUri());
					startActivity(intent);
				}else{
					Toast.makeText(getActivity(), "No contact exists by this name", Toast.LENGTH_SHORT).show();
				}
				// Returning true marks the restore item as handled; every other item falls through
				// to super.
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.view_contact_entry_frag_meun, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The same "name" argument is the header text and the value that initExists matches
		// against.
		final String name = getArguments().getString("name");
		
		root = inflater.inflate(R.layout.fragment_view_contact_entry, null);
		((TextView)root.findViewById(R.id.name)).setText(name);
		
		// root must be assigned first, because all three calls look up views inside it; init also
		// creates adp, which the list click handler and the restore menu item use.
		initListView();
		init();
		initExists();
		
		return root;
	}
	
	/**
	 * Queries the device's contacts provider for Data rows whose DATA1 equals the name, and uses
	 * the row count to choose the text of tv14. For example, 0 rows hides tv14, 1 row shows "1
	 * contact exists with this name", and 3 rows show "3 contacts exists with this name".
	 */
	private void initExists(){
		String[] projection = new String[] {
			ContactsContract.Data.DATA1
		};
		
		String selection = ContactsContract.Data.DATA1 + " = ?";
		
		String[] selectionArguments = new String[] {
			getArguments().getString("name")
		};
		
		Cursor c = getActivity().getContentResolver().query(
				ContactsContract.Data.CONTENT_URI, 
				projection, 
				selection, 
				selectionArguments, 
				null);
		
		if(c.getCount() == 0){
			root.findViewById(R.id.tv14).setVisibility(View.GONE);
			
			exist = false;
		}else if(c.getCount() == 1){
			((TextView)root.findViewById(R.id.tv14)).setText(
					new StringBuilder()
					.append(c.getCount())
					.append(" contact exists with this name")
					.toString());
			
			exist = true;
		}else{
			((TextView)root.findViewById(R.id.tv14)).setText(
					new StringBuilder()
					.append(c.getCount())
					.append(" contacts exists with this name")
					.toString());
			
			exist = true;
		}
	}
	
	private void initListView(){
		ListView lv = (ListView)root.findViewById(R.id.listView1);
		
		lv.setScrollingCacheEnabled(false);
		// Opaque grey divider, with every colour channel at 0x60, drawn one pixel high.
		lv.setDivider(new ColorDrawable(0xFF606060));
		lv.setDividerHeight(1);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Header rows are disabled through isEnabled, so clicks reach only data entries;
				// clicking a nickname does nothing.
				if(adp != null){
					PartEntry p = adp.getEntry(arg2);
					
					if(p instanceof WebsitePartEntry){
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The stored website text is parsed as-is. "http://" is added when it has no scheme.
						Uri u = Uri.parse(p.data);
						if(u.getScheme() == null){
							u = Uri.parse("http://" + p.data);
						}
						i.setData(u);
						startActivity(i);
					}else if(p instanceof PhonePartEntry){
						// ACTION_DIAL opens the dialer with the number filled in; it does not
						// place the call.
						Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + p.data));
						startActivity(intent);
					}else if(p instanceof EmailPartEntry){
						Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
								Uri.fromParts("mailto", p.data, null));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EXTRA_SUBJECT");
						startActivity(Intent.createChooser(emailIntent, "Send email..."));
					}
				}
			}
			
		});
	}
	
	/**
	 * Opens the backup file at "path" read-only and reads every "data" row whose raw_contact_id
	 * equals "id". The rows are sorted into four lists by mimetype_id, so name and address rows
	 * are not shown. Rows with a null data1 are skipped.
	 */
	private void init(){
		List<PartEntry> email = new ArrayList<PartEntry>();
		List<PartEntry> phone = new ArrayList<PartEntry>();
		List<PartEntry> nickname = new ArrayList<PartEntry>();
		List<PartEntry> website = new ArrayList<PartEntry>();

		String path = getArguments().getString("path");
		String id = getArguments().getString("id");

		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				path, null, 
				SQLiteDatabase.OPEN_READONLY);
		
		Cursor c = db.query("data", 
				new String[] {"mimetype_id","data1","data15","data4","data2","data3"}, 
				"raw_contact_id=?", 
				new String[]{id}, 
				null, 
				null, 
				null);
		
		while(c.moveToNext()){
			int type = c.getInt(c.getColumnIndex("mimetype_id"));
			String data = c.getString(c.getColumnIndex("data1"));
			String data3 = c.getString(c.getColumnIndex("data3"));
			
			// data2 holds the subtype code that each entry's getLabel maps to a text label.
			int t = c.getInt(c.getColumnIndex("data2"));
			
			if(type == TYPE_EMAIL){
				if(data != null){
					email.add(new EmailPartEntry(t, data, data3));
				}
			}else if(type == TYPE_PHONE){
				if(data != null){
					phone.add(new PhonePartEntry(t, data, data3));
				}
			}else if(type == TYPE_NICKNAME){
				if(data != null){
					nickname.add(new NicknamePartEntry(data));
				}
			}else if(type == TYPE_WEBSITE){
				if(data != null){
					website.add(new WebsitePartEntry(t, data, data3));
				}
			}
		}
		
		c.close();
		
		adp = new PartsAdapter();
		
		// The order of these setter calls fixes the section order: phone, email, nickname,
		// website. An empty group gets no header at all.
		if(phone.size() > 0){
			adp.setPhone(phone);
		}
		
		if(email.size() > 0){
			adp.setEmail(email);
		}
		
		if(nickname.size() > 0){
			adp.setNickname(nickname);
		}
		
		if(website.size() > 0){
			adp.setWebsite(website);
		}
		
		((ListView)root.findViewById(R.id.listView1)).setAdapter(adp);
	}
	
	/**
	 * type is the subtype code, data is the value shown on the row, and data3 is a custom label
	 * that takes priority over the label derived from type.
	 */
	private abstract class PartEntry{
		public int type;
		public String data;
		public String data3;
		
		public PartEntry(int type, String data, String data3) {
			this.type = type;
			this.data = data;
			this.data3 = data3;
		}
		
		public abstract String getLabel();
	}
	
	private class HeaderPartEntry extends PartEntry{

		public HeaderPartEntry(String name) {
			// A header keeps its title in data3 and has null data, so getLabel returns the title.
			super(0, null, name);
		}

		@Override
		public String getLabel() {
			return data3;
		}
	}
	
	private class NicknamePartEntry extends PartEntry{

		public NicknamePartEntry(String data) {
			super(0, data, null);
		}

		@Override
		public String getLabel() {
			// A null label makes getView hide the second text line.
			return null;
		}
		
	}
	
	private class EmailPartEntry extends PartEntry{
		
		public EmailPartEntry(int type, String data, String data3) {
			super(type, data, data3);
		}

		@Override
		public String getLabel() {
			// A stored custom label wins. Otherwise the code is mapped, for example 4 gives
			// "MOBILE", and any unmapped code gives null.
			if(data3!=null)
				return data3;
			
			if(type==1)
				return "HOME";
			else if(type==4)
				return "MOBILE";
			else if(type==2)
				return "WORK";
				
			return null;
		}
	}
	
	private class WebsitePartEntry extends PartEntry{
		
		public WebsitePartEntry(int type, String data, String data3) {
			super(type, data, data3);
		}

		@Override
		public String getLabel() {
			// For example, data3 null with type 2 gives "BLOG", and type 4 is unmapped and gives
			// null.
			if(data3!=null)
				return data3;
			
			switch(type){
				case 1:
					return "HOME";
					
				case 5:
					return "WORK";
					
				case 2:
					return "BLOG";
					
				case 3:
					return "PROFILE";
					
				case 6:
					return "FTP";
			}
				
			return null;
		}
	}
	
	private class PhonePartEntry extends PartEntry{
		
		public PhonePartEntry(int type, String data, String data3) {
			super(type, data, data3);
		}

		@Override
		public String getLabel() {
			// For example, type 17 gives "WORK MOBILE", and a type such as 7 is unmapped and gives
			// null.
			if(data3!=null)
				return data3;
			
			if(type==1)
				return "HOME";
			else if(type==12)
				return "MAIN";
			else if(type==2)
				return "MOBILE";
			else if(type==3)
				return "WORK";
			else if(type==4)
				return "FAX WORK";
			else if(type==5)
				return "FAX HOME";
			else if(type==6)
				return "PAGER";
			else if(type==16)
				return "TTY TDD";
			else if(type==9)
				return "CAR";
			else if(type==10)
				return "COMPANY MAIN";
			else if(type==8)
				return "CALLBACK";
			else if(type==13)
				return "FAX";
			else if(type==11)
				return "ISDN";
			else if(type==14)
				return "RADIO";
			else if(type==15)
				return "TELEX";
			else if(type==17)
				return "WORK MOBILE";
			else if(type==18)
				return "WORK PAGER";
			else if(type==19)
				return "ASSISTANT";
			else if(type==20)
				return "MMS";
			
			return null;
		}
	}
	
	private class PartsAdapter extends BaseAdapter{
		/**
		 * Each header is followed by its entries, so list positions index into this list directly.
		 */
		private List<PartEntry> data = new ArrayList<PartEntry>();
		
		public PartsAdapter() {
			
		}
		
		public void setEmail(List<PartEntry> e){
			data.add(new HeaderPartEntry("Email"));
			data.addAll(e);
		}
		
		public void setPhone(List<PartEntry> e){
			data.add(new HeaderPartEntry("Phone"));
			data.addAll(e);
		}
		
		public void setNickname(List<PartEntry> e){
			data.add(new HeaderPartEntry("Nickname"));
			data.addAll(e);
		}
		
		public void setWebsite(List<PartEntry> e){
			data.add(new HeaderPartEntry("Website"));
			data.addAll(e);
		}

		@Override
		public int getCount() {
			return data.size();
		}
		
		/**
		 * Callers use this instead of getItem, which always returns null.
		 */
		public PartEntry getEntry(int position){
			return data.get(position);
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
		 * Scans the list in order and stops at the first phone or email entry. Because phones are
		 * added before emails, a phone is chosen whenever one exists. Returns null when there is
		 * neither.
		 */
		public Uri getPhoneOrEmailUri(){
			PartEntry p = null;
			
			for(PartEntry part : data){
				if(part instanceof PhonePartEntry){
					p = part;
					break;
				}else if(part instanceof EmailPartEntry){
					p = part;
					break;
				}
			}
			
			return p instanceof PhonePartEntry ? 
					Uri.fromParts("tel", p.data, null) : 
						p instanceof EmailPartEntry ? 
							Uri.fromParts("mailto", p.data, null) : 
								null;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			PartEntry d = data.get(position);
			
			// Headers are disabled, so the ListView treats them as non-clickable separators.
			return !(d instanceof HeaderPartEntry);
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row is inflated on every call and v is not reused. The layout depends on
			// whether the entry is a header.
			PartEntry d = data.get(position);
			View view;
			
			if(d instanceof HeaderPartEntry){
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_section_header, null);
				
				((TextView)view.findViewById(R.id.sectext)).setText(d.getLabel());
			}else{
				view = LayoutInflater.from(parent.getContext())
						.inflate(R.layout.list_contact_part_entry,null);
				
				((TextView)view.findViewById(R.id.textView1)).setText(d.data);
				String s = d.getLabel();
				
				// VISIBLE is set explicitly on the other branch, so the label line's state always
				// matches the current entry.
				if(s == null){
					((TextView)view.findViewById(R.id.textView2)).setVisibility(View.GONE);
				}else{
					((TextView)view.findViewById(R.id.textView2)).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.textView2)).setText(s);
				}
			}
			
			return view;
		}
		
	}
}
