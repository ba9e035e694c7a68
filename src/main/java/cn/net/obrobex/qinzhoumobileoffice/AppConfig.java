package cn.net.obrobex.qinzhoumobileoffice;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * AppConfig 配置
 */
public class AppConfig {

    //缺省情况处于第一次启动状态
    public static boolean firstLaunch = true;

    //服务器地址
    public static String serverUrl;

    //登录后产生的SessionId
    public static String sessionId;

    // 缺省情况处于未登录状态
    public static boolean loggedIn = false;

    // 当前登录帐户
    public static String accountName;

    // 附件保存目录
    public static String attachmentDirectory;

    // 设置可写的文件目录
    public static String downloadDirectory;

    //设置缓存目录名称
    public static String cacheName = "LeadingGHCache";

    //应用当前的上下文
    public static Context appContext;

    //调试环境
    public static boolean debugMode = false;

    //添加利用sharePrefenence保存的键值对
    public static SharedPreferences preferences;
}
