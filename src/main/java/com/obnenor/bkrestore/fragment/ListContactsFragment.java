/*
 * Shows the contacts stored in a contacts SQLite database file, whose path comes from the "path"
 * argument, as a fast-scrolling list with first-letter sections. The fragment opens the file
 * read-only, and its inner adapter keeps one cursor over raw_contacts, rebuilt whenever the filter
 * mode changes (0 visible contacts, 1 all). From that cursor the adapter also builds the section
 * tables the fast scroller reads. Tapping a row opens a detail fragment with the same path plus
 * the row's id and name. onDestroy closes the cursor and database and deletes the file only when
 * the activity is finishing.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class ListContactsFragment extends SherlockListFragment
{
	/**
	 * Created in init once the database is open; it is null until onActivityCreated has run.
	 */
	private ContactsAdapter adp;
	/**
	 * Opened read-only in init; the adapter keeps the same reference and closes it in its own
	 * onDestroy.
	 */
	private SQLiteDatabase db;
	/**
	 * Passed on to the detail fragment and deleted in onDestroy when the activity finishes.
	 */
	private String path;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and filter item are never used.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean res=false;
		switch (item.getItemId())
		{
		case R.id.filter:
			showFilterOptions();
			res=true;
			break;

		default:
			res=super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	private void showFilterOptions()
	{
		// Each label's index is the mode value given to switchMode (0 visible, 1 all), and the
		// current mode is pre-checked.
		CharSequence[] txt = { "Show Visable Contacts", "Show All Contacts" };
		new AlertDialog.Builder(getActivity()).setTitle("Filter")
				.setSingleChoiceItems(txt, adp.getMode(), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (adp != null)
						{
							adp.switchMode(which);
							dialog.dismiss();
						}
					}
				}).show();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.explore_contacts_actvitiy, menu);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		ListView lv = getListView();
		lv.setScrollingCacheEnabled(false);
		lv.setDivider(new ColorDrawable(0xFF606060));
		lv.setDividerHeight(1);
		// setFastScrollAlwaysVisible exists only from API level 11, so older devices get fast
		// scroll without the pinned thumb.
		if (Build.VERSION.SDK_INT >= 11)
			lv.setFastScrollAlwaysVisible(true);
		lv.setFastScrollEnabled(true);
		lv.setBackgroundResource(R.drawable.gradiant_bkg);
		// path must be set before init, which opens it, and before any row click forwards it.
		path = getArguments().getString("path");
		init(path);

	}

	private void init(String p)
	{
		// switchMode writes the chosen mode back into these arguments, so a recreated fragment
		// reopens with the same filter; the default is 0.
		int mode = getArguments().getInt("mode", 0);
		db = SQLiteDatabase.openDatabase(p, null, SQLiteDatabase.OPEN_READONLY);
		adp = new ContactsAdapter(db, mode, getActivity());
		setListAdapter(adp);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (adp != null)
			adp.onDestroy();
		// The detail fragment opens the same path, so the file must survive navigating to it;
		// replacing with addToBackStack does not destroy this fragment. A fragment that is
		// recreated or replaced by the same list keeps the file, which goes when the screen closes.
		if (path != null && (getActivity() == null || getActivity().isFinishing()))
			new File(path).delete();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// Both lookups move the adapter's shared cursor to this row; the id is the raw_contacts
		// _id as a string.
		String _id = adp.getID(position);
		String name = adp.getName(position);
		ViewContactEntryFragment f = new ViewContactEntryFragment();
		Bundle b = new Bundle();
		b.putString("path", path);
		b.putString("id", _id);
		b.putString("name", name);
		f.setArguments(b);
		FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.froot, f);
		fm.addToBackStack(null);
		fm.commit();
	}

	/**
	 * Backs the list from a single cursor that every lookup repositions, and serves the fast
	 * scroller from tables rebuilt in initSection.
	 */
	private class ContactsAdapter extends BaseAdapter implements SectionIndexer
	{
		/**
		 * First letter to section index, numbered in the order letters first appear in the cursor.
		 */
		HashMap<String, Integer> sectionsMap = new HashMap<String, Integer>();
		/**
		 * Section labels, kept in the same order as the indexes in sectionsMap.
		 */
		ArrayList<String> sectionsList = new ArrayList<String>();
		/**
		 * One section index per cursor row, so its size equals getCount.
		 */
		ArrayList<Integer> sectionForPosition = new ArrayList<Integer>();
		/**
		 * For each section, the first row that belongs to it.
		 */
		ArrayList<Integer> positionForSection = new ArrayList<Integer>();
		private SQLiteDatabase db;
		private Cursor data;
		private ContentResolver cr;
		private int mode;// 0 - visable, 1 - all

		public ContactsAdapter(SQLiteDatabase db, int mode, Context context)
		{
			super();
			this.db = db;
			this.cr = context.getContentResolver();
			this.mode = mode;
			initMode();
		}

		public int getMode()
		{
			return this.mode;
		}

		public void switchMode(int newMode)
		{
			// Choosing the mode already shown does nothing, so no requery happens.
			if (newMode != mode)
			{
				ListContactsFragment.this.getArguments().putInt("mode", newMode);
				this.mode = newMode;
				initMode();
			}
		}

		private void initMode()
		{
			// Mode 0 first checks visible_contacts through initData; any other value lists all raw
			// contacts ordered by sort_key, ignoring case.
			if (mode == 0)
			{
				Cursor c = db.query("visible_contacts", new String[] { "_id" }, null, null, null, null, null);
				initData(c);
			}
			else
			{
				String ord = "sort_key COLLATE NOCASE";
				this.data = db.query("raw_contacts", new String[] { "_id", "display_name" }, null, null, null, null, ord);
			}
			initSection();
			// The cursor was replaced, so the list must drop and rebind its rows.
			notifyDataSetInvalidated();
		}

		private void initData(Cursor c)
		{
			// Only whether visible_contacts has any row is checked here; the subquery in the next
			// query does the filtering.
			if (c.moveToFirst())
			{
				// visible_contacts holds aggregate contact ids, so raw contacts are matched on
				// contact_id.
				String ord = "sort_key COLLATE NOCASE";
				data = db.query("raw_contacts", new String[] { "_id", "display_name" }, "contact_id IN (SELECT _id FROM visible_contacts)", null, null, null, ord);
				c.close();
				return;
			}
			// no visible contacts: fall back to all raw contacts
			String ord = "sort_key COLLATE NOCASE";
			data = db.query("raw_contacts", new String[] { "_id", "display_name" }, null, null, null, null, ord);
		}

		/**
		 * Example: with names "anna", "Bob", "alan" in cursor order, A gets 0 and B 1,
		 * sectionForPosition is [0,1,0] and positionForSection is [0,1].
		 */
		private void initSection()
		{
			sectionsMap.clear();
			sectionForPosition.clear();
			sectionsList.clear();
			positionForSection.clear();

			for (int i = 0; i < data.getCount(); i++)
			{
				data.moveToPosition(i);
				String objectString = data.getString(data.getColumnIndex("display_name"));
				// Null names make no section here, but the second pass still gives them an entry.
				if (objectString == null)
					continue;
				if (objectString.length() > 0)
				{
					// The first character is upper-cased, so "anna" and "Alan" share section "A";
					// a digit or symbol gets its own section.
					String firstLetter = objectString.substring(0, 1).toUpperCase();
					if (!sectionsMap.containsKey(firstLetter))
					{
						sectionsMap.put(firstLetter, sectionsMap.size());
						sectionsList.add(firstLetter);
					}
				}
			}

			for (int i = 0; i < data.getCount(); i++)
			{
				data.moveToPosition(i);
				String objectString = data.getString(data.getColumnIndex("display_name"));
				if (objectString == null)
				{
					// Null or empty names are put in section 0, whichever letter appeared first,
					// so every row keeps one entry.
					sectionForPosition.add(0);
					continue;
				}
				if (objectString.length() > 0)
				{
					String firstLetter = objectString.substring(0, 1).toUpperCase();
					if (sectionsMap.containsKey(firstLetter))
						sectionForPosition.add(sectionsMap.get(firstLetter));
					else
						sectionForPosition.add(0);
				}
				else
				{
					sectionForPosition.add(0);
				}
			}

			// Pre-filled so that set(i, j) below has a slot for every section.
			for (int i = 0; i < sectionsMap.size(); i++)
				positionForSection.add(0);

			for (int i = 0; i < sectionsMap.size(); i++)
			{
				for (int j = 0; j < data.getCount(); j++)
				{
					Integer section = sectionForPosition.get(j);

					// The Integer is unboxed, so this compares values; every section has at least
					// one row, so each slot is found.
					if (section == i)
					{
						positionForSection.set(i, j);
						break;
					}
				}
			}

		}

		/**
		 * Called from the fragment's onDestroy; after it no cursor-backed method may be used.
		 */
		public void onDestroy()
		{
			data.close();
			db.close();
		}

		public Cursor getCursor()
		{
			return data;
		}

		/**
		 * pos must be in 0..getCount-1; the shared cursor is left on that row.
		 */
		public String getID(int pos)
		{
			data.moveToPosition(pos);
			return data.getString(data.getColumnIndex("_id"));
		}

		@Override
		public int getCount()
		{
			return data.getCount();
		}

		/**
		 * Rows are read through getID and getName instead, so no item object or numeric id is
		 * given.
		 */
		@Override
		public Object getItem(int position)
		{
			return null;
		}

		public String getName(int position)
		{
			data.moveToPosition(position);
			return data.getString(data.getColumnIndex("display_name"));
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Queries the device's own contacts provider, not the backup database, and matches data1
		 * ignoring case.
		 */
		private boolean exists(String n)
		{
			Uri uri = ContactsContract.Data.CONTENT_URI;
			String[] projection = new String[] { "data1" };
			String selection = "data1 = ?";
			String[] selectionArguments = new String[] { n };
			Cursor c = cr.query(uri, projection, selection, selectionArguments, null);
			if (c != null)
				while (c.moveToNext())
				{
					String num = c.getString(c.getColumnIndex("data1"));
					if (n.equalsIgnoreCase(num))
						return true;
				}

			return false;
		}

		// contact photo is stored in data15
		private Bitmap getImage(String id)
		{
			// decodeByteArray returns null for bytes it cannot decode, and getView then shows the
			// default icon.
			Bitmap b = null;
			// Only the first photo data row of the raw contact is read; the result is null if there
			// are no such rows or its data15 is null.
			Cursor c = db.query("data", new String[] { "data15" }, "raw_contact_id=? AND mimetype_id=(SELECT _id FROM mimetypes WHERE mimetype=?)", new String[] { id, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE }, null, null, null);
			if (c.moveToFirst())
			{
				byte[] imageByteArray = c.getBlob(c.getColumnIndex("data15"));
				c.close();
				if (imageByteArray != null)
					b = BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
			}
			return b;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// Recycled views are reused, so both the name and the image are set on every call to
			// clear the old row's content.
			if (v == null)
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contact_entry, null);
			data.moveToPosition(position);
			String name = data.getString(data.getColumnIndex("display_name"));

			((TextView) v.findViewById(R.id.textView1)).setText(name);
			// A photo query runs each time a row is bound, using that row's raw contact _id.
			Bitmap b = getImage(data.getString(data.getColumnIndex("_id")));
			if (b != null)
				((ImageView) v.findViewById(R.id.imageView1)).setImageBitmap(b);
			else
				((ImageView) v.findViewById(R.id.imageView1)).setImageResource(R.drawable.ic_action_user);

			return v;
		}

		@Override
		public int getPositionForSection(int section)
		{
			// section is an index into sectionsList, as passed by the fast scroller.
			return positionForSection.get(section);
		}

		@Override
		public int getSectionForPosition(int position)
		{
			return sectionForPosition.get(position);
		}

		@Override
		public Object[] getSections()
		{
			// Labels come back in section-index order, matching positionForSection.
			return sectionsList.toArray();
		}

	}
}
