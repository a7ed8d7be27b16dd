/*
 * Drives the export page (page 0 of BackupInfoActivity) under Robolectric with an empty TWRP-style
 * backup folder, checking which screen each row opens with and without the pro preference set.
 * open builds the activity and keeps its host and list. tap clicks a row, idles the looper and
 * returns the next started intent, which assertOpens checks by class and one extra. The rows used
 * are 1 SMS, 2 call logs, 3 contacts and 5 pictures.
 */
package com.obnenor.bkrestore.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.obnenor.bkrestore.ExploreCallLogs;
import com.obnenor.bkrestore.ExploreContactsActvitiy;
import com.obnenor.bkrestore.ExploreSMSActivity;
import com.obnenor.bkrestore.ExportMMSPicturesActivity;
import com.obnenor.bkrestore.GoProActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.TestUtil;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.ProLabel;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** The export page, BackupInfoActivity's page 0. */
@RunWith(RobolectricTestRunner.class)
public class ExportNandroidDataFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Written by open, which every test calls before using the helpers.
     */
    private File folder;
    private Activity h;
    private ListView lv;

    private void open() throws Exception {
        folder = tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01");
        Fragment page = TestUtil.page(TestUtil.backupInfo(folder), 0);
        h = page.getActivity();
        lv = page.getView().findViewById(android.R.id.list);
    }

    /**
     * Returns null when the tap started nothing yet, as with row 3, which first asks for
     * confirmation.
     */
    private Intent tap(int row) {
        lv.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(h).getNextStartedActivity();
    }

    /**
     * A Backup extra is compared by its root, so a backup sent under "bk" or "data" matches the
     * folder. Other extras, such as the upgrade screen's title string, are compared as they are.
     */
    private static void assertOpens(Class<?> screen, String extra, Object value, Intent in) {
        assertEquals(screen.getName(), in.getComponent().getClassName());
        Object got = in.getSerializableExtra(extra);
        assertEquals(value, got instanceof Backup ? ((Backup) got).getRoot() : got);
    }

    @Test
    public void withoutProSmsAndCallLogsOpenTheUpgradeScreenWhileContactsAndPicturesOpen() throws Exception {
        open();
        // Row 1's view2 carries a ProLabel background. Without pro, SMS and call logs open
        // GoProActivity with the feature's title under "data", while pictures opens directly with
        // the backup.
        assertTrue(lv.getAdapter().getView(1, null, lv).findViewById(R.id.view2).getBackground() instanceof ProLabel);

        assertOpens(GoProActivity.class, "data", h.getString(R.string.title_activity_explore_sms), tap(1));
        assertOpens(GoProActivity.class, "data", h.getString(R.string.title_activity_explore_call_logs), tap(2));
        assertOpens(ExportMMSPicturesActivity.class, "data", folder, tap(5));
        // Contacts asks first, and its positive button starts ExploreContactsActvitiy with the
        // backup under "bk".
        tap(3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertOpens(ExploreContactsActvitiy.class, "bk", folder, shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void withProSmsAndCallLogsOpenTheirExplorersWithTheBackupAndTips() throws Exception {
        // With this preference flag true, the SMS and call-log rows open their explorers instead
        // of GoProActivity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ASDFMHASK", true).commit();
        open();

        assertOpens(ExploreSMSActivity.class, "bk", folder, tap(1));
        assertOpens(ExploreCallLogs.class, "bk", folder, tap(2));

        // Here row 2's rename_ico opens the tips overlay, and its button1 closes it.
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.rename_ico).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsOverlayPopup && tips.isShowing());
        tips.findViewById(R.id.button1).performClick();
        assertFalse(tips.isShowing());
    }
}
