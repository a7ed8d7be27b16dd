/*
 * Sets up the older main screen. It creates the cache folders, builds the pager from the saved
 * path list, fills the side list, and makes sure one tagged tools fragment exists to handle the
 * tools rows. On first run it starts FirstRunService with a Messenger on a Handler whose callback
 * is this activity, so the service's reports arrive in handleMessage. Only a FINISHED message with
 * RESULT_OK clears the first-run flag. Settings opened from the side list report back through
 * onActivityResult, which hands the reloaded paths to the same adapter.
 */
package com.obnenor.bkrestore;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.adp.MainAdapter;
import com.obnenor.bkrestore.adp.MainNavigationAdapter;
import com.obnenor.bkrestore.dialog.ChangeLogDialog;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.Keys;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.obnenor.bkrestore.fragment.ToolsFragment;
import com.obnenor.bkrestore.service.FirstRunService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The older screens' start: the backup list and the recovery page (MainAdapter) over the saved
 * backup folders, with a side list of settings and tools (MainNavigationAdapter). The cache folders
 * are fixed when the class loads.
 */
public class Main extends SherlockFragmentActivity implements AdapterView.OnItemClickListener, Handler.Callback {
    /**
     * The external storage path is read once, when the class loads. onCreate creates both folders
     * on every start, and mkdirs leaves existing folders as they are.
     */
    public static final String cache_dir = Environment.getExternalStorageDirectory().getPath() + "/Nandroid_Manager/cache";
    public static final String nandroid_cache_dir = cache_dir + "/nandroid";

    private MainAdapter adp;
    private ToolsFragment tools;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_pages);
        new File(cache_dir).mkdirs();
        new File(nandroid_cache_dir).mkdirs();
        // The logger is initialised only when the debug preference is on.
        if (AppLogger.debugEnabled(this))
            AppLogger.init();

        // loadPaths never returns null, so the adapter always gets a list; it is empty when
        // nothing was loaded.
        adp = new MainAdapter(getSupportFragmentManager(), loadPaths(), this);
        ((ViewPager) findViewById(R.id.pager)).setAdapter(adp);
        ((ListView) findViewById(R.id.nav_list)).setAdapter(new MainNavigationAdapter());
        ((ListView) findViewById(R.id.nav_list)).setOnItemClickListener(this);
        // The tools rows of the side list are those of the tools page, which does their work.
        tools = (ToolsFragment) getSupportFragmentManager().findFragmentByTag("tools");
        // After a configuration change the fragment manager brings back the tagged fragment, so a
        // new one is added only when none is found; adding one on every start would leave several
        // fragments under the same tag.
        if (tools == null) {
            tools = new ToolsFragment();
            // Added with a tag but no container, so the fragment is not placed in any layout and
            // is used only for its item handling.
            getSupportFragmentManager().beginTransaction().add(tools, "tools").commit();
        }

        // The default is true, so a fresh install starts the service; only handleMessage ever
        // writes false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Keys.KEY_FIRST_RUN, true)) {
            Intent i = new Intent(this, FirstRunService.class);
            i.putExtra("msg", new Messenger(new Handler(this)));
            startService(i);
        }
    }

    @SuppressWarnings("unchecked")
    private List<String> loadPaths() {
        // The cast assumes the file holds a List of String. A null result becomes an empty list,
        // so callers need no null check.
        List<String> paths = (List<String>) ObjectFile.loadFile(this, ObjectFile.PATH_LIST_NAME);
        return paths != null ? paths : new ArrayList<String>();
    }

    /**
     * Backup paths and settings both answer request 0; RESULT_OK means the saved paths may have
     * changed, so the pages read them again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK reloads the paths; leaving the settings screen any other way keeps the
        // pages as they are.
        if (requestCode == 0 && resultCode == RESULT_OK)
            adp.update(loadPaths());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions that match none of the options do nothing.
        switch (position) {
        case MainNavigationAdapter.OPTION_SETTINGS:
            startActivityForResult(new Intent(this, PrefsActivity.class), 0);
            break;
        case MainNavigationAdapter.OPTION_CHANGE_LOG:
            new ChangeLogDialog(this).show();
            break;
        case MainNavigationAdapter.OPTION_FIX_PERMISSIONS:
        case MainNavigationAdapter.OPTION_ONB:
            // Both tools rows are passed on with positions shifted so that OPTION_FIX_PERMISSIONS
            // arrives as 0 and OPTION_ONB as its distance from OPTION_FIX_PERMISSIONS, which is
            // how the tools page counts its own rows.
            tools.onItemClick(parent, view, position - MainNavigationAdapter.OPTION_FIX_PERMISSIONS, id);
            break;
        }
    }

    /**
     * Messages of the first-run tool install. The install is tried again at the next start until it
     * succeeds.
     */
    @Override
    public boolean handleMessage(Message m) {
        switch (m.what) {
        case FirstRunService.FINISHED:
            // Any other arg1 leaves the flag true, so the service runs again at the next start.
            if (m.arg1 == FirstRunService.RESULT_OK)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Keys.KEY_FIRST_RUN, false).commit();
            break;
        case FirstRunService.ERROR_NO_BUSYBOX:
            Toast.makeText(this, R.string.msg_no_busybox, Toast.LENGTH_LONG).show();
            break;
        case FirstRunService.ERROR_NO_SU:
        case FirstRunService.ERROR_BAD_SU:
            Toast.makeText(this, R.string.msg_no_root, Toast.LENGTH_LONG).show();
            break;
        default:
            // Every other message code is expected to carry its text as a String in obj, because
            // it is cast without a check.
            Toast.makeText(this, (String) m.obj, Toast.LENGTH_LONG).show();
            break;
        }
        // Returning true marks every message as handled.
        return true;
    }
}
