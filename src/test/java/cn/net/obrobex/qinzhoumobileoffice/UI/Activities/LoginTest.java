package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.c.PrefsManager;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.prefs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Logging in, and the login screen's check boxes and clear button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private OfficeServer server;
    private LoginActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        LoginActivity.serverReady = false;
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void logIn(String name, String password) {
        ((EditText) activity.findViewById(R.id.et_user_name)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void aLoginKeepsTheSessionBindsTheAliasAndSavesTheUser() throws Exception {
        assertNotNull(loginAs("zhangsan", "123456"));

        assertTrue(AppConfig.sessionId.startsWith("ASP.NET_SessionId="));
        assertEquals("U1001", PrefsManager.getInstance().getString("gt_alias", ""));
        SharedPreferences prefs = prefs();
        assertEquals("zhangsan", prefs.getString("loginUserName", ""));
        assertEquals("123456", prefs.getString("loginPassword", ""));
        assertFalse(prefs.getBoolean("needAutoLogin", true));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameIsWarned() {
        logIn("", "123456");

        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersErrorIsShown() throws Exception {
        logIn("zhangsan", "wrong");

        waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void checkBoxesFollowEachOtherAndTheClearButtonEmptiesThePassword() {
        CheckBox remember = (CheckBox) activity.findViewById(R.id.remember_user);
        CheckBox autoLogin = (CheckBox) activity.findViewById(R.id.cb_auto_login);

        autoLogin.performClick();
        assertTrue(remember.isChecked());
        assertTrue(prefs().getBoolean("remember_user", false));
        assertTrue(prefs().getBoolean("needAutoLogin", false));

        remember.performClick();
        assertFalse(autoLogin.isChecked());
        assertFalse(prefs().getBoolean("remember_user", true));
        assertFalse(prefs().getBoolean("needAutoLogin", true));

        EditText password = (EditText) activity.findViewById(R.id.et_password);
        password.setText("secret");
        activity.findViewById(R.id.btn_click_password).performClick();
        assertEquals("", password.getText().toString());
    }
}
