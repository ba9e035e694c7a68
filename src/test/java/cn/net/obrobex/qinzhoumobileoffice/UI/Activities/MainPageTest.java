/*
 * Drives MainActivity after a real login against a local OfficeServer and checks its WebView: the
 * home URL it loads, the file access it turns off, the session cookie it copies, the progress bar,
 * the back key and the script bridge registered as "myObj". setUp starts the server before logging
 * in, so the login and the home address built from the server's port have something to answer
 * them, and tearDown stops it after every test. logsOutFrom is the common ending of the back-key
 * and exitApp paths: it confirms the logout dialog, then checks the cleared AppConfig state and
 * the return to LoginActivity.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.fetch;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page after login, and the page script's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {

    private OfficeServer server;
    private MainActivity main;
    private WebView webView;
    private String home;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        main = loginAs("zhangsan", "123456");
        webView = (WebView) main.findViewById(R.id.webView);
        // The address MainActivity is expected to load: loopback host, this run's server port,
        // then the path held in partial_login_page_url.
        home = "http://127.0.0.1:" + server.port() + main.getString(R.string.partial_login_page_url);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Precondition: the dialog passed in is the logout confirmation; the text check fails first if
     * another dialog is showing.
     */
    private void logsOutFrom(AlertDialog dialog) {
        assertTrue(textOf(dialog).contains("确定要退出当前账号并返回登录页面吗？"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main thread; without it the checks below could
        // still see the logged-in state.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.loggedIn);
        assertEquals("", AppConfig.accountName);
        // getNextStartedActivity takes the intent off the queue, so each call sees only starts
        // made since the last one.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadsTheUsersHomePageWithTheSessionAndShowsProgress() throws Exception {
        assertEquals(home, shadowOf(webView).getLastLoadedUrl());
        // All three file-access switches must be off on the page's WebView.
        assertFalse(webView.getSettings().getAllowFileAccess());
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        // split(";")[0] keeps only the part before the first semicolon, e.g. "k=v; path=/" gives
        // "k=v", so the cookie the WebView sends to home must carry the same session pair.
        assertTrue(CookieManager.getInstance().getCookie(home).contains(AppConfig.sessionId.split(";")[0]));
        // fetch makes its own request to the server, so this checks what the server renders for
        // the logged-in user, not what the WebView shows.
        assertTrue(fetch(home).contains("<h3>张三</h3>"));

        ProgressBar progressBar = (ProgressBar) main.findViewById(R.id.progress_bar);
        // The progress callback is invoked by hand: at 40 the bar is shown with value 40, and at
        // 100 it is hidden with GONE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(40, progressBar.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());
    }

    @Test
    public void backGoesBackInThePageThenAsksToLogOutOnTheHomePage() {
        String other = "http://127.0.0.1:" + server.port() + "/Foundation/Mobile/Notice.aspx";
        // The shadow WebView loads nothing itself, so navigation is reported through the client
        // callback and the history entries are pushed by hand to give goBack somewhere to go.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, other);
        shadowOf(webView).pushEntryToHistory(home);
        shadowOf(webView).pushEntryToHistory(other);
        main.onBackPressed();
        // Away from home, back must call goBack exactly once and leave the page at home.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(home, webView.getOriginalUrl());

        // Reporting home as the current page again makes the next back press open the logout
        // dialog instead of going back.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, home);
        main.onBackPressed();
        logsOutFrom((AlertDialog) showingDialog());
    }

    @Test
    public void thePageScriptExitsOpensSettingsAndAsksForThePushId() {
        // The bridge is looked up under "myObj", the name the page script uses to reach it.
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("myObj");

        // The push client id comes back empty both with an empty argument and with a user id.
        assertEquals("", bridge.getGeTuiClientId(""));
        assertEquals("", bridge.getGeTuiClientId("U1001"));
        bridge.openSystemSettingsPage();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        bridge.exitApp();
        logsOutFrom((AlertDialog) showingDialog());
    }
}
