/*
 * Shows the details of one backup (date, size, location, format and title) and offers rename,
 * delete, compress, decompress and MD5 actions on it. onCreateView wires the action icons to
 * onClick, derives the preference key for the compressed state, and calls init, which fills the
 * text views and hides the optional rows. onClick opens a dialog for each action. A successful
 * rename or MD5 regeneration reports the backup's root path through the RenameListener so the host
 * can refresh. The tips overlay appears once, from either onAttach or setUserVisibleHint, guarded
 * by a shared preference flag that is written false on first use.
 */
package com.obnenor.bkrestore.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.DecomopressBackupActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.async.RegenerateMD5HashAsync;
import com.obnenor.bkrestore.async.VerifyMD5Async;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.dialog.CompressBackupDialog;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

public class BackupInfoFragment extends Fragment implements View.OnClickListener{

	private View root;
	private Backup bk;
	/**
	 * Preference flag that reads true by default, meaning the tips overlay has not been shown yet;
	 * both tip paths set it to false.
	 */
	public static final String KEY_SHOW_TIPS = "key_show_tips_nand_info_5";
	/**
	 * Preference key that stores whether this backup is compressed; it is set in onCreateView
	 * before init reads it.
	 */
	private String compressed_name;
	/**
	 * Copied from the preference in init; false when the key was never written.
	 */
	boolean isCompressed;
	/**
	 * Called with the backup's root path after a successful rename or MD5 regeneration.
	 */
	private RenameListener listener;

	public interface RenameListener {
		void onRename(String path);
	}

	/**
	 * Keeps the backup and the listener in fields; every dialog handler below acts on this backup.
	 */
	public BackupInfoFragment(Backup bk, RenameListener listener) {
		super();
		this.bk = bk;
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.activity_backup_info, null);
		((SherlockFragmentActivity) getActivity()).getSupportActionBar().setTitle(bk.getTitle());
		root.findViewById(R.id.rename_ico).setOnClickListener(this);
		root.findViewById(R.id.md5_ico).setOnClickListener(this);
		root.findViewById(R.id.ico_delete).setOnClickListener(this);
		root.findViewById(R.id.compress_ico).setOnClickListener(this);
		root.findViewById(R.id.compressed_list_itm_nfo).setOnClickListener(this);
		// The key is the MD5 of a fixed prefix plus the raw date and the raw total size, so it
		// changes if either of those changes, and the backup then reads as not compressed.
		compressed_name = MD5.generateMD5("compressed_bk5" + bk.getDateRaw()+ bk.totalSizeRaw());
		// Must run after compressed_name is set, because init looks up the compressed flag by that
		// key.
		init();
		return root;
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		boolean show = sp.getBoolean(KEY_SHOW_TIPS, true);
		if(show) {
			// The popup is posted 750 ms later on this thread's Handler, but the flag is committed
			// false right away, before the popup is actually shown.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					new TipsOverlayPopup(getActivity(), R.layout.overlay_tips_nandroid_info).show();
				}
			}, 750);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean(KEY_SHOW_TIPS, false);
			ed.commit();
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// This can be called while the fragment is not attached, when getActivity() is null; in
		// that case nothing happens and onAttach shows the tip instead.
		if(isVisibleToUser && getActivity() != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			boolean show = sp.getBoolean(KEY_SHOW_TIPS, true);
			if(show) {
				new TipsOverlayPopup(getActivity(), R.layout.overlay_tips_nandroid_info).show();
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean(KEY_SHOW_TIPS, false);
				ed.commit();
			}
		}
	}
	/**
	 * Also runs again after a successful rename, so every text view is refreshed from the backup.
	 */
	private void init() {
		// Becomes true if either the compressed row or the split CWM row stays visible; when
		// neither does, textView2 and View08 are hidden as well.
		boolean hasExtraAtt = false;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		((TextView)root.findViewById(R.id.date)).setText(bk.getDate());
		((TextView)root.findViewById(R.id.size)).setText(bk.totalSize());
		((TextView)root.findViewById(R.id.location)).setText(bk.getRoot().getAbsolutePath());
		((TextView)root.findViewById(R.id.format)).setText(bk.getBackupType());
		((TextView)root.findViewById(R.id.nfo_name)).setText(bk.getTitle());
		isCompressed = sp.getBoolean(compressed_name, false);
		if(!isCompressed) {
			root.findViewById(R.id.compressed_list_itm_nfo).setVisibility(View.GONE);
		} else {
			hasExtraAtt = true;
		}
		if(!bk.isCWMSplitBackup()) {
			root.findViewById(R.id.split_cwm_list_itm_nfo).setVisibility(View.GONE);
		} else {
			hasExtraAtt = true;
		}
		if(!hasExtraAtt) {
			root.findViewById(R.id.textView2).setVisibility(View.GONE);
			root.findViewById(R.id.View08).setVisibility(View.GONE);
		}
	}
	/**
	 * Item index 0 starts MD5 verification and index 1 asks for confirmation before regenerating
	 * the hashes.
	 */
	private void showMD5Options() {
		CharSequence[] ch = new CharSequence[] { getActivity().getString(R.string.verify_md5), getActivity().getString(R.string.generate_md5)};
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle("MD5 选项").setItems(ch, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					new VerifyMD5Async(bk, getActivity()).execute();
					break;
				case 1:
					new AlertDialog.Builder(getActivity())
					.setTitle(R.string.alert)
					.setMessage(
							"这将删除此备份的当前 MD5 值并重新生成它们！按确定继续。")
					.setPositiveButton(R.string.button_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// After regeneration finishes, the root path goes to onRename,
									// the same callback a rename uses, so the host reloads the
									// backup.
									new RegenerateMD5HashAsync(
											getActivity(), bk, new RegenerateMD5HashAsync.RegenerateMD5Listener() {

												@Override
												public void onFinish() {
													listener.onRename(bk.getRoot().getAbsolutePath());
												}})
											.execute();
								}
							}).setNegativeButton(R.string.button_cancel, null).show();
					break;

				default:
					Toast.makeText(getActivity(), "尚未添加！", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		b.show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.md5_ico:
			showMD5Options();
			break;
		case R.id.rename_ico:
			showRename();
			break;
		case R.id.ico_delete:
			showDelete();
			break;
		case R.id.compress_ico:
			new CompressBackupDialog(getActivity(), bk).show();
			break;
		case R.id.convert_ico:
			Toast.makeText(getActivity(), "即将推出！", Toast.LENGTH_SHORT).show();
			break;
		case R.id.compressed_list_itm_nfo:
			// On confirmation, DecomopressBackupActivity starts with the root path as the "path"
			// extra, and the current activity finishes.
			new AlertDialog.Builder(getActivity()).setMessage("您想要解压缩此备份？")
			.setPositiveButton(R.string.decompress,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent i = new Intent(getActivity(), DecomopressBackupActivity.class);
							i.putExtra("path", bk.getRoot().getAbsolutePath());
							startActivity(i);
							getActivity().finish();
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
			break;
		}
	}
	private void showDelete() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		b.setTitle(R.string.button_delete);
		b.setMessage(R.string.msg_are_you_sure_delete);
		b.setNegativeButton(R.string.button_no, null);
		b.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The cache is cleared while the backup still exists; then the files are deleted
				// and the host activity closes.
				bk.clearCache(getActivity());
				bk.delete();
				getActivity().finish();
			}
		});
		b.show();
	}
	private void showRename() {
		AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		final EditText txt = new EditText(getActivity());
		txt.setText(bk.getTitle());
		b.setTitle(R.string.rename);
		b.setView(txt);
		b.setNegativeButton(R.string.button_close, null);
		b.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Checks run in order: an empty name, then a space in a Clockworkmod backup name
				// (type matched ignoring case), then the rename itself.
				if(txt.getText().length() == 0) {
					Toast.makeText(getActivity(), R.string.msg_not_empty, Toast.LENGTH_LONG).show();
				} else if (txt.getText().toString().contains(" ") && bk.getBackupType().equalsIgnoreCase("Clockworkmod")) {
					Toast.makeText(getActivity(), R.string.str_warn_no_spaces_in_name, Toast.LENGTH_LONG).show();
				} else if(bk.rename(txt.getText().toString())) {
					((SherlockFragmentActivity)getActivity()).getSupportActionBar().setTitle(bk.getTitle());
					init();
					listener.onRename(bk.getRoot().getAbsolutePath());
				} else {
					Toast.makeText(getActivity(), R.string.msg_cannot_rename, Toast.LENGTH_LONG).show();
				}
			}
		});
		b.show();
	}

}
