/*
 * Hosts the office system's web pages in a WebView and bridges them to native features: attachment
 * download and opening, image upload, logout and settings. onCreate loads the home page from the
 * stored server address. Attachment links are caught in shouldOverrideUrlLoading or requested
 * through the JsBridge "myObj" object; both hand a file name and URL to the AttachmentDownloader
 * singleton, which reports back through the DownloadListener callbacks to drive one reused
 * progress dialog. For image upload, the page first passes a target URL to fun1FromAndroid, which
 * opens the image selector. onActivityResult then recompresses each chosen image and posts it,
 * counting results in failedFiles and uploadedFiles until the upload dialog reaches its maximum
 * progress.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.Service.LogoutService;
import cn.net.obrobex.qinzhoumobileoffice.a.HandlerProvider;
import cn.net.obrobex.qinzhoumobileoffice.c.AttachmentDownloader;
import cn.net.obrobex.qinzhoumobileoffice.c.DialogUtils;
import cn.net.obrobex.qinzhoumobileoffice.c.FileSizeFormatter;
import cn.net.obrobex.qinzhoumobileoffice.c.FileUtils;
import cn.net.obrobex.qinzhoumobileoffice.c.NetworkMonitor;
import cn.net.obrobex.qinzhoumobileoffice.c.UrlEncoder;
import cn.net.obrobex.qinzhoumobileoffice.c.CookieUtil;
import cn.net.obrobex.qinzhoumobileoffice.c.IntentUtils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.yongchun.library.view.ImageSelectorActivity;


import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import org.xutils.common.util.LogUtil;

import ui.widget.toast.Toaster;

/**
 * 核心页面，使用 WebView 载入系统主页
 */
public class MainActivity extends AppCompatActivity implements HandlerProvider,AttachmentDownloader.DownloadListener {

    /**
     * Created by initWebSettings; every later WebView call depends on that having run first in
     * onCreate.
     */
    private WebView webView;
    private WebSettings webSettings;
    private ProgressBar progressBar;
    private Context context;

    /**
     * Upload target passed in by the page through fun1FromAndroid; onActivityResult later rewrites
     * it into the full absolute URL.
     */
    String postUrl = "";
    private String nativeImagePath = "";

    /**
     * Overwritten for every image in an upload batch; holds the directory of the image compressed
     * last.
     */
    private File compressedImagesDir;
    /**
     * Images whose post failed or whose response body mentioned "error"; cleared at the start of
     * each batch and used by onFinish for the summary.
     */
    private ArrayList<File> failedFiles = new ArrayList<>();

    private ArrayList<File> uploadedFiles = new ArrayList<>();

    File testImageFile;

    private MaterialDialog downloadDialog;
    private MaterialDialog uploadDialog;

    /**
     * Static, so one monitor is shared by every instance of this activity; onActivityResult holds
     * it while each image is prepared.
     */
    private static final Object lock = new Object();

    /**
     * Returned by getHandler to whoever sends download messages. -1 dismisses the dialog and shows
     * "errorMessage", 0 shows the dialog, 1 opens "filePath", and 2 updates progress from
     * "DownLoadPercent", "DownLoadedSize" and "TotalSize".
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    dismissDownloadDialog();
                    String errorMessage = msg.getData().getString("errorMessage");
                    Toaster.showError(context, errorMessage, Toast.LENGTH_LONG, true).show();
                    break;
                case 0:
                    showDownloadDialog();
                    break;
                case 1:
                    dismissDownloadDialog();
                    String attachmentLocalPath = msg.getData().getString("filePath");
                    openAttachment(attachmentLocalPath);
                    break;
                case 2:
                    int downLoadPercent = msg.getData().getInt("DownLoadPercent");
                    int totalSize = msg.getData().getInt("TotalSize");
                    int downLoadedSize = msg.getData().getInt("DownLoadedSize");
                    // Assumes a 0 message already created downloadDialog; a 2 that arrives before
                    // any 0 would find the field still null.
                    downloadDialog.setProgress(downLoadPercent);
                    downloadDialog.setContent("已下载/总大小(byte)：" + downLoadedSize + "/" + totalSize);
                    break;
            }
        }
    };

    /**
     * Safe to call repeatedly or before the dialog exists, so every error and success path can
     * call it unconditionally.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        // Order matters: context must be set before initWebSettings passes it to JsBridge, and
        // initWebSettings must find the views before initWebView attaches clients to webView.
        initContext();
        initWebSettings();
        initWebView();

        // The primary address wins and the backup is used only when the primary is empty; if both
        // are empty, serverAddress keeps its empty default and no page is loaded.
        String preferencesCurrentServerAddress = AppConfig.preferences.getString("serverAddress", "");
        String preferencesBackupServerAddress = AppConfig.preferences.getString("serverAddressBak", "");
        if (!TextUtils.isEmpty(preferencesCurrentServerAddress)) {
            serverAddress = preferencesCurrentServerAddress;
        } else if (!TextUtils.isEmpty(preferencesBackupServerAddress)) {
            serverAddress = preferencesBackupServerAddress;
        }
        LogUtil.e("serverAddress--->" + serverAddress);

        if (!TextUtils.isEmpty(serverAddress)) {
            String partialHomePageURL = getString(R.string.partial_login_page_url);
            LogUtil.e("partialHomePageURL--->" + partialHomePageURL);
            // homePageUrl is also what onBackPressed compares against to decide when Back should
            // offer logout.
            homePageUrl = serverAddress + partialHomePageURL;
            LogUtil.e("homePageURL--->" + homePageUrl);
            try {
                // Cookies are synced for the URL before loading it, so the first request already
                // carries them.
                CookieUtil.syncCookie(homePageUrl);
                webView.loadUrl(homePageUrl);
                currentUrl = homePageUrl;
            } catch (Exception e) {
                Toaster.showError(this, "载入地址出错", Toast.LENGTH_LONG, true).show();
                Log.e("MainActivity", "onCreate: ", e);
                e.printStackTrace();
            }
        } else {
            Toaster.showWarning(this, "服务器地址为空", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * 取出形如 {id}{名称}{.doc} 的附件名中间花括号内的名称
     *
     * @param dirtyAttachmentName 脏的附件名
     * @return 第一个 "}{" 与最后一个 "}{" 之间的部分
     */
    private String getClearAttachmentName(String dirtyAttachmentName) {
        Log.e("MainActivity", "getClearAttachmentName: dirtyName--> " + dirtyAttachmentName);
        // Requires at least two "}{" separators. For "{12}{report}{.doc}", indexOf("}{") is 3,
        // giving a start of 5, and lastIndexOf("}{") is 11, so the result is "report". With only
        // one separator the start passes the end and substring throws.
        String clearAttachmentName = dirtyAttachmentName.substring(dirtyAttachmentName.indexOf("}{") + 2, dirtyAttachmentName.lastIndexOf("}{"));
        Log.e("MainActivity", "getClearAttachmentName: clearName--> " + clearAttachmentName);
        return clearAttachmentName;
    }

    /**
     * Resolves the name against the attachment directory and accepts it only if the canonical
     * result stays inside that directory, so names such as "../x" or absolute-looking paths are
     * rejected. Any IOException during resolution also yields false.
     */
    private boolean isInDownloadDirectory(String fileName) {
        try {
            String basePath = new File(AppConfig.attachmentDirectory, ".").getCanonicalPath();
            String filePath = new File(AppConfig.attachmentDirectory, fileName).getCanonicalPath();
            // Appending the separator keeps a sibling such as ".../attachments2/f" from matching a
            // base of ".../attachments" by plain prefix.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.startsWith(prefix);
        } catch (IOException e) {
            Log.e("MainActivity", "isInDownloadDirectory: ", e);
            return false;
        }
    }

    private void initWebView() {
        // The chrome client handles geolocation prompts and the progress bar; the view client
        // below handles errors and link interception.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
//                    直接授予地理位置权限
                callback.invoke(origin, true, false);
                // The callback has already granted the origin without retaining the grant, so the
                // page gets location without asking the user each time.
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Failures while updating the bar are only logged, so page loading is never
                // interrupted by them.
                try {
                    progressBar.setProgress(newProgress);
                    // The bar hides when a load reaches 100 and is shown again by the first
                    // progress report of the next load.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() != View.VISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MainActivity", "onProgressChanged: ", e);
//                        不做其他处理
                }
            }
        });

        // Errors are only logged; the page's own error view is left to the WebView.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                Log.e("MainActivity", "onReceivedError: " + error.getErrorCode() + "," + error.getDescription());
            }

            // Always returns true, so the WebView never navigates on its own. Attachment links go
            // to the downloader, and every other URL is loaded in this same WebView with
            // currentUrl recorded.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("MainActivity", "shouldOverrideUrlLoading: 捕捉到的URL--->" + url);
                if (url.contains("IsAttachFile=true")) {

//                    提前获取实例以供匿名内部类中使用
                    final AttachmentDownloader attachmentDownloader = AttachmentDownloader.getInstance();

                    StringBuilder partialUrl = new StringBuilder();
                    StringBuilder partialUrlEncoded = new StringBuilder();
                    String[] split = url.split("/");
                    String fileNameOriginal = "";
                    String fileNameEncoded = "";
                    for (int i = 0; i < split.length; i++) {
                        String urlPart = split[i];
                        Log.e("MainActivity", "shouldOverrideUrlLoading: split  " + i + "  " + urlPart);
                        // 协议和主机部分
                        if (i < 3) {
                            partialUrl.append(urlPart).append("/");
                        }
                        if (i == 3) {
                            fileNameOriginal = attachmentDownloader.decodeUrl(urlPart);
                        }
                        if (i > 3 && i < 7) {
                            partialUrlEncoded.append(urlPart).append("/");
                        }
                        // 第 8 段去掉 "?IsAttachFile=true" 及其后的参数
                        if (i == 7) {
                            // Part 7 must contain "?IsAttachFile=true"; otherwise lastIndexOf
                            // returns -1 and substring throws.
                            fileNameEncoded = attachmentDownloader.decodeUrl(urlPart.substring(0, urlPart.lastIndexOf("?IsAttachFile=true")));
                        }
                    }
                    // The decoded names are re-encoded with encodeSpecialChars so the rebuilt URL
                    // is valid again.
                    final String decodedUrl = partialUrl + UrlEncoder.encodeSpecialChars(fileNameOriginal) +
                                        File.separator +
                            partialUrlEncoded+UrlEncoder.encodeSpecialChars(fileNameEncoded);
                    Log.e("MainActivity", "shouldOverrideUrlLoading: decodedUrl--> " + decodedUrl);

                    // The saved name is the middle brace part plus the extension taken from the
                    // last "." up to the last "}". For "{12}{report}{.doc}" that gives "report" +
                    // ".doc" = "report.doc".
                    final String localSaveFileName = getClearAttachmentName(fileNameEncoded) + fileNameEncoded.substring(fileNameEncoded.lastIndexOf("."), fileNameEncoded.lastIndexOf("}"));
                    // Rejects names that would resolve outside the attachment directory before
                    // anything is checked on disk or downloaded.
                    if (!isInDownloadDirectory(localSaveFileName)) {
                        onError("文件名无效");
                        return true;
                    }
                    boolean alreadyExists = attachmentDownloader.isFileExists(localSaveFileName);
                    Log.e("MainActivity", "shouldOverrideUrlLoading: localSaveFileName--> " + localSaveFileName);

                    // An existing local copy makes the user choose between downloading again
                    // (which overwrites it) and opening the stored file.
                    if (alreadyExists) {
                        MaterialDialog alreadyExistDialog =
                                new MaterialDialog.Builder(context)
                                        .title("提示")
                                        .content("检测到本地已存在名为\n" + localSaveFileName + "\n的文件，是否要重新下载？" +
                                                "\n\n提示:选择 直接打开 将直接打开本地同名文件(可能已过时)。")
                                        .positiveText("重新下载")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // The activity is passed as the DownloadListener, so
                                                // progress and the final result come back through
                                                // onDownloadStart, onProgress, onError and
                                                // onSuccess.
                                                attachmentDownloader.download(decodedUrl, localSaveFileName, MainActivity.this);
                                            }
                                        })
                                        .negativeText("直接打开")
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                                // Rebuilds the same path the downloader checked,
                                                // from the attachment directory and the saved name.
                                                openAttachment(new File(AppConfig.attachmentDirectory, localSaveFileName).getAbsolutePath());
                                            }
                                        })
                                        .build();
                        DialogUtils.prepare(alreadyExistDialog).show();
                    } else {
                        attachmentDownloader.download(decodedUrl, localSaveFileName, MainActivity.this);
                    }

                } else {
                    // Loads the URL explicitly because the method returns true, which tells the
                    // WebView to skip its own navigation.
                    view.loadUrl(url);
                    currentUrl = url;
                }

                return true;
            }
        });
    }

    /**
     * Back never finishes the activity directly. On the home page it offers logout, elsewhere it
     * steps back in history, and with no history it does nothing.
     */
    @Override
    public void onBackPressed() {
        Log.e("MainActivity", "onBackPressed: mWebView.getUrl()" + webView.getUrl());
        // Compares against webView.getUrl() rather than currentUrl, so an in-page redirect back to
        // the home URL also counts as home.
        if (homePageUrl.equals(webView.getUrl())) {
            showLogoutDialog();
        } else if (webView.canGoBack()) {
            webView.goBack();
        }
    }


    /**
     * Also looks up progressBar and webView, so it must run before initWebView and before any
     * loadUrl.
     */
    private void initWebSettings() {
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.webView);

        webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
//            允许 JS 自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
//            禁止 WebView 访问文件数据
        webSettings.setAllowFileAccess(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
//        js 交互
        webSettings.setJavaScriptEnabled(true);
        // The bridge is visible to page scripts as window.myObj; only its methods marked
        // @JavascriptInterface can be called from JS.
        webView.addJavascriptInterface(new JsBridge(context), "myObj");

        // Kept under the app's private cache directory; both the database and the app cache paths
        // use it.
        webViewCachePath = getCacheDir().getAbsolutePath() + "/WebViewCache";
        LogUtil.i("MainActivity" + "mWebViewCacheDirPath=" + webViewCachePath);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(webViewCachePath);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCachePath(webViewCachePath);
    }


    /**
     * Set in onCreate and compared in onBackPressed; it stays empty when no server address is
     * configured.
     */
    private String homePageUrl = "";
    private String currentUrl = "";
    private String webViewCachePath;// WebView 缓存目录
    private String serverAddress = "";

    /**
     * A logout failure is only logged and the user is still sent to LoginActivity, so a failing
     * request never keeps them on this page.
     */
    private class LogoutClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            LogoutService logoutService = new LogoutService();
            try {
                logoutService.logout();
            } catch (Exception e) {
                Log.e("MainActivity", "onClick: 退出登录时发生错误--->", e);
                e.printStackTrace();
            }
            // finish removes this page from the back stack, so Back from the login page does not
            // return here.
            startActivity(new Intent(MainActivity.this, LoginActivity.class));
            finish();
            overridePendingTransition(R.anim.activity_enter1, R.anim.activity_exit1);
        }
    }

    /**
     * Its methods are called from the page's JS and run on a WebView background thread, not the UI
     * thread.
     */
    public class JsBridge {

        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Shows the same confirmation dialog that Back shows on the home page.
         */
        @JavascriptInterface
        public void exitApp() {
            showLogoutDialog();
        }

        @JavascriptInterface
        public void openSystemSettingsPage() {
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
        }

        /**
         * @param userId 来自服务器的userId
         * @return 个推 device client 标识，没有时返回空字符串
         */
        @JavascriptInterface
        public String getGeTuiClientId(String userId) {
            Log.e("MainActivity", "getGeTuiClientId: 来自服务器的userId--> " + userId);
            // An empty userId, or no device client id stored in MyApplication, both return an
            // empty string to the page.
            if (TextUtils.isEmpty(userId)) {
                return "";
            }
            String deviceClientId = MyApplication.deviceClientId;
            Log.e("MainActivity", "getGeTuiClientId: " + deviceClientId);
            if (TextUtils.isEmpty(deviceClientId)) {
                return "";
            }
            return deviceClientId;
        }


        /**
         * Downloads a mail attachment chosen by the page. The file name is checked against the
         * attachment directory, and the URL is built from serverAddress and fileId.
         */
        @JavascriptInterface
        public void downloadAttachment(String fileName, String fileId) {
            Log.e("MainActivity", "downloadAttachment: fileName--> " + fileName);
            Log.e("MainActivity", "downloadAttachment: fileId--> " + fileId);
            final AttachmentDownloader downloader = AttachmentDownloader.getInstance();
            // The name is encoded with encodeSpecialChars and then decoded by the downloader, so
            // the stored name is the decoded form.
            final String decodedFileName = downloader.decodeUrl(UrlEncoder.encodeSpecialChars(fileName));
            Log.e("MainActivity", "downloadAttachment: decodedFileName--> " + decodedFileName);
            // Same directory check as for intercepted links; a rejected name is reported through
            // onError and nothing is downloaded.
            if (!isInDownloadDirectory(decodedFileName)) {
                onError("文件名无效");
                return;
            }
            final File file = new File(AppConfig.attachmentDirectory, decodedFileName);
            boolean alreadyExists = file.exists();
            // serverAddress is whichever address onCreate chose, primary or backup.
            final String downloadUrl = serverAddress
                    + "/Foundation/easyFile/FileDownload.aspx?ConfigName=mailattach&ConfigPath=&machineid=&projid=InfoPath&save=true&fileid="
                    + fileId;
            if (alreadyExists) {
                MaterialDialog alreadyExistDialog =
                        new MaterialDialog.Builder(context)
                                .title("提示")
                                .content("检测到本地已存在名为\n" + decodedFileName + "\n的文件，是否要重新下载？")
                                .positiveText("重新下载")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        downloader.download(downloadUrl, decodedFileName, MainActivity.this);
                                    }
                                })
                                .negativeText("直接打开")
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(MaterialDialog dialog, DialogAction which) {
                                        openAttachment(file.getAbsolutePath());
                                    }
                                })
                                .build();
                DialogUtils.prepare(alreadyExistDialog).show();
            } else {
                downloader.download(downloadUrl, decodedFileName, MainActivity.this);
            }
        }

        /**
         * Stores the upload target both in the field and in preferences. commit writes
         * synchronously, so onActivityResult can still read the value from preferences if the
         * field is empty when the result arrives.
         */
        @JavascriptInterface
        public void fun1FromAndroid(String s) {
            postUrl = s;
            AppConfig.preferences.edit().putString("urlFromJS", s).commit();
            Log.i("urlFromJs", s);
            // Clears the working directory before a new selection; onActivityResult recreates its
            // per-image subdirectories under it.
            FileUtils.deleteDirectory(Environment.getExternalStorageDirectory() + "/GYMobileOfficeForPad", true);

            // The selector's result returns through onActivityResult.
            ImageSelectorActivity.start(MainActivity.this, 5, 1, true, true, false);
            overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
        }

    }


    private void initContext() {
        context = this;
    }

    /**
     * Handles request code 66, whose result intent carries the chosen paths under "outputList";
     * other codes and cancelled results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == 66) {
                nativeImagePath = "";
                // An empty or missing selection returns before any dialog or upload is created.
                ArrayList<String> resultPaths = (ArrayList<String>) data.getSerializableExtra("outputList");

                if (resultPaths == null || resultPaths.size() <= 0) {
                    return;
                }

                Log.e("MainActivity", "onActivityResult: 选中的图片集合--->" + resultPaths);
                String preferencesCurrentServerAddress = AppConfig.preferences.getString("serverAddress", "");
//                postUrl 为空时从 SharedPreferences 中读取 JS 传来的地址
                if (TextUtils.isEmpty(postUrl)) {
                    // The preference copy written by fun1FromAndroid is the fallback when the
                    // field is empty.
                    postUrl = AppConfig.preferences.getString("urlFromJS", "");
                }
                if (TextUtils.isEmpty(postUrl)) {
                    Toaster.showWarning(context, "图片上传目的地为空", Toast.LENGTH_LONG, true).show();
                    return;
                }

                // The target is split on "=" and needs at least two parts. For
                // "/Up.aspx?a=1&b=名称", the parts are "/Up.aspx?a", "1&b" and "名称"; only the third
                // is URL-encoded as GB2312, and any parts after it are dropped.
                String[] urlParam = postUrl.split("=");
                for (String s : urlParam) {
                    Log.i("partialUrl", s);
                }

                String encodeStr = "";
                if (urlParam.length > 2) {
                    try {
                        encodeStr = URLEncoder.encode(urlParam[2], "gb2312");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                Log.i("编码前的post地址", preferencesCurrentServerAddress + postUrl);
                // Prefixed with the primary "serverAddress" preference only, not the backup
                // address onCreate may have used. The rewritten value replaces postUrl, so it is
                // not reused as a relative path.
                postUrl = preferencesCurrentServerAddress + urlParam[0] + "=" + urlParam[1] + "=" + encodeStr;
                Log.i("post图片地址", postUrl);

                // Built once and reused for later batches; its maximum and progress are reset
                // below for every batch.
                if (uploadDialog == null) {
                    uploadDialog = (MaterialDialog) DialogUtils.prepare(
                            new MaterialDialog.Builder(context)
                                    .title("上传图片")
                                    .content("即将上传...")
                                    .cancelable(false)
                                    .progress(false, resultPaths.size())
                                    .build()
                    );
                }
                uploadDialog.setMaxProgress(resultPaths.size());
                uploadDialog.setProgress(0);

                // Clearing here keeps counts from an earlier batch out of this batch's summary.
                failedFiles.clear();
                uploadedFiles.clear();

                // Runs on the UI thread. Each image is decoded, recompressed as JPEG at quality 75
                // and posted asynchronously, with a 350 ms pause between images but none after the
                // last.
                for (int i = 0, resultPathsSize = resultPaths.size(); i < resultPathsSize; i++) {
                    synchronized (lock) {
                        File compressedFile = new File(resultPaths.get(i));
                        Log.i("MainActivity", "图片是否存在:" + compressedFile.exists());
                        if (compressedFile.exists()) {
                            Bitmap decodeFile = BitmapFactory.decodeFile(resultPaths.get(i));
                            // The directory index i gives each image its own file, so a pending
                            // asynchronous upload does not have its file overwritten by the next
                            // image's compression.
                            compressedImagesDir = new File(Environment.getExternalStorageDirectory() +
                                    "/GYMobileOfficeForPad/compressedImagesDirForUpload" + i);
                            if (!compressedImagesDir.exists()) {
                                compressedImagesDir.mkdirs();
                            }
                            testImageFile = new File(compressedImagesDir, "test_image.jpg");
                            try {
                                FileOutputStream compressedOut = new FileOutputStream(testImageFile);
                                decodeFile.compress(Bitmap.CompressFormat.JPEG, 75, compressedOut);
                                compressedOut.close();
                                // Returns at once; counting and the summary happen in the response
                                // handler's onFinish.
                                postImage(postUrl, testImageFile);
                            } catch (IOException e) {
                                Log.e("MainActivity", "onActivityResult: 上传图片发生错误", e);
                                e.printStackTrace();
                            }

                        } else {
                            // 跳过的图片不计入本次上传的数量
                            uploadDialog.setMaxProgress(uploadDialog.getMaxProgress() - 1);
                            // The maximum was lowered just before this, so onFinish can still
                            // reach the completion check with fewer uploads than selected images.
                            Toaster.showWarning(context, "选中的图片不存在", Toast.LENGTH_LONG, true).show();
                        }
                    }

                    if (i < resultPaths.size() - 1) {
                        SystemClock.sleep(350);
                    }
                }
            }
        }
    }

    /**
     * Posts one image as the "uploadFile" multipart field with a 30 second timeout. A file that is
     * missing or not a regular file is only logged and triggers no callback, so it adds no
     * progress.
     */
    private void postImage(String postUrl, final File imageFile) {

        Log.e("MainActivity", "postImg: url--->" + postUrl);
        Log.e("MainActivity", "postImg: 图片存储路径--->" + imageFile.getAbsolutePath());

        boolean existAndIsFile = imageFile.exists() && imageFile.isFile();
        if (existAndIsFile) {
            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000);
            RequestParams params = new RequestParams();
            try {
                params.put("uploadFile", imageFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e("MainActivity", "找不到图片：+" + imageFile.getAbsolutePath() + "！");
            }
            client.post(postUrl, params, new AsyncHttpResponseHandler() {
                // 设置监听，处理不同情况下的结果
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    String readString = new String(binaryData);
                    // A 2xx response still counts as failed when its body contains "error" in any
                    // letter case.
                    if (!readString.toLowerCase().contains("error")) {
                        uploadedFiles.add(imageFile);
                        Log.e("MainActivity", "onSuccess: 上传成功--->" + imageFile.getAbsolutePath());
                    } else {
                        failedFiles.add(imageFile);
                        Log.e("MainActivity", "onSuccess: 上传失败--->" + imageFile.getAbsolutePath());
                    }
                    for (int i = 0; i < headers.length; i++) {
                        Log.e("MainActivity", "onSuccess: header_" + i + "--->" + headers[i]);
                    }
                    Log.e("MainActivity", "onSuccess: statusCode--->" + statusCode);
                    Log.e("MainActivity", "onSuccess: responseBody--->" + readString);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    // Network errors and non-2xx responses both land here and count as failures.
                    failedFiles.add(imageFile);
                    Log.e("MainActivity", "onFailure: 上传失败--->" + imageFile.getAbsolutePath());
                    Log.e("MainActivity", "onFailure: ", error);
                    error.printStackTrace();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                }

                // The first upload to start shows the dialog; later starts find it already showing
                // and leave it alone.
                @Override
                public void onStart() {

                    if (uploadDialog != null && !uploadDialog.isShowing()) {
                        uploadDialog.setContent("开始上传");
                        uploadDialog.show();
                    }
                }

                @Override
                public void onFinish() {
                    // Runs after both success and failure, so each posted image advances progress
                    // by exactly one.
                    uploadDialog.setProgress(uploadDialog.getCurrentProgress() + 1);
                    // The summary appears only when progress equals the maximum. With 3 images and
                    // 1 failure it reports 3 in total, 3 - 1 = 2 succeeded and 1 failed.
                    if (uploadDialog.getCurrentProgress() == uploadDialog.getMaxProgress()) {
                        uploadDialog.setContent("全部图片上传完成");
                        uploadDialog.dismiss();
                        AlertDialog.Builder resultDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                        String content = "";
                        if (failedFiles.size() > 0) {
                            content = "本次共上传 " + uploadDialog.getMaxProgress() + " 张图片，其中 "
                                    + (uploadDialog.getMaxProgress() - failedFiles.size()) +
                                    " 张图片上传成功，" + failedFiles.size() + " 张图片上传失败。";
                        } else {
                            content = "本次共成功上传 " + uploadDialog.getMaxProgress() + " 张图片！";
                        }

                        // The page's GetNativeImagePath function is called only when at least one
                        // image succeeded, so a batch that fails entirely leaves the page
                        // untouched.
                        if (uploadedFiles.size() > 0) {
                            webView.loadUrl("javascript:GetNativeImagePath('" + nativeImagePath + "')");
                        } else {
                            Log.e("MainActivity", "onFinish: 全部图片上传失败，不刷新网页");
                        }

                        resultDialogBuilder.setTitle("上传结果")
                                .setCancelable(false)
                                .setMessage(content)
                                .setPositiveButton("我知道了", null)
                                .show();
                    }
                }
            });
        } else {
            Log.e("MainActivity", "要上传的文件不存在：" + imageFile.getAbsolutePath());
        }
    }

    /**
     * 打开给定路径的文件
     *
     * @param path 文件路径
     */
    private void openAttachment(String path) {
        // A missing handler app for the file type, or any other failure building or starting the
        // intent, becomes an error toast instead of a crash.
        try {
            Intent intent = new Intent(IntentUtils.getOpenFileIntent(path));
            startActivity(intent);
            overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
        } catch (Exception e) {
            Toaster.showError(context, "抱歉，你的设备上没有找到支持该文件格式的应用", Toast.LENGTH_LONG, true).show();
            Log.e("MainActivity", "openAttachment: 打开附件时出错", e);
            e.printStackTrace();
        }
    }

    /**
     * 显示下载对话框
     */
    private void showDownloadDialog() {
        // Created lazily and kept for reuse; later downloads only show it again.
        if (downloadDialog == null) {
            downloadDialog = new MaterialDialog
                    .Builder(this)
                    .title("下载附件")
                    .progress(false, 100)
                    .cancelable(false)
                    .negativeText("取消下载")
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Cancelling goes through the downloader singleton; the dialog closes
                            // as the button's default action.
                            AttachmentDownloader.getInstance().cancel();
                            Toaster.showNormal(context, "已取消下载").show();
                        }
                    })
                    .content("下载中...")
                    .build();

        }
//        避免重复显示
        if (!downloadDialog.isShowing()) {
            // Guards against showing the same dialog twice when both a handler message and
            // onDownloadStart ask for it.
            DialogUtils.prepare(downloadDialog).show();
        }
    }

    /**
     * Logout happens only through LogoutClickListener on the positive button; the negative button
     * just closes the dialog.
     */
    private void showLogoutDialog() {
        AlertDialog exitDialog = new AlertDialog.Builder(this)
                .setTitle("确定要退出当前账号并返回登录页面吗？")
                .setCancelable(false)
                .setPositiveButton("确定", new LogoutClickListener())
                .setNegativeButton("取消", null)
                .create();

        DialogUtils.prepare(exitDialog).show();
    }

    /**
     * Releases the shared downloader and network monitor, and clearCache(true) also deletes the
     * WebView's disk cache files.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AttachmentDownloader.getInstance().release();
        NetworkMonitor.getInstance(this).stopMonitoring();
        webView.clearCache(true);
    }


    /**
     * The DownloadListener callbacks may arrive off the main thread, so each one posts its dialog
     * and toast work to the UI thread.
     */
    @Override
    public void onDownloadStart() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDownloadDialog();
            }
        });
    }

    @Override
    public void onProgress(final long totalSize, final int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Updates that arrive while the dialog is not showing are dropped rather than
                // opening it.
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    downloadDialog.setContent("总大小：" + FileSizeFormatter.formatSize(totalSize));
                    downloadDialog.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onError(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissing first means a failure never leaves the progress dialog blocking the
                // page, since it cannot be cancelled by touch.
                dismissDownloadDialog();
                Toaster.showError(context, "下载失败：" + message, Toast.LENGTH_LONG, true).show();
            }
        });
    }

    @Override
    public void onSuccess(final File attachment) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDownloadDialog();
                Toaster.showSuccess(context, "下载成功", Toast.LENGTH_SHORT, true).show();
                // A finished download is opened right away through the same path as the "open
                // directly" choice.
                openAttachment(attachment.getAbsolutePath());
            }
        });
    }
}
