/*
 * Clears the logged-in account from AppConfig by emptying accountName and setting loggedIn to
 * false. logout calls run directly, so this happens on the caller's thread before logout returns.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;

public class LogoutService {
    public void logout() throws Exception {
        new ClearSessionThread().run();
    }

    private class ClearSessionThread extends Thread {
        @Override
        public void run()
        {
            AppConfig.accountName = "";
            AppConfig.loggedIn = false;
        }
    }
}
