/*
 * Drives BackupExplorerActivity under Robolectric over a temporary TWRP-style backup folder that
 * holds a tar archive and its .md5 file. rows reads the adapter's names in either mode: 0 for the
 * folder's files, 1 for entries inside an archive. click taps a row by name and then runs the main
 * looper. The single test walks from the folder list to the checksum dialog, into the archive and
 * back.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.tarBytes;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.obnenor.bkrestore.adp.BackupExplorerAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupExplorerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ListView list;
    private BackupExplorerAdapter adp;

    private List<String> rows() {
        List<String> names = new ArrayList<>();
        // Mode 0 rows are real files and mode 1 rows are archive entries, so each mode takes its
        // name from a different getter.
        for (int i = 0; i < adp.getCount(); i++)
            names.add(adp.getMode() == 0 ? adp.getRealFile(i).getName() : adp.getBackupItem(i).getName());
        return names;
    }

    private void click(String name) {
        list.performItemClick(null, rows().indexOf(name), 0);
        // Idling the main looper runs the work the click posted, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsTheFolderBrowsesATarAndComesBackToTheList() throws Exception {
        File dir = tmp.newFolder("TWRP", "BACKUPS", "serial", "b");
        // tarBytes takes pairs of entry name and content; the empty contents belong to the folder
        // entries "data/" and "data/app/".
        write(new File(dir, "data.ext4.win"), tarBytes("data/", "", "data/app/", "", "data/b.xml", "<b/>"));
        write(new File(dir, "data.ext4.win.md5"), "x  data.ext4.win\n".getBytes());
        Intent start = new Intent(RuntimeEnvironment.getApplication(), BackupExplorerActivity.class)
                .putExtra("path", dir.getAbsolutePath());
        BackupExplorerActivity screen = Robolectric.buildActivity(BackupExplorerActivity.class, start).setup().get();
        list = screen.getListView();
        adp = (BackupExplorerAdapter) list.getAdapter();
        assertEquals(List.of("data.ext4.win", "data.ext4.win.md5"), rows());

        click("data.ext4.win.md5");
        // Tapping the .md5 file opens a dialog whose message is the file's text, unchanged.
        assertEquals("x  data.ext4.win\n", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        click("data.ext4.win");
        // The archive is listed in the background, so the test waits until the adapter has
        // switched to mode 1.
        waitFor(() -> adp.getMode() == 1);
        assertEquals("data.ext4.win", screen.getActionBar().getTitle());
        // At the archive's top level the first row leads back to the file list, and inside a
        // folder the first row leads up one level, as the clicks below show.
        assertEquals(List.of("<返回到备份文件列表>", "data/"), rows());
        click("data/");
        assertEquals(List.of("<上级目录>", "app/", "b.xml"), rows());
        click("<上级目录>");
        click("<返回到备份文件列表>");
        assertEquals(0, adp.getMode());
        assertEquals(List.of("data.ext4.win", "data.ext4.win.md5"), rows());
    }
}
