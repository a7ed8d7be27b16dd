/*
 * Shows a full backup's details and, on confirmation, writes a recovery script into
 * /cache/recovery through a root shell and reboots into recovery. onCreate fills the info views,
 * reads the installed recovery and wires the two buttons. rec_type is the shared state:
 * changeRecovery overwrites it, and onClick uses it to refuse mismatched backups and to pick the
 * script format. With "CWM" the script is ui_print, format and restore_rom statements in
 * extendedcommand; with "TRWP" it is wipe and restore lines in openrecoveryscript. Both paths end
 * in writeFile, which deletes any earlier command files before appending the new lines.
 */
package com.obnenor.bkrestore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.FileItemFactory;
import com.obnenor.bkrestore.dialog.InfoDialog;
import com.obnenor.bkrestore.ext.helper.RebootHelper;
import com.obnenor.bkrestore.recovery.Recovery;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RestoreNandroidBackupActivity extends SherlockActivity implements View.OnClickListener {

    private Backup backup;
    /**
     * Either "CWM", "TRWP", "UNKNOWN", or the detected type restored from org_recovery_type.
     */
    private String rec_type;
    private String org_recovery_string;
    /**
     * Keeps the detected type, so the third entry in changeRecovery can switch back to it.
     */
    private String org_recovery_type;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_restore_rom_options);

        backup = (Backup) getIntent().getSerializableExtra("data");

        initBkInfo();

        initRecovery();

        initOnClick();
    }

    private void initRecovery() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        org_recovery_string = Recovery.getStringRepresentatoinOfRecovery(this);
        rec_type = Recovery.getInstalledRecoveryType(this);
        org_recovery_type = rec_type;

        // Normalizes null to "UNKNOWN", so the restore button falls through to the toast branch
        // until the user picks a recovery in changeRecovery.
        if (rec_type == null || rec_type.equalsIgnoreCase("UNKNOWN")) {
            ((TextView) findViewById(R.id.recovery)).setText(R.string.pls_sel_rec);
            ((TextView) findViewById(R.id.recovery)).setTextColor(getResources().getColor(R.color.ics_red));
            rec_type = "UNKNOWN";

        } else {

            // Prefers the detected label and otherwise shows the type in upper case.
            if (org_recovery_string != null) {
                ((TextView) findViewById(R.id.recovery)).setText(org_recovery_string);
            } else {
                ((TextView) findViewById(R.id.recovery)).setText(rec_type.toUpperCase());
            }

        }
    }

    private void initOnClick() {
        findViewById(R.id.button1).setOnClickListener(this);
        findViewById(R.id.change_rc).setOnClickListener(this);
    }

    private void initBkInfo() {
        ((TextView) findViewById(R.id.date)).setText(backup.getDate());
        ((TextView) findViewById(R.id.size)).setText(backup.totalSize());
        ((TextView) findViewById(R.id.location)).setText(backup.getRoot().getAbsolutePath());
        ((TextView) findViewById(R.id.format)).setText(backup.getBackupType());
        ((TextView) findViewById(R.id.name)).setText(backup.getTitle());
    }

    /**
     * True when the listing is null or lacks any of the boot, data or system prefixes. Example:
     * files boot.img and system.ext4.tar have no data entry, so the result is true.
     */
    private boolean isPartitalBackup() {
        boolean result = false;

        boolean hasBoot = false;
        boolean hasData = false;
        boolean hasSystem = false;

        File[] files = backup.getFiles();

        if (files != null) {

            for (File f : files) {
                // The else-if chain counts each file toward at most one prefix, and matching is
                // case-sensitive.
                if (f.getName().startsWith("boot")) {
                    hasBoot = true;
                } else if (f.getName().startsWith("data")) {
                    hasData = true;
                } else if (f.getName().startsWith("system")) {
                    hasSystem = true;
                }
            }

            if (!hasBoot || !hasData || !hasSystem) {
                result = true;
            }

        } else {
            // An unreadable listing is treated as partial, so the user sees the partial-backup
            // warning.
            return true;
        }

        return result;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.change_rc:
                changeRecovery();
                break;

            case R.id.button1:

                // A mismatched recovery and backup format is refused before any confirmation
                // dialog is shown.
                if (rec_type.equalsIgnoreCase("CWM") && backup.getBackupType().equalsIgnoreCase("TWRP")) {
                    new InfoDialog(this, getString(R.string.err_cnot_restore_twrp_bk)).show();
                    return;
                }

                if (rec_type.equalsIgnoreCase("TRWP") && backup.getBackupType().equalsIgnoreCase("Clockworkmod")) {
                    new InfoDialog(this, getString(R.string.err_cnt_rst_cwm_bk)).show();
                    return;
                }

                // Both branches build the same confirmation dialog; only the script writer behind
                // the positive button differs.
                if (rec_type.equalsIgnoreCase("CWM")) {

                    AlertDialog.Builder b = new AlertDialog.Builder(this).setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    createCWMRestore();

                                }
                            });

                    // Partial backups get a warning message instead of the plain confirmation, but
                    // the user can still continue.
                    if (isPartitalBackup()) {

                        b.setMessage(R.string.wrn_part_bk_restore_rom);
                    } else {
                        b.setMessage(R.string.msg_start_restore_of_nand);
                    }

                    b.show();

                } else if (rec_type.equalsIgnoreCase("TRWP")) {
                    AlertDialog.Builder b = new AlertDialog.Builder(this).setNegativeButton(R.string.button_cancel, null)
                            .setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    createTWRPRestore();
                                }
                            });

                    if (isPartitalBackup()) {

                        b.setMessage(R.string.wrn_part_bk_restore_rom);
                    } else {
                        b.setMessage(R.string.msg_start_restore_of_nand);
                    }

                    b.show();

                } else {
                    // Reached when rec_type is "UNKNOWN" or holds any other detected type.
                    Toast.makeText(this, R.string.pls_sel_rec, Toast.LENGTH_SHORT).show();
                }

                break;

        }
    }

    private void changeRecovery() {
        final List<CharSequence> items = new ArrayList<CharSequence>();
        items.add("Clockworkmod (CWM) 类型 Recovery");
        items.add("TWRP 类型 Recovery");

        // The third entry appears only for a known detected type with a label, so which == 2 can
        // occur only in that case.
        if (org_recovery_type != null && org_recovery_string != null && !org_recovery_type.equalsIgnoreCase("UNKNOWN")) {
            items.add(org_recovery_string);
        }

        new AlertDialog.Builder(this).setTitle("选择 Recovery").setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((TextView) findViewById(R.id.recovery)).setText(items.get(which));
                ((TextView) findViewById(R.id.recovery)).setTextColor(getResources().getColor(R.color.white));

                switch (which) {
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
        }).show();

    }

    private void createTWRPRestore() {
        List<String> list = new ArrayList<String>();
        // restore options appended to the TWRP restore command
        String ops = " ";
        // Restore option letters, preceded by a space, that are appended after the path on the
        // restore line.
        ops += "S";
        ops += "D";
        ops += "C";
        ops += "R";
        ops += "1";
        ops += "2";
        ops += "3";
        ops += "B";
        ops += "A";
        ops += "E";
        ops += "O";
        ops += "M";

        // The wipe lines are added in checkbox order (data, cache, dalvik), so they precede the
        // restore line in the file.
        if (((CheckBox) findViewById(R.id.checkBox1)).isChecked()) {
            list.add("wipe data");
        }

        if (((CheckBox) findViewById(R.id.checkBox2)).isChecked()) {
            list.add("wipe cache");
        }

        if (((CheckBox) findViewById(R.id.checkBox3)).isChecked()) {
            list.add("wipe dalvik");
        }

        // The path is converted by getRecoveryFriendlyPathTWRP before the option letters are
        // appended.
        list.add("restore " + Recovery.getRecoveryFriendlyPathTWRP(backup.getRoot().getAbsolutePath(), this) + ops);
   
        writeFile(list, "openrecoveryscript");
    }

    private void createCWMRestore() {

        List<String> list = new ArrayList<String>();

        // Header lines printed before any wipe or restore statement.
        list.add("ui_print(\"-------------------------------------\");");
        list.add("ui_print(\" Nandroid Manager \");");
        list.add("ui_print(\"-------------------------------------\");");

        if (((CheckBox) findViewById(R.id.checkBox1)).isChecked()) {
            list.add("ui_print(\" Wiping data\");");
            list.add("format(\"/data\");");
        }

        if (((CheckBox) findViewById(R.id.checkBox2)).isChecked()) {
            list.add("ui_print(\" Wiping cache\");");
            list.add("format(\"/cache\");");
        }

        // The dalvik wipe formats three dalvik-cache locations.
        if (((CheckBox) findViewById(R.id.checkBox3)).isChecked()) {
            list.add("ui_print(\" Wiping dalvik cache\");");
            list.add("format(\"/data/dalvik-cache\");");
            list.add("format(\"/cache/dalvik-cache\");");
            list.add("format(\"/sd-ext/dalvik-cache\");");
        }

        list.add("ui_print(\" Restore ROM\");");

        // When listParts returns null, only an error dialog is shown; no file is written and no
        // reboot happens.
        String parts = listParts();

        if (parts == null) {
            new AlertDialog.Builder(this).setTitle(R.string.error).setMessage("Unable to create restore script for CWM. Please make sure this backup is in the CWM format!").setPositiveButton(R.string.button_close, null).show();
        } else {
            // Example: parts " \"boot\", \"system\"" gives restore_rom("<path>", "boot",
            // "system");
            list.add("restore_rom(\"" + Recovery.getRecoveryFriendlyPathCWM(backup.getRoot().getPath()) + "\"," + parts + ");");
            writeFile(list, "extendedcommand");
        }
    }

    /**
     * boot.img, matched case-insensitively, adds "boot". Any name ending in ".tar" adds the text
     * before its first dot, so "system.ext4.tar" adds "system". Other files are ignored. Each
     * match adds a leading space and a trailing comma.
     */
    private String listParts() {
        StringBuilder sb = new StringBuilder();

        List<FileItemFactory.FileItem> buffer = FileItemFactory.generateFileItems(backup.getFiles());

        for (FileItemFactory.FileItem item : buffer) {

            String name = item.getName();
            if (name.equalsIgnoreCase("boot.img")) {

                sb.append(" \"boot\",");

            } else if (name.endsWith(".tar")) {
                sb.append(" \"" + name.substring(0, name.indexOf('.')) + "\",");
            }
        }
        
        // With no parts, null lets the caller show an error instead of writing a restore_rom call
        // with no partitions.
        if(sb.toString().length() == 0){
        	return null;
        }

        // drop the trailing comma
        return sb.substring(0, sb.toString().length() - 1);
    }

    /**
     * Runs one su shell and feeds it commands on stdin. All three recovery files are removed
     * first, so only the newly appended script remains whichever format was written before.
     */
    private void writeFile(List<String> list, String file) {
        try {
            Process p = Runtime.getRuntime().exec("su");
            DataOutputStream os = new DataOutputStream(p.getOutputStream());
            os.writeBytes("rm -f /cache/recovery/command\n");
            os.writeBytes("rm -f /cache/recovery/extendedcommand\n");
            os.writeBytes("rm -f /cache/recovery/openrecoveryscript\n");

            // Each line is appended with echo >>. Example: a line containing it's is written as
            // 'it'\''s'.
            for (String s : list) {
                // escape single quotes so the line stays inside the quoted echo argument
                os.writeBytes("echo '" + s.replace("'", "'\\''") + "' >> /cache/recovery/" + file + "\n");
                Log.d("zzz", s);
            }

            // RebootHelper supplies the reboot command, followed by "recovery" as its argument.
            os.writeBytes(RebootHelper.getReboot() + " recovery\n");
            os.writeBytes("sync\n");
            os.writeBytes("exit\n");
            // waitFor blocks the calling thread until the shell exits.
            os.flush();
            p.waitFor();
        } catch (Exception e) {
            Toast.makeText(this, "An error occured while trying to write recovery file!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

}
