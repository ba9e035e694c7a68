/*
 * Stand-in for the Sangfor SSL VPN SDK, which no registry serves. There is no VPN gateway here:
 * a login with an address, a user and a password brings the "tunnel" up at once (status 5) and
 * reports it on the main thread; a logout takes it down again.
 */
package com.sangfor.ssl;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

public class SangforAuth {

    private static final SangforAuth instance = new SangforAuth();
    private int status = 0;

    public static SangforAuth getInstance() {
        return instance;
    }

    /**
     * @return 5 while logged in, else 0
     */
    public int vpnQueryStatus() {
        return status;
    }

    public void vpnLogin(String address, int port, String user, String password, Runnable onLoggedIn) {
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
            Log.e("SangforAuth", "vpnLogin: incomplete login for " + user + "@" + address + ":" + port);
            return;
        }
        Log.i("SangforAuth", "vpnLogin: " + user + "@" + address + ":" + port);
        status = 5;
        new Handler(Looper.getMainLooper()).post(onLoggedIn);
    }

    public void vpnLogout() {
        status = 0;
    }
}
