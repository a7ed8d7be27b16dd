/*
 * Finds the text-message database inside a backup, extracts it to a cache file and shows it in an
 * SMSThreadsListFragment. GetDatabaseAsync walks the backup's files and hands data and sd-ext
 * archives (tar, yaffs image or dup) to listing readers. Their shared entry callback remembers a
 * matching mmssms.db entry, which is then extracted, and the resulting path goes back to the
 * activity through GetDatabaseListener. The saved and hasPending flags hold the fragment commit
 * back until onResume if state was already saved. The extracted file is deleted in onDestroy, or
 * in onPostExecute if the activity was destroyed first. On API 19+ the screen also offers to
 * switch the default SMS app back while this package holds that role.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.async.ListDirectoriesTarAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheDupFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheTarFileSystemAsync;
import com.obnenor.bkrestore.async.read.ListAndCacheYaffsFileSystemAsync;
import com.obnenor.bkrestore.async.read.ReadAppsFromNandroidAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupItem;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.ReadAppsProgressDialog;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.helper.ExtractHelper;
import com.obnenor.bkrestore.fragment.SMSThreadsListFragment;

import java.io.File;

public class ExploreSMSActivity extends SherlockFragmentActivity implements View.OnClickListener {
    /**
     * Backup taken from the intent extra "bk"; read by GetDatabaseAsync in the background.
     */
    private Backup bk;
    /**
     * Path of the extracted database copy; stays null until the task finishes and is the file
     * deleted in onDestroy.
     */
    private String path;
    /**
     * True between onSaveInstanceState and the next onResume; a fragment commit in that window
     * would throw IllegalStateException, so commits are deferred while it is set.
     */
    private boolean saved = false;
    /**
     * Set when the database arrived while saved was true; onResume then performs the deferred
     * fragment commit.
     */
    private boolean hasPending = false;
    /**
     * Lets onPostExecute know nobody will delete the extracted file after it returns.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore_sms);
        bk = (Backup) getIntent().getSerializableExtra("bk");
        findViewById(R.id.change_sms_default).setOnClickListener(this);
        // The default-SMS-app role only exists from API 19, so the button is shown only there, and
        // only while this package holds the role.
        if (Build.VERSION.SDK_INT >= 19) {
            String s = Telephony.Sms.getDefaultSmsPackage(this);
            if (s != null && s.equalsIgnoreCase(getPackageName())) {
                initChangeSMS();
            } else {
                findViewById(R.id.change_sms_default).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.change_sms_default).setVisibility(View.GONE);
        }
        // The listener runs from onPostExecute on the UI thread, so it may touch views and
        // fragments directly.
        new GetDatabaseAsync(bk, this, new GetDatabaseListener() {
            @Override
            public void onGetDatabase(String path) {
                // Stored before the checks so onDestroy can delete whatever was extracted, even
                // when it is then reported as an error.
                ExploreSMSActivity.this.path = path;
                // Null means no matching entry was found or extraction returned nothing; either
                // way the error dialog closes the activity.
                if (path == null || !new File(path).exists()) {
                    showError();
                } else {
                    if (!saved) {
                        SMSThreadsListFragment f = new SMSThreadsListFragment();
                        Bundle b = new Bundle();
                        b.putString("path", path);
                        f.setArguments(b);
                        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
                        fm.replace(R.id.froot, f);
                        fm.commit();
                    } else {
                        // State already saved, so the commit is left to onResume, which reads the
                        // same path field.
                        hasPending = true;
                    }
                }
            }
        }).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared first because after onResume commits are allowed again.
        saved = false;
        if (hasPending) {
            hasPending = false;
            SMSThreadsListFragment f = new SMSThreadsListFragment();
            Bundle b = new Bundle();
            b.putString("path", path);
            f.setArguments(b);
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.froot, f);
            fm.commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so that any later database result takes the deferred path.
        saved = true;
    }

    @Override
    protected void onDestroy() {
        // If the task is still running, path is null here and onPostExecute deletes the file
        // instead, using the destroyed flag.
        super.onDestroy();
        destroyed = true;
        if (path != null) {
            new File(path).delete();
        }
    }

    private void showError() {
        new AlertDialog.Builder(this).setTitle(R.string.alert)
                .setMessage("Text messages database could not be found in backup!")
                .setPositiveButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    /**
     * Shows the app stored under "key_prev_sms_app" (defaulting to the package com.android.mms)
     * with its icon and label; if that package is not installed, getApplicationIcon throws first,
     * so neither the icon nor the text is set.
     */
    public void initChangeSMS() {
        findViewById(R.id.change_sms_default).setVisibility(View.VISIBLE);
        String s = Keys.getSharedPrefs(this).getString("key_prev_sms_app", "com.android.mms");
        try {
            ((ImageView) findViewById(R.id.imageView1)).setImageDrawable(getPackageManager()
                    .getApplicationIcon(s));
            PackageInfo nfo = getPackageManager().getPackageInfo(s, 0);
            ((TextView) findViewById(R.id.nfo_app)).setText("Change default SMS app back to "
                    + nfo.applicationInfo.loadLabel(getPackageManager()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only change_sms_default registers this listener; it asks the system to make the stored
     * package the default SMS app and hides the button whether or not the user accepts.
     */
    @Override
    public void onClick(View v) {
        String s = Keys.getSharedPrefs(this).getString("key_prev_sms_app", "com.android.mms");
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, s);
        startActivity(intent);
        findViewById(R.id.change_sms_default).setVisibility(View.GONE);
    }

    /**
     * At the root of the fragment stack on API 19+, Back is intercepted while this app is still
     * the default SMS app, and the event is consumed by returning true; every other case falls
     * through to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (Build.VERSION.SDK_INT >= 19 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    String s = Telephony.Sms.getDefaultSmsPackage(this);
                    if (s != null && s.equalsIgnoreCase(getPackageName())) {
                        new AlertDialog.Builder(this).setTitle(R.string.alert)
                                .setMessage("This app is still your default SMS app! Please make sure you go into settings and change your default sms app.")
                                .setPositiveButton("Take Me To Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The activity finishes and the wireless settings screen
                                        // is opened in its place.
                                        finish();
                                        Intent i = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                                        startActivity(i);
                                    }
                                }).show();
                        return true;
                    }
                }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Runs the whole search and extraction off the UI thread; database is written by the readers'
     * callback during doInBackground and read at its end.
     */
    private class GetDatabaseAsync extends AsyncTask<Void, Void, String> {
        private BackupItem database;
        private ReadAppsProgressDialog prj;
        private ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener readEntryListener;
        private Context c;
        private GetDatabaseListener listener;
        private ListAndCacheTarFileSystemAsync listFilesTar;
        private ListAndCacheYaffsFileSystemAsync listFilesYaffs;
        private ListAndCacheDupFileSystemAsync listFilesDup;
        private Backup bk;

        public GetDatabaseAsync(Backup b, Context c, GetDatabaseListener l) {
            bk = b;
            this.c = c;
            listener = l;
        }

        @Override
        protected void onPreExecute() {
            prj = new ReadAppsProgressDialog(c);
            prj.setTitle(c.getString(R.string.title_activity_explore_sms));
            prj.updateText("Getting Text Message database from backup...");
            prj.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            File[] fls = bk.getFiles();
            // The listener must exist before the readers are built, because each reader receives
            // it in its constructor.
            initListeners();
            listFilesTar = new ListAndCacheTarFileSystemAsync(readEntryListener);
            listFilesYaffs = new ListAndCacheYaffsFileSystemAsync(readEntryListener);
            listFilesDup = new ListAndCacheDupFileSystemAsync(readEntryListener);
            if (fls != null) {
                for (FileItemFactory.FileItem f : FileItemFactory.generateFileItems(fls)) {
                    // Example: "boot.emmc.win" is skipped here; "data.ext4.win" contains "ext" and
                    // ends ".win", so it goes to the tar reader; "system.ext4.win" matches the
                    // same branch but is ignored because it starts with neither "data" nor
                    // "sd-ext"; "data.img" goes to the yaffs reader.
                    String name = f.getName().toLowerCase();
                    if (name.endsWith(".log") ||
                            name.endsWith("md5") || name.startsWith("boot") || name.startsWith("recovery")) continue;
                    // Names without a known suffix can still go to the tar reader when
                    // ListDirectoriesTarAsync.isTar accepts the file itself.
                    if (name.endsWith(".tar") || (name.endsWith(".win") && (name.contains("ext") || name.contains("vfat"))) ||
                            name.endsWith("yaffs2.win") || name.endsWith("tar.a") || ListDirectoriesTarAsync.isTar(f.getPath())) {
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            listFilesTar.readTarArchiveForRawListApps(f.getPath());
                        }
                    } else if (name.endsWith(".img")) {
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            listFilesYaffs.readYaffsArchiveForRawListApps(f.getPath());
                        }
                    } else if (name.endsWith(".dup")) {
                        if (name.startsWith("data") || name.startsWith("sd-ext")) {
                            listFilesDup.readDupArchiveForRawListApps(f.getPath());
                        }
                    }
                }
            }

            // The callback overwrites database on each match, so if several archives hold one, the
            // last one read is extracted; with no match the task returns null.
            return database == null ? null : ExtractHelper.extractToCache(database.archivePath,
                    database.parent_file_path, database.getName());
        }

        private void initListeners() {
            readEntryListener = new ReadAppsFromNandroidAsync.ReadEntryFromNandroidBackupListener() {
                @Override
                public void readEntry(BackupItem entry) {
                    // Matches by case-insensitive file name plus a path inside the telephony
                    // provider's databases folder, so an mmssms.db elsewhere is ignored; a copy of
                    // the entry is stored.
                    if (entry.getName().equalsIgnoreCase("mmssms.db")
                            && entry.path.contains("/com.android.providers.telephony/databases")) {
                        database = entry.copy();
                    }
                }
            };
        }

        @Override
        protected void onPostExecute(String result) {
            // Any exception from dismissing is swallowed so the cleanup and callback below still
            // run.
            try {
                prj.dismiss();
            } catch (Exception e) {
            }
            // onDestroy already ran with path unset, so the freshly extracted file is deleted here
            // and the listener is skipped.
            if (destroyed) {
                if (result != null) {
                    new File(result).delete();
                }
                return;
            }
            listener.onGetDatabase(result);
        }
    }

    /**
     * Receives the extracted database path, or null when none was found.
     */
    public interface GetDatabaseListener {
        public void onGetDatabase(String path);
    }
}
