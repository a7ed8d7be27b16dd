/*
 * Taps each row of the restore list on BackupInfoActivity's page 1, using TWRP backups built for
 * each test, and checks what each row starts. Without the pro preference, a row opens the upgrade
 * screen; with it, the row opens its job. The call log, SMS, dictionary, browser and settings
 * restores write through content providers registered in Robolectric. The apps restore is followed
 * through the choose, restore, service and results screens. The helpers all act on the newest
 * alert dialog, so each step must come after the dialog it targets has appeared.
 */
package com.obnenor.bkrestore.fragment;

import static com.obnenor.bkrestore.OldBackups.apk;
import static com.obnenor.bkrestore.OldBackups.twrp;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.AppRestoreResultsActivity;
import com.obnenor.bkrestore.BackupInfoActivity;
import com.obnenor.bkrestore.ChooseAppsRestoreActivity;
import com.obnenor.bkrestore.GoProActivity;
import com.obnenor.bkrestore.Main;
import com.obnenor.bkrestore.OldBackups;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.RestoreAppsActivity;
import com.obnenor.bkrestore.RestoreNandroidBackupActivity;
import com.obnenor.bkrestore.RestoreNandroidWiFiActivity;
import com.obnenor.bkrestore.SetAsDefaultSMSActivity;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.service.RestoreAppsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import stubs.device.DeviceShell;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The restore page, BackupInfoActivity's page 1: each row on a backup built in the test. */
@RunWith(RobolectricTestRunner.class)
public class RestoreDataFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private BackupInfoActivity host;
    private RestoreDataFragment page;

    @Before
    public void cacheDirs() throws Exception {
        // Main's start makes these; the apps cache is per backup folder date, so none is left over.
        new ProcessBuilder("rm", "-rf", Main.nandroid_cache_dir).start().waitFor();
        // The rm process is waited on above, so these folders are made after the delete finishes
        // and start out empty.
        new File(Main.cache_dir).mkdirs();
        new File(Main.nandroid_cache_dir).mkdirs();
    }

    private void open(Backup bk) {
        // backupInfo returns once the pager has an adapter or a decompress warning shows. Page 1
        // is then looked up by the pager's fragment tag.
        host = TestUtil.backupInfo(bk.getRoot());
        page = (RestoreDataFragment) TestUtil.page(host, 1);
    }

    /**
     * The view is built fresh from the adapter, so a row need not be laid out on screen to be
     * tapped. Idling the main looper lets the work the click posts run before the test goes on.
     */
    private void row(int position) {
        ListView lv = page.getListView();
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * This is only the newest dialog Robolectric recorded, which may already be dismissed.
     * waitForMessage therefore also checks isShowing.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void pick(int i) {
        ListView lv = dialog().getListView();
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void button(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns "" when the dialog has no message view, as with a list dialog, so a contains check
     * just fails instead of throwing.
     */
    private static String message() {
        TextView tv = dialog().findViewById(android.R.id.message);
        return tv == null ? "" : tv.getText().toString();
    }

    private static void waitForMessage(String part) {
        waitFor(() -> dialog() != null && dialog().isShowing() && message().contains(part));
    }

    private Intent started() {
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * The pro rows check this preference. commit writes it at once, so the next tap already sees
     * it.
     */
    private void pro() {
        PreferenceManager.getDefaultSharedPreferences(host).edit().putBoolean("ASDFMHASK", true).commit();
    }

    /**
     * Reads one column of every row through the app's ContentResolver, in the provider's order.
     * The cursor is closed by the try block.
     */
    private static List<String> column(Uri uri, String col) {
        List<String> out = new ArrayList<>();
        try (Cursor c = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{col}, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    @Test
    public void withoutTheKeyEveryProRowOpensTheUpgradeScreenWithItsTitle() throws Exception {
        // The backup holds only an empty data folder. Rows 3 to 7 map in order to the titles
        // below, and each titles array entry is passed to the upgrade screen as "data".
        open(twrp(tmp.getRoot(), "data/", ""));
        int[] titles = {R.string.restore_mms_data, R.string.restore_wifi_access_points, R.string.restore_bluetooth_pari,
                R.string.restore_urs_dic, R.string.restore_browser_data};
        for (int i = 0; i < titles.length; i++) {
            row(3 + i);
            Intent in = started();
            assertEquals(GoProActivity.class.getName(), in.getComponent().getClassName());
            assertEquals(host.getString(titles[i]), in.getStringExtra("data"));
        }
        // Only the upgrade screen opens on this path; no dialog is left showing.
        assertFalse(dialog().isShowing());
    }

    @Test
    public void theProRowsOpenTheirJobsWithTheKey() throws Exception {
        // The backup holds one Bluetooth config file. After the restore, its content must appear
        // at the same path under the device root.
        Backup bk = twrp(tmp.getRoot(), "data/misc/bluedroid/bt_config.xml", "<paired/>");
        open(bk);
        pro();
        row(3);
        Intent mms = started();
        assertEquals(SetAsDefaultSMSActivity.class.getName(), mms.getComponent().getClassName());
        assertEquals(1, mms.getIntExtra("mode", 0));
        assertEquals(bk.getRoot(), ((Backup) mms.getSerializableExtra("bk")).getRoot());
        row(4);
        Intent wifi = started();
        assertEquals(RestoreNandroidWiFiActivity.class.getName(), wifi.getComponent().getClassName());
        assertEquals(bk.getRoot(), ((Backup) wifi.getSerializableExtra("data")).getRoot());
        row(5);
        // Row 5 first shows a dialog of its own. Its positive button hands over to the job's
        // confirmation, checked next.
        button(DialogInterface.BUTTON_POSITIVE);
        // The Bluetooth job is the newer screens' RestoreBluetooth, which asks before it starts.
        waitForMessage("restore the bluetooth pairings");
        // Any earlier copy is removed and its folder is made, so the assertion reads only what
        // this restore wrote.
        File bt = new File(DeviceShell.deviceRoot(), "data/misc/bluedroid/bt_config.xml");
        bt.delete();
        bt.getParentFile().mkdirs();
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Bluetooth pairing have been restored!");
        assertEquals("<paired/>", new String(Files.readAllBytes(bt.toPath())));
    }

    @Test
    public void smsAndFullRestoreRowsOpenTheirScreens() throws Exception {
        Backup bk = twrp(tmp.getRoot(), "data/", "");
        open(bk);
        row(1);
        Intent sms = started();
        assertEquals(SetAsDefaultSMSActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals(0, sms.getIntExtra("mode", 1));
        // Row 10 is the full restore and receives the backup as "data"; row 9 is tapped after it.
        row(10);
        Intent full = started();
        assertEquals(RestoreNandroidBackupActivity.class.getName(), full.getComponent().getClassName());
        assertEquals(bk.getRoot(), ((Backup) full.getSerializableExtra("data")).getRoot());
        row(9);
        // Row 9 only shows this message, with no visible positive button, and starts no screen.
        assertTrue(message().startsWith("此功能还在测试"));
        assertFalse(dialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertNull(started());
    }

    /**
     * This is the path, inside the data archive, of the contacts database whose calls table the
     * call log rows read.
     */
    private static final String CALLS = "data/data/com.android.providers.contacts/databases/contacts2.db";

    private File calls() throws Exception {
        return sqlite(tmp.newFile(), "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, type INTEGER,"
                        + " new INTEGER, duration INTEGER, numberlabel TEXT, numbertype INTEGER)",
                "INSERT INTO calls (number, date, type) VALUES ('111', 1000, 1)",
                "INSERT INTO calls (number, date, type) VALUES ('222', 2000, 2)");
    }

    /** The device's call log before the restore: one call also in the backup, one not. */
    private void deviceCalls() {
        // Registers OldBackups.Provider under the call_log authority. The device is given 111 at
        // 1000, matching a backup call, and 999 at 3000, which the backup lacks.
        Robolectric.setupContentProvider(OldBackups.Provider.class, "call_log");
        ContentResolver cr = org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
        for (String[] c : new String[][]{{"111", "1000"}, {"999", "3000"}}) {
            android.content.ContentValues v = new android.content.ContentValues();
            v.put("number", c[0]);
            v.put("date", Long.parseLong(c[1]));
            cr.insert(android.provider.CallLog.Calls.CONTENT_URI, v);
        }
    }

    @Test
    public void callLogMergeAddsOnlyTheCallsTheDeviceLacks() throws Exception {
        deviceCalls();
        open(twrp(tmp.getRoot(), CALLS, calls()));
        row(2);
        // Item 0 is the merge. The result 111, 999, 222 keeps the device's calls in place and
        // appends only 222. The backup's 111 at 1000 matches a device call and is not added a
        // second time.
        pick(0);
        waitFor(() -> column(android.provider.CallLog.Calls.CONTENT_URI, "number").size() == 3);
        assertEquals(List.of("111", "999", "222"), column(android.provider.CallLog.Calls.CONTENT_URI, "number"));
    }

    @Test
    public void callLogOverwriteReplacesTheDevicesCalls() throws Exception {
        deviceCalls();
        open(twrp(tmp.getRoot(), CALLS, calls()));
        row(2);
        // Item 1 is the overwrite. Afterwards the log holds exactly the backup's two calls, and
        // the device's 999 is gone.
        pick(1);
        waitFor(() -> column(android.provider.CallLog.Calls.CONTENT_URI, "number").equals(List.of("111", "222")));
    }

    @Test
    public void overwriteFromAGzippedDataArchiveCutShortKeepsTheDevicesCalls() throws Exception {
        deviceCalls();
        File db = calls();
        // The archive puts the contacts database first and the Samsung log database after it.
        byte[] whole = TestUtil.tarBytes(CALLS, db, "data/data/com.sec.android.provider.logsprovider/databases/logs.db", "");
        // The copy ends inside the header of the Samsung log, which the restore would prefer.
        byte[] cut = TestUtil.gzipCutShort(whole, 512 + (int) (db.length() + 511) / 512 * 512 + 100);
        File dir = TestUtil.write(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/b/data.ext4.win"), cut).getParentFile();
        host = TestUtil.backupInfo(dir);
        button(DialogInterface.BUTTON_NEGATIVE); // continue without decompressing
        page = (RestoreDataFragment) TestUtil.page(host, 1);
        row(2);
        pick(1);
        // Waits for the result dialog. The overwrite finds no usable data file, and the device's
        // two calls stay as they were.
        waitForMessage("restored");
        assertEquals("Data file was not found in backup. Nothing was restored.", message());
        assertEquals(List.of("111", "999"), column(android.provider.CallLog.Calls.CONTENT_URI, "number"));
    }

    @Test
    public void overwriteFromABackupTableMissingAColumnKeepsTheDevicesCallsAndMessages() throws Exception {
        deviceCalls();
        // The device gets one SMS, "hello", through the same provider class under the sms
        // authority.
        Robolectric.setupContentProvider(OldBackups.Provider.class, "sms");
        android.content.ContentValues sms = new android.content.ContentValues();
        sms.put("body", "hello");
        sms.put("date", 1000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms"), sms);
        // Both backup tables lack columns the restore reads: calls has no name or duration, and
        // sms has no type.
        open(twrp(tmp.getRoot(), CALLS, sqlite(tmp.newFile(), "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, type INTEGER)",
                        "INSERT INTO calls (number, date, type) VALUES ('222', 2000, 2)"),
                "data/data/com.android.providers.telephony/databases/mmssms.db", sqlite(tmp.newFile(),
                        "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, body TEXT)",
                        "INSERT INTO sms (address, date, body) VALUES ('5551234', 2000, 'bye')")));
        row(2);
        pick(1);
        // The call overwrite stops with this message before touching the device's calls.
        waitForMessage("Could not read database. The format may be different");
        assertEquals(List.of("111", "999"), column(android.provider.CallLog.Calls.CONTENT_URI, "number"));
        // Row 1 goes through SetAsDefaultSMSActivity. Its button asks to become the default SMS
        // app, and the test grants that by setting the default package and returning RESULT_OK for
        // the request. The restore's list dialog then shows, and item 1 is picked.
        row(1);
        SetAsDefaultSMSActivity set = Robolectric.buildActivity(SetAsDefaultSMSActivity.class, started()).setup().get();
        set.findViewById(R.id.button1).performClick();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(set.getPackageName());
        shadowOf(set).receiveResult(shadowOf(set).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        pick(1);
        waitForMessage("Could not read database. The database format");
        // The SMS overwrite also fails on the format, and the device keeps its one message.
        assertEquals(List.of("hello"), column(Uri.parse("content://sms"), "body"));
    }

    @Test
    public void userDictionaryWordsAreAddedWithTheKey() throws Exception {
        // The dictionary restore writes through the user_dictionary provider. Row 6 with item 0
        // must leave exactly the backup's one word.
        Robolectric.setupContentProvider(OldBackups.Provider.class, "user_dictionary");
        open(twrp(tmp.getRoot(), "data/data/com.android.providers.userdictionary/databases/user_dict.db",
                sqlite(tmp.newFile(), "CREATE TABLE words (_id INTEGER PRIMARY KEY, word TEXT, frequency INTEGER)",
                        "INSERT INTO words (word, frequency) VALUES ('nandroid', 250)")));
        pro();
        row(6);
        pick(0);
        waitFor(() -> column(android.provider.UserDictionary.Words.CONTENT_URI, "word").equals(List.of("nandroid")));
    }

    @Test
    public void browserBookmarksAndHistoryAreAddedWithTheKey() throws Exception {
        // Row 7's positive button copies the backup's bookmark and history row into the bookmarks
        // table. They come back flagged 1 and 0 in that order.
        Robolectric.setupContentProvider(OldBackups.Provider.class, "browser");
        open(twrp(tmp.getRoot(), "data/data/com.android.browser/databases/browser2.db",
                sqlite(tmp.newFile(), "CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, url TEXT, title TEXT, deleted INTEGER, account_name TEXT, created INTEGER)",
                        "INSERT INTO bookmarks (url, title, deleted, created) VALUES ('http://a.example', 'A', 0, 5)",
                        "CREATE TABLE history (_id INTEGER PRIMARY KEY, url TEXT, title TEXT, date INTEGER)",
                        "INSERT INTO history (url, title, date) VALUES ('http://b.example', 'B', 6)")));
        pro();
        row(7);
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> column(Uri.parse("content://browser/bookmarks"), "url").size() == 2);
        assertEquals(List.of("1", "0"), column(Uri.parse("content://browser/bookmarks"), "bookmark"));
    }

    @Test
    public void androidIdFromTheBackupsSettingsIsPutBack() throws Exception {
        open(twrp(tmp.getRoot(), "data/data/com.android.providers.settings/databases/settings.db",
                sqlite(tmp.newFile(), "CREATE TABLE secure (_id INTEGER PRIMARY KEY, name TEXT, value TEXT)",
                        "INSERT INTO secure (name, value) VALUES ('android_id', '0123456789abcdef')")));
        // Row 8 shows the android_id read from the backup's secure table before asking to write
        // it.
        row(8);
        waitForMessage("0123456789abcdef");
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("已恢复");
        assertEquals("0123456789abcdef", Settings.Secure.getString(host.getContentResolver(), Settings.Secure.ANDROID_ID));
        // Writing the id first grants the app WRITE_SECURE_SETTINGS through pm, as recorded in the
        // device log.
        assertTrue(TestUtil.deviceLog().contains("pm grant com.obnenor.bkrestore android.permission.WRITE_SECURE_SETTINGS"));
    }

    /** An app installed on the device, its data folder in the test's temp folder. */
    private File installed(String pkg, int version) throws Exception {
        File data = tmp.newFolder(pkg);
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = version;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.dataDir = data.getPath();
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "-1/base.apk";
        shadowOf(host.getPackageManager()).installPackage(pi);
        return data;
    }

    /**
     * Tar entries for one app: its APK at data/app/<pkg>-1.apk with version 5, its data and files
     * folders, and a file whose content is the package name.
     */
    private static Object[] appAndData(String pkg) throws Exception {
        return new Object[]{"data/app/" + pkg + "-1.apk", apk(pkg, 5), "data/data/" + pkg + "/", "",
                "data/data/" + pkg + "/files/", "", "data/data/" + pkg + "/files/" + pkg + ".txt", pkg};
    }

    @Test
    public void appsRowRestoresEachChosenAppItsDataOrBothAndListsTheFailed() throws Exception {
        List<Object> entries = new ArrayList<>();
        for (String p : new String[]{"com.example.a", "com.example.b", "com.example.c", "com.example.d"})
            entries.addAll(List.of(appAndData(p)));
        open(twrp(tmp.getRoot(), entries.toArray()));
        // b is installed at the backup's version 5, c at an older version 4, and a and d are not
        // installed.
        File b = installed("com.example.b", 5);
        File c = installed("com.example.c", 4);
        // Clears the device log after setup, so only this restore's pm calls are counted below.
        new ProcessBuilder("rm", "-f", new File(System.getenv("DEVICE_ROOT"), "device.log").getPath()).start().waitFor();

        row(0);
        // Item 0 of the apps dialog opens the chooser for user apps only.
        pick(0);
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent choice = started();
        assertTrue(choice.getBooleanExtra("user", false));
        assertFalse(choice.getBooleanExtra("system", true));
        ChooseAppsRestoreActivity choose = Robolectric.buildActivity(ChooseAppsRestoreActivity.class, choice).setup().get();
        ListView lv = choose.findViewById(R.id.listView1);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 4);
        // Select all with data only leaves out a and d, which are not installed.
        shadowOf(choose).clickMenuItem(R.id.select_all);
        // Item 2 of the select-all dialog is data only; the count view then reads 2.
        shadowOf(dialog()).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) choose.findViewById(R.id.fname)).getText().toString());
        shadowOf(choose).clickMenuItem(R.id.unselect_all);
        // Rows a, b, c, d: a (not installed) app only, b data only, c app and data, d app only.
        int[] types = {1, 2, 0, 1};
        for (int i = 0; i < 4; i++) {
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
            ShadowLooper.idleMainLooper();
            shadowOf(dialog()).clickOnItem(types[i]);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("4", ((TextView) choose.findViewById(R.id.fname)).getText().toString());
        // d's APK in the backup is damaged after the list was read, so pm refuses it.
        entries.set(entries.indexOf("data/app/com.example.d-1.apk") + 1, "not an apk");
        twrp(tmp.getRoot(), entries.toArray());
        choose.findViewById(R.id.button1).performClick();
        button(DialogInterface.BUTTON_POSITIVE);

        Application app = RuntimeEnvironment.getApplication();
        RestoreAppsActivity restore = Robolectric.buildActivity(RestoreAppsActivity.class, shadowOf(choose).getNextStartedActivity()).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RestoreAppsService.class.getName(), service.getComponent().getClassName());
        // The service is created and started by hand. Its run ends by starting the results screen
        // and finishing the restore screen.
        Robolectric.buildService(RestoreAppsService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(AppRestoreResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(restore.isFinishing());

        List<String> installs = new ArrayList<>();
        for (String l : TestUtil.deviceLog())
            if (l.startsWith("pm install")) installs.add(l.replaceFirst(" [^ ]*/Nandroid_Manager/cache/cache_app.apk$", " APK"));
        assertEquals(List.of("pm install APK", "pm install -r APK", "pm install APK"), installs);
        ListView rows = restore.findViewById(R.id.listView1);
        // Row 1, b's data-only row, has its progress view hidden once the service has run.
        assertEquals(View.GONE, rows.getAdapter().getView(1, null, rows).findViewById(R.id.prog).getVisibility());
        // a was restored as the app only, so no data folder for it appears under the device root.
        assertFalse(new File(System.getenv("DEVICE_ROOT"), "data/data/com.example.a").exists());
        // The data of b and c lands in the dataDir given to each installed package.
        assertEquals("com.example.b", new String(Files.readAllBytes(new File(b, "files/com.example.b.txt").toPath())));
        assertEquals("com.example.c", new String(Files.readAllBytes(new File(c, "files/com.example.c.txt").toPath())));

        AppRestoreResultsActivity done = Robolectric.buildActivity(AppRestoreResultsActivity.class, results).setup().get();
        // The results screen shows 4, 3 and 1, matching the four chosen apps of which only d
        // failed.
        assertEquals("4", ((TextView) done.findViewById(R.id.flash_info)).getText().toString());
        assertEquals("3", ((TextView) done.findViewById(R.id.nfo_name)).getText().toString());
        assertEquals("1", ((TextView) done.findViewById(R.id.textView7)).getText().toString());
        done.findViewById(R.id.view_failed).performClick();
        View failed = dialog().getListView().getAdapter().getView(0, null, dialog().getListView());
        assertEquals("com.example.d", ((TextView) failed.findViewById(android.R.id.text1)).getText().toString());
        // pm's failure text for d is shown as the second line of its row in the failed list.
        assertEquals("Failure [INSTALL_PARSE_FAILED_NOT_APK]", ((TextView) failed.findViewById(android.R.id.text2)).getText().toString());
    }
}
