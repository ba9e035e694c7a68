/*
 * Starts LoginActivity as the launcher does and checks what startup sets up: MyApplication as the
 * application, the push service started, the xUtils app registered, the attachment and download
 * folders created and the remembered login restored. No server address is saved and no server
 * runs, so a dialog offers the settings screen and its positive button opens SettingsActivity.
 * With no active network the dialog reports that instead.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

import java.io.File;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.Service.QZGeTuiPushService;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The preference file is named by a resource, the same file the app reads at start.
        prefs = app.getSharedPreferences(app.getString(R.string.sharedPreferenceName), Context.MODE_PRIVATE);
        // serverReady is static, so it is cleared before each test.
        LoginActivity.serverReady = false;
    }

    @Test
    public void startsWithRememberedUserAndOffersSettingsWithoutServer() {
        // Auto login is asked for, yet with no server address the screen stops at the
        // missing-address dialog checked below.
        prefs.edit().putBoolean("remember_user", true).putString("loginUserName", "zhangsan")
                .putString("loginPassword", "pw1").putBoolean("needAutoLogin", true).commit();

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(app instanceof MyApplication);
        // The push service is started as part of launching the app.
        assertEquals(QZGeTuiPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(x.app() instanceof MyApplication);
        // Both folders exist after startup, so downloads have a place to go.
        assertTrue(new File(AppConfig.attachmentDirectory).isDirectory());
        assertTrue(new File(AppConfig.downloadDirectory).isDirectory());
        assertEquals("zhangsan", ((EditText) activity.findViewById(R.id.et_user_name)).getText().toString());
        assertEquals("pw1", ((EditText) activity.findViewById(R.id.et_password)).getText().toString());
        assertTrue(((CheckBox) activity.findViewById(R.id.remember_user)).isChecked());
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_auto_login)).isChecked());

        AlertDialog dialog = (AlertDialog) showingDialog();
        assertTrue(textOf(dialog).contains("您还没有设置服务器地址"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the start posted by the button click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutNetworkSaysSo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow ConnectivityManager reports being offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        Robolectric.buildActivity(LoginActivity.class).setup();

        assertTrue(textOf(showingDialog()).contains("网络不可用"));
    }
}
