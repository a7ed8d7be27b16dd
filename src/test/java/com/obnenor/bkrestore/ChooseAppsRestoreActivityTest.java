package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.OldBackups.apk;
import static com.obnenor.bkrestore.OldBackups.twrp;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.async.read.ReadAppsFromNandroidAsync;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.StringPair;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Restoring apps from a backup, as the restore page's apps row continues: the chooser, the
 * restore screen and its service, the results.
 */
@RunWith(RobolectricTestRunner.class)
public class ChooseAppsRestoreActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cacheDirs() throws Exception {
        new File(Main.cache_dir).mkdirs();
        new File(Main.nandroid_cache_dir).mkdirs();
        new ProcessBuilder("rm", "-f", new File(System.getenv("DEVICE_ROOT"), "device.log").getPath()).start().waitFor();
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
        shadowOf(app.getPackageManager()).installPackage(pi);
        return data;
    }

    private static Object[] appAndData(String pkg, int version) throws Exception {
        return new Object[]{"data/app/" + pkg + "-1.apk", apk(pkg, version), "data/data/" + pkg + "/", "",
                "data/data/" + pkg + "/files/", "", "data/data/" + pkg + "/files/" + pkg + ".txt", pkg};
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void eachAppGetsTheChosenRestoreAppDataOrBoth() throws Exception {
        List<Object> entries = new ArrayList<>();
        for (String p : new String[]{"com.example.a", "com.example.b", "com.example.c"})
            entries.addAll(List.of(appAndData(p, 5)));
        Backup bk = twrp(tmp.getRoot(), entries.toArray());
        File b = installed("com.example.b", 5);
        File c = installed("com.example.c", 4);

        // The apps row of the restore page, user apps.
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        new ReadAppsFromNandroidAsync(page, bk, true, false).execute();
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);

        ChooseAppsRestoreActivity choose = Robolectric.buildActivity(ChooseAppsRestoreActivity.class, next(page)).setup().get();
        ListView lv = choose.findViewById(R.id.listView1);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3);
        // Rows a, b, c: a (not installed) app only, b data only, c app and data.
        int[] types = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, 0);
            ShadowLooper.idleMainLooper();
            shadowOf(dialog()).clickOnItem(types[i]);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("3", ((TextView) choose.findViewById(R.id.fname)).getText().toString());
        choose.findViewById(R.id.button1).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        RestoreAppsActivity restore = Robolectric.buildActivity(RestoreAppsActivity.class, next(choose)).setup().get();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RestoreAppsService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(RestoreAppsService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent results = shadowOf(app).getNextStartedActivity();
        assertEquals(AppRestoreResultsActivity.class.getName(), results.getComponent().getClassName());
        assertTrue(restore.isFinishing());

        List<String> installs = new ArrayList<>();
        for (String l : TestUtil.deviceLog()) if (l.startsWith("pm install")) installs.add(l);
        String apk = "/sdcard/Nandroid_Manager/cache/cache_app.apk";
        assertEquals(List.of("pm install " + apk, "pm install -r " + apk), installs);
        assertFalse(new File(System.getenv("DEVICE_ROOT"), "data/data/com.example.a").exists());
        assertEquals("com.example.b", new String(Files.readAllBytes(new File(b, "files/com.example.b.txt").toPath())));
        assertEquals("com.example.c", new String(Files.readAllBytes(new File(c, "files/com.example.c.txt").toPath())));

        AppRestoreResultsActivity done = Robolectric.buildActivity(AppRestoreResultsActivity.class, results).setup().get();
        assertEquals("3", ((TextView) done.findViewById(R.id.flash_info)).getText().toString());
        assertEquals("3", ((TextView) done.findViewById(R.id.nfo_name)).getText().toString());
        assertEquals("0", ((TextView) done.findViewById(R.id.textView7)).getText().toString());
    }

    @Test
    public void packagesAndroidReportsInstalledShowAsTheRestoreStatus() {
        com.obnenor.bkrestore.ext.ObjectFile.saveFile(app, new java.util.HashMap<Integer, Integer>(), "apps_to_restore.hashmap");
        Intent in = new Intent(app, RestoreAppsActivity.class).putExtra("name", "apps_to_restore.hashmap")
                .putExtra("database", new File(tmp.getRoot(), "apps.db").getPath());
        RestoreAppsActivity restore = Robolectric.buildActivity(RestoreAppsActivity.class, in).setup().get();
        Robolectric.buildService(RestoreAppsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.notes")));
        waitFor(() -> "Installed com.example.notes".equals(((TextView) restore.findViewById(R.id.txt)).getText().toString()));
    }

    @Test
    public void resultsListTheFailedAppsWithTheirErrors() {
        ArrayList<StringPair> errors = new ArrayList<>();
        errors.add(new StringPair("Notes", "405 asec operation failed"));
        Intent in = new Intent(app, AppRestoreResultsActivity.class).putExtra("total", 2).putExtra("success", 1)
                .putExtra("time", 65000L).putExtra("errors", errors);
        AppRestoreResultsActivity done = Robolectric.buildActivity(AppRestoreResultsActivity.class, in).setup().get();
        assertEquals("1", ((TextView) done.findViewById(R.id.textView7)).getText().toString());
        assertEquals("01:05", ((TextView) done.findViewById(R.id.textView9)).getText().toString());
        done.findViewById(R.id.view_failed).performClick();
        ListView lv = dialog().getListView();
        android.view.View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Notes", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("405 asec operation failed", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
    }
}
