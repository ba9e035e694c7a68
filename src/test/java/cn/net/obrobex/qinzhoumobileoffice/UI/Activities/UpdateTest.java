/*
 * Covers the update check LoginActivity runs at start and the download of the update, whether
 * accepted on the login screen or on the settings screen. downloadFrom starts a server over a
 * given data folder, waits for the new-version dialog and accepts it. Outcomes are read from
 * toasts: the APK in the data folder fails the signature check and is deleted, a missing APK
 * reports 404, and a missing version.txt shows an error carrying 500 with no dialog. With version
 * 1 there is no update, so a remembered login goes on to MainActivity. tearDown stops the server
 * unconditionally, so every test has to start one.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.copyOfData;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.prefs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update check at the start, and the download of the update. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private OfficeServer server;

    @Before
    public void setUp() {
        // serverReady is static, so it is cleared before each test.
        LoginActivity.serverReady = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private LoginActivity downloadFrom(File data) throws Exception {
        server = startServer(data);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The check runs in the background, so the test waits for its dialog.
        waitFor(() -> textOf(showingDialog()).contains("发现新版本"));
        ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void aNewerVersionIsDownloadedWithProgressAndAForeignApkDeleted() throws Exception {
        File data = new File("stubs/oa-server/data");
        LoginActivity activity = downloadFrom(data);

        waitFor(() -> "安装包签名校验失败".equals(ShadowToast.getTextOfLatestToast()));
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's maximum is the APK size in bytes, and the current value reaching
        // it shows the whole file arrived.
        assertEquals(new File(data, "MobileOffice.apk").length(), progress.getMaxProgress());
        assertEquals(progress.getMaxProgress(), progress.getCurrentProgress());
        // The APK that failed the check is gone from the download folder and no installer was
        // started.
        assertFalse(new File(AppConfig.downloadDirectory, "MobileOffice.apk").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSettingsScreenOpensNoInstallerForAForeignApk() throws Exception {
        server = startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> textOf(showingDialog()).contains("发现新版本"));
        ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        login.findViewById(R.id.btn_settings).performClick();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> textOf(showingDialog()).contains("发现新版本"));
        ((AlertDialog) showingDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> "安装包签名校验失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void aMissingApkIsReported() throws Exception {
        // Edits go to a copy so the shared data folder used by other tests stays intact.
        File data = copyOfData();
        new File(data, "MobileOffice.apk").delete();
        downloadFrom(data);

        waitFor(() -> "获取服务器文件失败:404".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noNewerVersionLogsInAutomatically() throws Exception {
        File data = copyOfData();
        // A version of 1 is not newer than the app, so no update is offered.
        Files.write(new File(data, "version.txt").toPath(), "1\n".getBytes());
        server = startServer(data);
        prefs().edit().putBoolean("remember_user", true).putString("loginUserName", "zhangsan")
                .putString("loginPassword", "123456").putBoolean("needAutoLogin", true).commit();

        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // The login screen finishes once it has started MainActivity, so the test waits for that.
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(textOf(showingDialog()).contains("发现新版本"));
    }

    @Test
    public void aFailedCheckShowsTheError() throws Exception {
        File data = copyOfData();
        // Without version.txt the check fails; the toast carries the 500 status and no dialog
        // follows.
        new File(data, "version.txt").delete();
        server = startServer(data);

        Robolectric.buildActivity(LoginActivity.class).setup();

        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("500"));
        assertTrue(showingDialog() == null);
    }
}
