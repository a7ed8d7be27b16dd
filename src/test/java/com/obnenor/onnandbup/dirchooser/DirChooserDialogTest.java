/*
 * Exercises the folder and file chooser dialogs on a live MainActivity, with results collected
 * through the chosen list passed as the callback. The folder test builds a small tree and checks
 * that only folders are listed, after a fixed first row for going up. It then enters a subfolder,
 * goes back with the back key and confirms, which must return the folder shown. The file test
 * starts on external storage, filters by extension, shows sizes, and returns the tapped file's
 * absolute path.
 */
package com.obnenor.onnandbup.dirchooser;

import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DirChooserDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity and an empty
     * chosen list.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final List<String> chosen = new ArrayList<>();

    @Test
    public void dirChooserListsFoldersThroughTheRootShellAndReturnsTheOneShown() throws Exception {
        File root = tmp.getRoot();
        new File(root, "Backups/old").mkdirs();
        new File(root, "apps").mkdirs();
        // The file is never listed, because the folder chooser shows folders only.
        write(new File(root, "notes.txt"), new byte[1]);
        Dialog d = new DirChooserDialog(activity, root.getPath(), chosen::add);
        d.show();
        ListView lv = d.findViewById(R.id.listView1);
        // Plain string order would put Backups first, since 'B' sorts before 'a'. The expected
        // apps, Backups order shows that case is ignored. The up row is present even at the
        // starting folder.
        assertEquals(List.of("<上级目录>", "apps", "Backups"), rows(lv, R.id.name));

        // Index 2 is Backups, because index 0 is the up row.
        lv.performItemClick(null, 2, 0);
        assertEquals(List.of("<上级目录>", "old"), rows(lv, R.id.name));
        assertEquals("当前目录：" + root.getPath() + "/Backups", ((TextView) d.findViewById(R.id.md5_ico)).getText().toString());
        // The back key moves up one folder instead of closing the dialog, so the list and the
        // confirm button are still live afterwards.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(List.of("<上级目录>", "apps", "Backups"), rows(lv, R.id.name));
        d.findViewById(R.id.button1).performClick();
        // Confirming returns the folder currently shown, which is the root after going back, not
        // Backups.
        assertEquals(List.of(root.getPath()), chosen);
    }

    @Test
    public void fileChooserStartsOnSharedStorageAndReturnsTheFileTapped() throws Exception {
        File sd = Environment.getExternalStorageDirectory();
        // 2048 bytes is shown as "2 KB". notes.txt must be hidden by the ".img" filter, while the
        // Download folder is listed regardless of the filter.
        write(new File(sd, "twrp.img"), new byte[2048]);
        write(new File(sd, "notes.txt"), new byte[1]);
        new File(sd, "Download").mkdirs();
        Dialog d = new FileChooserDialog(activity, new String[]{".img"}, "Choose an image", chosen::add);
        d.show();
        ListView lv = d.findViewById(R.id.listView1);
        assertEquals(List.of("<上级目录>", "Download", "twrp.img"), rows(lv, R.id.title));
        assertEquals(List.of("<文件夹>", "<文件夹>", "2 KB"), rows(lv, R.id.size));

        // Tapping a file returns it at once; no confirm button is needed.
        lv.performItemClick(null, 2, 0);
        assertEquals(List.of(new File(sd, "twrp.img").getAbsolutePath()), chosen);
    }

    /**
     * Takes the view id as a parameter so one helper serves both dialogs, whose row layouts use
     * different ids.
     */
    private static List<String> rows(ListView lv, int id) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            t.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
        return t;
    }
}
