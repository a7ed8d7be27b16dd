/*
 * Collects the options for converting a backup: a target name, a destination directory chosen from
 * a spinner, and a delete checkbox, which the host reads through getPath, getName and getDelete.
 * The "type" argument (0 for TWRP to CWM, 1 for CWM to TWRP) sets the description text and decides
 * which saved recovery folders appear in the spinner. The spinner lists the matching folders
 * first, followed by the candidate paths from PathsDialog sorted case-insensitively. A selection
 * that cannot be read is rejected and the spinner reverts to the last accepted index.
 */
package com.obnenor.bkrestore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.dialog.PathsDialog;
import com.obnenor.bkrestore.ext.ObjectFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ConvertBackupOptionsFragment extends Fragment {

	private View v;
	/**
	 * Index of the last accepted spinner item; the spinner goes back to it when a chosen path
	 * cannot be read.
	 */
	private int previousPos;
	private int type;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_convert_backup_options, null);
		type = getArguments().getInt("type");
		String name = getArguments().getString("name");
		((EditText)v.findViewById(R.id.name)).setText(name);
		previousPos = 0;
		initSpinnner();
		initTypeText();
		return v;
	}
	private void initTypeText() {
		StringBuilder sb = new StringBuilder();
		switch(type) {
		case 0:
			sb.append("Backup will be converted from TWRP to CWM.");
			break;
		case 1:
			sb.append("Backup will be converted from CWM to TWRP.");
			break;
		}
		((TextView)v.findViewById(R.id.textView2)).setText(sb.toString());
	}
	/**
	 * Returns the index of the first path containing "/sdcard/", or 0 when there is none; for
	 * example, ["/a", "/mnt/sdcard/x"] gives 1.
	 */
	private int findSDCard(List<String> paths) {
		for(int i = 0; i < paths.size(); i++) {
			if(paths.get(i).contains("/sdcard/")) {
				return i;
			}
		}
		return 0;
	}
	/**
	 * Reads the views, so these getters need onCreateView to have run first.
	 */
	public String getPath(){
		return ((Spinner)v.findViewById(R.id.spinner1)).getSelectedItem().toString();
	}
	public String getName() {
		return ((EditText)v.findViewById(R.id.name)).getText().toString();
	}
	public boolean getDelete() {
		return ((CheckBox)v.findViewById(R.id.checkBox1)).isChecked();
	}
	private void initSpinnner() {
		@SuppressWarnings("unchecked")
		final List<String> bk_paths = (List<String>) ObjectFile.loadFile(getActivity(), ObjectFile.PATH_LIST_NAME);
		final Spinner spinner = ((Spinner)v.findViewById(R.id.spinner1));
		final List<String> list = new ArrayList<String>();
		for(String s : bk_paths) {
			switch(type) {
			// Type 0 keeps saved paths ending in "/clockworkmod" (case-sensitive). Type 1 matches
			// "/twrp" ignoring case and adds each entry of that folder's BACKUPS subfolder,
			// skipping the folder when listFiles returns null.
			case 0:
				if(s.endsWith("/clockworkmod")) {
					list.add(s);
				}
				break;
			case 1:
				if(s.toLowerCase().endsWith("/twrp")) {
					File[] fls = new File(s, "BACKUPS").listFiles();
					if(fls != null) {
						for(File f : fls) {
							list.add(f.getAbsolutePath());
						}
					}

				}
				break;
			}
		}
		List<String> s = PathsDialog.listPossible();
		Collections.sort(s, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.toLowerCase().compareTo(rhs.toLowerCase());
			}
		});
		// This applies only when no recovery folder matched; s is then appended to an empty list,
		// so the index found in s is also its index in list.
		if(list.size() == 0) {
			previousPos = findSDCard(s);
		}
		list.addAll(s);
		ArrayAdapter<String> adp = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, list);
		adp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adp);
		spinner.setSelection(previousPos);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// The index refers to the combined list, so both recovery folders and candidate
				// paths are checked with canRead.
				File f = new File(list.get(arg2));
				if(f.canRead()) {
					previousPos = arg2;
				}  else {
					Toast.makeText(getActivity(), "Unable to save to this directory!", Toast.LENGTH_SHORT).show();
					spinner.setSelection(previousPos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
}
