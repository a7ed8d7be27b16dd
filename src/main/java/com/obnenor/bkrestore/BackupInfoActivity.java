/*
 * Opens a backup and shows it in a tabbed ViewPager. The backup comes either as a serialized
 * Backup in the "data" extra or is built from a directory path in "NANDROID_PATH". Before the
 * pager is built, a first-run step installs tools. A per-backup check may then find that the
 * backup is compressed, and the user can switch to a decompression screen or continue. The chosen
 * start page is passed from onCreate through init and showNeedDecompress to initPager. Menu items
 * show page-specific tips, send a bug report with user text, or clear the cached data for this
 * backup.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.obnenor.bkrestore.adp.BackupInfoAdapter;
import com.obnenor.bkrestore.async.CheckCompressedBackupAsync;
import com.obnenor.bkrestore.async.InstallToolsAsync;
import com.obnenor.bkrestore.async.ReportNandroidBugAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import java.io.File;

public class BackupInfoActivity extends SherlockFragmentActivity {

	/**
	 * Set in onCreate. The adapter, the back handling, bug reports and cache clearing all read it
	 * afterwards.
	 */
	private Backup bk;

	private BackupInfoAdapter adp;

	/**
	 * Preference key for this backup's compressed flag. It is kept as a field so the async
	 * callbacks can write to it.
	 */
	private String compressed_name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_page_layout);
		bk = (Backup) getIntent().getSerializableExtra("data");
		
		if(bk == null) {
			String s = getIntent().getStringExtra("NANDROID_PATH");
			boolean fromDecomp = getIntent().getBooleanExtra("decomp", false);
			// Start page rules: 1 when opened by path, 2 when opened by path from decompression
			// ("decomp"), and 2 when a Backup object is passed. The first run ignores these and
			// opens page 0.
			int page = 1;
			if(fromDecomp) {
				page = 2;
			}
			if(s == null) {
				Toast.makeText(this, R.string.path_not_provided, Toast.LENGTH_SHORT).show();
				// finish() does not end onCreate, but the else branch is skipped, so nothing else
				// runs for a missing path.
				finish();
			} else {
				Log.d("zzz", "Opening nandroid at:" + s);
				bk = new Backup(new File(s));
				if(isFirstRun()) {
					initFirstRun();
				} else {
					init(page);		
				}
			}
		} else {
			init(2);
		}
		
	}

	private boolean isFirstRun() {
		// Defaults to true, so tools are installed on each launch until onFinishInstall stores
		// false.
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_first_run_22", true);
	}

	private void initFirstRun() {
		new InstallToolsAsync(this, new InstallToolsAsync.InstallToolsListener() {
			
			@Override
			public void onFinishInstall() {
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BackupInfoActivity.this);
				SharedPreferences.Editor ed = sp.edit();
				ed.putBoolean("key_first_run_22", false);
				ed.commit();
				
				// After the first install, the pager always opens at page 0, whatever page was
				// requested.
				init(0);
			}
			
			@Override
			public void onError(String message) {
				// On error the flag stays true and init is not called, so no pager is built and
				// the install is tried again on the next open.
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				
			}
		})
		.execute();
		
	}

	private void init(final int page) {
		
		// Both keys join a fixed prefix with the backup's date and size before hashing. A
		// different backup, or a backup whose size changed, therefore gets fresh keys.
		compressed_name = MD5.generateMD5("compressed_bk5" + bk.getDateRaw() + bk.totalSizeRaw());
		String ignore_compressed = MD5.generateMD5("ignore_compressed_bk1a" + bk.getDateRaw() + bk.totalSizeRaw());
		
		// Defaults to true, so a backup that has not been seen before is checked. Once the check
		// reports it is not compressed, false is stored and later opens skip the async check.
		boolean isCompressed  = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(compressed_name, true);
		
		boolean ignoreCompressed = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ignore_compressed, false);
				
		// The check is skipped when the user earlier chose to continue with "don't show again"
		// ticked.
		if(isCompressed && ignoreCompressed == false) {	
			new CheckCompressedBackupAsync(this, bk, new CheckCompressedBackupAsync.CheckCompressedListener() {
				
				@Override
				public void needDecompress() {
					PreferenceManager.getDefaultSharedPreferences(BackupInfoActivity.this).edit().putBoolean(compressed_name, true).commit();
					showNeedDecompress(page);
				}
				
				@Override
				public void onNotCompressed() {
					PreferenceManager.getDefaultSharedPreferences(BackupInfoActivity.this).edit().putBoolean(compressed_name, false).commit();
					initPager(page);
				}
			}).execute();
		} else {
			initPager(page);
		}
		
	
		
	}

	private void showNeedDecompress(final int page) {
		// The checkbox value is saved only on continue. Choosing decompress leaves the ignore flag
		// as it was.
		final CheckBox cb = new CheckBox(this);
		cb.setText(R.string.dont_show_again);
		
		new AlertDialog.Builder(this)
		.setTitle(R.string.alert)
		.setMessage(R.string.str_comp_warnig_dialog)
		.setView(cb)
		.setCancelable(false)
		.setPositiveButton(R.string.decompress, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent i = new Intent(BackupInfoActivity.this, DecomopressBackupActivity.class);
				i.putExtra("path", bk.getRoot().getAbsolutePath());
				startActivity(i);
				// Closes this screen so the decompression screen takes its place.
				finish();
			}
		})
		.setNegativeButton(R.string.button_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String ignore_compressed = MD5.generateMD5("ignore_compressed_bk1a" + bk.getDateRaw() + bk.totalSizeRaw());
				PreferenceManager.getDefaultSharedPreferences(BackupInfoActivity.this).edit().putBoolean(ignore_compressed, cb.isChecked()).commit();
				initPager(page);
			}
			
		})
		.show();
		
	}

	private void initPager(int page) {
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		
		// RESULT_OK is set only for page 1, which means opened by path and not from decompression.
		if(page == 1) {
			setResult(RESULT_OK);
		}
		
		adp = new BackupInfoAdapter(getSupportFragmentManager(), bk, this);
		
		pager.setAdapter(adp);
		
		// Keeps one page on each side of the current one alive.
		pager.setOffscreenPageLimit(1);
		
		pager.setCurrentItem(page);
		
		pager.setPageMargin(1);
		pager.setPageMarginDrawable(R.color.dk_gray);
		
        PagerTabStrip strip = PagerTabStrip.class.cast(findViewById(R.id.pts_main));

        strip.setDrawFullUnderline(true);
        strip.setTabIndicatorColor(getResources().getColor(R.color.ics_blue));
        strip.setBackgroundColor(Color.BLACK);
        strip.setNonPrimaryAlpha(.5f);
        strip.setTextSpacing(25);
        strip.setTextColor(getResources().getColor(R.color.ics_blue));
        strip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);

	}
	


 
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// super is not called, so the activity's fragment and view state is not saved. Only this
		// one entry goes into the bundle.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
				
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ViewPager pager = (ViewPager) findViewById(R.id.pager);
			// Page 3 is the backup explorer. There, back is passed to the adapter and consumed. On
			// any other page, back closes the activity.
			switch(pager.getCurrentItem()) {
				case 3:
					adp.handleBackPressForExploreBackup();
					
					return true;
				default:
					finish();
					break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.backup_info_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		switch(item.getItemId()) {
			case R.id.item3:
				// Tips depend on the current page: pages 2 and 3 have overlays, and the other
				// pages show nothing.
				int pageIndex = ((ViewPager) findViewById(R.id.pager)).getCurrentItem();
				
				switch(pageIndex) {
					case 2:
						new TipsOverlayPopup(this, R.layout.overlay_tips_nandroid_info).show();
						return super.onMenuItemSelected(featureId, item);
					case 3:
						new TipsOverlayPopup(this, R.layout.overlay_tips_explore_backup).show();
						return super.onMenuItemSelected(featureId, item);
					default:
						return super.onMenuItemSelected(featureId, item);
				}
	
			case R.id.report_bug:
				{
					final EditText txt = new EditText(this);
					
					new AlertDialog.Builder(this)
					.setTitle(R.string.report_bug)
					.setMessage(R.string.please_state_problem)
					.setView(txt)
					.setPositiveButton(R.string.report_bug, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String s = txt.getText().toString();
							// Empty text is refused with a toast. The dialog still closes, so the
							// user has to open it again.
							if(s.length() == 0) {
								Toast.makeText(BackupInfoActivity.this, R.string.must_specify_prblm_to_snd_rp, Toast.LENGTH_LONG).show();
							} else {
								new ReportNandroidBugAsync(BackupInfoActivity.this, s, bk).execute();
							}
						}
					})
					.setNegativeButton(R.string.button_close, null)
					.show();
				}
				break;
				
			case R.id.item2:
				// Clears both the backup's cache and its database entries, then consumes the menu
				// item.
				bk.clearCache(BackupInfoActivity.this);
				NandroidAppsDatabase.delete(bk);
				Toast.makeText(this, R.string.cache_cleared, Toast.LENGTH_SHORT).show();
				return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
		
	}

	
}
