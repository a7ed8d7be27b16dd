/*
 * Builds the settings screen from an XML preference resource and routes clicks on the preferences
 * it wires up through one listener, onPreferenceClick, which dispatches on the preference key.
 * Depending on the key, it opens another activity, a browser page via view, a dialog, a root shell
 * command, or an email composer. The ignored-paths branch reads a list from ObjectFile storage,
 * shows it, and writes it back after a removal. That stored list is the only state this screen
 * shares with the rest of the app.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.obnenor.bkrestore.adp.StringListAdapter;
import com.obnenor.bkrestore.dialog.ChangeLogDialog;
import com.obnenor.bkrestore.dialog.DebugLogViewerDialog;
import com.obnenor.bkrestore.ext.AppLogger;
import com.obnenor.bkrestore.ext.ObjectFile;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;
import com.stericson.RootTools.execution.Shell;

import java.util.List;

public class PrefsActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences must be inflated before the findPreference calls below, otherwise each
        // lookup returns null and the listener calls would throw.
        addPreferencesFromResource(R.xml.settings);
        findPreference("bk_path").setOnPreferenceClickListener(this);
        findPreference("debug_log_show").setOnPreferenceClickListener(this);
        findPreference("report_bug").setOnPreferenceClickListener(this);
        findPreference("ignored_paths").setOnPreferenceClickListener(this);
        findPreference("support_thread").setOnPreferenceClickListener(this);
        findPreference("acra").setOnPreferenceClickListener(this);
        findPreference("rt").setOnPreferenceClickListener(this);
        findPreference("vp").setOnPreferenceClickListener(this);
        findPreference("abs").setOnPreferenceClickListener(this);
        findPreference("cl").setOnPreferenceClickListener(this);
        findPreference("help_translate").setOnPreferenceClickListener(this);
        findPreference("update_folder_permissions").setOnPreferenceClickListener(this);
        findPreference("debug_log_show").setEnabled(false);
        findPreference("become_beta_tester").setOnPreferenceClickListener(this);
        findPreference("debug_log_loc").setSummary(AppLogger.log_path);
        init();
        // The caller always gets RESULT_OK, whatever the user does on this screen.
        setResult(RESULT_OK);
    }

    private void init() {
        
    }

    /**
     * Keys are matched with endsWith rather than equals, so order matters. bk_path and
     * help_translate are tested as separate ifs, and the rest form one else-if chain where the
     * first matching suffix wins; for example, the key "support_thread" reaches only the support
     * branch. The method always returns true, telling the framework the click was handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference.getKey().endsWith("bk_path")) {
            Intent i = new Intent(PrefsActivity.this, BackupPathsActivity.class);
            startActivity(i);
        }
        if (preference.getKey().endsWith("help_translate")) {
            view("http://translate.example/project");
        }
        if (preference.getKey().endsWith("support_thread")) {
            view("http://forum.example/support");
        } else if (preference.getKey().endsWith("abs")) {
            view("http://actionbarsherlock.com/");
        } else if (preference.getKey().endsWith("become_beta_tester")) {
            view("https://community.example/beta");
        } else if (preference.getKey().endsWith("rt")) {
            view("https://code.google.com/p/roottools/");
        } else if (preference.getKey().endsWith("vp")) {
            view("http://viewpagerindicator.com/");
        } else if (preference.getKey().endsWith("acra")) {
            view("http://acra.ch/");
        } else if (preference.getKey().endsWith("update_folder_permissions")) {
            // Four shell commands are bundled into one CommandCapture with id 0, to be run in a
            // root shell.
            CommandCapture cmd = new CommandCapture(0, "chmod -R 0777 /data/media/clockworkmod",
                    "chmod 0775 /data/media", "chmod -R 0777 /mnt/shell/emulated/clockworkmod", "chmod 0775 /mnt/shell/emulated");
            try {
                // getShell(true) asks for a root shell, and waitForFinish blocks the calling
                // thread until the commands end. Any failure, such as root being refused, is only
                // printed.
                RootTools.getShell(true).add(cmd).waitForFinish();
                Shell.runRootCommand(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (preference.getKey().endsWith("cl")) {
            new ChangeLogDialog(PrefsActivity.this).show();
        } else if (preference.getKey().endsWith("ignored_paths")) {
            @SuppressWarnings("unchecked")
            final List<String> d = (List<String>) ObjectFile.loadFile(PrefsActivity.this, ObjectFile.IGNORE_LIST_NAME);
            if (d == null || d.size() == 0)
                Toast.makeText(PrefsActivity.this, R.string.msg_no_ignored_path, Toast.LENGTH_LONG).show();
            else {
                // The list shown is the same object that is later edited and saved, so removals go
                // straight into d.
                new AlertDialog.Builder(PrefsActivity.this).setTitle(R.string.ignored_paths)
                        .setAdapter(new StringListAdapter(d), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                new AlertDialog.Builder(PrefsActivity.this).setTitle(R.string.button_remove)
                                        .setMessage("Are you sure you want to remove '" + d.get(which) + "' from the ignored list?")
                                        .setPositiveButton(R.string.button_remove, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int i) {
                                                // which is the tapped row index and is an int, so
                                                // List.remove(int) removes by position, not by
                                                // value; for example, tapping the third row removes
                                                // d.get(2). The whole list is then rewritten to
                                                // storage.
                                                d.remove(which);
                                                ObjectFile.saveFile(PrefsActivity.this, d, ObjectFile.IGNORE_LIST_NAME);
                                            }
                                        }).setNegativeButton(R.string.button_cancel, null).show();
                            }
                        }).show();
            }
        } else if (preference.getKey().endsWith("debug_log_show")) {
            new DebugLogViewerDialog(PrefsActivity.this).show();
        } else if (preference.getKey().endsWith("report_bug")) {
            // The EditText is created here and captured by the send handler, which reads its text
            // only when Send is tapped.
            final EditText txt = new EditText(PrefsActivity.this);
            new AlertDialog.Builder(PrefsActivity.this).setMessage(R.string.please_state_problem).setView(txt)
                    .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("plain/text");
                            String[] email = new String[] { "bugreports@mail.example" };
                            intent.putExtra(Intent.EXTRA_EMAIL, email);
                            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                            String appVersion = "App Version: " + getString(R.string.version) + "\n";
                            String androidVersion = "Android version: " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
                            String deviceInfo = "\nDevice: " + Build.DEVICE + " " + Build.BRAND + " " + Build.MANUFACTURER
                                    + " " + Build.MODEL;
                            String problem = "\nProblem: " + txt.getText().toString();
                            // The body joins the pieces into lines "App Version: …", "Android
                            // version: " plus codename and release, "Device: …" and "Problem: …".
                            // The leading newlines on deviceInfo and problem supply the line
                            // breaks.
                            intent.putExtra(Intent.EXTRA_TEXT, appVersion + androidVersion + deviceInfo + problem);
                            // createChooser makes the user pick a mail app each time instead of
                            // going to a default.
                            startActivity(Intent.createChooser(intent, "Send Chooser"));
                        }
                    }).setNegativeButton(R.string.button_close, null).show();
        }
        return true;
    }

    /**
     * Opens the URL in whatever app handles ACTION_VIEW; if starting it throws, the exception is
     * caught and a short toast is shown instead of crashing.
     */
    private void view(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (Exception e) {
            Toast.makeText(PrefsActivity.this, R.string.no_app_to_open_this, Toast.LENGTH_SHORT).show();
        }
    }

}
