/*
 * Shows every message of one SMS thread, taken from an SMS database file opened read-only, with
 * received and sent messages in different row layouts. onActivityCreated reads the arguments
 * "path", "id" and "name", and init opens the database and hands the query cursor to the adapter.
 * The cursor and the database stay open while the screen lives, and onDestroy closes both. Tapping
 * a row offers to save that message as a text file or to insert it into the device SMS provider.
 * On API 19 and up, the insert only runs once this app is the default SMS app; otherwise the user
 * is sent to switch apps, and onActivityResult retries with the same row.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.ExploreSMSActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.dialog.ExportSMSDialog;
import com.obnenor.bkrestore.ext.Keys;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class SMSConversationFragment extends ListFragment {

	private ThreadAdapter adp;
	private String name;
	private SQLiteDatabase db;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setScrollingCacheEnabled(false);
		getListView().setDivider(new ColorDrawable(0x606060));
		getListView().setDividerHeight(1);
		// SMSThreadsListFragment.onListItemClick fills these: "path" is the database file, "id" is
		// the thread _id as a string, and "name" is the resolved recipient used for the title and
		// for file names.
		String path = getArguments().getString("path");
		String id=getArguments().getString("id");
		name=getArguments().getString("name");
		((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(name);
		init(path,id);
	}
	
	private void init(String path,String id) {
		// save, restore and getView read these columns by name, so a column dropped here makes
		// getColumnIndex return -1 for it.
		String select[] = {"thread_id", "address", "person", "date", "protocol","read", "status", "type", "subject", "body", "seen", "locked" };
		String where[] = {id };
		// Kept in a field so onDestroy can close it after the cursor that reads from it.
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		// "date ASC" puts the oldest message first, and list position i is cursor row i, which
		// save and restore rely on when they move to a row by position.
		Cursor c = db.query("sms", select, "thread_id=?", where, null, null, "date ASC");
		adp = new ThreadAdapter(c,db);
		setListAdapter(adp);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The adapter's cursor is closed before the database it came from.
		if(adp!=null)
			adp.onDestroy();
		if(db!=null&&db.isOpen()) db.close();
	}

	/**
	 * Serves rows straight from the query cursor by position, and every read first moves that one
	 * shared cursor.
	 */
	private class ThreadAdapter extends BaseAdapter {
		private Cursor c;
		private SQLiteDatabase db;

		public ThreadAdapter(Cursor c, SQLiteDatabase d) {
			this.c = c;
			db = d;
		}

		@SuppressWarnings("deprecation")
		public void onDestroy() {
			c.close();
		}

		public int getCount() {
			return c.getCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}
		
		public Cursor getCursor(){
			return c;
		}

		/**
		 * A new view is inflated on every call instead of reusing v, so a recycled row built from
		 * the other layout is never reused for the wrong message direction.
		 */
		public View getView(final int position, View v, ViewGroup parent) {
			c.moveToPosition(position);
			// Type 1 gets the received layout, and any other value, sent or otherwise, gets the
			// sent layout.
			int type=c.getInt(c.getColumnIndex("type"));
			// The date column holds epoch milliseconds, which is what Date expects.
			long date=c.getLong(c.getColumnIndex("date"));
			String body=c.getString(c.getColumnIndex("body"));
			if(type==1){
				v=LayoutInflater.from(parent.getContext()).inflate(R.layout.list_conversation_recieved, null);//receive
			}else v=LayoutInflater.from(parent.getContext()).inflate(R.layout.list_conversation_sent, null);//sent
			((TextView)v.findViewById(R.id.date)).setText(new Date(date).toLocaleString());
			((TextView)v.findViewById(R.id.body)).setText(body);
			return v;
		}
	}
	
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		super.onListItemClick(l, v, position, id);
		showOptionsDialog(position);
	}
	
	private void showOptionsDialog(final int i) {
		// Index 0 saves, 1 restores, and 2 (close) falls to the default case, so the choice only
		// dismisses the dialog.
		CharSequence seq[] = { "Save", getActivity().getString(R.string.button_restore), getActivity().getString(R.string.button_close) };
		new AlertDialog.Builder(getActivity()).setTitle(R.string.options).setItems(seq, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0: // save text to file
					save(i);
					break;
				case 1:// restore sms to phone
					restore(i);
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/**
	 * Example: row 0 in a thread named "Work Phone" suggests "sms_message_1_Work_Phone.txt", since
	 * the number is the 1-based position and spaces in the name become underscores.
	 */
	private void save(int i) {
		final Cursor c=adp.getCursor();
		// The cursor is placed on row i now, while onExport reads type, date and body later, when
		// the user confirms the dialog.
		c.moveToPosition(i);
		new ExportSMSDialog(getActivity(),"Save Message "+(i+1),"sms_message_"+(i+1)+"_"+name.replace(' ', '_')+".txt",new ExportSMSDialog.ExportListener() {
			
			public void onExport(String fname, String path) {
				try {
					// The file is created in the folder and under the name chosen in
					// ExportSMSDialog.
					BufferedOutputStream out=new BufferedOutputStream(new FileOutputStream(new File(path,fname)));
					StringBuilder sb = new StringBuilder();
					int type=c.getInt(c.getColumnIndex("type"));
					long date=c.getLong(c.getColumnIndex("date"));
					String body=c.getString(c.getColumnIndex("body"));
					// Type 1 counts as received and gets "From:", and every other type gets "To:",
					// followed by the date line and the body with no trailing newline.
					if(type==1){
						//from
						sb.append("From: "+name+"\n");
					}else {
						//to
						sb.append("To: "+name+"\n");
					}
					sb.append("Date: " + new Date(date).toLocaleString() + "\n");
					sb.append(body);
					// getBytes() encodes with the platform default charset.
					out.write(sb.toString().getBytes());
					out.flush();
					out.close();
					Toast.makeText(getActivity(), "Message Saved!", Toast.LENGTH_SHORT).show();
				}catch(Exception e){
					e.printStackTrace();
					new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage(e.getLocalizedMessage())
					.setPositiveButton(R.string.button_close, null).show();
				}
				
			}
		}).show();
		
	}

	@SuppressWarnings("deprecation")
	private void restore(int i) {
		// From API 19 only the default SMS app may write to the SMS provider, so the insert is
		// gated on that.
		if (Build.VERSION.SDK_INT >= 19) {
			String s = Telephony.Sms.getDefaultSmsPackage(getActivity());
			// A null default package counts as not being the default.
			if (s == null || (!s.equalsIgnoreCase(getActivity().getPackageName())))
				showNeedSetSMSDefault(i);
			else {
				final Cursor c=adp.getCursor();
				c.moveToPosition(i);
				// Each column is copied as a string from the backup row, and thread_id is not put
				// into the insert.
				ContentValues values = new ContentValues();
				values.put("address", c.getString(c.getColumnIndex("address")));
				values.put("person", c.getString(c.getColumnIndex("person")));
			values.put("date", c.getString(c.getColumnIndex("date")));
				values.put("protocol", c.getString(c.getColumnIndex("protocol")));
				values.put("read", c.getString(c.getColumnIndex("read")));
				values.put("status", c.getString(c.getColumnIndex("status")));
				values.put("type", c.getString(c.getColumnIndex("type")));
				values.put("subject", c.getString(c.getColumnIndex("subject")));
				values.put("body", c.getString(c.getColumnIndex("body")));
				values.put("seen", c.getString(c.getColumnIndex("seen")));
				values.put("locked", c.getString(c.getColumnIndex("locked")));
				getActivity().getContentResolver().insert(Uri.parse("content://sms"), values);
				Toast.makeText(getActivity(), "Message restored!", Toast.LENGTH_LONG).show();
			}
		}else {
			// Below API 19 the insert runs without any default-app check.
			final Cursor c=adp.getCursor();
			c.moveToPosition(i);
			ContentValues values = new ContentValues();
			values.put("address", c.getString(c.getColumnIndex("address")));
			values.put("person", c.getString(c.getColumnIndex("person")));
		values.put("date", c.getString(c.getColumnIndex("date")));
			values.put("protocol", c.getString(c.getColumnIndex("protocol")));
			values.put("read", c.getString(c.getColumnIndex("read")));
			values.put("status", c.getString(c.getColumnIndex("status")));
			values.put("type", c.getString(c.getColumnIndex("type")));
			values.put("subject", c.getString(c.getColumnIndex("subject")));
			values.put("body", c.getString(c.getColumnIndex("body")));
			values.put("seen", c.getString(c.getColumnIndex("seen")));
			values.put("locked", c.getString(c.getColumnIndex("locked")));
			getActivity().getContentResolver().insert(Uri.parse("content://sms"), values);
			Toast.makeText(getActivity(), "Message restored!", Toast.LENGTH_LONG).show();
		}
		
	}

	@SuppressWarnings("deprecation")
	public void showNeedSetSMSDefault(final int i) {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.alert).setMessage(R.string.msg_set_dft_sms_app)
				.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String s = Telephony.Sms.getDefaultSmsPackage(getActivity());
						Keys.getSharedPrefs(getActivity()).edit().putString("key_prev_sms_app", s).commit();
						Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
						intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
						startActivityForResult(intent, i);
					}
				}).setNegativeButton(R.string.button_close, null).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		@SuppressWarnings("deprecation")
		String s = Telephony.Sms.getDefaultSmsPackage(getActivity());
		if (s != null && s.equalsIgnoreCase(getActivity().getPackageName())) {
			((ExploreSMSActivity) getActivity()).initChangeSMS();
			restore(requestCode);
		}
	}

}
