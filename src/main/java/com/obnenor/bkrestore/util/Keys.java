/*
 * Reads and writes the app's settings in the default SharedPreferences: saved backup path sets,
 * recent ADB backup entries, the previous SMS app package, two screen-on flags, a changelog flag
 * and the last known app version. Each getter fetches the preferences again and falls back to a
 * fixed default when the key is absent. Each setter writes with commit(), so the call blocks until
 * the value is stored.
 */
package com.obnenor.bkrestore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashSet;
import java.util.Set;

public class Keys {

    private static final String KEY_NANDROID_BACKUPS_PATHS = "nandroid_backups_path";
    private static final String KEY_ADB_BACKUPS_RECENTS = "adb_backups_recents";
    private static final String KEY_PREVIOUS_SMS_APP = "previous_sms_app";
    private static final String KEY_KEEP_SCREEN_ON_LOADING = "screen_on_loading";
    private static final String KEY_KEEP_SCREEN_ON_RESTORING = "screen_on_restoring";
    private static final String KEY_LAST_KNOWN_APP_VERSION = "last_known_app_version";

    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static Set<String> getNandroidPaths(Context context) {
        Set<String> paths = new HashSet<>();
        SharedPreferences prefs = getPrefs(context);
        // When nothing has been stored yet, the result is the new empty HashSet passed as the
        // default.
        return prefs.getStringSet(KEY_NANDROID_BACKUPS_PATHS, paths);
    }

    public static void UpdateNandroidPaths(Context context, Set<String> set) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putStringSet(KEY_NANDROID_BACKUPS_PATHS, set).commit();
    }

    public static Set<String> getADBBackupRecents(Context context) {
        Set<String> recents = new HashSet<>();
        SharedPreferences prefs = getPrefs(context);
        return prefs.getStringSet(KEY_ADB_BACKUPS_RECENTS, recents);
    }

    public static void updateADBBackupRecents(Context context, Set<String> set) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putStringSet(KEY_ADB_BACKUPS_RECENTS, set).commit();
    }

    public static int getLastKnownAppVersion(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The result is -1 when no version has ever been recorded.
        return prefs.getInt(KEY_LAST_KNOWN_APP_VERSION, -1);
    }

    public static void updateLastKnowVersion(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // This stores the fixed number 1009 rather than a value read from the package, so
        // getLastKnownAppVersion returns 1009 after any call.
        prefs.edit().putInt(KEY_LAST_KNOWN_APP_VERSION, 1009).commit();
    }

    public static boolean showChangeLogOnUpdate(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The key is a literal with no matching constant, and the value defaults to true when it
        // is unset.
        return prefs.getBoolean("show_changelog", true);
    }

    public static String getPreviousSmsApp(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // The result is null when no package name has been saved.
        return prefs.getString(KEY_PREVIOUS_SMS_APP, null);
    }

    public static void setPreviousSmsApp(Context context, String packageName) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString(KEY_PREVIOUS_SMS_APP, packageName).commit();
    }

    public static boolean keepScreenOnWhileLoading(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Both screen-on flags default to true when unset.
        return prefs.getBoolean(KEY_KEEP_SCREEN_ON_LOADING, true);
    }

    public static boolean keepScreenOnWhileRestoring(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean(KEY_KEEP_SCREEN_ON_RESTORING, true);
    }
}
