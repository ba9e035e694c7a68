/*
 * Stand-in for the Getui push SDK's service: on start it makes this device's client id (once per
 * process) and hands it to the intent service registered with PushManager.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.UUID;

public class PushService extends Service {

    private static String clientId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (clientId == null) {
            // This stub makes a random id per process, while Getui's server assigns the real,
            // lasting client id.
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Class<? extends GTIntentService> intentService = PushManager.getInstance().intentService;
        if (intentService != null) {
            startService(new Intent(this, intentService).putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId));
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
