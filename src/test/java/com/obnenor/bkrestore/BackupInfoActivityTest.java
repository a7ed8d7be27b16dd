/*
 * Checks two things BackupInfoActivity does itself. Its clear-cache menu item removes the backup's
 * cached apps database and its cached apps list. Opening it with a NANDROID_PATH extra installs an
 * executable busybox in the app's files dir and leaves /data mounted read-write in DeviceShell's
 * mount listing.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.data.BackupAppInfo;
import com.obnenor.bkrestore.database.NandroidAppsDatabase;
import com.obnenor.bkrestore.ext.MD5;
import com.obnenor.bkrestore.ext.ObjectFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.device.DeviceShell;

import java.io.File;
import java.util.ArrayList;

/** BackupInfoActivity's own menu; its pages have tests of their own (fragment/). */
@RunWith(RobolectricTestRunner.class)
public class BackupInfoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clearCacheDropsTheBackupsAppsDatabaseAndAppsLists() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), new byte[10]);
        // The cache dir is created first so the database below can be written into it.
        new File(Main.nandroid_cache_dir).mkdirs();
        BackupInfoActivity a = TestUtil.backupInfo(dir);
        // the database the restore page's apps row fills
        new NandroidAppsDatabase(new Backup(dir)).close();
        // The database file is named from the backup folder's lastModified time plus
        // "_nandroid_apps_2.db", so the test rebuilds that name from dir.
        File db = new File(Main.nandroid_cache_dir, dir.lastModified() + "_nandroid_apps_2.db");
        assertTrue(db.exists());
        // the name RestoreAppsOptionsAdapter looks for an apps list under
        Backup bk = new Backup(dir);
        // The list's name is the MD5 of "apps5", the backup's raw date, its raw total size and
        // "truetrue", joined in that order. An empty list is saved under it so there is a file for
        // the menu item to delete.
        String list = MD5.generateMD5("apps5" + bk.getDateRaw() + bk.totalSizeRaw() + "truetrue");
        ObjectFile.saveFile(a, new ArrayList<BackupAppInfo>(), list);

        // item2 clears the cache: afterwards neither file is left, loadFile gives null, and the
        // cache_cleared toast is shown.
        shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.item2, 0);
        assertFalse(db.exists());
        assertNull(ObjectFile.loadFile(a, list));
        assertEquals(a.getString(R.string.cache_cleared), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFirstOpenByPathInstallsTheToolsAndLeavesDataWritable() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        write(new File(dir, "data.ext4.win"), new byte[10]);
        BackupInfoActivity a = TestUtil.backupInfo(new Intent(RuntimeEnvironment.getApplication(), BackupInfoActivity.class)
                .putExtra("NANDROID_PATH", dir.getPath()));

        // canExecute checks that busybox was made executable, not only copied.
        assertTrue(new File(a.getFilesDir(), "busybox").canExecute());
        // The mount output doubles as the failure message, so a failure shows the whole listing.
        assertTrue(DeviceShell.output("mount").toString(),
                DeviceShell.output("mount").contains("/dev/block/by-name/userdata /data ext4 rw,nosuid,nodev,relatime 0 0"));
    }
}
