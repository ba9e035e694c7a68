package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;

public class IntentUtils {

    /**
     * 打开文件的 Intent：经 OpenAttachmentsIntentProvider 提供的 content Uri，类型取自文件扩展名
     * @param path 文件路径
     */
    public static Intent getOpenFileIntent(String path) {
        Context context = MyApplication.getAppContext();
        Uri uri = FileProvider.getUriForFile(context, AuthorityUtil.getProviderAuthority(context), new File(path));
        String extension = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType == null ? "*/*" : mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
