package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.prefs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Changing the password, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ChangePwdTest {

    private OfficeServer server;
    private ChangePwdActivity activity;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        prefs().edit().putString("loginUserName", "lisi").commit();
        Robolectric.buildActivity(LoginActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_change_pwd).performClick();
        activity = Robolectric.buildActivity(ChangePwdActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void save(String oldPwd, String newPwd, String confirmPwd) {
        ((EditText) activity.findViewById(R.id.et_previous_pwd)).setText(oldPwd);
        ((EditText) activity.findViewById(R.id.et_new_pwd)).setText(newPwd);
        ((EditText) activity.findViewById(R.id.et_confirm_pwd)).setText(confirmPwd);
        activity.findViewById(R.id.btn_save).performClick();
    }

    @Test
    public void changesThePasswordOnTheServer() throws Exception {
        assertEquals("lisi", ((EditText) activity.findViewById(R.id.et_username)).getText().toString());
        save("654321", "a&b #c+ 密码", "a&b #c+ 密码");

        waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        save("654321", "x", "x");
        waitFor(() -> "更新失败\n原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        loginAs("lisi", "a&b #c+ 密码");
    }

    @Test
    public void anEmptyFieldOrAMismatchSendsNothing() {
        save("", "abc", "abc");
        assertEquals("请先将信息填写完整", ShadowToast.getTextOfLatestToast());
        save("654321", "abc", "abd");
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        assertFalse(textOf(showingDialog()).contains("更新中"));
    }

    @Test
    public void backReturnsToTheSettings() {
        activity.findViewById(R.id.ib_back).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
