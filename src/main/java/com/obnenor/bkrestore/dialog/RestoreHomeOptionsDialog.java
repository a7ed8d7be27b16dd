/*
 * Offers restore options for a home-screen backup: a launcher picker filled from the
 * AppWidgetInfo, three wallpaper radio buttons, and a recovery-type picker seeded from saved
 * preferences. The wallpaper controls are enabled from the WallpaperInfo flags. The view button
 * finds the wallpaper among the backup items, extracts it to the cache directory as img.png with
 * the extractor for its archive format, and opens it in an image viewer. The restore button only
 * checks that a launcher was picked before closing.
 */
package com.obnenor.bkrestore.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.data.AppWidgetInfo;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.obnenor.bkrestore.xml.WallpaperInfoXMLReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreHomeOptionsDialog extends Dialog implements View.OnClickListener
{
	private AppWidgetInfo nfo;
	private List<BackupItem> itms;
	private WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo;
	/**
	 * Recovery name saved in preferences; when present it becomes a third choice in the recovery
	 * spinner.
	 */
	private String org_recovery_string;
	/**
	 * Currently chosen recovery type, updated by the recovery spinner.
	 */
	private String rec_type;
	/**
	 * Type read at construction, restored when the spinner's third entry is chosen.
	 */
	private String org_recovery_type;

	public RestoreHomeOptionsDialog(Context context, AppWidgetInfo nfo, List<BackupItem> items,
			WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo)
	{
		super(context, R.style.DialogDark);
		this.nfo = nfo;
		this.itms = items;
		this.wallpaperInfo = wallpaperInfo;
		
		setContentView(R.layout.dialog_resore_home_options);
		initSpinner();

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.button3).setOnClickListener(this);
		findViewById(R.id.radio0).setOnClickListener(this);
		findViewById(R.id.radio1).setOnClickListener(this);
		findViewById(R.id.radioButton1).setOnClickListener(this);
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		org_recovery_string = p.getString("KEY_INSTALLED_RECOVERY_STRING", null);
		rec_type = p.getString("KEY_INSTALLED_RECOVERY_TYPE", null);
		
		// A missing or "unknown" stored type falls back to "cwm".
		if(rec_type == null || rec_type.equalsIgnoreCase("unknown"))
			rec_type = "cwm";
		
		org_recovery_type = rec_type;
		
		// With no wallpaper info both wallpaper radio buttons are disabled; otherwise each follows
		// its flag, and the view button is disabled when there is no static wallpaper.
		if(wallpaperInfo != null)
		{
			if(!wallpaperInfo.hasWallpaper)
				findViewById(R.id.button3).setEnabled(false);
			
			findViewById(R.id.radio1).setEnabled(wallpaperInfo.hasWallpaper);
			findViewById(R.id.radioButton1).setEnabled(wallpaperInfo.hasLiveWallpaper);
		}
		else
		{
			findViewById(R.id.radio1).setEnabled(false);
			findViewById(R.id.radioButton1).setEnabled(false);
		}
		
		initRecSpinner();
	}

	private void initRecSpinner()
	{
		List<String> l = new ArrayList<String>();
		l.add("ClockworkMod 类型");
		l.add("TWRP 类型");

		// The saved name is added at position 2 and preselected, so the detected recovery stays
		// chosen unless the user changes it.
		if(org_recovery_string != null)
			l.add(org_recovery_string);

		Spinner spinner = (Spinner) findViewById(R.id.spinner2);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, l);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);

		if(org_recovery_string != null)
			spinner.setSelection(2);

		spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id)
			{
				// Positions 0 and 1 map to fixed types; position 2 exists only when a saved name
				// was added, and it restores the type read at construction.
				switch(pos)
				{
					case 0:
						rec_type = "cwm";
						break;

					case 1:
						rec_type = "trwp";
						break;

					case 2:
						rec_type = org_recovery_type;
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView)
			{
			}
		});
	}

	private void initSpinner()
	{
		List<String> s = new ArrayList<String>();
		// Position 0 is a prompt, so launcher n in getLaunchers() sits at position n+1 and
		// position 0 means none chosen.
		s.add("选择启动器来恢复");
		for(AppWidgetInfo.Launcher l : nfo.getLaunchers())
		{
			// Concatenating "" turns a null name into the text "null" rather than a null entry.
			s.add(l.name + "");
		}

		Spinner spinner = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, s);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(spinnerArrayAdapter);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// The three wallpaper buttons are cleared by hand so only the clicked one stays
			// checked.
			case R.id.radioButton1:
				((RadioButton) findViewById(R.id.radio1)).setChecked(false);
				((RadioButton) findViewById(R.id.radio0)).setChecked(false);
				break;

			case R.id.radio0:
				((RadioButton) findViewById(R.id.radio1)).setChecked(false);
				((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
				break;

			case R.id.radio1:
				((RadioButton) findViewById(R.id.radio0)).setChecked(false);
				((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
				break;

			case R.id.button1:
				//restore
				int pos = ((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition();
				boolean isWall = ((RadioButton) findViewById(R.id.radio1)).isChecked();
				if(isWall);

				// Position 0 is the prompt entry, so the user is told to pick a launcher and the
				// dialog stays open.
				if(pos == 0)
					Toast.makeText(getContext(), "您必须选择一个启动器来恢复！", Toast.LENGTH_SHORT).show();
				else
					dismiss();

				break;

			case R.id.button2:
				dismiss();
				break;

			case R.id.button3:
				//view wallpaper
				BackupItem wallpaper = null;
				// Takes the first item named "wallpaper" in any case whose path lies under
				// com.android.settings/files or system/users; other items with that name are
				// skipped.
				for(BackupItem b : itms)
				{
					if(b.getName().equalsIgnoreCase("wallpaper"))
					{
						if(b.path.contains("com.android.settings/files") || b.path.contains("system/users"))
						{
							wallpaper = b;
							break;
						}
					}
				}

				if(wallpaper != null)
				{
					// Shown before extraction starts and dismissed by the listener on either
					// finish or error.
					final ProgressDialog progress = new ProgressDialog(getContext());
					progress.setMessage(this.getContext().getText(R.string.msg_extracting_plz_wate));
					progress.show();
					ExtractListener l = new ExtractListener() {

						@Override
						public void onExtractFinish(String path)
						{
							Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							File file = new File(path);
							intent.setDataAndType(Uri.fromFile(file), "image/*");
							getContext().startActivity(intent);
							progress.dismiss();
						}

						@Override
						public void onError(String string)
						{
							progress.dismiss();
						}
					};

					// The extractor follows the lower-cased parent archive name. ".img" goes to
					// the YAFFS extractor. The listed tar and .win names, or anything isTar
					// recognises, go to the tar extractor. ".dup" goes to the dup extractor, which
					// reads the item's realPath instead of the archive path.
					String pth = wallpaper.parent_file_path.toLowerCase();
					if(pth.endsWith(".img"))
					{
						ExtractFileYaffsAsync async = new ExtractFileYaffsAsync(Main.cache_dir, wallpaper.parent_file_path, wallpaper.archivePath,
								"img.png", l);
						async.execute();
					}
					else if(pth.endsWith(".tar") || pth.endsWith(".ext4.win") || pth.endsWith("ext3.win") || pth.endsWith("ext2.win")
							|| pth.endsWith("yaffs2.win") || pth.endsWith("tar.a")
							|| ListDirectoriesTarAsync.isTar(wallpaper.parent_file_path))
					{
						ExtractFileTarAsync async = new ExtractFileTarAsync(Main.cache_dir, wallpaper.parent_file_path, wallpaper.archivePath,
								"img.png", true, l);
						async.execute();
					}
					else if(pth.endsWith(".dup"))
					{
						ExtractFileDupAsync async = new ExtractFileDupAsync(wallpaper.realPath, Main.cache_dir, "img.png", l);
						async.execute();
					}
				}

				break;
		}
	}
}
