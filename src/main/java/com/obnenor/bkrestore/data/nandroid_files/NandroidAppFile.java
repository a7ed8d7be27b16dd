/*
 * Holds one app found in a backup: its package, code path, backed-up version, APK and other parts,
 * a selection flag and a restore option. installedVersion stays -1 until set, and the version
 * helpers compare it with backupVersion. The option picks one of three restore actions, shown as
 * text from string resources.
 */
package com.obnenor.bkrestore.data.nandroid_files;

import android.content.Context;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.nandroid_virtual_files.BackupItem;

import java.util.ArrayList;
import java.util.List;

public class NandroidAppFile {
    public String packageName;
    public String codePath;
    public long backupVersion;
    /**
     * -1 means not installed. While it is -1, isBackupVersionNewer is true for any non-negative
     * backupVersion.
     */
    public long installedVersion = -1;
    public BackupItem apkFile;
    public List<BackupItem> parts;
    public boolean selected = false;
    public String appName;
    /**
     * -1 means no choice yet. optionToString returns an empty string for it or for any other
     * unknown value.
     */
    public int option = -1;
    public static final int OPTION_JUST_INSTALL_APP = 0;
    public static final int OPTION_JUST_RESTORE_DATA = 1;
    public static final int OPTION_RESTORE_APP_N_DATA = 2;
    public boolean isSystem = false;



    public NandroidAppFile(String packageName, String codePath, long backupVersion) {
        this.packageName = packageName;
        this.codePath = codePath;
        this.backupVersion = backupVersion;
        parts = new ArrayList<>();
    }
    public NandroidAppFile(){
        parts = new ArrayList<>();
    }
    /**
     * Needs codePath set, which the no-argument constructor leaves null. The isSystem flag can
     * also mark an app as a system app.
     */
    public boolean isSystemApp(){
        return codePath.startsWith("/system") || isSystem;
    }

    public boolean isInstalled(){
        return  installedVersion != -1;
    }
    public boolean isSameVersion(){
        return installedVersion == backupVersion;
    }
    public boolean isInstalledVersionNewer(){
        return installedVersion > backupVersion;
    }
    public boolean isBackupVersionNewer(){
        return backupVersion > installedVersion;
    }

    public String optionToString(Context context){
        switch (option){
            case OPTION_JUST_INSTALL_APP: return context.getString(R.string.restore_just_app);
            case OPTION_JUST_RESTORE_DATA: return context.getString(R.string.restore_just_data);
            case OPTION_RESTORE_APP_N_DATA: return context.getString(R.string.restore_app_nd_data);
            default :return "";
        }
    }
}
