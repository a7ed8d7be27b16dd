/*
 * Drives the Restore tab of a TWRP backup through Robolectric and checks what each restore option
 * leaves behind. Each test calls restoreTab to pack chosen entries into a data.ext4.win tar, taps
 * a row, confirms the latest dialog and waits for its completion message. It then checks either
 * the content-resolver inserts or the files written under DEVICE_ROOT, with their permissions and
 * the root-shell commands in the device log. The dialog helpers always act on the most recently
 * created AlertDialog, so each step has to run after the dialog it targets has appeared.
 */
package com.obnenor.bkrestore.ui.nandroid.fragments;

import static com.obnenor.bkrestore.TestUtil.openBackup;
import static com.obnenor.bkrestore.TestUtil.tab;
import static com.obnenor.bkrestore.TestUtil.tapRow;
import static com.obnenor.bkrestore.TestUtil.tar;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.compat.CompatSMSSendToActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RestoreOptionsFragmentTest {
    /**
     * Relative prefix with no leading slash, because tar entry names are relative to the data
     * partition root.
     */
    private static final String CONTACTS = "data/data/com.android.providers.contacts/databases/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The device root comes from the DEVICE_ROOT environment variable; when it is unset, new
     * File(null) throws NullPointerException and every test in the class fails at construction.
     */
    private final File device = new File(System.getenv("DEVICE_ROOT"));

    @Before
    public void cleanDevice() throws Exception {
        // Wipes the whole device root before every test so that files and device.log from one test
        // cannot satisfy another; tests that need directories recreate them with mkdirs.
        new ProcessBuilder("rm", "-rf", device.getPath()).start().waitFor();
    }

    /** Opens the Restore tab of a TWRP backup whose data.ext4.win holds the given entries. */
    private MainActivity restoreTab(Object... dataEntries) throws Exception {
        // Entries go in as path/content pairs, as every caller passes them; the backup folder name
        // "b" must match the name handed to openBackup on the next line.
        tar(new File(tmp.getRoot(), "TWRP/BACKUPS/serial/b/data.ext4.win"), dataEntries);
        MainActivity a = openBackup(tmp.getRoot(), "b");
        // Index 2 selects the Restore tab, where the option rows live.
        tab(a, 2);
        return a;
    }

    /**
     * Taps the list row whose textFileName view shows exactly this title.
     */
    private static void row(MainActivity a, String title) {
        tapRow(a.findViewById(R.id.lv), R.id.textFileName, title);
    }

    /**
     * Robolectric tracks only the newest AlertDialog, so once a restore opens a result dialog,
     * every helper below switches to that one.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the main looper runs the work the click posted, so asserts made right after see its
     * effect.
     */
    private static void button(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The null and isShowing checks keep the poll from failing while no dialog exists yet or while
     * the latest one has no message view.
     */
    private static void waitForMessage(String start) {
        waitFor(() -> dialog() != null && dialog().isShowing() && dialog().findViewById(android.R.id.message) != null
                && message().startsWith(start));
    }

    /** A call log database: one row per number, named after it. */
    private byte[] calls(String... numbers) throws Exception {
        // Deleting the fresh temp file keeps only its unique path, so SQLite creates a new
        // database there.
        File f = tmp.newFile();
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER, duration INTEGER, type INTEGER,"
                + " name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, geocoded_location TEXT, is_read INTEGER)");
        // Each number gets the name "Name " + number, which is the text
        // selectedCallLogsAreTheOnlyOnesRestored taps on; every row shares one date and type.
        for (String n : numbers) {
            ContentValues cv = new ContentValues();
            cv.put("number", n);
            cv.put("name", "Name " + n);
            cv.put("date", 1577880000000L);
            cv.put("type", 1);
            db.insert("calls", null, cv);
        }
        db.close();
        // The raw database bytes become the content of a tar entry.
        return Files.readAllBytes(f.toPath());
    }

    /**
     * Collects the column's value from every insert on the given URI, in the order the inserts
     * were made, so tests can check both which rows were restored and their order.
     */
    private static List<String> inserted(Activity a, android.net.Uri uri, String column) {
        List<String> out = new ArrayList<>();
        for (ShadowContentResolver.InsertStatement s : shadowOf(a.getContentResolver()).getInsertStatements())
            if (s.getUri().equals(uri)) out.add(s.getContentValues().getAsString(column));
        return out;
    }

    /**
     * Call-log restores need WRITE_CALL_LOG, so each call-log test grants it before it opens the
     * tab.
     */
    private static void grantCallLog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
    }

    @Test
    public void smsRestoreAsksForTheSmsRoleThenInsertsTheBackupsMessages() throws Exception {
        File f = tmp.newFile();
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        // Only the columns the restore reads are set; each of the two rows carries the same
        // address and a different body.
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, date INTEGER, date_sent INTEGER, protocol INTEGER,"
                + " read INTEGER, status INTEGER, type INTEGER, body TEXT, locked INTEGER, error_code INTEGER, seen INTEGER)");
        for (String body : new String[]{"hello", "bye"}) {
            ContentValues cv = new ContentValues();
            cv.put("address", "5551234");
            cv.put("body", body);
            db.insert("sms", null, cv);
        }
        db.close();
        MainActivity a = restoreTab("data/data/com.android.providers.telephony/databases/mmssms.db", Files.readAllBytes(f.toPath()));

        PackageManager pm = a.getPackageManager();
        Intent deliver = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION);
        // Before the restore, no receiver answers SMS_DELIVER, so the app's receiver starts out
        // disabled.
        assertTrue(pm.queryBroadcastReceivers(deliver, 0).isEmpty());
        row(a, "Restore Text Messages");
        // Confirming the restore enables the components that the next four asserts look up.
        button(DialogInterface.BUTTON_POSITIVE);
        // what the SMS role asks of an app, with the receiver now enabled
        assertEquals(1, pm.queryBroadcastReceivers(deliver, 0).size());
        assertEquals(1, pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION)
                .setType("application/vnd.wap.mms-message"), 0).size());
        Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"));
        assertEquals(1, pm.queryIntentActivities(sendTo, 0).size());
        assertEquals(1, pm.queryIntentServices(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5551234")), 0).size());
        ShadowActivity sa = shadowOf(a);
        // The app asks for the SMS role with startActivityForResult; feeding RESULT_OK back lets
        // the restore go ahead.
        ShadowActivity.IntentForResult request = sa.getNextStartedActivityForResult();
        sa.receiveResult(request.intent, Activity.RESULT_OK, null);
        waitForMessage("Restore Finished!");
        // Bodies arrive in the backup's row order: hello, then bye.
        assertEquals(List.of("hello", "bye"), inserted(a, Telephony.Sms.CONTENT_URI, "body"));
        // sending from this app while it holds the role takes the receiver out again
        Robolectric.buildActivity(CompatSMSSendToActivity.class, sendTo.setComponent(new ComponentName(a, CompatSMSSendToActivity.class))).setup();
        assertTrue(pm.queryBroadcastReceivers(deliver, 0).isEmpty());
    }

    @Test
    public void allCallLogsAreRestoredFromContacts2Db() throws Exception {
        grantCallLog();
        // Only contacts2.db is present, so the call logs are read from it; op1 is the restore-all
        // choice.
        MainActivity a = restoreTab(CONTACTS + "contacts2.db", calls("111", "222"));
        row(a, "Restore Call Logs");
        ((RadioButton) dialog().findViewById(R.id.op1)).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Restore Complete!");
        assertEquals(List.of("111", "222"), inserted(a, CallLog.Calls.CONTENT_URI, "number"));
    }

    @Test
    public void calllogDbIsPreferredWhenBothDatabasesAreThere() throws Exception {
        grantCallLog();
        // With both databases present, only calllog.db's number 333 is inserted and contacts2.db's
        // 111 is ignored.
        MainActivity a = restoreTab(CONTACTS + "contacts2.db", calls("111"), CONTACTS + "calllog.db", calls("333"));
        row(a, "Restore Call Logs");
        ((RadioButton) dialog().findViewById(R.id.op1)).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Restore Complete!");
        assertEquals(List.of("333"), inserted(a, CallLog.Calls.CONTENT_URI, "number"));
    }

    @Test
    public void selectedCallLogsAreTheOnlyOnesRestored() throws Exception {
        grantCallLog();
        MainActivity a = restoreTab(CONTACTS + "calllog.db", calls("111", "222", "333"));
        row(a, "Restore Call Logs");
        ((RadioButton) dialog().findViewById(R.id.op2)).setChecked(true);
        button(DialogInterface.BUTTON_POSITIVE);
        // Waits until the selection screen is shown and its adapter is set, so the taps below
        // reach real rows.
        waitFor(() -> a.findViewById(R.id.panel_info) != null
                && ((ListView) a.findViewById(R.id.lv)).getAdapter() != null);
        ListView lv = a.findViewById(R.id.lv);
        tapRow(lv, R.id.text_name, "Name 111");
        tapRow(lv, R.id.text_name, "Name 333");
        tapRow(lv, R.id.text_name, "Name 222");
        // A second tap on Name 222 unselects it, so only 111 and 333 remain selected.
        tapRow(lv, R.id.text_name, "Name 222");

        // The restore action sits in the toolbar as an ActionMenuItemView, which actionItem digs
        // out of the view tree.
        actionItem(a.getWindow().getDecorView(), R.id.mnu_itm_restore).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> "Call logs restored!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of("111", "333"), inserted(a, CallLog.Calls.CONTENT_URI, "number"));
    }

    /**
     * Depth-first search of the view tree for the action item carrying this menu id; returns null
     * when none matches, and the caller then fails with NullPointerException.
     */
    private static android.view.View actionItem(android.view.View v, int id) {
        if (v instanceof ActionMenuItemView && ((ActionMenuItemView) v).getItemData().getItemId() == id) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = actionItem(((android.view.ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Gives the permissions in the form "rw-------"; this needs a POSIX file system.
     */
    private String mode(File f) throws Exception {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
    }

    /**
     * Decodes with the platform default charset, which is enough for the ASCII contents used here.
     */
    private String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void wifiConfigStoreLandsInMiscWifiWithMode600() throws Exception {
        File wifi = new File(device, "data/misc/wifi");
        wifi.mkdirs();
        // A pre-existing encrypted-checksum file stands in the way; after the restore it must be
        // gone, while the XML lands with mode 600.
        new File(wifi, "WifiConfigStore.xml.encrypted-checksum").createNewFile();
        MainActivity a = restoreTab("data/misc/wifi/WifiConfigStore.xml", "<WifiConfigStoreData/>");
        row(a, "Restore Wi-Fi Access Points");
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("WiFi access points have been restored.");
        assertEquals("<WifiConfigStoreData/>", read(new File(wifi, "WifiConfigStore.xml")));
        assertEquals("rw-------", mode(new File(wifi, "WifiConfigStore.xml")));
        assertFalse(new File(wifi, "WifiConfigStore.xml.encrypted-checksum").exists());
    }

    @Test
    public void bluetoothXmlReplacesTheDevicesConfig() throws Exception {
        // The device already holds a bt_config.conf; the XML from the backup replaces it and the
        // conf file is removed.
        File bt = new File(device, "data/misc/bluedroid");
        bt.mkdirs();
        new File(bt, "bt_config.conf").createNewFile();
        MainActivity a = restoreTab("data/misc/bluedroid/bt_config.xml", "<paired/>");
        row(a, "Restore Bluetooth Pairings");
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Bluetooth pairing have been restored!");
        // Besides the message, every progress dialog opened during the restore must have been
        // dismissed.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        assertEquals("<paired/>", read(new File(bt, "bt_config.xml")));
        assertEquals("rw-rw----", mode(new File(bt, "bt_config.xml")));
        assertFalse(new File(bt, "bt_config.conf").exists());
    }

    @Test
    public void bluetoothConfIsRefusedOnADeviceUsingXml() throws Exception {
        File bt = new File(device, "data/misc/bluedroid");
        bt.mkdirs();
        // The device uses bt_config.xml while the backup has only a .conf file, so the restore is
        // refused and nothing is written.
        new File(bt, "bt_config.xml").createNewFile();
        MainActivity a = restoreTab("data/misc/bluedroid/bt_config.conf", "[Adapter]");
        row(a, "Restore Bluetooth Pairings");
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Unable to restore a newer version");
        assertFalse(new File(bt, "bt_config.conf").exists());
    }

    @Test
    public void userDictionaryLandsWithTheProvidersOwnerAndMode660() throws Exception {
        File provider = new File(device, "data/data/com.android.providers.userdictionary");
        new File(provider, "databases").mkdirs();
        // The provider directory's owner is set to 10005:10005; the restored database must be
        // chowned to that same owner, as the logged command shows.
        Files.setAttribute(provider.toPath(), "unix:uid", 10005);
        Files.setAttribute(provider.toPath(), "unix:gid", 10005);
        MainActivity a = restoreTab("data/data/com.android.providers.userdictionary/databases/user_dict.db", "words");
        row(a, "Restore User Dictionary");
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Restore Complete!");
        File db = new File(provider, "databases/user_dict.db");
        assertEquals("words", read(db));
        assertEquals("rw-rw----", mode(db));
        assertTrue(TestUtil.deviceLog().contains("chown 10005:10005 /data/data/com.android.providers.userdictionary/databases/user_dict.db"));
    }

    /** The apps screen of a backup holding an installed app (Foo), one not installed and a system one. */
    private MainActivity appsScreen() throws Exception {
        PackageInfo foo = new PackageInfo();
        foo.packageName = "com.foo";
        foo.versionCode = 3;
        foo.applicationInfo = new ApplicationInfo();
        foo.applicationInfo.packageName = "com.foo";
        foo.applicationInfo.uid = 10077;
        foo.applicationInfo.sourceDir = "/data/app/com.foo-1/base.apk";
        foo.applicationInfo.nonLocalizedLabel = "Foo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(foo);
        new File(device, "data/data/com.foo").mkdirs();
        MainActivity a = restoreTab("data/app/com.foo-1/base.apk", "foo apk", "data/app/com.bar-1/base.apk", "bar apk",
                "data/system/packages.xml", "<packages><package name=\"com.foo\" codePath=\"/data/app/com.foo-1\" version=\"3\"/>"
                        + "<package name=\"com.bar\" codePath=\"/data/app/com.bar-1\" version=\"1\"/>"
                        + "<package name=\"com.android.sys\" codePath=\"/system/app/Sys\" version=\"1\"/></packages>",
                "data/data/com.foo/", "", "data/data/com.foo/shared_prefs/", "", "data/data/com.foo/shared_prefs/p.xml", "prefs",
                "data/data/com.foo/cache/", "", "data/data/com.foo/cache/c", "x");
        row(a, "Restore Apps and Data");
        // Waits for the apps screen's restore button and list adapter before returning.
        waitFor(() -> a.findViewById(R.id.button_restore) != null && ((ListView) a.findViewById(R.id.lv)).getAdapter() != null);
        return a;
    }

    /**
     * Builds each row through the adapter and collects the given text view's value, or "-" when
     * that view is not visible.
     */
    private static List<String> apps(ListView lv, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            TextView t = lv.getAdapter().getView(i, null, lv).findViewById(textId);
            out.add(t.getVisibility() == android.view.View.VISIBLE ? t.getText().toString() : "-");
        }
        return out;
    }

    @Test
    public void appsOfferAppDataOrBothAndATapUnselects() throws Exception {
        MainActivity a = appsScreen();
        ListView lv = a.findViewById(R.id.lv);
        // Uninstalled apps show their package name and installed ones their label; the system app
        // from packages.xml is not listed.
        assertEquals(List.of("com.bar", "Foo"), apps(lv, R.id.textAppName));
        assertEquals(List.of("Not Installed", "Current Version Installed"), apps(lv, R.id.textAppVersion));

        tapRow(lv, R.id.textAppName, "Foo");
        // An installed app offers three choices; index 2 picks Just Data.
        assertEquals(List.of("App and Data", "Just App", "Just Data"), items());
        shadowOf(dialog()).clickOnItem(2);
        tapRow(lv, R.id.textAppName, "com.bar");
        // com.bar is not installed, so there is no data-only choice; index 1 picks Just App.
        assertEquals(List.of("App and Data", "Just App"), items());
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(List.of("Just App", "Just Data"), apps(lv, R.id.text_select_op));

        // Tapping an already selected app clears its choice, and its select text is then hidden.
        tapRow(lv, R.id.textAppName, "Foo");
        assertEquals(List.of("Just App", "-"), apps(lv, R.id.text_select_op));
    }

    /**
     * Labels of the list items in the latest dialog, in order.
     */
    private static List<String> items() {
        List<String> out = new ArrayList<>();
        for (CharSequence c : shadowOf(dialog()).getItems()) out.add(c.toString());
        return out;
    }

    @Test
    public void appAndDataRestoreInstallsTheApkAndCopiesItsDataThroughTheRootShell() throws Exception {
        MainActivity a = appsScreen();
        tapRow(a.findViewById(R.id.lv), R.id.textAppName, "Foo");
        shadowOf(dialog()).clickOnItem(0);
        a.findViewById(R.id.button_restore).performClick();
        button(DialogInterface.BUTTON_POSITIVE);
        waitForMessage("Selected Apps+Data have been restored!");

        List<String> log = Files.readAllLines(new File(device, "device.log").toPath());
        // The APK is first copied to a randomly named file under /data/local/tmp and installed
        // with pm install -r for the current user.
        assertTrue(log.toString(), log.get(0).matches("pm install -r --user current /data/local/tmp/\\w+\\.apk"));
        File prefs = new File(device, "data/data/com.foo/shared_prefs/p.xml");
        assertEquals("prefs", read(prefs));
        assertEquals("rw-r-----", mode(prefs));
        // Restored files go to rw-r----- and are chowned to the installed app's uid 10077, while
        // the cache directory from the backup is skipped.
        assertTrue(log.contains("chown 10077:10077 /data/data/com.foo/shared_prefs/p.xml"));
        assertFalse(new File(device, "data/data/com.foo/cache").exists());
    }
}
