/*
 * Edits a saved list of backup folder paths, loaded from and saved to a file through ObjectFile. A
 * path can be typed or picked with a directory chooser and is then checked for a known backup
 * subfolder. Paths can also be found by a background search and ticked in a multi-choice dialog,
 * and a tap on a row offers to remove it. hasChanges records edits, so back asks whether to save:
 * yes sets RESULT_OK and no sets RESULT_CANCELED.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.FindAllPathsAsync;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupPathsActivity extends SherlockActivity implements
		View.OnClickListener {

	/**
	 * Backing list of the adapter. It is edited in place and followed by notifyDataSetChanged.
	 */
	private List<String> data;

	private ArrayAdapter<String> adp;

	/**
	 * Set to true after any add or remove. While it is false, back leaves without a prompt and
	 * sets no result.
	 */
	private boolean hasChanges;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_backup_paths);
		
		hasChanges = false;
		// A missing file gives null, which becomes an empty list.
		data = (List<String>) ObjectFile.loadFile(this, ObjectFile.PATH_LIST_NAME);
		
		if(data == null) {
			data = new ArrayList<String>();
		}
		
		adp = new ArrayAdapter<String> (this, android.R.layout.simple_list_item_1, data);
		
		((ListView) findViewById(R.id.listView1)).setAdapter(adp);
		((ListView) findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
		((ListView) findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// Copied to a final so the confirm callback can remove the row by index.
				final int loc = position;
				
				AlertDialog.Builder b = new AlertDialog.Builder(BackupPathsActivity.this);
				b.setTitle(R.string.button_remove);
				b.setMessage(R.string.msg_rm_path);
				b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						data.remove(loc);
						adp.notifyDataSetChanged();
						hasChanges = true;
					}
				});
				b.setNegativeButton(R.string.button_no, null);
				b.show();
			}
		});
		
		(findViewById(R.id.button1)).setOnClickListener(this);
		(findViewById(R.id.button2)).setOnClickListener(this);
		(findViewById(R.id.button3)).setOnClickListener(this);
		(findViewById(R.id.button4)).setOnClickListener(this);
		
		(findViewById(R.id.add_new_path)).setVisibility(View.GONE);
		
	}
	
	private void saveChanges() {
		ObjectFile.saveFile(this, data, ObjectFile.PATH_LIST_NAME);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With no changes, back is handled normally.
		if(keyCode == KeyEvent.KEYCODE_BACK && hasChanges) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.save_changes)
			.setMessage(R.string.msg_save_chages)
			.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					saveChanges();
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			})
			.show();
			// consume the key so the activity stays open until the user answers
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Accepts the folder if it has a BACKUPS, backup or custom_backup subfolder, checked in that
	 * order. It returns the input unchanged, or null when none exists. Example: "/sdcard/x"
	 * containing "backup" returns "/sdcard/x".
	 */
	private String getValidPath(String s) {
		
		File f = new File(s, "BACKUPS");
		
		if(!f.exists()) {
			f = new File(s, "backup");
			
			if(!f.exists()) {
				f = new File(s, "custom_backup");
				
				if(!f.exists()) {
					return null;
				}
			}
		} 
		return s;
		
		
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button3:
			(findViewById(R.id.add_new_path)).setVisibility(View.GONE);
			(findViewById(R.id.lv1)).setVisibility(View.VISIBLE);
			String s = getValidPath (((EditText) findViewById(R.id.editText1)).getText().toString());
			if(s == null) {
				Toast.makeText(this, R.string.msg_mst_sl_twrp_cw_fld, Toast.LENGTH_LONG).show();
			} else {
				// No duplicate check is made, so the same path added twice shows twice.
				data.add(s);
				adp.notifyDataSetChanged();
				hasChanges = true;
			}
			break;
		case R.id.button2:
			// The chooser only fills the text field. Nothing is added until button3 is pressed.
			new DirChooserDialog(this, null, new DirChooserDialog.DirListener() {
				
				@Override
				public void onSelect(String s) {
					((EditText) findViewById(R.id.editText1)).setText(s);
				}
			}).show();
			break;
		case R.id.button1:
			(findViewById(R.id.lv1)).setVisibility(View.GONE);
			(findViewById(R.id.add_new_path)).setVisibility(View.VISIBLE);
			break;
		case R.id.button4:
			// Holds the ticked paths for this one search. Unticking removes the first equal
			// string.
			final List<String> tmp = new ArrayList<String>();
			new FindAllPathsAsync(this, new FindAllPathsAsync.PathFindListener() {

				@Override
				public void onFind(final List<String> paths) {
					new AlertDialog.Builder(BackupPathsActivity.this)
					.setMultiChoiceItems(paths.toArray(new String[paths.size()]), null, new DialogInterface.OnMultiChoiceClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which,
								boolean isChecked) {
							if(isChecked) {
								tmp.add(paths.get(which));
							} else {
								tmp.remove(paths.get(which));
							}
						}
					})
					.setPositiveButton(R.string.button_add, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Every ticked path is appended, including paths already in the list.
							for(String s: tmp) {
								data.add(s);
							}
							adp.notifyDataSetChanged();
							hasChanges = true;
						}
					})
					.setNegativeButton(R.string.button_cancel, null)
					.show();
				}
			}).execute();
		}
		
	}
}
