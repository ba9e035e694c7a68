package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.webkit.WebView;

import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.UI.Activities.MainActivity;
import cn.net.obrobex.qinzhoumobileoffice.c.PrefsManager;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.installBadgeLauncher;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.launcherBadge;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The unread badge, push messages, and the badge that follows this app's notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Application app;
    private OfficeServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = startServer();
        installBadgeLauncher();
        // PrefsManager keeps the first test's preferences for the JVM: each test starts with no saved count
        PrefsManager.getInstance().putInt("SP_KEY_BAGE_COUNT", 0);
        // and no notification listener has been created yet, as when the user never allowed one
        Field listenerContext = MyNotificationListenerService.class.getDeclaredField("appContext");
        listenerContext.setAccessible(true);
        listenerContext.set(null, null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void afterLoginTheServersCountIsStoredOnTheBadgeAndNotificationsCountFromIt() throws Exception {
        MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();
        loginAs("zhangsan", "123456");

        waitFor(() -> launcherBadge() == 3);
        assertEquals(3, PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0));
        listener.onNotificationPosted(notification(app.getPackageName()));
        assertEquals(4, launcherBadge());
    }

    @Test
    public void theClientIdIsKeptAndTransmitMessagesMoveTheBadge() throws Exception {
        MainActivity main = loginAs("zhangsan", "123456");
        waitFor(() -> launcherBadge() == 3);
        // the system runs the push service that the app started, and that one the registered intent service
        Robolectric.buildService(QZGeTuiPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent clientId = shadowOf(app).getNextStartedService();
        QZGTIntentService service = Robolectric.buildService(QZGTIntentService.class, clientId).create().startCommand(0, 1).get();
        waitFor(() -> !MyApplication.deviceClientId.isEmpty());
        WebView webView = (WebView) main.findViewById(R.id.webView);
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("myObj");
        assertEquals(clientId.getStringExtra("clientid"), bridge.getGeTuiClientId("U1001"));

        service.onReceiveMessageData(app, new GTTransmitMessage("你有一条新消息".getBytes("UTF-8")));
        assertEquals(2, launcherBadge());
        service.onReceiveMessageData(app, new GTTransmitMessage("GetCount".getBytes("UTF-8")));
        waitFor(() -> launcherBadge() == 3);

        service.onReceiveCommandResult(app, new SetTagCmdMessage("sn1", "20003"));
        service.onReceiveCommandResult(app, new FeedbackCmdMessage("app", "task", "90001", "ok", 1L, "cid"));
    }

    private StatusBarNotification notification(String packageName) {
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, new Notification(),
                Process.myUserHandle(), null, 0L);
    }

    @Test
    public void thisAppsNotificationsRaiseAndLowerTheSavedBadge() {
        PrefsManager.getInstance().putInt("SP_KEY_BAGE_COUNT", 1);
        MyNotificationListenerService listener = Robolectric.buildService(MyNotificationListenerService.class).create().get();

        listener.onNotificationPosted(notification(app.getPackageName()));
        assertEquals(2, launcherBadge());
        listener.onNotificationPosted(notification("com.example.other"));
        assertEquals(2, PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0));
        listener.onNotificationRemoved(notification(app.getPackageName()));
        assertEquals(1, launcherBadge());
        assertEquals(1, PrefsManager.getInstance().getInt("SP_KEY_BAGE_COUNT", 0));
    }
}
