/*
 * Lists the conversation threads of an SMS database file, newest first, and lets the user open,
 * export or restore each one. init opens the file read-only and queries threads of type 0. For
 * each row the adapter turns recipient_ids into a display name through canonical_addresses and the
 * device contacts. Tapping a row pushes SMSConversationFragment; the row's export and restore
 * buttons build a per-thread cursor on the sms table and give it to RestoreThreadAsync. That task
 * either writes a text file or inserts each message into the SMS provider in the background,
 * behind a progress dialog. Restore uses the same default-SMS-app check and request-code retry as
 * the conversation screen.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.FragmentTransaction;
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
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.Keys;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class SMSThreadsListFragment extends ListFragment {

	private ThreadAdapter adp;
	private SQLiteDatabase db;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getListView().setScrollingCacheEnabled(false);
		getListView().setDivider(new ColorDrawable(0xffffffff));
		getListView().setDividerHeight(1);
		String path = getArguments().getString("path");
		init(path);
	}

	@SuppressWarnings("deprecation")
	private void init(String path) {
		String select[] = { "date", "message_count", "recipient_ids", "snippet", "_id" };
		// Only threads whose type is 0 are listed, and "date DESC" puts the newest thread first.
		String where[] = { "0" };//where type=0
		// If opening or querying fails, an error dialog appears, adp and the list stay unset, and
		// the close button finishes the host activity.
		try {
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
			Cursor c = db.query("threads", select, "type=?", where, null, null, "date DESC");
			adp = new ThreadAdapter(c, db, getActivity());
			setListAdapter(adp);
		} catch (Exception e) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.error).setMessage("Unable to open SMS database due to the following error:\n\n" + e.getLocalizedMessage())
					.setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							getActivity().finish();
						}
					}).show();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adp != null)
			adp.onDestroy();
		// The list cursor is closed first, then the database.
		if (db != null && db.isOpen())
			db.close();
	}

	/**
	 * Wraps the threads cursor; getThreadId, getRecipents and getView each move that shared cursor
	 * to the position they need before reading it.
	 */
	private class ThreadAdapter extends BaseAdapter {
		private Cursor c;
		private SQLiteDatabase db;
		/**
		 * Resolver of the host activity, used only for the contacts lookup.
		 */
		private ContentResolver cr;

		public ThreadAdapter(Cursor c, SQLiteDatabase d, Context con) {
			this.c = c;
			db = d;
			cr = con.getContentResolver();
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

		/**
		 * Returns a new cursor on each call with no sort order, so export and restore follow the
		 * table's storage order. The caller owns it, and RestoreThreadAsync closes it in
		 * onPostExecute.
		 */
		public Cursor getThreadCursor(int pos) {
			String select[] = { "thread_id", "address", "person", "date", "protocol", "read", "status", "type", "subject", "body", "seen", "locked" };
			String where[] = { getThreadId(pos) };
			return db.query("sms", select, "thread_id=?", where, null, null, null);
		}

		public String getThreadId(int pos) {
			c.moveToPosition(pos);
			// The thread's _id string is what the sms table holds in its thread_id column.
			return c.getString(c.getColumnIndex("_id"));
		}

		public long getItemId(int position) {
			return 0;
		}

		/**
		 * recipient_ids holds space-separated ids from canonical_addresses. If there is any space
		 * (several recipients), the fixed text "Recpients" is returned without a lookup. A single
		 * id, for example "5", appends the address of every row with _id 5 and resolves that
		 * number to a contact name.
		 */
		private String getRecp(String ids) {
			String s="Recpients";
			if(!ids.contains(" ")){
				String select[] = { "_id", "address" };
				String where[] = { ids };
				StringBuilder sb = new StringBuilder();
				// This local c hides the adapter's field, so the lookup leaves the list cursor
				// where it was.
				Cursor c = db.query("canonical_addresses", select, "_id=?", where, null, null, null);
				if (c.moveToFirst()) {
					do {
						sb.append(c.getString(c.getColumnIndex("address")));
					} while (c.moveToNext());
				}
				c.close();
				s=getContactDisplayNameByNumber(sb.toString().trim());
			}
			return s;
		}

		private String getContactDisplayNameByNumber(String number) {
			if(number.equalsIgnoreCase("")||number==null)return "";
			String name = number;
			// The PhoneLookup filter URI matches the number against device contacts, and the first
			// match's display name wins. With no match or any exception, the number itself is
			// returned.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.trim()));
			Cursor contactLookup = null;
			try {
				contactLookup = cr.query(uri, new String[] { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);
				if (contactLookup != null && contactLookup.getCount() > 0) {
					contactLookup.moveToNext();
					name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			} catch (Exception e) {
			} finally {
				if (contactLookup != null) {
					contactLookup.close();
				}
			}
			return name;
		}
		
		/**
		 * The same name feeds the restore prompt, the export title and file name, and the title of
		 * the conversation screen.
		 */
		public String getRecipents(int position){
			c.moveToPosition(position);
			String recp = c.getString(c.getColumnIndex("recipient_ids"));
			String name=getRecp(recp);
			return name;
		}
		
		/**
		 * Asks for confirmation, then runs the fragment's restore, which may first divert through
		 * the default-SMS-app prompt.
		 */
		private void showRestoreThreadMessage(final int pos){
			new AlertDialog.Builder(getActivity()).setTitle(R.string.restore_thread).setMessage("Are you sure you want to restore the thread for the following recipient:\n\n"+getRecipents(pos)+"\n")
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							restore(pos);
						}
					}).setNegativeButton(R.string.button_no,null).show();
		}

		public View getView(final int position, View v, ViewGroup parent) {
			// Unlike the conversation list, this list uses one layout, so recycled views are safe
			// to reuse.
			if (v == null)
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_sms_thread, null);
			c.moveToPosition(position);

			long date = c.getLong(c.getColumnIndex("date"));
			String snippet = c.getString(c.getColumnIndex("snippet"));
			int msg_cnt = c.getInt(c.getColumnIndex("message_count"));
			String recp = c.getString(c.getColumnIndex("recipient_ids"));
			((TextView) v.findViewById(R.id.date)).setText(new Date(date).toLocaleString());
			if(snippet!=null)
				((TextView) v.findViewById(R.id.snippet)).setText(snippet.trim());
			else ((TextView) v.findViewById(R.id.snippet)).setText("(No Subject)");
			((TextView) v.findViewById(R.id.msg_count)).setText(msg_cnt + " Messages");
			((TextView) v.findViewById(R.id.recipent)).setText(getRecp(recp));

			// The listener is rebuilt on every bind so it captures this row's position. Without
			// that, a recycled view would act on the row it showed earlier.
			View.OnClickListener l = new View.OnClickListener() {

				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.rest:
						showRestoreThreadMessage(position);
						break;
					case R.id.export:
						String r= getRecipents(position);
						// Example: recipient "Work Phone" suggests
						// "conversation_with_Work_Phone.txt", since every single space becomes an
						// underscore.
						new ExportSMSDialog(getActivity(),getActivity().getString(R.string.export_thread)+" "+r,"conversation_with_"+r.replaceAll(" ", "_")+".txt",new ExportSMSDialog.ExportListener() {
							public void onExport(String name, String path) {
								new RestoreThreadAsync(getActivity(), getThreadCursor(position),name,path,getRecipents(position)).execute();
							}
						}).show();
						break;
					default:
						break;
					}

				}
			};
			v.findViewById(R.id.export).setOnClickListener(l);
			v.findViewById(R.id.rest).setOnClickListener(l);
			return v;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The conversation fragment replaces the content of R.id.froot and is added to the back
		// stack, so Back returns to this list.
		SMSConversationFragment f = new SMSConversationFragment();
		Bundle b = new Bundle();
		b.putString("path", db.getPath());
		b.putString("id", adp.getThreadId(position));
		b.putString("name", adp.getRecipents(position));
		f.setArguments(b);
		FragmentTransaction fm = getActivity().getSupportFragmentManager().beginTransaction();
		fm.replace(R.id.froot, f);
		fm.addToBackStack(null);
		fm.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_activity_explore_sms);
	}

	@SuppressWarnings("deprecation")
	private void restore(int i) {
		if (Build.VERSION.SDK_INT >= 19) {
			String s = Telephony.Sms.getDefaultSmsPackage(getActivity());
			if (s == null || (!s.equalsIgnoreCase(getActivity().getPackageName())))
				showNeedSetSMSDefault(i);
			else
				new RestoreThreadAsync(getActivity(), adp.getThreadCursor(i)).execute();
		} else
			new RestoreThreadAsync(getActivity(), adp.getThreadCursor(i)).execute();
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

	/**
	 * Mode 0 inserts the thread into the SMS provider and mode 1 writes it to a text file; the
	 * constructor used sets the mode. Progress arrives as string commands that onProgressUpdate
	 * applies on the UI thread.
	 */
	private class RestoreThreadAsync extends AsyncTask<Void, String, Void> {
		private Cursor cur;
		private Context c;
		private ContentResolver cr;
		private ReadAppsProgressDialog prj;
		private int total = 0;
		private int mode = 0;
		private String fname;
		private String path;
		private String recpient;
		private boolean failed = false;

		public RestoreThreadAsync(Context c, Cursor cur) {
			this.cur = cur;
			this.c = c;
			this.cr = c.getContentResolver();
			mode = 0;
		}

		/**
		 * The export constructor leaves cr unset, because export writes only to the file.
		 */
		public RestoreThreadAsync(Context c, Cursor cur, String name, String path, String recp) {
			mode = 1;
			this.cur = cur;
			this.c = c;
			this.path = path;
			fname = name;
			recpient=recp;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Any exception from dismissing is ignored, so the cursor is still closed and the
			// toast is still shown.
			try {
				prj.dismiss();
			} catch (Exception e) {
			}
			// This closes the cursor that getThreadCursor created for this task.
			cur.close();
			// The restore toast reports completion without checking the insert results.
			if (mode == 0)
				Toast.makeText(c, "Restore of thread complete!", Toast.LENGTH_LONG).show();
			else if (mode == 1) {
				if (failed)
					Toast.makeText(c, "Export of thread failed!", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(c, "Export of thread complete!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			prj = new ReadAppsProgressDialog(c);
			prj.setTitle(c.getString(R.string.restore_thread));
			prj.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// The first value is a keyword compared ignoring case; "set progress" and "update
			// progress" carry an integer string as the second value. Any other first value is
			// shown as status text, so a message equal to a keyword would be taken as a command.
			if (values[0].equalsIgnoreCase("show progress"))
				prj.showProgress();
			else if (values[0].equalsIgnoreCase("hide progress"))
				prj.hideProgress();
			else if (values[0].equalsIgnoreCase("set progress"))
				prj.setProgress(Integer.parseInt(values[1]));
			else if (values[0].equalsIgnoreCase("update progress"))
				prj.updateProgress(Integer.parseInt(values[1]));
			else
				prj.updateText(values[0]);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected Void doInBackground(Void... params) {
			if (mode == 0) {
				restore();
			} else if (mode == 1) {
				export();
			}
			return null;
		}

		private void export() {
			publishProgress("Exporting thread...");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			File f = new File(path, fname);
			try {
				BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(f));
				publishProgress("show progress");
				// The maximum is the message count, and each update sends the index before that
				// row is written, so a thread of 3 messages reports 0, 1, 2.
				publishProgress("set progress", cur.getCount() + "");
				int i = 0;
				// The file starts with "Total Messages: N" and a blank line.
				out.write(("Total Messages: " + cur.getCount() + "\n\n").getBytes());
				// A new cursor starts before its first row, so moveToNext visits each message
				// once.
				while (cur.moveToNext()) {
					StringBuilder sb = new StringBuilder();
					publishProgress("update progress", i + "");
					int type=cur.getInt(cur.getColumnIndex("type"));
					long date=cur.getLong(cur.getColumnIndex("date"));
					String body=cur.getString(cur.getColumnIndex("body"));
					// Type 1 lines get the recipient name and type 2 lines get "Me", for example
					// "[date] Me: hello"; any other type gets only the body.
					if(type==1){
						//recieved
						sb.append("["+new Date(date).toLocaleString()+"] "+recpient+": ");
					}else if(type==2){
						//sent
						sb.append("["+new Date(date).toLocaleString()+"] Me: ");
					}
					// A null body throws here, and the catch marks the export as failed, leaving a
					// partly written file.
					sb.append(body.trim()+"\n");
					out.write(sb.toString().getBytes());
					i++;
				}
				out.flush();
				out.close();
			} catch (Exception e) {
				// onPostExecute reads this flag to choose between the failure and success toasts.
				failed = true;
				e.printStackTrace();
			}
		}

		private void restore() {
			publishProgress("show progress");
			publishProgress("Restoring thread...");
			publishProgress("set progress", cur.getCount() + "");
			int i = 0;
			total = cur.getCount();
			while (cur.moveToNext()) {
				publishProgress("update progress", i + "");
				ContentValues values = new ContentValues();
				values.put("address", cur.getString(cur.getColumnIndex("address")));
				values.put("person", cur.getString(cur.getColumnIndex("person")));
			values.put("date", cur.getString(cur.getColumnIndex("date")));
				values.put("protocol", cur.getString(cur.getColumnIndex("protocol")));
				values.put("read", cur.getString(cur.getColumnIndex("read")));
				values.put("status", cur.getString(cur.getColumnIndex("status")));
				values.put("type", cur.getString(cur.getColumnIndex("type")));
				values.put("subject", cur.getString(cur.getColumnIndex("subject")));
				values.put("body", cur.getString(cur.getColumnIndex("body")));
				values.put("seen", cur.getString(cur.getColumnIndex("seen")));
				values.put("locked", cur.getString(cur.getColumnIndex("locked")));
				cr.insert(Uri.parse("content://sms"), values);
				i++;
			}
			publishProgress("hide progress");
			publishProgress("Finishing restore...");
			cr.delete(Uri.parse("content://sms/conversations/-1"), null, null);
			
		}
	}
}
