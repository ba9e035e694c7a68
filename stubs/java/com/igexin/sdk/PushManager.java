/*
 * Stand-in for the Getui push SDK, which no registry serves. There is no push server here:
 * initialize starts the app's push service, which hands a client id of its own to the intent
 * service registered here (see PushService); with no server to bind an alias at, bindAlias
 * accepts it.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

public class PushManager {

    private static final PushManager instance = new PushManager();
    Class<? extends GTIntentService> intentService;

    public static PushManager getInstance() {
        return instance;
    }

    public void initialize(Context context, Class<? extends PushService> pushService) {
        context.startService(new Intent(context, pushService));
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> service) {
        intentService = service;
    }

    /**
     * This stub always returns true, while the Getui SDK sends the request and reports the result
     * later.
     */
    public boolean bindAlias(Context context, String alias) {
        return true;
    }
}
