/*
 * Handles a broadcast by calling Util.stopADBWifi and then ADBWifiPrefs.clearNotification with the
 * receiving context; the intent is never read.
 */
package com.obnenor.bkrestore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnenor.bkrestore.util.ADBWifiPrefs;
import com.obnenor.bkrestore.util.Util;

public class ADBWiFiDissconnectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent)
    {
        Util.stopADBWifi();
        ADBWifiPrefs.clearNotification(context);
    }

}
