/*
 * Dialog listing backed-up apps so the user can choose which to restore and how. Tapping a row
 * either clears its selection or asks for a restore type. The corner popup applies one type to
 * groups of apps, passing the negative codes -1, -2 and -3 to selectRestoreType. Confirming saves
 * the whole list under cache_name when one was given, then starts RestoreAppsActivity with only
 * the selected entries.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.RestoreAppsActivity;
import com.obnenor.bkrestore.adp.ChooseRestoreAppsAdapter;
import com.obnenor.bkrestore.data.BackupAppInfo;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.popup.SelectRestoreAppsPopup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseRestoreAppsDialog extends Dialog implements android.view.View.OnClickListener {
	private ChooseRestoreAppsAdapter	adp;
	private String						cache_name;

	public ChooseRestoreAppsDialog(Context context,String _c,List<BackupAppInfo> data) {
		super(context,R.style.DialogDark);
		setContentView(R.layout.dialog_choose_restore_apps);



		// Not cancelable, so only the two buttons close it.
		this.setCancelable(false);
		((ListView)findViewById(R.id.listView1)).setScrollingCacheEnabled(false);
		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.imageView1).setOnClickListener(this);
		cache_name = _c;
		// Only reports how many entries already arrive with restore set; the list is handed to the
		// adapter unchanged.
		count(data);
		adp = new ChooseRestoreAppsAdapter(data);
		((ListView)findViewById(R.id.listView1)).setAdapter(adp);



		((ListView)findViewById(R.id.listView1)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0,View arg1,int arg2,long arg3) {
				// A row that is already selected is cleared with type -1; an unselected row opens
				// the type chooser for its position.
				if(adp.getData().get(arg2).restore){
					adp.setChecked(arg2,-1);
				}else{
					selectRestoreType(arg2);
				}
			}
		});
	}



	private void count(List<BackupAppInfo> data) {
		int count =0;
		for(BackupAppInfo app:data){
			if(app.restore){
				count++;
			}
		}

		if(count>0){
			Toast.makeText(getContext(),count+" selected from previous restore.",Toast.LENGTH_SHORT).show();;
		}
	}

	private List<BackupAppInfo> getBackupEntries() {
		List<BackupAppInfo> backupe = new ArrayList<BackupAppInfo>();
		for(BackupAppInfo bk:adp.getData()){
			if(bk.restore)
				backupe.add(bk);
		}
		return backupe;
	}

	/**
	 * i is either a list position or a group code from the popup: -1 all, -2 non-system, -3 not
	 * installed. Group -3 and any app that is not installed get only the first two options.
	 * Everything else also gets "Restore just data", whose index is 2.
	 */
	private void selectRestoreType(final int i) {
		AlertDialog.Builder build = new AlertDialog.Builder(getContext());
		final CharSequence[] items;

		if(i==-3){
			items = new CharSequence[]{
					"Restore app+data",
					"Restore just app",
			};
		}else if(i>-1&&!adp.getData().get(i).isInstalled()){
			items = new CharSequence[]{
					"Restore app+data",
					"Restore just app",
			};
		}else{
			items = new CharSequence[]{
					"Restore app+data",
					"Restore just app",
					"Restore just data",
			};
		}

		if(i>=0)
			build.setTitle(adp.getData().get(i).name);
		else build.setTitle("Restore Type");
		build.setItems(items,new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) {
				int count=-1;
				// The index of the option the user picked (which) goes straight to the adapter as
				// the restore type.
				switch (i) {
					case -1:
					//Deal with select all
						count = adp.selectAll(which);
					break;
					case -2:
					//deal with non system data
						count = adp.selectNonSystemAll(which);
					break;
					case -3:
						count = adp.selectNotIntalled(which);
					//deal with not installed data
					break;

					default:

					BackupAppInfo info = adp.getData().get(i);
					//if app is not installed and tries to restore data
					if(!info.isInstalled()&&which!=0&&which!=1){
						Toast.makeText(getContext(),"App must be installed for you to restore data.",Toast.LENGTH_SHORT).show();
					}else{
						adp.setChecked(i,which);
					}
					break;
				}

				// Only the group cases set count, so choosing a type for one app shows no toast.
				if(count!=-1)
					Toast.makeText(getContext(),count+" selected",Toast.LENGTH_SHORT).show();
			}
		});

		build.show();
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button1:
				List<BackupAppInfo> backups = getBackupEntries();
				// With nothing selected the dialog stays open.
				if(backups.size()==0){
					Toast.makeText(getContext(),"You must select atlest one app to restore!",Toast.LENGTH_SHORT).show();
				}else{
					this.dismiss();
					// The full adapter list is saved, not just the selected entries, and only when
					// a cache name was passed in.
					if(cache_name!=null)
						ObjectFile.saveFile(getContext(),adp.getData(),cache_name);

					Intent i = new Intent(getContext(),RestoreAppsActivity.class);
					// The cast lets the list travel as an intent extra; BackupAppInfo implements
					// Serializable.
					i.putExtra("data",(Serializable)backups);
					getContext().startActivity(i);
				}
			break;
			case R.id.button2:
				this.dismiss();
			break;
			case R.id.imageView1:
				new SelectRestoreAppsPopup(getContext(),new SelectRestoreAppsPopup.ItemClickListener() {

					@Override
					public void onItemClick(int id) {
						// The popup positions 0 to 2 map to the group codes -1 to -3; position 3
						// clears every selection without asking.
						switch (id) {
							case 0:
								selectRestoreType(-1);
							break;
							case 1:
								selectRestoreType(-2);
							break;
							case 2:
								selectRestoreType(-3);
							break;
							case 3:
								adp.unselectAll();
							break;

							default:
							break;
						}
					}
				}).showAsDropDown(v);
			break;

			default:
			break;
		}
	}
}
