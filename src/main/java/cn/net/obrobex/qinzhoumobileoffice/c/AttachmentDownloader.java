/*
 * Downloads an attachment with OkHttp into AppConfig.attachmentDirectory, streaming the response
 * body to a file and reporting start, progress, success or failure to one listener. The single
 * instance keeps the latest Call so cancel() can stop it, and release() clears the static listener
 * so later callbacks are dropped. Both isFileExists and the download go through
 * resolveAttachmentFile, so a name is checked against the directory in the same way before it is
 * read or written. decodeUrl is a separate helper that shares no state with the download path.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 使用 OkHttp 下载附件。
 * 单例模式，调用 cancel() 可取消下载，调用 release() 可释放持有的 Listener
 */

public class AttachmentDownloader {

    /**
     * onDownloadStart runs on the caller's thread. The other callbacks run on OkHttp's background thread,
     * so UI work must be posted.
     */
    public interface DownloadListener {

        void onDownloadStart();
        void onProgress(long total, int progress);
        void onSuccess(File newFile);
        void onError(String errorMsg);
    }

    /**
     * The most recent Call from download(). Each download replaces it, so cancel() can reach only
     * the latest request.
     */
    private Call call;
    private OkHttpClient client;
    /**
     * Static and shared by every download. Each callback reads it at the moment it fires, so a new
     * download or release() redirects or silences a download that is already running.
     */
    private static DownloadListener listener;

    private AttachmentDownloader() {
        call = null;
        // Only the connect timeout is set; every other timeout keeps the builder's default.
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS) // 超时 10 s
                .build();
    }

    public static AttachmentDownloader getInstance() {
        // The holder class is loaded on the first call, and class initialisation builds the
        // instance exactly once.
        return InstanceHolder.instance;
    }

    public boolean isFileExists(String attachName) {
        File targetFile;
        try {
            // A failed canonical lookup or a name that points outside the directory counts as not
            // existing.
            targetFile = resolveAttachmentFile(attachName);
        } catch (IOException e) {
            Log.e("AttachmentDownloader", "isFileExistent: ", e);
            return false;
        }
        boolean exists = targetFile.exists();
        Log.e("AttachmentDownloader", "isFileExistent: " + targetFile.getAbsolutePath() + exists);
        return exists;
    }

    /**
     * Rejects names that resolve outside AppConfig.attachmentDirectory, e.g. "../x". The
     * trailing separator stops a sibling like "base2" from matching the prefix "base".
     */
    private static File resolveAttachmentFile(String attachName) throws IOException {
        File target = new File(AppConfig.attachmentDirectory, attachName);
        String basePath = new File(AppConfig.attachmentDirectory, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid attachment name: " + attachName);
        }
        return target;
    }

    /**
     * 把 url 中的特殊字符串解码为正常形式
     * @param encodedUrl 含有特殊字符串的 Url
     */
    public String decodeUrl(String encodedUrl) {
        if (TextUtils.isEmpty(encodedUrl)) {
            return "";
        }

        try {
            // URLDecoder also turns '+' into a space, so "a+b%20c" becomes "a b c".
            encodedUrl = URLDecoder.decode(encodedUrl, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // On failure the input is returned as it was passed in.
            Log.e("AttachmentDownloader", "getDecodedString: ", e);
        }
        return encodedUrl;
    }

    /**
     * Returns without any callback when fileUrl is empty or listener is null. Otherwise onDownloadStart
     * fires before the request is queued.
     */
    public void download(String fileUrl, final String attachmentName, DownloadListener listener){
        if (TextUtils.isEmpty(fileUrl)) {
            Log.e("AttachmentDownloader", "downloadAttachment: fileUrl is null!");
            return;
        }
        if (listener == null) {
            Log.e("AttachmentDownloader", "downloadAttachment: DownloadAttachmentListener is null");
            return;
        }

        // Replaces any earlier listener, so an older download that is still running now reports to
        // this one.
        AttachmentDownloader.listener = listener;
        AttachmentDownloader.listener.onDownloadStart();

        Log.e("AttachmentDownloader", "downloadAttachment: fileUrl--> " + fileUrl);
        Request request = new Request.Builder()
                .url(fileUrl)
                .build();

        // Kept so cancel() can stop it; a cancelled call ends in onFailure.
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (AttachmentDownloader.listener != null)
                    AttachmentDownloader.listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                InputStream is = null;
                byte[] buf = new byte[1024];
                int len = 0;
                int allreadyCount = 0;
                FileOutputStream fos = null;
                File myFile = null;
                try {
                    is = response.body().byteStream();
                    // contentLength() is -1 when the length is unknown, and the progress step
                    // below then reports 0.
                    long total = response.body().contentLength();
                    // An error status or an invalid name throws here, before any file is created,
                    // and ends in onError.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    myFile = resolveAttachmentFile(attachmentName);

                    if (is != null) {

                        // An existing file with the same name is overwritten.
                        fos = new FileOutputStream(myFile);

                        while ((len = is.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            allreadyCount += len;
                            // Percent of the known length. For example, with total 2048 and 1024
                            // bytes read, 1024 * 1.0 / 2048 * 100 gives 50.
                            if (AttachmentDownloader.listener != null)
                                AttachmentDownloader.listener.onProgress(
                                                total,
                                                total > 0 ? (int) (allreadyCount * 1.0 / total * 100) : 0
                                        );
                        }
                    }
                    if (fos != null) {
                        fos.flush();
                    }

                    if (AttachmentDownloader.listener != null)
                        AttachmentDownloader.listener.onSuccess(myFile);
                } catch (Exception e) {
                    Log.e("AttachmentDownloader", "onResponse: ", e);
                    // A partly written file is not kept.
                    if (fos != null) {
                        // myFile is set whenever fos is, because the file is opened only after its
                        // name resolves.
                        myFile.delete();
                    }
                    if (AttachmentDownloader.listener != null)
                        AttachmentDownloader.listener.onError(e.getMessage());
                } finally {
                    // Each stream is closed in its own try block, so an error closing one still
                    // lets the other close.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                        Log.e("AttachmentDownloader", "onResponse: ", e);
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                        Log.e("AttachmentDownloader", "onResponse: ", e);
                    }
                }
            }
        });
    }

    public void cancel(){
        // Affects only the call from the latest download().
        if (call != null && !call.isCanceled()) {
            call.cancel();
        }
    }

    // 释放下载监听器
    public void release(){
        // The download keeps running and writing, but the null checks skip every callback from now
        // on.
        AttachmentDownloader.listener = null;
    }

    /**
     * 单例内部类
     */
    private static final class InstanceHolder {
        private static final AttachmentDownloader instance = new AttachmentDownloader();
    }

}
