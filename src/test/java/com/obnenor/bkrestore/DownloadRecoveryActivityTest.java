/*
 * Tests the recovery download screen against GooImServer, which serves a folder per device from
 * the temporary folder. Its host is published through the "bkrestore.goo.im" system property. Each
 * test lists the recoveries for Build.DEVICE, confirms the one shown and loads its download page.
 * Because WebView runs no script here, the helper then pulls the file link from the page and fires
 * the download itself. The result is either the recovery info dialog or, when the served file was
 * swapped after listing, an MD5 mismatch dialog.
 */
package com.obnenor.bkrestore;

import static com.obnenor.bkrestore.TestUtil.installTools;
import static com.obnenor.bkrestore.TestUtil.recoveryImage;
import static com.obnenor.bkrestore.TestUtil.waitFor;
import static com.obnenor.bkrestore.TestUtil.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnenor.bkrestore.dialog.RecoveryImageInfoDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.GooImServer;

/** The download screen against the file host's stand-in on this machine (the bkrestore.goo.im setting). */
@RunWith(RobolectricTestRunner.class)
public class DownloadRecoveryActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private GooImServer server;
    private File image;

    @Before
    public void serve() throws Exception {
        image = write(new File(tmp.getRoot(), Build.DEVICE + "/twrp-recovery-" + Build.DEVICE + ".img"),
                recoveryImage(4096, 2048, Map.of("default.prop", "ro.product.device=" + Build.DEVICE + "\n",
                        "etc/recovery.fstab", "/recovery    emmc    /dev/block/mmcblk0p7\n", "sbin/teamwin", "")));
        write(new File(tmp.getRoot(), "other/twrp-recovery-other.img"), new byte[10]);
        server = new GooImServer(tmp.getRoot(), 0);
        // The app reads the server's host from this property.
        System.setProperty("bkrestore.goo.im", server.host());
        new File(Main.cache_dir).mkdirs(); // made by the app's start
    }

    @After
    public void stop() {
        // Clearing the property keeps later tests from reaching a closed server.
        System.clearProperty("bkrestore.goo.im");
        server.close();
    }

    /** Lists the device's recoveries, picks the one shown, and lets its download page start the download. */
    private AlertDialog download(byte[] replaceOnHost) throws Exception {
        DownloadRecoveryActivity a = Robolectric.buildActivity(DownloadRecoveryActivity.class).setup().get();
        installTools(a);
        ListView list = a.findViewById(R.id.listView1);
        // The list is filled in the background, so the test polls until the adapter exists.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(image.getName(), ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        // Rewriting the file after the list is shown makes the served bytes differ from the hash
        // the server listed earlier.
        if (replaceOnHost != null) write(image, replaceOnHost);

        list.performItemClick(null, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The page's script sends the browser on to the file; Robolectric's WebView runs no script, so the test does.
        WebView web = a.findViewById(R.id.webView1);
        URL page = new URL(shadowOf(web).getLastLoadedUrl());
        String html;
        try (InputStream in = page.openStream()) {
            html = new String(in.readAllBytes());
        }
        // The regex takes the target of the page's redirect. If the page has no such line,
        // group(1) throws IllegalStateException and the test errors.
        Matcher m = Pattern.compile("location.href = '([^']+)'").matcher(html);
        m.find();
        // The link is resolved relative to the page URL, and image.length() is read here, so after
        // a swap it is the new 8-byte size.
        shadowOf(web).getDownloadListener().onDownloadStart(new URL(page, m.group(1)).toString(), "", "attachment", "application/octet-stream", image.length());
        // The confirm dialog is returned so callers can wait for a later, different dialog.
        return confirm;
    }

    @Test
    public void theChosenRecoveryIsDownloadedCheckedAndShownForFlashing() throws Exception {
        download(null);
        // The check runs after the download finishes, so the test polls until the info dialog is
        // the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof RecoveryImageInfoDialog);
        RecoveryImageInfoDialog info = (RecoveryImageInfoDialog) ShadowDialog.getLatestDialog();
        // The dialog titles the file "recovery.img" rather than the name it was listed under.
        assertEquals("recovery.img", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals(Build.DEVICE, ((TextView) info.findViewById(R.id.device)).getText().toString());
    }

    @Test
    public void aDownloadThatDoesNotMatchTheListedMd5IsRefused() throws Exception {
        // Eight bytes replace the listed image, so the MD5 the server listed no longer matches the
        // download.
        AlertDialog confirm = download(new byte[]{'A', 'N', 'D', 'R', 'O', 'I', 'D', '!'});
        // Any dialog newer than the confirm dialog is taken as the outcome of the check.
        waitFor(() -> ShadowDialog.getLatestDialog() != confirm);
        assertEquals("MD5 Hash did not match MD5 from server! Please try to redownload file!",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}
