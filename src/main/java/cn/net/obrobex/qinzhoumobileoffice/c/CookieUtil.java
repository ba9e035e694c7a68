/*
 * Stores AppConfig.sessionId as the cookie string for the given URL in the WebView cookie store
 * and then syncs it. createInstance runs first because getInstance needs it.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;

public class CookieUtil {

    public static void syncCookie(String url) {
        CookieSyncManager.createInstance(AppConfig.appContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, AppConfig.sessionId);
                CookieSyncManager.getInstance().sync();
    }
}
