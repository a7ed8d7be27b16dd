package com.obnenor.bkrestore.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.obnenor.bkrestore.ExploreCallLogs;
import com.obnenor.bkrestore.ExploreContactsActvitiy;
import com.obnenor.bkrestore.ExploreSMSActivity;
import com.obnenor.bkrestore.ExportMMSPicturesActivity;
import com.obnenor.bkrestore.GoProActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.data.Backup;
import com.obnenor.bkrestore.ext.ProLabel;
import com.obnenor.bkrestore.popup.TipsOverlayPopup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The export page as its pager shows it: BackupInfoActivity (issue 10) gives it "data" = the
 * backup through BackupInfoAdapter. Until that host is in the build, a plain Sherlock screen hosts
 * it with the same arguments.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportNandroidDataFragmentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static class Host extends SherlockFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_Sherlock_Light);
            super.onCreate(savedInstanceState);
            ExportNandroidDataFragment page = new ExportNandroidDataFragment();
            page.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        }
    }

    private Backup backup;

    private Host open() throws Exception {
        backup = new Backup(tmp.newFolder("TWRP", "BACKUPS", "serial", "2020-01-01"));
        Host h = Robolectric.buildActivity(Host.class, new Intent().putExtra("data", backup)).setup().get();
        ShadowLooper.idleMainLooper();
        return h;
    }

    private static Intent tap(Host h, int row) {
        ListView lv = h.findViewById(android.R.id.list);
        lv.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(h).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> screen, String extra, Object value, Intent in) {
        assertEquals(screen.getName(), in.getComponent().getClassName());
        assertEquals(value, in.getSerializableExtra(extra));
    }

    @Test
    public void withoutProSmsAndCallLogsOpenTheUpgradeScreenWhileContactsAndPicturesOpen() throws Exception {
        Host h = open();
        ListView lv = h.findViewById(android.R.id.list);
        assertTrue(lv.getAdapter().getView(1, null, lv).findViewById(R.id.view2).getBackground() instanceof ProLabel);

        assertOpens(GoProActivity.class, "data", h.getString(R.string.title_activity_explore_sms), tap(h, 1));
        assertOpens(GoProActivity.class, "data", h.getString(R.string.title_activity_explore_call_logs), tap(h, 2));
        assertOpens(ExportMMSPicturesActivity.class, "data", backup, tap(h, 5));
        tap(h, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertOpens(ExploreContactsActvitiy.class, "bk", backup, shadowOf(h).getNextStartedActivity());
    }

    @Test
    public void withProSmsAndCallLogsOpenTheirExplorersWithTheBackupAndTips() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ASDFMHASK", true).commit();
        Host h = open();

        assertOpens(ExploreSMSActivity.class, "bk", backup, tap(h, 1));
        assertOpens(ExploreCallLogs.class, "bk", backup, tap(h, 2));

        ListView lv = h.findViewById(android.R.id.list);
        lv.getAdapter().getView(2, null, lv).findViewById(R.id.rename_ico).performClick();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsOverlayPopup && tips.isShowing());
        tips.findViewById(R.id.button1).performClick();
        assertFalse(tips.isShowing());
    }
}
