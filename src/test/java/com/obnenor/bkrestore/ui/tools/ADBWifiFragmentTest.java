/*
 * Walks the ADB-over-WiFi tool end to end. It opens Tools from the drawer, checks that the second
 * row opens a forum link in a browser, opens the first row and turns ADB over WiFi on with the
 * button. It then checks the adbd restart commands and the status texts, fires the notification's
 * Disconnect action, and checks that adbd is restarted on port 0 and the notification is cleared.
 * Device calls are read from TestUtil's device log, with getprop reads filtered out.
 */
package com.obnenor.bkrestore.ui.tools;

import static com.obnenor.bkrestore.TestUtil.deviceLog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.obnenor.bkrestore.MainActivity;
import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.util.ADBWifiPrefs;
import com.obnenor.bkrestore.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADBWifiFragmentTest {
    @Test
    public void switchStartsAndStopsAdbOverWifiAndTheNotificationDisconnects() throws Exception {
        // Stops ADB over WiFi first so the screen opens disabled, as the first assertions on the
        // switch and text expect.
        Util.stopADBWifi();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_tools, 0);
        ShadowLooper.idleMainLooper();
        ListView tools = a.findViewById(R.id.lv);

        tools.performItemClick(null, 1, 0);
        // Robolectric records the started intent instead of launching it, so the link can be
        // checked here.
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://forum.xda-developers.com/"));

        tools.performItemClick(null, 0, 0);
        // Opening the row queues a fragment change; the looper must run before switch1 and the
        // text views exist.
        ShadowLooper.idleMainLooper();
        Switch s = a.findViewById(R.id.switch1);
        assertFalse(s.isChecked());
        assertEquals("Disabled", text(a, R.id.textView14));

        int before = deviceLog().size();
        a.findViewById(R.id.btnSwitch).performClick();
        // Enabling restarts adbd around the port property: stop, set port 5555, start. The list is
        // compared in that exact order.
        assertEquals(List.of("stop adbd", "setprop service.adb.tcp.port 5555", "start adbd"), calls(before));
        assertTrue(s.isChecked());
        assertEquals("Enabled", text(a, R.id.textView14));
        // The expected text is built from Util.getIPAddress, so it follows whatever address the
        // test environment reports.
        assertEquals("Listening at " + Util.getIPAddress() + ":5555", text(a, R.id.textView23));
        assertEquals("adb connect " + Util.getIPAddress(), text(a, R.id.textView24));

        // The notification's Disconnect action reaches the receiver, which stops it and clears the notification.
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Enabling posted this notification under ADBWifiPrefs.NOTIFICATION_ID, and its first
        // action must be Disconnect.
        Notification n = shadowOf(nm).getNotification(ADBWifiPrefs.NOTIFICATION_ID);
        assertEquals("Disconnect", n.actions[0].title);
        before = deviceLog().size();
        n.actions[0].actionIntent.send();
        // Sending the PendingIntent only queues the broadcast; idling the looper lets the receiver
        // run before the checks.
        ShadowLooper.idleMainLooper();
        // Disabling mirrors enabling, with port 0 in place of 5555.
        assertEquals(List.of("stop adbd", "setprop service.adb.tcp.port 0", "start adbd"), calls(before));
        assertNull(shadowOf(nm).getNotification(ADBWifiPrefs.NOTIFICATION_ID));
        assertFalse(Util.isADBWifiRunning());
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The device calls since the mark, without the state reads (getprop). */
    private static List<String> calls(int from) throws Exception {
        // The screen reads the adb state with getprop any number of times, so only the
        // state-changing calls are kept. For example, ["getprop x", "stop adbd"] gives ["stop
        // adbd"].
        List<String> log = deviceLog(), calls = new ArrayList<>();
        for (String l : log.subList(from, log.size()))
            if (!l.startsWith("getprop")) calls.add(l);
        return calls;
    }
}
