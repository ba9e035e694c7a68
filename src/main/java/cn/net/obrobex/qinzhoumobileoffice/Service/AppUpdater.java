/*
 * Checks the server for a newer app version and downloads the update APK, each on its own
 * background thread, and reports every outcome as a Message to the Handler of the HandlerProvider
 * given at construction. checkForUpdate fetches an XML document, compares its versionCode with the
 * installed one from getLocalVersion and sends what=20 with needToUpdate set to 1, 0 or -1.
 * downloadApk streams the APK into apkFile and sends what=101 progress messages per chunk. It then
 * verifies the package name and signatures with matchesInstalledPackage and sends 11 on success,
 * while each failure deletes the file and sends -11 with errorMessage. Both tasks read
 * AppConfig.serverUrl when they run.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.a.HandlerProvider;
import cn.net.obrobex.qinzhoumobileoffice.b.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.common.util.LogUtil;

/**
 * Description: 升级服务,将升级信息通过Handler发送出去
 */
public class AppUpdater {

    //接收升级信息的回调对象
    private HandlerProvider updateCallback;
    //本地APK路径
    private File apkFile;

    /**
     * AppConfig.downloadDirectory and AppConfig.appContext are read here, so both must be set
     * before an AppUpdater is built; the target file path stays fixed for the object's lifetime.
     */
    public AppUpdater(HandlerProvider callback) {
        this.updateCallback = callback;
        apkFile = new File(AppConfig.downloadDirectory, AppConfig.appContext.getString(R.string.updateApkName));
    }

    /**
     * 这个方法不是检查本地是否有更新
     * 而是拿到当前安装的app的版本号
     *
     * @return VersionInfo对象
     */
    public static VersionInfo getLocalVersion() {
        PackageManager pm = AppConfig.appContext.getPackageManager();
        //取得当前安装的APK的版本信息
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(AppConfig.appContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Only versionCode is filled in the returned VersionInfo, taken from the installed package
        // looked up by this app's own package name.
        VersionInfo localVersion = new VersionInfo();  //版本号
        localVersion.versionCode = packageInfo.versionCode;
        return localVersion;
    }

    /**
     * 检查版本更新（启动线程）
     */
    public void checkForUpdate() {
        new VersionCheckTask().start();
    }

    /**
     * APK下载（启动线程）
     */
    public void downloadApk() {
        new ApkDownloadTask().start();
    }

    /**
     * 校验下载的APK与当前安装的应用包名和签名一致
     */
    private boolean matchesInstalledPackage(File file) {
        PackageManager pm = AppConfig.appContext.getPackageManager();
        String packageName = AppConfig.appContext.getPackageName();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // A null archiveInfo means the file could not be parsed as a package, which counts as a
        // mismatch.
        if (archiveInfo == null || !packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // Arrays.equals compares the two signature arrays element by element in order, so a
            // different count or order fails, and an archive with no signatures is rejected
            // outright.
            return archiveInfo.signatures != null && archiveInfo.signatures.length > 0
                    && installedInfo.signatures != null
                    && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    //版本检查线程
    private class VersionCheckTask extends Thread {
        @Override
        public void run() {
            // One Message is reused for every outcome; each path sends it once and then returns,
            // so it is never sent twice.
            Message message = new Message();
            message.what = 20;
            //1.获取本地版本
            VersionInfo localVersion = getLocalVersion();
            VersionInfo remoteVersion = null;
            try {

                //2.获取服务器上的版本信息
                String urlString = AppConfig.serverUrl + "/Foundation/Mobile/AndroidAPK/CheckAndroidAPKVersion.ashx";
                Log.e("AppUpdateService", "run: 检查更新请求的url--->" + urlString);
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                // Connect timeout is 15000 ms; a timeout or any other I/O failure lands in the
                // catch below and is reported as needToUpdate -1.
                urlConnection.setConnectTimeout(1000 * 15);

                InputStream inputStream = urlConnection.getInputStream();
                //解析服务器返回的xml文件

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(inputStream, "UTF-8");
                // 触发第一个事件
                int event = parser.getEventType();
                // Every AndroidAPK start tag replaces remoteVersion, so when there are several
                // such tags the last one wins; a missing or non-numeric versionCode attribute
                // makes parseInt throw, which is reported as -1.
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG && "AndroidAPK".equals(parser.getName())) {
                        remoteVersion = new VersionInfo();
                        remoteVersion.versionCode = Integer.parseInt(parser.getAttributeValue(null, "versionCode"));
                    }
                    event = parser.next();
                }
                inputStream.close();
                urlConnection.disconnect();

                // A document with no AndroidAPK tag is reported as no update (0) rather than as an
                // error.
                if (remoteVersion == null) {
                    //没找到服务器版本号，表示异常（暂不作处理）
                    message.getData().putInt("needToUpdate", 0);
                    updateCallback.getHandler().sendMessage(message);
                    return;
                }
            } catch (Exception e) {
                LogUtil.e(e.getMessage());
                message.getData().putInt("needToUpdate", -1);
                message.getData().putString("errorMessage", e.getMessage());
                updateCallback.getHandler().sendMessage(message);
                return;
            }

            // 3.比较服务器和本地版本是否一样，提示并填入版本信息
            if (localVersion.versionCode < remoteVersion.versionCode) {
                message.getData().putInt("needToUpdate", 1);
                updateCallback.getHandler().sendMessage(message);
            } else {
                message.getData().putInt("needToUpdate", 0);
                updateCallback.getHandler().sendMessage(message);
            }
        }
    }

    //APK下载线程
    private class ApkDownloadTask extends Thread {
        @Override
        public void run() {
            try {
                //获取APK文件
                String path = AppConfig.serverUrl + "/Foundation/Mobile/AndroidAPK/MobileOffice.apk";
                URL url = new URL(path);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(1000 * 15);
                //获取状态码是不是200
                int responseCode = urlConnection.getResponseCode();
                LogUtil.e(" responseCode--->" + responseCode);
                // Only status 200 starts the download; any other code deletes an existing file and
                // reports -11 with the code in errorMessage.
                if (responseCode == 200) {
                    // Any earlier file at this path is deleted before the new copy is written.
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    InputStream inputStream = urlConnection.getInputStream();
                    OutputStream outputStream = new FileOutputStream(apkFile);
                    // getContentLength returns -1 when the server sends no length, so totalLength
                    // can be -1 while currentProgress still grows.
                    int total = urlConnection.getContentLength();//文件总大小
                    int count = 0;//已经下载的大小
                    byte[] buf = new byte[1024 * 64];
                    int len;
                    // Each read fills at most 64 KiB and one what=101 message is sent per read;
                    // for example, a 150000-byte file read in full 65536-byte chunks reports
                    // progress 65536, 131072, then 150000.
                    while ((len = inputStream.read(buf)) != -1) {

                        outputStream.write(buf, 0, len);
                        //实时获取已经读取的文件的长度
                        count += len;
                        Message message = new Message();
                        message.what = 101;
                        Bundle data = new Bundle();
                        data.putLong("totalLength", total);
                        data.putLong("currentProgress", count);
                        Log.e("AppUpdateService", "run: 下载进度---> " + count + "/" + total);
                        message.setData(data);
                        updateCallback.getHandler().sendMessage(message);
                    }

                    outputStream.close();
                    inputStream.close();
                    // The check runs only after both streams are closed; on a mismatch the file is
                    // deleted and -11 is sent, so 11 means the APK on disk matched the installed
                    // package.
                    if (!matchesInstalledPackage(apkFile)) {
                        if (apkFile.exists()) {
                            apkFile.delete();
                        }
                        Message message = new Message();
                        message.what = -11;
                        Bundle data = new Bundle();
                        data.putString("errorMessage", "安装包签名校验失败");
                        message.setData(data);
                        updateCallback.getHandler().sendMessage(message);
                        return;
                    }
                    Message message = new Message();
                    message.what = 11;
                    updateCallback.getHandler().sendMessage(message);

                } else {
                    if (apkFile.exists()) {
                        apkFile.delete();
                    }
                    Message message = new Message();
                    message.what = -11;
                    Bundle data = new Bundle();
                    data.putString("errorMessage", "获取服务器文件失败:" + responseCode);//"getting file from server failed"
                    message.setData(data);
                    updateCallback.getHandler().sendMessage(message);
                }
            } catch (Exception e) {
                // Any exception, including one raised mid-download, deletes the partial file and
                // reports -11 with the exception message, which may be null.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                Message message = new Message();
                message.what = -11;
                Bundle data = new Bundle();
                data.putString("errorMessage", e.getMessage());
                message.setData(data);
                updateCallback.getHandler().sendMessage(message);
            }
        }
    }

}
