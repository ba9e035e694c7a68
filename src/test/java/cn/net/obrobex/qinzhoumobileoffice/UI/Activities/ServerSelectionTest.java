/*
 * Checks how LoginActivity chooses a server at start: the saved address when it answers, otherwise
 * the backup, and a failure message when neither does, with the choice stored in
 * AppConfig.serverUrl and MyApplication.baseUrl. In VPN mode it logs in to the VPN before
 * choosing. setUp builds a live address from a running OfficeServer and a dead one from a port
 * that was opened and closed again, and clears the static serverReady flag so every test's
 * LoginActivity selects afresh. startWith saves the two addresses, starts the activity and returns
 * the text of the first dialog that appears.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.ServerSocket;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import oaserver.OfficeServer;

import com.sangfor.ssl.SangforAuth;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.prefs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Server selection at the start, and the VPN first in VPN mode. */
@RunWith(RobolectricTestRunner.class)
public class ServerSelectionTest {

    private OfficeServer server;
    private String live;
    private String dead;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; port() reads the chosen one back.
        server = new OfficeServer(new File("stubs/oa-server/data"), 0);
        live = "http://127.0.0.1:" + server.port();
        // The socket is closed right after its port is read, so connections to the dead address
        // are refused.
        ServerSocket closed = new ServerSocket(0);
        dead = "http://127.0.0.1:" + closed.getLocalPort();
        closed.close();
        // serverReady is static and outlives each activity, so it is cleared before every test.
        LoginActivity.serverReady = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String startWith(String address, String backup) throws Exception {
        // commit writes synchronously, so the activity built next reads both addresses.
        prefs().edit().putString("serverAddress", address).putString("serverAddressBak", backup).commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        // Selection runs in the background; the first dialog marks that it has finished.
        waitFor(() -> showingDialog() != null);
        return textOf(showingDialog());
    }

    @Test
    public void theSavedAddressIsUsedWhenItAnswers() throws Exception {
        // The new-version dialog can only come from a server that answered, so it marks a
        // successful selection.
        assertEquals(true, startWith(live, dead).contains("发现新版本"));
        assertEquals(live, AppConfig.serverUrl);
        assertEquals(live, MyApplication.baseUrl);
    }

    @Test
    public void theBackupIsUsedWhenTheSavedAddressFailsAlsoByALaterLogin() throws Exception {
        assertEquals(true, startWith(dead, live).contains("发现新版本"));
        assertEquals(live, AppConfig.serverUrl);

        // the login screen, started again, sets the saved address back before the login selects
        loginAs("zhangsan", "123456");
        // The later login still ends on the backup because the saved address still fails.
        assertEquals(live, AppConfig.serverUrl);
    }

    @Test
    public void bothFailingSaysSo() throws Exception {
        // With both addresses dead the dialog reports the connection failure instead.
        assertEquals(true, startWith(dead, dead).contains("连接服务器失败"));
    }

    @Test
    public void vpnModeLogsInToTheVpnThenSelectsTheServer() throws Exception {
        // is_http set to true is what the settings screen saves for VPN mode, as SettingsTest
        // shows; the VPN address, port, user and password come from these keys.
        prefs().edit().putBoolean("is_http", true).putString("VPNAddr", "vpn.example.cn").putString("VPNPort", "4433")
                .putString("VPNUser", "vpnuser").putString("VPNPwd", "vpnpwd").commit();

        assertEquals(true, startWith(live, "http://").contains("发现新版本"));
        // vpnQueryStatus reads 5 after the VPN login; SettingsTest sees 0 after logout.
        assertEquals(5, SangforAuth.getInstance().vpnQueryStatus());
        // The first SangforAuth log line records the login as user@address:port taken from the
        // saved prefs.
        assertEquals("vpnLogin: vpnuser@vpn.example.cn:4433", ShadowLog.getLogsForTag("SangforAuth").get(0).msg);
    }
}
