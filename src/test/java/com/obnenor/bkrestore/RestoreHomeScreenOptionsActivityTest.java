/*
 * Checks the home-screen restore from a TWRP backup holding a launcher's APK, its data folder and
 * a widgets file. Before each test the device root is wiped and refilled with an empty widgets
 * file. The test then picks the launcher in the first spinner and an option in the second,
 * confirms, and waits for the finish dialog. Finally it checks that the APK was installed from the
 * cache, that the data file was written back, and that the widgets file was left beside the live
 * one, with a recovery script that swaps them.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.OldBackups.apk;
import static com.obnenor.bkrestore.OldBackups.twrp;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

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

/** Home screen restore: the backup's launcher with its data and widgets list, and the recovery script. */
@RunWith(RobolectricTestRunner.class)
public class RestoreHomeScreenOptionsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final File device = new File(System.getenv("DEVICE_ROOT"));

    @Before
    public void device() throws Exception {
        // Wiping the whole device root keeps files written by earlier tests from showing up in
        // this one.
        new ProcessBuilder("rm", "-rf", device.getPath()).start().waitFor();
        new File(Main.cache_dir).mkdirs();
        // The device starts with an empty widgets file, the live copy that the recovery script
        // later removes.
        TestUtil.write(new File(device, "data/system/appwidgets.xml"), "<gs />".getBytes());
        new File(device, "data/data").mkdirs();
    }

    private static String title() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void theChosenLauncherIsInstalledWithItsDataAndTheWidgetsSwapIsScripted() throws Exception {
        // One provider, one host for com.example.home and one widget entry; the same text must
        // later appear unchanged in the copy placed beside the live file.
        String widgets = "<gs><p pkg=\"com.example.clock\" cl=\"com.example.clock.Widget\" />"
                + "<h pkg=\"com.example.home\" id=\"1024\" /><g id=\"1\" p=\"0\" h=\"0\" /></gs>";
        Intent in = new Intent(RuntimeEnvironment.getApplication(), RestoreHomeScreenOptionsActivity.class).putExtra("data",
                twrp(tmp.getRoot(), "data/system/packages.xml",
                        "<packages><package name=\"com.example.home\" codePath=\"/data/app/com.example.home-1.apk\" /></packages>",
                        "data/system/appwidgets.xml", widgets,
                        "data/app/com.example.home-1.apk", apk("com.example.home", 3),
                        "data/data/com.example.home/", "", "data/data/com.example.home/files/", "",
                        "data/data/com.example.home/files/layout.db", "screens"));
        RestoreHomeScreenOptionsActivity a = Robolectric.buildActivity(RestoreHomeScreenOptionsActivity.class, in).setup().get();
        Spinner launchers = a.findViewById(R.id.spinner1);
        // The spinner gets its adapter only once the backup has been read, so the test polls for
        // it before using it.
        waitFor(() -> launchers.getAdapter() != null);
        // Position 1 holds the launcher named in the backup's packages.xml.
        assertEquals("com.example.home", launchers.getAdapter().getItem(1));
        launchers.setSelection(1);
        ((Spinner) a.findViewById(R.id.spinner2)).setSelection(1);
        ShadowLooper.idleMainLooper();
        // textView2 reads "1", matching the single g entry in the backup's widgets file.
        assertEquals("1", ((TextView) a.findViewById(R.id.textView2)).getText().toString());

        a.findViewById(R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> "Restore Finshed".equals(title()));

        // The backup's APK is installed from the app's cache folder under the name cache.apk, so
        // the test only pins the tail of that path.
        assertTrue(TestUtil.deviceLog().toString(), TestUtil.deviceLog().stream().anyMatch(l -> l.matches("pm install [^ ]*/Nandroid_Manager/cache/cache.apk")));
        assertEquals("screens", new String(Files.readAllBytes(new File(device, "data/data/com.example.home/files/layout.db").toPath())));
        // The widgets file is written as appwidgets.xml_ next to the live one rather than over it;
        // the script below makes the swap in recovery.
        assertEquals(widgets, new String(Files.readAllBytes(new File(device, "data/system/appwidgets.xml_").toPath())));
        List<String> script = new ArrayList<>();
        // Device paths sit under DEVICE_ROOT, including inside the script text, so that prefix is
        // removed before comparing.
        for (String l : Files.readAllLines(new File(device, "cache/recovery/openrecoveryscript").toPath()))
            script.add(l.replace(device.getPath(), ""));
        // The script mounts data, removes the live widgets file, moves the restored copy into its
        // place and unmounts, in that order.
        assertEquals(List.of("mount data", "cmd rm /data/system/appwidgets.xml",
                "cmd mv /data/system/appwidgets.xml_ /data/system/appwidgets.xml", "unmount data"), script);
    }
}
