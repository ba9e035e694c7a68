/*
 * Keeps the app icon's badge in step with the server's count of pending items. refreshUnreadCount
 * sends a GET through xUtils to the base URL plus a string resource, with fName and uid as query
 * parameters. On success it parses the body as an integer and passes it to updateBadge, which
 * saves the count under SP_KEY_BAGE_COUNT through PrefsManager and applies it with ShortcutBadger.
 * The single instance reads the last saved count when it is built. Request errors are only logged
 * and leave the badge unchanged.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

/**
 *@Description: 角标管理者
 */

public class BadgeManager {

    /**
     * Static, and set from the application context by the constructor; the callbacks and
     * updateBadge depend on it.
     */
    private static Context context;
    private static int unreadCount;
    private NotificationManager notificationManager;
    /**
     * Incremented on each Xiaomi update, so every badge notification gets a new id.
     */
    private int notificationId = 0;

    private BadgeManager() {

        context = MyApplication.getAppContext();
        unreadCount = PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT",0);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * 获取单例对象
     */
    public static BadgeManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * 刷新待办事项的总数
     * 刷新成功之后会主动更新待办事项数量
     */
    public void refreshUnreadCount() {
        String baseUrl = MyApplication.baseUrl;
        String getTodoItemCountUrl = baseUrl + context.getString(R.string.get_backlog_count_url);
        Log.e("setAppIconUnreadCountUt", "setAppIconUnreadCount: url---> " + getTodoItemCountUrl);

        RequestParams params = new RequestParams(getTodoItemCountUrl);
        params.addQueryStringParameter("fName", "SumCount");
        String userId = MyApplication.userId;
        Log.e("setAppIconUnreadCountUt", "setAppIconUnreadCount: userId---> " + userId);
        params.addQueryStringParameter("uid", userId);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.e("setAppIconUnreadCountUt", "onSuccess: result---> " + result);
                // The body must be a bare integer such as "5"; any other text makes parseInt
                // throw.
                updateBadge(Integer.parseInt(result));
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // HttpException carries the status code and the error body, and both are logged.
                // Any other exception is logged with its stack trace only.
                if (ex instanceof HttpException) { // 网络错误
                    HttpException httpEx = (HttpException) ex;
                    int responseCode = httpEx.getCode();
                    String responseMsg = httpEx.getMessage();
                    String errorResult = httpEx.getResult();
                    Log.e("setAppIconUnreadCountUt",
                            "onError: 获取待办事项总数时发生网络错误\n responseCode " + responseCode +
                                    "，\n responseMsg" + responseMsg + "，\n errorResult" + errorResult, ex);

                } else { // 其它错误
                    Log.e("setAppIconUnreadCountUt", "onError: 获取待办事项总数时发生网络错误", ex);
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 保存数量并更新应用图标角标，小米设备通过通知设置角标
     */
    private void updateBadge(int count) {

        unreadCount = count;
        PrefsManager.getInstance().putInt("SP_KEY_BAGE_COUNT",unreadCount);
        // On Xiaomi the count is attached to a notification. The notification is posted and then
        // cancelled at once, so it does not stay listed.
        if (BrandChecker.isXiaomi(context)) {
            notificationId++;
            Notification notification = new Notification.Builder(context)
                    .setContentTitle("")
                    .setContentText("")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .build();
            ShortcutBadger.applyNotification(context, notification, count);
            notificationManager.notify(notificationId, notification);
            notificationManager.cancel(notificationId);

        } else {
            // On other brands the count is set directly, without a notification.
            ShortcutBadger.applyCount(context, unreadCount);
        }
    }

    /**
     * 持有单例的静态内部类
     */
    private static class InstanceHolder {
        private static final BadgeManager instance = new BadgeManager();
    }

}
