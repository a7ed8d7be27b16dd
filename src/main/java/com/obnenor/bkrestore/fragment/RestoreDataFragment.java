/*
 * Lists restore actions for one Backup taken from the "data" argument and sends each tapped row to
 * a confirmation dialog, an options list or another activity. Each of these ends in an async
 * restore task or an activity that receives the same backup. A boolean preference, read when the
 * adapter is built and again on every click, decides whether rows 3 to 7 open GoProActivity with
 * the row's label or run the restore. On API 19 and above, SMS and MMS restores go through
 * SetAsDefaultSMSActivity with a mode number instead of the in-fragment dialogs.
 */
package com.obnenor.bkrestore.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.obnenor.bkrestore.GoProActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.RestoreNandroidBackupActivity;
import com.obnenor.bkrestore.RestoreNandroidWiFiActivity;
import com.obnenor.bkrestore.SetAsDefaultSMSActivity;
import com.obnenor.bkrestore.adp.RestoreAppsOptionsAdapter;
import com.obnenor.bkrestore.adp.RestoreCallLogOptionsAdapter;
import com.obnenor.bkrestore.adp.RestoreDataOptionsAdapter;
import com.obnenor.bkrestore.adp.RestoreSMSOptionsAdapter;
import com.obnenor.bkrestore.adp.RestoreUserDictionaryOptionsAdapter;
import com.obnenor.bkrestore.async.read.ReadAppsFromNandroidAsync;
import com.obnenor.bkrestore.async.restore.ReadAndroidIdAsync;
import com.obnenor.bkrestore.async.restore.RestoreBluetoothAsync;
import com.obnenor.bkrestore.async.restore.RestoreBrowserDataAsync;
import com.obnenor.bkrestore.async.restore.RestoreCallLogAsync;
import com.obnenor.bkrestore.async.restore.RestoreMMSAsync;
import com.obnenor.bkrestore.async.restore.RestoreSMSAsync;
import com.obnenor.bkrestore.async.restore.RestoreUserDictionaryAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.ListOptionsDialog;

@SuppressLint("ValidFragment")
public class RestoreDataFragment extends ListFragment {
	/**
	 * Passed to every restore task and activity. It stays null until onActivityCreated runs, so no
	 * handler should fire before that.
	 */
	private Backup backup;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setScrollingCacheEnabled(false);
		// Gives the list a one-pixel opaque grey divider between rows.
		getListView().setDivider(new ColorDrawable(0xff606060));
		getListView().setDividerHeight(1);
		boolean hasPro = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ASDFMHASK", false);
		// The adapter gets the flag, so the rows are drawn according to the preference value at
		// creation time.
		setListAdapter(new RestoreDataOptionsAdapter(getActivity(), hasPro));
		// The "data" argument must hold a serialized Backup, or the cast fails here.
		backup = (Backup)getArguments().getSerializable("data");
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		// Read again on each click, so a changed preference gates rows correctly even if the
		// adapter was built with the old value.
		boolean hasPro = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ASDFMHASK", false);

		switch(position) {
		case 0:
			showRestoreAppsOptions();
			break;
		case 1:
			// On API 19 and above the restore is handed to SetAsDefaultSMSActivity with mode 0 for
			// SMS. The MMS row uses mode 1.
			if(android.os.Build.VERSION.SDK_INT>=19)
				showKitKatRestoreSMS(0);
			else
			showSMSRestoreAlert();
			break;
		case 2:
			showCallLogOpions();
			break;
		case 3:
			// Every gated row sends its own label string as "data" to GoProActivity, so that
			// activity can name the feature that was tapped.
			if(!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.restore_mms_data));
				getActivity().startActivity(in);
			} else {
				if(android.os.Build.VERSION.SDK_INT>=19)
					showKitKatRestoreSMS(1);
				else
				showMMSRestoreOptions();
			}
			break;
		case 4:
			if(!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.restore_wifi_access_points));
				getActivity().startActivity(in);
			} else {
				Intent in = new Intent(getActivity(),RestoreNandroidWiFiActivity.class);
				in.putExtra("data", backup);
				startActivity(in);
			}
			break;
		case 5:
			if(!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.restore_bluetooth_pari));
				getActivity().startActivity(in);
			} else
				showBluetoothAlert();
				break;
		case 6:
			if(!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.restore_urs_dic));
				getActivity().startActivity(in);
			} else {
				showDictionaryOptions();
			}
			break;
		case 7:
			if(!hasPro) {
				Intent in = new Intent(getActivity(),GoProActivity.class);
				in.putExtra("data", getString(R.string.restore_browser_data));
				getActivity().startActivity(in);
			} else {
				showBrowserOptions();
			}
			break;
		case 8:
			// Starts at once with no confirmation dialog, unlike most other rows.
			new ReadAndroidIdAsync(backup, getActivity()).execute();
			break;
		case 9:
			// Only shows a notice with a close button. No restore task is started from this row.
			new AlertDialog.Builder(getActivity()).setTitle(R.string.importatn)
			.setMessage("此功能还在测试！请阅读下方信息：\n\n" +
	"此新功能允许您恢复您的主屏幕数据，如壁纸、启动器、快捷方式和小插件！这是测试" +
	"版本，可能会有错误。点击继续表示您知道此功能可能无法完全正常工作！\n\n" +
	"功能提供给大家免费内测，将来会在专业版中公测。")
	.setNegativeButton(R.string.button_close, null).show();
			break;
		case 10:
			// The whole backup goes to RestoreNandroidBackupActivity, the same way the Wi-Fi row
			// does for RestoreNandroidWiFiActivity.
			Intent in = new Intent(getActivity(),RestoreNandroidBackupActivity.class);
			in.putExtra("data", backup);
			startActivity(in);
			break;
			default:
				Toast.makeText(getActivity(),"尚未添加", Toast.LENGTH_SHORT).show();
				break;
		}
	}

	private void showBrowserOptions() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.restore_browser_data).setMessage("这将为官方浏览器恢复浏览器历史记录和书签。" +
				"您确定要继续？\n\nAndroid 3.0 及以上版本中同步的书签将不会被恢复，因为它们通过您的 Google 帐户恢复。")
				.setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The task gets the backup, the activity and a fixed false for its third
						// argument.
						new RestoreBrowserDataAsync(backup, getActivity(),false).execute();
					}
				}).setNegativeButton(R.string.button_close, null).show();
	}

	private void showDictionaryOptions() {
		new ListOptionsDialog(getActivity(),getString(R.string.restore_urs_dic), new RestoreUserDictionaryOptionsAdapter(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int i) {
				// over is true only for the second row (i == 1). Row 0 or any other index passes
				// false.
				boolean over = false;
				if(i==1)
					over = true;
				new RestoreUserDictionaryAsync(backup, getActivity(), over).execute();
			}
		}).show();
	}

	private void showKitKatRestoreSMS(int mode) {
		// The backup goes under the "bk" extra here, not "data" as in the other intents. The
		// target activity must read it under that key.
		Intent intent = new Intent(getActivity(),SetAsDefaultSMSActivity.class);
		intent.putExtra("bk", backup);
		intent.putExtra("mode", mode);
		startActivity(intent);
	}

	private void showRestoreAppsOptions() {

		new ListOptionsDialog(getActivity(), getString(R.string.restore_app_nd_data), new RestoreAppsOptionsAdapter(backup, getActivity()), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog,int i) {
				// Row 0 restores user apps only, row 1 system apps only, and row 2 both. Any other
				// index leaves both false but still starts the read task.
				boolean user=false,system=false;
				if(i==0)
					user=true;
				else if(i==1)
					system=true;
				else if(i==2) {
					user=true;
					system=true;
				}
				new ReadAppsFromNandroidAsync(getActivity(), backup, user, system).execute();
			}
		}).show();
	}

	private void showCallLogOpions() {
		new ListOptionsDialog(getActivity(), getString(R.string.restore_call_logs), new RestoreCallLogOptionsAdapter(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int i) {
				// Same mapping as the dictionary options: i == 1 gives over = true, and every
				// other row passes false to RestoreCallLogAsync.
				boolean over = false;
				if(i==1)
					over=true;
				new RestoreCallLogAsync(backup, getActivity(), over).execute();
			}
		}).show();
	}

	private void showBluetoothAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.alert);
		builder.setMessage("这将使用备份中的数据覆盖当前蓝牙数据。您确定要继续？点击恢复继续。");		
		// The restore runs only from the positive button. Cancel dismisses with no action.
		builder.setPositiveButton("恢复", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				new RestoreBluetoothAsync(backup, getActivity()).execute();
			}
		});
		builder.setNegativeButton(R.string.button_cancel, null);
		builder.show();
	}

	private void showSMSRestoreAlert() {
		new ListOptionsDialog(getActivity(), getString(R.string.restore_txt_message), new RestoreSMSOptionsAdapter(0),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,int i) {
				// Same rule: only the second row (i == 1) sets over before RestoreSMSAsync starts.
				boolean over = false;
				if(i==1)
					over=true;
				new RestoreSMSAsync(backup, getActivity(), over).execute();
			}
		}).show();
	}

	private void showMMSRestoreOptions() {
		// A new checkbox is made for each dialog. It is final so the positive-button handler reads
		// its checked state at click time and passes it to RestoreMMSAsync as the third argument.
		final CheckBox cb = new CheckBox(getActivity());
		cb.setText("恢复额外的数据，例如图片、音频和视频。（这会大大延长恢复时间。）");

		new AlertDialog.Builder(getActivity()).setTitle(R.string.restore_mms_data).setMessage("您确定要恢复彩信数据？\n\n" +
				"请注意：此功能测试结束后将会专为专业版功能。")
				.setView(cb)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RestoreMMSAsync(backup, getActivity(), cb.isChecked()).execute();
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}
}
