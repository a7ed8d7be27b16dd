/*
 * Switches this receiver's component state on or off through PackageManager. DONT_KILL_APP means
 * the change takes effect without stopping the running app. onReceive ignores every broadcast.
 */
package com.obnenor.bkrestore.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Receives SMS_DELIVER. Together with MmsReceiver, QuickResponseService and
 * CompatSMSSendToActivity it makes the app eligible as the default SMS app. It stays disabled
 * until enable() is called before a restore asks for that role.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * Accepts broadcasts but does nothing with them, like MmsReceiver.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public static void enable(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disable(Context context) {
        setEnabled(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    private static void setEnabled(Context context, int state) {
        // The component state persists across restarts until it is set again, so disable must be
        // called to turn the receiver off.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, SmsReceiver.class),
                state, PackageManager.DONT_KILL_APP);
    }
}
