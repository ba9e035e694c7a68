/*
 * Returns the device id from TelephonyManager, looked up through the app context stored in
 * AppConfig, unchanged.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.Context;
import android.telephony.TelephonyManager;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;

public class DeviceUtil {


    public static String getDeviceId() {
        TelephonyManager tm = (TelephonyManager) AppConfig.appContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String tmDeviceId = tm.getDeviceId();
        return tmDeviceId;
    }
}
