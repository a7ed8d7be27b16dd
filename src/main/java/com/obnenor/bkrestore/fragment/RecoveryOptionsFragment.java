/*
 * Shows the recovery screen: a list of actions (reboot into recovery, flash a recovery image, open
 * the zip flasher) and a label that a background task fills with the detected recovery type. The
 * path list from the "data" argument, or a later one from updatePaths, feeds the Nandroid source
 * when flashing. Both flash sources end in showRecoveryInfoDialog, which reads the chosen image in
 * the background and then shows either its details or the error text. The found flag is written by
 * the detection callback and read by the label's click listener.
 */
package com.obnenor.bkrestore.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.obnenor.bkrestore.FlashZipsActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.adp.ListRecoveryFromNandroidAdapter;
import com.obnenor.bkrestore.adp.RecoveryOptionsAdapter;
import com.obnenor.bkrestore.async.ReadRecoverImageAsync;
import com.obnenor.bkrestore.async.RecoveryVersionAsync;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.dialog.ListOptionsDialog;
import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;
import com.obnenor.bkrestore.dialog.ReportRecoveryDetectionDialog;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.helper.RebootHelper;
import com.obnenor.bkrestore.recovery.RecoveryImage;
import com.obnenor.onnandbup.dirchooser.DirChooserDialog;
import com.obnenor.onnandbup.dirchooser.FileChooserDialog;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

import java.util.List;

public class RecoveryOptionsFragment extends SherlockFragment implements AdapterView.OnItemClickListener {
	/**
	 * Kept as a field so the detection callback can reach the type label after onCreateView has
	 * returned.
	 */
	private View root;
	private List<String> paths;
	/**
	 * False until detection reports. It picks between the missing-log notice and the report
	 * dialog.
	 */
	private boolean found;
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch(v.getId()) {
			case R.id.type:
				// Without a detected recovery, the user gets an explanation of the missing log
				// instead of the report dialog.
				if(!found)
				new AlertDialog.Builder(getActivity()).setMessage("It looks like the file last_log at /cache/recovery/last_log does not exist!" +
						" This file is required to detect installed recovery. To fix this problem please reboot into your recovery then reboot back" +
						" to system!").setPositiveButton(R.string.button_close, null).show();
				else
				new ReportRecoveryDetectionDialog(getActivity()).show();
				break;
			}
		}
	};

	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_recovery_ops, null);
		((ListView)root.findViewById(android.R.id.list)).setOnItemClickListener(this);
		((ListView)root.findViewById(android.R.id.list)).setScrollingCacheEnabled(false);
		((ListView)root.findViewById(android.R.id.list)).setAdapter(new RecoveryOptionsAdapter(getActivity()));
		// The "data" argument must hold a serializable List<String>. The cast is unchecked, so a
		// wrong type only fails when an element is used.
		paths = (List<String>)getArguments().getSerializable("data");
		// Detection restarts every time the view is created, so the label is refilled after each
		// view recreation.
		initRecoveryType();
		return root;
	};

	public void updatePaths(List<String> newPaths) {
		paths = newPaths;
	}

	private void initRecoveryType() {
		new RecoveryVersionAsync(getActivity(), new RecoveryVersionAsync.FinishListener() {

			@Override
			public void onFinish(String text, boolean found) {
				((TextView)root.findViewById(R.id.type)).setText(text);
				// The listener is attached only here, so the label is not clickable until
				// detection has set found.
				root.findViewById(R.id.type).setOnClickListener(click);
				RecoveryOptionsFragment.this.found = found;
			}
		}).execute();
	}

	private void reboot() {
		// The command is the reboot binary from RebootHelper followed by " recovery", queued on a
		// root shell (getShell(true)).
		CommandCapture cmd = new CommandCapture(0, RebootHelper.getReboot() + " recovery");
		try {
			RootTools.getShell(true).add(cmd);
		} catch (Exception e) {
			// A failure to get the shell or queue the command is only logged. The user sees no
			// message.
			AppLogger.log(e);
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Positions follow the RecoveryOptionsAdapter rows: 0 reboots after a confirmation, 1
		// opens the flash options and 2 opens the zip flasher. Any other position shows a "not yet
		// added" toast.
		switch(position) {
		case 0:
			new AlertDialog.Builder(getActivity()).setMessage("您确定要重启进入 recovery？").setNegativeButton(R.string.button_no, null).
			setPositiveButton("重启 Recovery", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					reboot();
				}
			}).show();
			break;
		case 1:
			showFlashRecoveryOps();
			break;
		case 2:
			startActivity(new Intent(getActivity(),FlashZipsActivity.class));
			break;
			default:
				Toast.makeText(getActivity(),"尚未添加！", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	private void showFlashRecoveryOps() {
		final CharSequence[] items={"从 SD 卡选择 Recovery","从 Nandroid 备份选择 Recovery"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle("刷入新的 Recovery 选项")
		.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					// The chooser lists only files ending in these two extensions. The picked path
					// goes straight to the image reader.
					String[] extensions = new String[] {".img",".blob"};
					new FileChooserDialog(getActivity(), extensions , "选择 recovery 映像。\n注意：必须为 .img 或 .blob 格式！",
							new DirChooserDialog.DirListener() {

								@Override
								public void onSelect(String path) {
									showRecoveryInfoDialog(path);
								}

							}).show();
					break;
				case 1:
					// Built from whatever paths holds at click time, so a list passed to
					// updatePaths beforehand is used. It is final so the callback can map index i
					// back to a file through getItemAt.
					final ListRecoveryFromNandroidAdapter adp = new ListRecoveryFromNandroidAdapter(paths);
					new ListOptionsDialog(getActivity(), "选择 Recovery 映像", adp, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int i) {
							showRecoveryInfoDialog(adp.getItemAt(i).getAbsolutePath());
						}
					}).show();
					break;
					default:
						Toast.makeText(getActivity(), "尚未添加！" , Toast.LENGTH_SHORT).show();
						break;
				}
			}
		});
		builder.show();			
	}

	private void showRecoveryInfoDialog(String path) {
		new ReadRecoverImageAsync(getActivity(), path, new ReadRecoverImageAsync.ReadRecoveryListener() {

			@Override
			public void onRead(boolean success, String eror, RecoveryImage img) {
				// On success the parsed image is shown. Otherwise the error string from the reader
				// is shown in a plain info dialog.
				if(success) {
					new RecoveryImageInfoDialog(getActivity(), img).show();
				} else {
					new InfoDialog(getActivity(), eror).show();
				}
			}
		}).execute();
	}
}
