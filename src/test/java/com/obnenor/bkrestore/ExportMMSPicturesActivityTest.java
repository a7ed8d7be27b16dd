/*
 * Tests the MMS picture export screen against a TWRP backup built in a temporary folder for each
 * test. setUp writes the backup, open() starts the activity with it as the "data" extra and waits
 * until the grid has an adapter, and each test then drives the grid, buttons and dialogs. Without
 * the pro preference the pictures still show but export leads to GoProActivity. With the
 * preference set before the activity is built, one chosen picture is written to a folder named in
 * a dialog.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.picture;
import static com.obnenor.bkrestore.TestUtil.twrpBackup;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnenor.bkrestore.data.Backup;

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

@RunWith(RobolectricTestRunner.class)
public class ExportMMSPicturesActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Folder inside the backup where the telephony provider keeps MMS parts; the export screen
     * reads its pictures from here.
     */
    private static final String PARTS = "data/data/com.android.providers.telephony/app_parts/";
    private byte[] photo;
    private Backup backup;

    @Before
    public void setUp() throws Exception {
        photo = picture("jpg");
        // Three entries: a jpg part, a part with no extension holding text, and a jpg outside
        // PARTS; the first test expects two of them in the grid.
        backup = twrpBackup(tmp, PARTS + "PART_1.jpg", photo, PARTS + "PART_2", "text part".getBytes(),
                "data/data/com.example/files/other.jpg", photo);
    }

    private ExportMMSPicturesActivity open() {
        ExportMMSPicturesActivity a = Robolectric.buildActivity(ExportMMSPicturesActivity.class,
                new Intent().putExtra("data", backup)).setup().get();
        // The adapter is set only after the backup has been read in the background, so the tests
        // would see a null adapter without this wait.
        waitFor(() -> grid(a).getAdapter() != null);
        return a;
    }

    private static GridView grid(ExportMMSPicturesActivity a) {
        return a.findViewById(R.id.gridView1);
    }

    @Test
    public void withoutProThePicturesShowButExportOpensTheUpgradeScreen() {
        ExportMMSPicturesActivity a = open();

        assertEquals(2, grid(a).getAdapter().getCount());
        // A null convertView makes the adapter build a fresh row; a BitmapDrawable in it shows the
        // thumbnail was decoded from the photo bytes.
        ImageView thumb = grid(a).getAdapter().getView(0, null, grid(a)).findViewById(R.id.ico);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        assertTrue(!a.findViewById(R.id.button1).isShown());
        // Without pro this view is shown and its click replaces the export with the upgrade
        // screen, which gets the feature's title string as "data".
        a.findViewById(R.id.preview_mode).performClick();
        Intent up = shadowOf(a).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(a.getString(R.string.export_mms_pictures), up.getStringExtra("data"));
    }

    @Test
    public void withProTheChosenPicturesAreExportedToAFolder() throws Exception {
        // commit() rather than apply() so the flag is stored before the activity reads it while it
        // is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ASDFMHASK", true).commit();
        ExportMMSPicturesActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.preview_mode).getVisibility());

        grid(a).performItemClick(null, 0, 0);
        // textView2 counts the selected pictures, so one click on item 0 gives "1".
        assertEquals("1", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
        a.findViewById(R.id.button1).performClick();
        File out = tmp.newFolder("out");
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editText1)).setText(out.getPath());
        // The positive button starts the export; idling the main looper runs what it posts, and
        // the wait lasts until the latest dialog's title is the success string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> a.getString(R.string.success).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));

        // The one chosen picture is written as image1.jpg, byte for byte, and nothing else lands
        // in the folder.
        assertArrayEquals(photo, Files.readAllBytes(new File(out, "image1.jpg").toPath()));
        assertEquals(1, out.list().length);
    }
}
