/*
 * Checks SMS and MMS restore from a TWRP backup's telephony database once this app has become the
 * default SMS app. Test content providers stand in for the sms, mms and mms-sms authorities, and
 * the tests read them back column by column. becomeDefault opens the screen in a mode, clicks its
 * button, grants the SMS role and answers the role request with RESULT_OK, after which the restore
 * dialog appears. The SMS tests pick merge or overwrite from that dialog's list, while the MMS
 * test confirms it and waits for the message parts.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.OldBackups.twrp;
import static com.obnenor.bkrestore.TestUtil.sqlite;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.widget.ListView;

import com.obnenor.bkrestore.data.Backup;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SMS and MMS restore, once this app has become the default SMS app. */
@RunWith(RobolectricTestRunner.class)
public class SetAsDefaultSMSActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * Path inside the backup of the telephony provider's database, which holds the sms, pdu, addr
     * and part tables.
     */
    private static final String MMSSMS = "data/data/com.android.providers.telephony/databases/mmssms.db";

    @Before
    public void device() {
        new File(Main.cache_dir).mkdirs();
        // One provider class is registered under three authorities, one for each URI family the
        // restore writes to.
        for (String a : new String[]{"sms", "mms", "mms-sms"})
            Robolectric.setupContentProvider(OldBackups.Provider.class, a);
    }

    private void deviceSms(String body, long date) {
        ContentValues v = new ContentValues();
        v.put("body", body);
        v.put("date", date);
        cr.insert(Uri.parse("content://sms"), v);
    }

    /**
     * Returns one column from every row in the provider's order, so a test compares message order
     * and content together.
     */
    private List<String> column(String uri, String col) {
        List<String> out = new ArrayList<>();
        try (Cursor c = cr.query(Uri.parse(uri), new String[]{col}, null, null, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        }
        return out;
    }

    /** Opens the screen in the mode, asks for the SMS role and gets it. */
    private static void becomeDefault(Backup bk, int mode) {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), SetAsDefaultSMSActivity.class)
                .putExtra("bk", bk).putExtra("mode", mode);
        SetAsDefaultSMSActivity a = Robolectric.buildActivity(SetAsDefaultSMSActivity.class, in).setup().get();
        a.findViewById(R.id.button1).performClick();
        // Clicking the button requests ACTION_CHANGE_DEFAULT for a result; the default package is
        // set before the result is delivered, so the activity already finds itself the default
        // when RESULT_OK arrives.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.intent.getAction());
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(a.getPackageName());
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The device holds hello at 1000 and old at 3000; the backup holds hello at 1000 and bye at
     * 2000, so only bye is missing from the device and only old is missing from the backup.
     */
    private List<String> restoreSms(int option) throws Exception {
        deviceSms("hello", 1000);
        deviceSms("old", 3000);
        Backup bk = twrp(tmp.getRoot(), MMSSMS, sqlite(tmp.newFile(), "CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, person TEXT, date INTEGER,"
                        + " protocol INTEGER, read INTEGER, status INTEGER, type INTEGER, subject TEXT, body TEXT, seen INTEGER, locked INTEGER)",
                "INSERT INTO sms (address, date, body) VALUES ('5551234', 1000, 'hello')",
                "INSERT INTO sms (address, date, body) VALUES ('5551234', 2000, 'bye')"));
        becomeDefault(bk, 0);
        ListView lv = dialog().getListView();
        // The option is the row index in the restore dialog's list: 0 for merge, 1 for overwrite.
        lv.performItemClick(lv.getAdapter().getView(option, null, lv), option, 0);
        ShadowLooper.idleMainLooper();
        waitFor(() -> dialog().isShowing() && "Success".equals(shadowOf(dialog()).getTitle().toString()));
        return column("content://sms", "body");
    }

    @Test
    public void smsMergeAddsOnlyTheMessagesTheDeviceLacks() throws Exception {
        // Merge leaves hello as a single copy, since the device already has it, keeps old and
        // appends bye: hello, old, bye.
        assertEquals(List.of("hello", "old", "bye"), restoreSms(0));
    }

    @Test
    public void smsOverwriteReplacesTheDevicesMessages() throws Exception {
        // Overwrite drops the device's messages, old included, and inserts the backup's: hello,
        // bye.
        assertEquals(List.of("hello", "bye"), restoreSms(1));
    }

    @Test
    public void mmsMessagesComeBackWithTheirPartsAndAddresses() throws Exception {
        // A thread for the recipient is created first; the restored MMS must then carry thread_id
        // 1.
        ContentValues thread = new ContentValues();
        thread.put("recipient", "5551234");
        cr.insert(Uri.parse("content://mms-sms/threadID"), thread);
        // The message is pdu 7, with an address row and a text part, both pointing at message 7.
        Backup bk = twrp(tmp.getRoot(), MMSSMS, sqlite(tmp.newFile(),
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id, date, msg_box, read, m_id, sub, sub_cs, ct_t, ct_l, exp, m_cls,"
                        + " m_type, v, m_size, pri, rr, rpt_a, resp_st, st, tr_id, retr_st, retr_txt, retr_txt_cs, read_status,"
                        + " ct_cls, resp_txt, d_tm, d_rpt, locked, seen)",
                "INSERT INTO pdu (_id, date, msg_box, sub) VALUES (7, 1000, 1, 'Holiday')",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address, type, charset)",
                "INSERT INTO addr (msg_id, address, type) VALUES (7, '5551234', 137)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq, ct, name, chset, cd, fn, cid, cl, ctt_s, ctt_t, _data, text)",
                "INSERT INTO part (mid, seq, ct, text) VALUES (7, 0, 'text/plain', 'See you there')"));
        becomeDefault(bk, 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The parts are written last, so polling for the single part means the whole message has
        // been restored.
        waitFor(() -> column("content://mms/1/part", "text").size() == 1);
        assertEquals(List.of("Holiday"), column("content://mms", "sub"));
        assertEquals(List.of("1"), column("content://mms", "thread_id"));
        assertEquals(List.of("See you there"), column("content://mms/1/part", "text"));
        // The address row follows the message and is read back from the path of the newly inserted
        // message 1.
        assertEquals(List.of("5551234"), column("content://mms/1/addr", "address"));
    }
}
