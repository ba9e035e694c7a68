/*
 * Starts a PwdUpdateTask thread for a password change; the outcome arrives later on the given
 * handler as what 1 or -1.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.os.Handler;

public class PwdUpdateLauncher {
    public static void updatePassword(String serverAddress, String userName, String oldPwd, String newPwd, String confirmPwd, Handler handler) {
        new PwdUpdateTask(handler, userName, oldPwd, newPwd, confirmPwd, serverAddress).start();
    }
}
