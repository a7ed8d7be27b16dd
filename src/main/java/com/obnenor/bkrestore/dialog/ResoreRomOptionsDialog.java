/*
 * Dialog that picks a recovery type and writes a restore script for a nandroid backup. The type
 * starts from the stored preferences and can be overridden through changeRecovery. Confirming
 * first rejects a TWRP backup on CWM and a CWM backup on TWRP. It then builds either a TWRP
 * openrecoveryscript or a CWM extendedcommand from the three wipe checkboxes. writeFile puts the
 * script into /cache/recovery through a root shell and reboots into recovery.
 */
package com.obnenor.bkrestore.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.AppLogger;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ResoreRomOptionsDialog extends Dialog implements android.view.View.OnClickListener {
	private SharedPreferences	sp;
	private String				org_recovery_string;
	private String				org_recovery_type;
	private String				rec_type;
	private Backup				bk;



	public ResoreRomOptionsDialog(Context context, Backup _bk) {
		super(context,R.style.DialogDark);
		bk = _bk;
		setContentView(R.layout.dialog_restore_rom_options);

		findViewById(R.id.button1).setOnClickListener(this);
		findViewById(R.id.button2).setOnClickListener(this);
		findViewById(R.id.change_rc).setOnClickListener(this);



		sp = PreferenceManager.getDefaultSharedPreferences(context);
		org_recovery_string = sp.getString("KEY_INSTALLED_RECOVERY_STRING",null);
		rec_type  = sp.getString("KEY_INSTALLED_RECOVERY_TYPE",null);
		// The stored type is kept apart from rec_type so the change menu can offer it again.
		org_recovery_type = rec_type;
		// A missing or "unknown" type becomes "unknown", so onClick never calls equalsIgnoreCase
		// on null, and the label asks the user to choose.
		if(rec_type==null||rec_type.equalsIgnoreCase("unknown")){
			((TextView)findViewById(R.id.recovery)).setText("Please select your recovery!");
			((TextView)findViewById(R.id.recovery)).setTextColor(context.getResources().getColor(R.color.ics_red));
			rec_type = "unknown";
		}else{
			if(org_recovery_string!=null){
				((TextView)findViewById(R.id.recovery)).setText(org_recovery_string);
			}else{
				((TextView)findViewById(R.id.recovery)).setText(rec_type.toUpperCase());
			}
		}




	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button1:
				// These checks run before any script is written, so a mismatch leaves the device
				// untouched and the dialog open.
				if(rec_type.equalsIgnoreCase("cwm")&&bk.getBackupType().equalsIgnoreCase("twrp")){
					new InfoDialog(getContext(),"This nandroid backup was made with TWRP and cannot be restored CWM!").show();
					return;
				}else if(rec_type.equalsIgnoreCase("twrp")&&bk.getBackupType().equalsIgnoreCase("clockworkmod")){
					new InfoDialog(getContext(),"This nandroid backup was made with CWM and cannot be restored TWRP!").show();
					return;
				}



				if(rec_type.equalsIgnoreCase("cwm")){
					createCWMRestore();
				}else if(rec_type.equalsIgnoreCase("twrp")){
					createTWRPRestore();
				}else{
					Toast.makeText(getContext(),"You must select a recovery!",Toast.LENGTH_SHORT).show();
					break;
				}
				this.dismiss();
			break;
			case R.id.button2:
				this.dismiss();
			break;
			case R.id.change_rc:
				changeRecovery();
			break;

			default:
			break;
		}
	}

	private void changeRecovery() {
		final List<CharSequence> options = new ArrayList<CharSequence>();
		options.add("Clockworkmod (CWM) Type Recovery");
		options.add("TWRP Type Recovery");
		// The saved recovery string becomes a third option only when one is stored and the stored
		// type is not "unknown".
		if(rec_type!=null&&org_recovery_string!=null&&!org_recovery_type.equalsIgnoreCase("unknown")){
			options.add(org_recovery_string);
		}



		new AlertDialog.Builder(getContext())
		.setTitle("Select Recovery")
		.setItems(options.toArray(new CharSequence[options.size()]),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int which) {
				((TextView)findViewById(R.id.recovery)).setText(options.get(which));
				((TextView)findViewById(R.id.recovery)).setTextColor(getContext().getResources().getColor(R.color.white));
				switch (which) {
					case 0:
					rec_type = "cwm";
					break;
					case 1:
					rec_type = "twrp";
					break;
					case 2:
					// Option 2 exists only when the saved string was added, and it restores the
					// type read from preferences.
					rec_type = org_recovery_type;
					break;

					default:
					break;
				}
			}
		})
		.show();
	}

	/**
	 * The wipe commands come first, so they run before the restore line.
	 */
	private void createTWRPRestore() {
		List<String> cmds = new ArrayList<String>();
		String ops = " SDCR123BAEOM";
		if(((CheckBox)findViewById(R.id.checkBox1)).isChecked()){
			cmds.add("wipe data");
		}
		if(((CheckBox)findViewById(R.id.checkBox2)).isChecked()){
			cmds.add("wipe cache");
		}
		if(((CheckBox)findViewById(R.id.checkBox3)).isChecked()){
			cmds.add("wipe dalvik");
		}

		// For a backup folder named nandroid1 this adds "restore nandroid1 SDCR123BAEOM".
		cmds.add("restore "+bk.getRoot().getName()+ops);
		writeFile(cmds,"openrecoveryscript");
	}

	private void createCWMRestore() {
		List<String> cmds = new ArrayList<String>();
		cmds.add("ui_print(\"-------------------------------------\");");
		cmds.add("ui_print(\" Nandroid Manager \");");
		cmds.add("ui_print(\"-------------------------------------\");");
		if(((CheckBox)findViewById(R.id.checkBox1)).isChecked()){
			cmds.add("ui_print(\" Wiping data\");");
			cmds.add("format(\"/data\");");
		}
		if(((CheckBox)findViewById(R.id.checkBox2)).isChecked()){
			cmds.add("ui_print(\" Wiping cache\");");
			cmds.add("format(\"/cache\");");
		}
		if(((CheckBox)findViewById(R.id.checkBox3)).isChecked()){
			cmds.add("ui_print(\" Wiping dalvik cache\");");
			cmds.add("format(\"/data/dalvik-cache\");");
			cmds.add("format(\"/cache/dalvik-cache\");");
			cmds.add("format(\"/sd-ext/dalvik-cache\");");
		}
		cmds.add("ui_print(\" Restore ROM\");");
		// The backup is addressed by folder name under /sdcard/clockworkmod/backup, whatever its
		// actual location.
		cmds.add("restore_rom(\"/sdcard/clockworkmod/backup/"+bk.getRoot().getName()+"\", \"boot\", \"system\", \"data\", \"cache\", \"sd-ext\");");


		writeFile(cmds,"extendedcommand");
	}

	/**
	 * path is a file name inside /cache/recovery, not a full path. Any failure to start su or to
	 * write to it only shows a toast and logs the error.
	 */
	private void writeFile(List<String> cmds,String path) {
		try{
			Process p = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(p.getOutputStream());
			// All three command files are removed first, so only the new script remains and
			// appending does not add to an old one.
			os.writeBytes("rm -f /cache/recovery/command\n");
			os.writeBytes("rm -f /cache/recovery/extendedcommand\n");
			os.writeBytes("rm -f /cache/recovery/openrecoveryscript\n");
			// Each line is appended with >>, so the script keeps the order of cmds. For example, a
			// line it's is sent as echo 'it'\''s'.
			for(String s:cmds){
				// escape single quotes so the line stays inside the quoted echo argument
				os.writeBytes("echo '"+s.replace("'","'\\''")+"' >> /cache/recovery/"+path+"\n");
			}
			// Runs a reboot helper from the app's files directory; sync and exit are queued after
			// it in the same shell.
			os.writeBytes("/data/data/com.obnenor.bkrestore/files/reboot recovery\n");
			os.writeBytes("sync\n");
			os.writeBytes("exit\n");
			os.flush();
			// Blocks the calling thread, here the click handler, until the shell exits.
			p.waitFor();
		}catch(Exception e){
			Toast.makeText(getContext(),"An error occured while trying to write recovery file!",Toast.LENGTH_SHORT).show();
			AppLogger.log(getContext(),e);
			e.printStackTrace();
		}

	}

}
