/*
 * Lets the user make this app the default SMS app so that a backup's text or MMS data can be
 * restored, and starts that restore once the app holds the role. The backup and a mode come in the
 * launching intent. The button stores the current default package in shared preferences under
 * "key_prev_sms_app" and asks the system to switch. onActivityResult then checks the default
 * package again before offering either the SMS options list or an MMS confirm dialog, and the
 * restore task's listener finishes the activity when it completes. On API 19 and later, pressing
 * back while still the default SMS app opens a dialog pointing to settings instead of leaving.
 */
package com.obnenor.bkrestore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;

import com.obnenor.bkrestore.adp.RestoreSMSOptionsAdapter;
import com.obnenor.bkrestore.async.restore.RestoreMMSAsync;
import com.obnenor.bkrestore.async.restore.RestoreSMSAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.ListOptionsDialog;
import com.obnenor.bkrestore.ext.Keys;

public class SetAsDefaultSMSActivity extends Activity implements View.OnClickListener{
	private Backup backup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_as_default_sms);
		// The backup arrives as a Serializable extra under "bk" and is kept only so it can be
		// handed to whichever restore task runs later.
		backup=(Backup)getIntent().getSerializableExtra("bk");
		findViewById(R.id.button1).setOnClickListener(this);
		// A missing extra defaults to MODE_SMS (0). Any other value gets the MMS title here, but
		// onActivityResult reacts only to exactly 0 or 1.
		mode=getIntent().getIntExtra("mode", MODE_SMS);
		if(mode==MODE_SMS){
			getActionBar().setTitle(R.string.restore_txt_message);
		}else{
			getActionBar().setTitle(R.string.restore_mms_data);
		}
	}
	public static final int MODE_SMS=0;
	public static final int MODE_MMS=1;
	private int mode;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		  if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		      // Telephony.Sms.getDefaultSmsPackage exists from API 19, so on older devices the
		      // back key always falls through to the normal handling.
		      if (android.os.Build.VERSION.SDK_INT >= 19) {
		              String defaultApplication = Telephony.Sms.getDefaultSmsPackage(this);
		              if (defaultApplication != null && defaultApplication.equalsIgnoreCase(getPackageName())) {
		                  new AlertDialog.Builder(this)
		                  .setTitle(R.string.alert)
		                  .setMessage("This app is still your default SMS app! Please make sure you go into settings and change your default sms app.")
		                  .setPositiveButton("Take Me To Settings", new DialogInterface.OnClickListener() {
		                  	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								startActivity(intent);
							}
						})
		                  .show();
		                  // Returning true consumes the back key, so the activity stays open until
		                  // the dialog's button finishes it.
		                  return true;
		              }
		          }
		  }
		  return super.onKeyDown(keyCode, event);
		}
	@Override
	@SuppressLint("InlinedApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 super.onActivityResult(requestCode, resultCode, data);
		    // If this app is now the default SMS app, offer the restore.
		        String defaultApplication = Telephony.Sms.getDefaultSmsPackage(this);
	// requestCode and resultCode are not consulted; the outcome depends only on which package is
	// default now, so a declined change request shows no dialog at all.
	if (defaultApplication != null){
		            if (defaultApplication.equalsIgnoreCase(getPackageName()) && mode==MODE_SMS) {
		            	new ListOptionsDialog(this, getString(R.string.restore_txt_message), new RestoreSMSOptionsAdapter(0), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Picking row 1 of the options list sets the overwrite flag; row 0
								// or any other row restores without it.
								boolean over=which==1;
								new RestoreSMSAsync(backup, SetAsDefaultSMSActivity.this, over, new RestoreSMSAsync.RestoreListener() {
									
									@Override
									public void onFinish() {
										finish();
									}
								}).execute();
								
							}
						}).show();
		            }else if(defaultApplication.equalsIgnoreCase(getPackageName())&&mode==MODE_MMS){
		            	// The checkbox is final so that the Yes handler can read its state when
		            	// pressed; checked asks RestoreMMSAsync to include the extra media data.
		            	final CheckBox cb=new CheckBox(this);
		            	cb.setText("Restore extra data such as images, audio, and video. (This will increase the restore time greatly.)");
		            	new AlertDialog.Builder(this).setTitle(R.string.restore_mms_data).setView(cb).setMessage("Are you sure you want to restore MMS data?").setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								new RestoreMMSAsync(backup, SetAsDefaultSMSActivity.this, cb.isChecked(), new RestoreSMSAsync.RestoreListener() {
									
									@Override
									public void onFinish() {
										finish();
									}
								}).execute();
							}
						}).setNegativeButton(R.string.button_cancel, null).show();
		            	
		            }
	}
	}
	@SuppressLint("InlinedApi")
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.button1:
			String defaultApplication = Telephony.Sms.getDefaultSmsPackage(SetAsDefaultSMSActivity.this);
			if (defaultApplication != null && !defaultApplication.equalsIgnoreCase(getPackageName()))
			    Keys.getSharedPrefs(SetAsDefaultSMSActivity.this).edit().putString("key_prev_sms_app", defaultApplication).apply();
			 
			// The system shows its own confirmation for this request, and the answer comes back
			// through onActivityResult.
			Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
			intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
			startActivityForResult(intent, 0);
			break;
		}
	}
}
