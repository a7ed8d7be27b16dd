/*
 * Service that offers no binding: onBind returns null for every intent.
 */
package com.obnenor.bkrestore.compat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class QuickResponseService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
