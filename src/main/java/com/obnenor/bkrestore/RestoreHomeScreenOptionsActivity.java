/*
 * Shows the options for restoring a saved home screen from the Backup passed in under "data", then
 * hands the chosen launcher, wallpaper option and recovery type to RestoreHomeDataAsync. onCreate
 * wires the clicks and starts ReadHomeDataAsync. The launcher spinner, wallpaper controls and
 * recovery spinner are filled only from its onRead callback, after the result is stored in the two
 * data fields. rec_type is shared state: initRecovery seeds it from preferences, the recovery
 * spinner overwrites it on each selection, and startRestore reads it when the user confirms. The
 * wallpaper preview extracts the image from the backup archive into a cache directory and opens it
 * in an image viewer.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileDupAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileTarAsync;
import com.obnenor.bkrestore.async.extract.ExtractFileYaffsAsync;
import com.obnenor.bkrestore.async.restore.ReadHomeDataAsync;
import com.obnenor.bkrestore.async.restore.RestoreHomeDataAsync;
import com.obnenor.bkrestore.data.AppWidgetInfo;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.interfaces.ExtractListener;
import com.obnenor.bkrestore.recovery.Recovery;
import com.obnenor.bkrestore.xml.WallpaperInfoXMLReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreHomeScreenOptionsActivity extends SherlockActivity implements View.OnClickListener {

    /**
     * Stays null until onRead runs, and every use of it sits behind that callback or behind the
     * launcher spinner having entries.
     */
    private AppWidgetInfo appWidgetInfo;
    /**
     * initWallpaper and showWallpaper both treat null as "no wallpaper available".
     */
    private WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo;

    /**
     * Passed to RestoreHomeDataAsync: "CWM", "TRWP", or the stored type kept in org_recovery_type.
     */
    private String rec_type;
    /**
     * Label of the installed recovery from preferences; when non-null it becomes the third
     * recovery spinner entry.
     */
    private String org_recovery_string;
    /**
     * Copy of the starting rec_type, so picking the third spinner entry restores it after the user
     * tried another entry.
     */
    private String org_recovery_type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_resore_home_options);

        // onClick unchecks the other two of these three radio buttons whenever one is clicked.
        findViewById(R.id.radio0).setOnClickListener(this);
        findViewById(R.id.radio1).setOnClickListener(this);
        findViewById(R.id.radioButton1).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);

        Backup backup = (Backup) getIntent().getSerializableExtra("data");

        initReadData(backup);
    }

    private void initReadData(Backup backup) {
        // The read either ends in an error dialog that closes the activity, or stores its result
        // and builds the UI.
        new ReadHomeDataAsync(backup, this, new ReadHomeDataAsync.ReadListener() {

            @Override
            public void onFail(String terr) {

                // The task's error text is appended to the localized message. Closing the dialog
                // finishes the activity, because there is no home data to offer.
                new AlertDialog.Builder(RestoreHomeScreenOptionsActivity.this).setMessage(getString(R.string.msg_hm_sc_cannot_b_re_d_terrs) + terr)
                        .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }).show();
            }

            @Override
            public void onRead(WallpaperInfoXMLReader.WallpaperInfo wallpaperInfo, AppWidgetInfo appWidgetInfo) {

                // Both fields must be assigned before init(), which reads them through every init
                // step.
                RestoreHomeScreenOptionsActivity.this.wallpaperInfo = wallpaperInfo;
                RestoreHomeScreenOptionsActivity.this.appWidgetInfo = appWidgetInfo;
                RestoreHomeScreenOptionsActivity.this.appWidgetInfo.clean(); 
                RestoreHomeScreenOptionsActivity.this.init();
            }
        }).execute();
    }

    private void init() {

        // initRecovery must come before initRecSpinner, because the spinner's optional third entry
        // depends on org_recovery_string.
        initWallpaper();
        initLauncherSpinner();
        initRecovery();
        initRecSpinner();

        // The warning's positive button only dismisses it, so the user can still restore with the
        // fallback type.
        if (Recovery.getInstalledRecoveryType(this).equalsIgnoreCase("UNKNOWN")) {
            showWarningDialog();
        }
    }

    private void showWarningDialog() {

        new AlertDialog.Builder(this).setTitle(R.string.warning).setMessage(R.string.wrn_no_rec_restore_hs)
                .setPositiveButton(R.string.button_continue, null).show();
    }

    private void initRecovery() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        // A missing key yields null, which the check below treats like an unknown recovery.
        org_recovery_string = sp.getString("KEY_INSTALLED_RECOVERY_STRING", null);
        rec_type = sp.getString("KEY_INSTALLED_RECOVERY_TYPE", null);

        // Falls back to "CWM" and drops the label, so only the two fixed spinner entries are
        // offered. Example: stored type "unknown" plus any stored label gives rec_type "CWM" and
        // no third entry.
        if (rec_type == null || rec_type.equalsIgnoreCase("unknown")) {
            org_recovery_string = null;
            rec_type = "CWM";
        }

        // Captures the value after the fallback, so the third spinner entry maps back to exactly
        // what was seeded here.
        org_recovery_type = rec_type;
    }

    private void initLauncherSpinner() {

        List<String> list = new ArrayList<String>();
        // This prompt sits at position 0, so spinner position n maps to getLaunchers() index n -
        // 1.
        list.add("选择启动器来恢复");

        for (AppWidgetInfo.H ll : appWidgetInfo.getLaunchers()) {
            // Concatenating with "" turns a null name into the text "null" rather than a null list
            // entry.
            list.add(ll.name + "");
        }

        final Spinner spinner = (Spinner) findViewById(R.id.spinner1);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // position 0 is the prompt entry, launchers start at 1
                if (pos == 0) {
                    ((TextView) findViewById(R.id.textView2)).setText("0");
                } else {
                    // getSelectedItemPosition() equals pos here. Example: pos 3 picks
                    // getLaunchers().get(2), and textView2 shows how many widgets are associated
                    // with it.
                    AppWidgetInfo.H l = appWidgetInfo.getLaunchers().get(spinner.getSelectedItemPosition() - 1);
                    ((TextView) findViewById(R.id.textView2)).setText(appWidgetInfo.getAssociatedWidgets(l).size() + "");

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void initWallpaper() {

        // radio1 is enabled only when a wallpaper exists. When wallpaperInfo is null, button3
        // stays enabled, and showWallpaper returns early instead.
        if (wallpaperInfo != null) {
            if (!wallpaperInfo.hasWallpaper) {
                findViewById(R.id.button3).setEnabled(false);
            }

            findViewById(R.id.radio1).setEnabled(wallpaperInfo.hasWallpaper);
            // radioButton1 is disabled in both branches.
            findViewById(R.id.radioButton1).setEnabled(false);

        } else {
            findViewById(R.id.radio1).setEnabled(false);
            findViewById(R.id.radioButton1).setEnabled(false);

        }

    }

    private void initRecSpinner() {

        List<String> list = new ArrayList<String>();
        // The fixed entries take positions 0 and 1, so the optional label always lands at position
        // 2, which matches case 2 below.
        list.add("ClockworkMod 类型");
        list.add("TWRP 类型");

        if (org_recovery_string != null) {
            list.add(org_recovery_string);
        }

        Spinner spinner = (Spinner) findViewById(R.id.spinner2);

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(dataAdapter);

        // Preselects the stored label, so the initial selection corresponds to the
        // org_recovery_type already held in rec_type.
        if (org_recovery_string != null) {
            spinner.setSelection(2);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {

                // Case 2 can occur only when org_recovery_string was non-null and the third entry
                // exists.
                switch (pos) {
                case 0:
                    rec_type = "CWM";
                    break;
                case 1:
                    rec_type = "TRWP";
                    break;
                case 2:
                    rec_type = org_recovery_type;
                    break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.radio0:

                ((RadioButton) findViewById(R.id.radio1)).setChecked(false);
                ((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
                break;

            case R.id.radio1:

                ((RadioButton) findViewById(R.id.radio0)).setChecked(false);
                ((RadioButton) findViewById(R.id.radioButton1)).setChecked(false);
                break;

            case R.id.radioButton1:

                ((RadioButton) findViewById(R.id.radio1)).setChecked(false);
                ((RadioButton) findViewById(R.id.radio0)).setChecked(false);
                break;

            case R.id.button3:
                showWallpaper();
                break;

            case R.id.button1:
                startRestore();
                break;
        }
    }

    private void startRestore() {
        // Read before the dialog and captured as final, so the restore uses the launcher chosen at
        // click time.
        final int selected = ((Spinner) findViewById(R.id.spinner1)).getSelectedItemPosition();

        // This also covers a click before the read finishes. The spinner then has no adapter and
        // reports AdapterView.INVALID_POSITION (-1), so appWidgetInfo is never touched while still
        // null.
        if (selected <= 0) {
            Toast.makeText(this, R.string.msg_sel_lan, Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(this).setTitle(R.string.button_restore).setMessage(R.string.msg_start_restore_home_screen)
                .setPositiveButton(R.string.button_restore, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        // The wallpaper option is read only when the user confirms, so radio
                        // changes made while the dialog is open still count.
                        int wall_opt = getWallpaperOption();
                        // selected - 1 undoes the prompt offset, the same mapping the launcher
                        // spinner's listener uses.
                        new RestoreHomeDataAsync(RestoreHomeScreenOptionsActivity.this, appWidgetInfo, wallpaperInfo, wall_opt, rec_type, selected - 1).execute();

                    }
                }).setNegativeButton(R.string.button_cancel, null).show();
    }

    /**
     * Returns 0, 1 or 2 for radio0, radio1 and radioButton1. The checks run in that order, so the
     * first checked button wins, and with none checked the result is 0, the same as radio0.
     */
    private int getWallpaperOption() {
        int option = 0;

        RadioButton rb = (RadioButton) findViewById(R.id.radio0);
        RadioButton rb0 = (RadioButton) findViewById(R.id.radio1);
        RadioButton rb1 = (RadioButton) findViewById(R.id.radioButton1);

        if (rb.isChecked()) {
            return 0;
        }

        if (rb0.isChecked()) {
            return 1;
        }

        if (rb1.isChecked()) {
            return 2;
        }

        return option;
    }

    private class RestoreWidgetsAdapter extends BaseAdapter {
        List<AppWidgetInfo.P> widgets = new ArrayList<AppWidgetInfo.P>();

        public RestoreWidgetsAdapter(int orientation, AppWidgetInfo info) {

            for (AppWidgetInfo.G w : info.getWidgetsInfo()) {
                if (w.h.equalsIgnoreCase(orientation + "")) {
                    widgets.add(info.getWidgets().get(Integer.parseInt(w.p)));
                }
            }
        }

        public RestoreWidgetsAdapter() {
        }

        @Override
        public int getCount() {
            return widgets.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                view = new ImageView(parent.getContext());
            }

            ((ImageView) view).setImageResource(R.drawable.ic_action_add);

            return view;
        }

    }

    private void showWallpaper() {

        if (wallpaperInfo == null) {
            return;
        }

        // Both listener callbacks dismiss this dialog, whether extraction succeeds or fails.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getText(R.string.msg_extracting_plz_wate));
        pd.show();

        ExtractListener el = new ExtractListener() {

            @Override
            public void onExtractFinish(String fileName) {

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);

                File file = new File(fileName);

                // A wildcard image type lets any installed viewer that accepts images open the
                // extracted file.
                String type = "image/*";

                intent.setDataAndType(Uri.fromFile(file), type);
                // startActivity throws ActivityNotFoundException when no viewer matches. That
                // error is shown in an InfoDialog, and the progress dialog is still dismissed
                // below.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    new InfoDialog(RestoreHomeScreenOptionsActivity.this, e.toString()).show();
                }

                pd.dismiss();
            }

            @Override
            public void onError(String err) {

                pd.dismiss();
            }
        };

        // The extractor is chosen from the lowercased archive path's suffix, but the original path
        // is passed on. Each extractor writes "img.png" into Main.cache_dir and reports to el.
        BackupItem bi = wallpaperInfo.wallpaper_file;
        String filename = bi.parent_file_path.toLowerCase();

        // ".img" archives go to the Yaffs extractor. Tar-like suffixes, or any file
        // ListDirectoriesTarAsync.isTar accepts, go to the tar extractor. ".dup" uses realPath
        // instead of the parent and archive path pair.
        if (filename.endsWith(".img")) {
            new ExtractFileYaffsAsync(Main.cache_dir, bi.parent_file_path, bi.archivePath, "img.png", el).execute();
        } else if (filename.endsWith(".tar") || filename.endsWith(".ext4.win") || filename.endsWith("ext3.win") || filename.endsWith("ext2.win")
                   || filename.endsWith("yaffs2.win") || filename.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(bi.parent_file_path)) {
            new ExtractFileTarAsync(Main.cache_dir, bi.parent_file_path, bi.archivePath, "img.png", true, el).execute();
        } else if (filename.endsWith(".dup")) {
            new ExtractFileDupAsync(bi.realPath, Main.cache_dir, "img.png", el).execute();
        }

    }
}
