/*
 * Keeps the launcher badge count in step with this app's own notifications, storing it through
 * PrefsManager under SP_KEY_BAGE_COUNT so it survives restarts. The system calls
 * onNotificationPosted and onNotificationRemoved, which raise or lower the count only for
 * notifications from this package, and the static increase and decrease methods can also be called
 * from elsewhere. On Xiaomi devices the badge is applied through the last seen notification, and
 * on others as a plain count.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.app.Notification;
import android.content.Context;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.c.BrandChecker;
import cn.net.obrobex.qinzhoumobileoffice.c.PrefsManager;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Description:监听通知的到来与移除
 */
public class MyNotificationListenerService extends NotificationListenerService {
    private static Context appContext;//从MyApplication获取
    /**
     * badgeCount is reloaded from preferences at the start of each change, so the stored value,
     * not this field, is the source of truth.
     */
    private static int badgeCount;
    private static Notification lastNotification;

    /**
     * Synchronized on the class, so read-modify-write cycles of the stored count from different
     * threads cannot interleave and lose an update.
     */
    public static synchronized void increaseBadgeCount() {
        appContext = MyApplication.getAppContext();
        badgeCount = PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0);
        badgeCount++;
        PrefsManager.getInstance().putInt("SP_KEY_BAGE_COUNT", badgeCount);
        if (BrandChecker.isXiaomi(appContext))
            ShortcutBadger.applyNotification(appContext, lastNotification, badgeCount);
        else
            ShortcutBadger.applyCount(appContext, badgeCount);
    }

    public static synchronized void decreaseBadgeCount() {
        appContext = MyApplication.getAppContext();
        badgeCount = PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0);
        // The count never goes below zero: at zero the badge is removed and nothing is written;
        // for example, a stored 1 becomes 0 and is applied as a count of 0.
        if (badgeCount > 0) {
            badgeCount--;
            PrefsManager.getInstance().putInt("SP_KEY_BAGE_COUNT", badgeCount);
            if (BrandChecker.isXiaomi(appContext))
                ShortcutBadger.applyNotification(appContext, lastNotification, badgeCount);
            else
                ShortcutBadger.applyCount(appContext, badgeCount);
        } else
            ShortcutBadger.removeCount(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = MyApplication.getAppContext();
        badgeCount = PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // lastNotification is recorded for every posted notification, including those from other
        // apps, before the package filter is applied.
        lastNotification = sbn.getNotification();
        String fromWhere = sbn.getPackageName();
        String pkgName = getPackageName();
        Log.e("MyNotificationListenerS", "onNotificationPosted: sbn.getPackageName()" + fromWhere);
        Log.e("MyNotificationListenerS", "onNotificationPosted: getPackageName()" + pkgName);
        // 此处的判断会屏蔽掉别应用所发送的消息通知
        if (fromWhere.equals(pkgName))
            increaseBadgeCount();
    }


    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        lastNotification = sbn.getNotification();
        String fromWhere = sbn.getPackageName();
        String pkgName = getPackageName();
        Log.e("MyNotificationListenerS", "onNotificationPosted: sbn.getPackageName()" + fromWhere);
        Log.e("MyNotificationListenerS", "onNotificationPosted: getPackageName()" + pkgName);
        // 只处理本应用的通知
        if (sbn.getPackageName().equals(getPackageName()))
            decreaseBadgeCount();
    }
}
