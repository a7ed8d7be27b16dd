/*
 * Broadcast receiver whose onReceive returns at once without reading the context or intent.
 */
package com.obnenor.bkrestore.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
