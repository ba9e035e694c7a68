/*
 * Opens SettingsActivity the way a user does, from the settings button of LoginActivity, by
 * building the intent that LoginActivity started. setUp saves a VPN address and user and a device
 * id before either screen is created, since the screen shows them when it opens. The tests cover
 * the values shown, the update check, how server addresses are checked and completed on save, how
 * VPN fields are checked and how saving VPN or HTTP mode logs the VPN in or out, and clearing the
 * WebView cache. Every outcome is read from the latest toast and from the shared prefs.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sangfor.ssl.SangforAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.prefs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen, opened from the login screen's 设置. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private OfficeServer server;
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // No VPN port or password is saved: the port field shows its default and a VPN save fails
        // until a password is entered.
        prefs().edit().putString("VPNAddr", "vpn.example.cn").putString("VPNUser", "vpnuser").commit();
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The device id set here is what the screen shows in its IMEI field.
        shadowOf(telephony).setDeviceId("866123456789012");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_settings).performClick();
        // Building the activity from the intent LoginActivity started keeps whatever that intent
        // carries.
        settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads text from any TextView, buttons included, since Button extends TextView.
     */
    private String text(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    private void enter(int id, String text) {
        ((EditText) settings.findViewById(id)).setText(text);
    }

    @Test
    public void showsTheSavedValuesAndChecksForUpdates() throws Exception {
        // The address shown matches the running server, read back from the saved prefs.
        assertEquals("http://127.0.0.1:" + server.port(), text(R.id.etxt_ServerAddress));
        assertEquals("vpn.example.cn", text(R.id.et_vpn_address));
        // No port was saved, yet 443 is shown: the screen's default.
        assertEquals("443", text(R.id.et_vpn_port));
        assertEquals("vpnuser", text(R.id.et_vpn_user_name));
        assertEquals("866123456789012", text(R.id.tv_device_imei));
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_http)).isChecked());
        // The update check runs when the screen opens; its result arrives in the button label, so
        // the test polls for it.
        waitFor(() -> text(R.id.btn_check_update).equals("检查更新(发现新版本)"));

        settings.findViewById(R.id.btn_check_update).performClick();
        assertEquals(settings.getString(R.string.checking_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savesOneAddressAtLeastWithHttpAdded() {
        // With both addresses empty the save is refused and the earlier serverAddress stays in the
        // prefs.
        enter(R.id.etxt_ServerAddress, "");
        enter(R.id.etxt_ServerAddress_Bak, "");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("请输入服务器地址", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:" + server.port(), prefs().getString("serverAddress", ""));

        enter(R.id.etxt_ServerAddress_Bak, "oa.example.cn:8080");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("http://", prefs().getString("serverAddress", ""));
        assertEquals("http://oa.example.cn:8080", prefs().getString("serverAddressBak", ""));

        // An address that already has https keeps it and gets no second scheme.
        enter(R.id.etxt_ServerAddress, "https://oa.example.cn");
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("https://oa.example.cn", prefs().getString("serverAddress", ""));
    }

    @Test
    public void vpnModeNeedsItsFieldsLogsInOnSaveAndOutWhenHttpIsSaved() {
        // VPN mode with no password is refused and is_http stays false.
        settings.findViewById(R.id.rb_vpn).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertEquals("请将VPN信息填写完整", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().getBoolean("is_http", false));

        enter(R.id.et_vpn_pwd, "vpnpwd");
        settings.findViewById(R.id.btn_save).performClick();
        // With the password the save goes through: is_http becomes true, the password is stored
        // and the VPN is logged in, status 5.
        assertTrue(prefs().getBoolean("is_http", false));
        assertEquals("vpnpwd", prefs().getString("VPNPwd", ""));
        assertEquals(5, SangforAuth.getInstance().vpnQueryStatus());

        // Saving HTTP mode again sets is_http to false and logs the VPN out, status 0.
        settings.findViewById(R.id.rb_http).performClick();
        settings.findViewById(R.id.btn_save).performClick();
        assertFalse(prefs().getBoolean("is_http", true));
        assertEquals(0, SangforAuth.getInstance().vpnQueryStatus());
    }

    @Test
    public void anEmptyVpnPortIsNotSaved() {
        settings.findViewById(R.id.rb_vpn).performClick();
        enter(R.id.et_vpn_pwd, "vpnpwd");
        // An emptied port field refuses the save and moves the focus to the port field, so the
        // user lands on what is missing.
        enter(R.id.et_vpn_port, "");
        settings.findViewById(R.id.btn_save).performClick();

        assertEquals("请将VPN信息填写完整", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.findViewById(R.id.et_vpn_port).isFocused());
        assertFalse(prefs().getBoolean("is_http", false));
    }

    @Test
    public void clearsTheWebViewCacheAndGoesBack() {
        // A nested folder under WebViewCache shows that the whole WebViewCache directory is
        // removed, not just its contents.
        File cache = new File(settings.getCacheDir(), "WebViewCache/pages");
        cache.mkdirs();

        settings.findViewById(R.id.btn_clear_caches).performClick();
        assertFalse(cache.getParentFile().exists());
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        // The back button finishes the screen.
        settings.findViewById(R.id.ib_back).performClick();
        assertTrue(settings.isFinishing());
    }
}
