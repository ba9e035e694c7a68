/*
 * Stores the application Context statically in onCreate so code without its own Context can reach
 * it via getAppContext, and holds shared session and push-client values in static fields.
 */
package cn.net.obrobex.qinzhoumobileoffice.Application;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import org.xutils.x;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;

/**
 * Description:有些内容，在程序启动的时候就应该加载进来
 */
public class MyApplication extends Application {
    public static String authToken;
    public static String baseUrl;
    public static String userId;//登录用户的UserID
    public static boolean enabled = true;
    public static String deviceClientId = "";//个推为每个设备分配的ID

    @SuppressLint("StaticFieldLeak")
    private static Context appContext;//应用全局Context

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until onCreate reaches this assignment, getAppContext returns null.
        appContext = getApplicationContext();
    }

    public void initXUtils() {
        x.Ext.init(this);
        // debugMode is passed by value, so a later change to the flag does not reach xUtils.
        x.Ext.setDebug(AppConfig.debugMode); // 输出debug日志
    }
}
