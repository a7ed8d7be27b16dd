/*
 * Holds the ADB over WiFi settings and the ongoing status notification. Settings live in a private
 * SharedPreferences file named adb_wifi, fetched through getPrefs on each call. showNotification
 * creates the channel before posting, and clearNotification cancels by the same fixed id, so both
 * refer to the same notification.
 */
package com.obnenor.bkrestore.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obnenor.bkrestore.R;
import com.obnenor.bkrestore.receiver.ADBWiFiDissconnectReceiver;

public class ADBWifiPrefs {

    public static final String PREF_ADB_PORT = "port";
    public static final String PREF_SHOW_NOTIFICATION = "show_notification";
    public static final String NOTIFICATION_CHANNEL = "adb_wifi_channel";
    public static final int NOTIFICATION_ID = 25855;

    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences("adb_wifi", Context.MODE_PRIVATE);
    }

    public static String getPort(Context c) {
        // The port is stored as a string and defaults to 5555 when it was never set.
        return getPrefs(c).getString(PREF_ADB_PORT, "5555");
    }

    public static boolean shouldShowNotification(Context c) {
        // Defaults to true, so the notification is shown until the user turns it off.
        return getPrefs(c).getBoolean(PREF_SHOW_NOTIFICATION, true);
    }


    public static void updateShouldShowNotification(Context c, boolean var) {
        // commit writes synchronously, so the new value is stored before the caller reads it back.
        getPrefs(c).edit().putBoolean(PREF_SHOW_NOTIFICATION, var).commit();
    }

    public static void showNotification(Context c) {
        // Creating the channel on every call is harmless, because recreating an existing channel
        // with the same values does nothing.
        createNotificationChannel(c);

        Intent i = new Intent(c, ADBWiFiDissconnectReceiver.class);
        // Uses request code 0 and no flags, so repeated calls resolve to the same PendingIntent
        // aimed at the disconnect receiver.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, i, 0);

        NotificationCompat.Action a = new NotificationCompat.Action.Builder(0, "Disconnect", pendingIntent).build();

        // Being ongoing, the notification can't be swiped away and stays until clearNotification
        // cancels it. Its text shows ip:port, and the Disconnect action fires the broadcast.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.ic_adb_wifi)
                .setContentTitle("ADB Over WiFi")
                .setOngoing(true)
                .setContentText(Util.getIPAddress() + ":" + ADBWifiPrefs.getPort(c))
                .addAction(a)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Posting under the fixed id replaces any earlier copy instead of stacking a new one.
        NotificationManagerCompat.from(c).notify(NOTIFICATION_ID, builder.build());
    }

    private static void createNotificationChannel(Context c) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "Nandroid Manager Notifications", importance);
            channel.setDescription("Notifications from the Nandroid Manager app.");
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = c.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void clearNotification(Context c) {
        NotificationManagerCompat.from(c).cancel(NOTIFICATION_ID);
    }

}
