package cn.net.obrobex.qinzhoumobileoffice.Service;

import com.igexin.sdk.PushService;

/**
 * 个推推送服务，由 PushManager.initialize 启动
 */
public class QZGeTuiPushService extends PushService {
}
