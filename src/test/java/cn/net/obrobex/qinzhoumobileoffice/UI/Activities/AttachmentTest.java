package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.forgetFileProviderRoots;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.pageLink;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.readAll;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An attachment from a link on the page, and one from the page's script. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    private static final String PROVIDER = "cn.net.obrobex.qinzhoumobileoffice.provider";
    private static final String NOTICE = "会议定于周五上午九点在三楼会议室召开，请准时参加。\n";
    private OfficeServer server;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        forgetFileProviderRoots();
        server = startServer();
        main = loginAs("zhangsan", "123456");
        webView = (WebView) main.findViewById(R.id.webView);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent tap(String link) throws Exception {
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void aNameThatLeavesTheAttachmentsFolderIsRefused() {
        String link = "http://127.0.0.1:" + server.port() + "/UploadFiles/mail/U1001/F1/%7BF1%7D%7B..%2F..%2Fevil%7D%7B.txt%7D?IsAttachFile=true";
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("下载失败：文件名无效", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(AppConfig.attachmentDirectory, "../../evil.txt").exists());
    }

    @Test
    public void cancellingBeforeTheAnswerStopsTheDownload() throws Exception {
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:" + slow.getLocalPort()
                    + "/UploadFiles/mail/U1001/F9/%7BF9%7D%7Bslow%7D%7B.txt%7D?IsAttachFile=true");
            Socket answer = slow.accept();
            MaterialDialog progress = (MaterialDialog) showingDialog();
            assertTrue(textOf(progress).contains("下载附件"));
            progress.getActionButton(DialogAction.NEGATIVE).performClick();
            assertEquals("已取消下载", ShadowToast.getTextOfLatestToast());
            answer.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\nslow".getBytes("UTF-8"));

            waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        }
        assertNull(showingDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void thePageScriptDownloadsByFileIdAndOffersToDownloadAgain() throws Exception {
        MainActivity.JsBridge bridge = (MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("myObj");
        bridge.downloadAttachment("report.txt", "F2");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        File saved = new File(AppConfig.attachmentDirectory, "report.txt");
        assertEquals(FileProvider.getUriForFile(main, PROVIDER, saved), shadowOf(main).getNextStartedActivity().getData());
        assertEquals("Quarterly report\nrevenue: 120\ncost: 80\n", new String(readAll(new FileInputStream(saved)), "UTF-8"));

        bridge.downloadAttachment("report.txt", "F2");
        MaterialDialog offer = (MaterialDialog) showingDialog();
        assertTrue(textOf(offer).contains("检测到本地已存在名为\nreport.txt"));
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(FileProvider.getUriForFile(main, PROVIDER, saved), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void aDownloadedAttachmentIsOfferedAgainAndOpensWhereItWasSaved() throws Exception {
        String link = pageLink(shadowOf(webView).getLastLoadedUrl(), "会议通知.txt");
        Intent opened = tap(link);
        File saved = new File(AppConfig.attachmentDirectory, "会议通知.txt");
        assertEquals(NOTICE, new String(readAll(new FileInputStream(saved)), "UTF-8"));
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(FileProvider.getUriForFile(main, PROVIDER, saved), opened.getData());
        assertEquals("text/plain", opened.getType());

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        MaterialDialog offer = (MaterialDialog) showingDialog();
        assertTrue(textOf(offer).contains("检测到本地已存在名为\n会议通知.txt"));
        offer.getActionButton(DialogAction.NEGATIVE).performClick();
        Intent reopened = shadowOf(main).getNextStartedActivity();
        assertEquals(opened.getData(), reopened.getData());
    }
}
