/*
 * A FileProvider subclass whose only member is an empty no-argument constructor.
 */
package cn.net.obrobex.qinzhoumobileoffice;

import android.support.v4.content.FileProvider;

/**
 * OpenAttachmentsIntentProvider 附件打开
 */
public class OpenAttachmentsIntentProvider extends FileProvider {

    public OpenAttachmentsIntentProvider() {
    }
}
