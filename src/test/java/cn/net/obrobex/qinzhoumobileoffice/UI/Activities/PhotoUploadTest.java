/*
 * Exercises photo upload started by the page script: the bridge's fun1FromAndroid hands over an
 * upload address, MainActivity starts the image picker for a result, and the test ticks photos in
 * the picker, confirms, and passes the picker's result back to MainActivity. The upload then runs
 * in the background and ends in a dialog whose text carries the counts, which upload waits for and
 * returns. setUp writes two small JPEGs before each test so the picker has at least two photos to
 * offer. The tests check the dialog counts, what the WebView loads afterwards and what the server
 * reports having stored.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.yongchun.library.view.ImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import cn.net.obrobex.qinzhoumobileoffice.R;
import oaserver.OfficeServer;

import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.fetch;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.loginAs;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.showingDialog;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.startServer;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.textOf;
import static cn.net.obrobex.qinzhoumobileoffice.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos chosen through the page's script are uploaded to the server. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUploadTest {

    private OfficeServer server;
    private MainActivity main;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        main = loginAs("zhangsan", "123456");
        webView = (WebView) main.findViewById(R.id.webView);
        // Both photos go into DCIM on external storage and are rewritten before every test, since
        // the third upload round of one test deletes a file.
        File photos = new File(Environment.getExternalStorageDirectory(), "DCIM");
        photos.mkdirs();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // A 40x30 ARGB bitmap compressed as JPEG at quality 90, giving a small but valid image
            // file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90,
                    new FileOutputStream(new File(photos, name)));
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The page hands the upload address on; the user ticks the photos in the picker. */
    private String upload(String uploadUrl, int photos, boolean firstGone) throws Exception {
        ((MainActivity.JsBridge) shadowOf(webView).getJavascriptInterface("myObj")).fun1FromAndroid(uploadUrl);
        // receiveResult below finds this request again by its intent, so the picker has to be
        // built from pick.intent and its result fed back through the same intent.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(66, pick.requestCode);
        Activity picker = Robolectric.buildActivity(ImageSelectorActivity.class, pick.intent).setup().get();
        // The picker's widgets are found by position: the first child of the content view is a
        // LinearLayout whose child 1 is the photo list and whose child 0 is the confirm control,
        // so a layout change in the picker breaks these casts.
        LinearLayout root = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) root.getChildAt(1);
        for (int i = 0; i < photos; i++) {
            // Clicking position i ticks photo i; photos is 1 or 2 here, within the two files
            // written in setUp.
            list.performItemClick(null, i, i);
        }
        root.getChildAt(0).performClick();
        if (firstGone) {
            // Deleting the first picked file after the choice is confirmed but before the result
            // is delivered leaves one selected path pointing at nothing.
            new File((String) list.getItemAtPosition(0)).delete();
        }
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The upload finishes on another thread, so the test polls until the dialog showing
        // carries the upload-result title.
        waitFor(() -> textOf(showingDialog()).contains("上传结果"));
        return textOf(showingDialog());
    }

    @Test
    public void twoPhotosAreUploadedAndThePageIsTold() throws Exception {
        // The upload address carries the user id and the target folder as query parameters.
        String result = upload("/Foundation/Mobile/Handler/UploadHandler.ashx?uid=U1001&folder=现场照片", 2, false);

        assertTrue(result, result.contains("本次共成功上传 2 张图片！"));
        // After a full success the page's GetNativeImagePath is called with an empty string.
        assertEquals("javascript:GetNativeImagePath('')", shadowOf(webView).getLastLoadedUrl());
        // The server's home page now reports two uploaded photos, so the files really reached it.
        assertTrue(fetch("http://127.0.0.1:" + server.port() + main.getString(R.string.partial_login_page_url)).contains("已上传照片：2"));
    }

    @Test
    public void aFailedUploadIsCountedAndEachNextRoundCountsOnlyItsOwnPhotosThatAreThere() throws Exception {
        // The Missing.ashx handler does not exist on the server, so the single photo fails.
        String result = upload("/Foundation/Mobile/Handler/Missing.ashx?uid=U1001&folder=现场照片", 1, false);

        assertTrue(result, result.contains("本次共上传 1 张图片，其中 0 张图片上传成功，1 张图片上传失败。"));
        // After a failed round the WebView goes back to the mobile Default.aspx page.
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/Foundation/Mobile/Default.aspx"));

        // The old dialog is dismissed first; otherwise the wait inside upload would see its title
        // at once and return the previous round's text.
        showingDialog().dismiss();
        result = upload("/Foundation/Mobile/Handler/UploadHandler.ashx?uid=U1001&folder=现场照片", 2, false);
        assertTrue(result, result.contains("本次共成功上传 2 张图片！"));

        showingDialog().dismiss();
        result = upload("/Foundation/Mobile/Handler/UploadHandler.ashx?uid=U1001&folder=现场照片", 2, true);
        // Two photos were picked but the first was deleted, and the report says 1: each round
        // counts only its own photos that still exist, never the totals of earlier rounds.
        assertTrue(result, result.contains("本次共成功上传 1 张图片！"));
    }
}
