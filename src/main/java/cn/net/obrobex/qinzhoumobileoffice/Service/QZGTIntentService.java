/*
 * Receives callbacks from the push SDK through GTIntentService: transmitted payloads, the assigned
 * client ID, online state and command results. Each transmitted message first lowers the badge
 * count by one, and a payload reading GetCount asks BadgeManager to refresh the unread count. The
 * client ID is stored in MyApplication.deviceClientId for other code to read, while command
 * results are only logged, with set-tag codes turned into readable text.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.content.Context;
import android.util.Log;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.c.BadgeManager;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.FeedbackCmdMessage;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.igexin.sdk.message.SetTagCmdMessage;

import org.xutils.common.util.LogUtil;

public class QZGTIntentService extends GTIntentService {

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        // The decrement happens for every transmitted message, whether or not it carries a
        // payload, and stops at zero inside decreaseBadgeCount.
        MyNotificationListenerService.decreaseBadgeCount();
        byte[] payload = gtTransmitMessage.getPayload();
        if (payload != null) {
            // The payload bytes are decoded with the platform default charset, and the match is
            // case-insensitive, so getcount also triggers a refresh.
            String data = new String(payload);
            LogUtil.e("透传过来的数据：" + data);
            if ("GetCount".equalsIgnoreCase(data)) {
                BadgeManager.getInstance().refreshUnreadCount();
            }
        }
    }

    @Override
    public void onReceiveClientId(Context context, String cid) {
        Log.e("GTIntentService", "onReceiveClientId -> clientid = " + cid);
        // deviceClientId starts as an empty string, so code that reads it before this callback
        // runs gets an empty value.
        MyApplication.deviceClientId = cid;
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        LogUtil.e("onReceiveOnlineState -> " + (online ? "online" : "offline"));
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        LogUtil.e(cmdMessage.toString());
        int action = cmdMessage.getAction();
        // Only actions 10006 and 10009 are cast to their specific message types; any other action
        // is logged above and otherwise ignored.
        if (action == 10006) {
            handleFeedbackResult((FeedbackCmdMessage) cmdMessage);
        } else if (action == 10009) {
            handleSetTagResult((SetTagCmdMessage) cmdMessage);
        }
    }

    @Override
    public void onReceiveServicePid(Context context, int i) {
    }

    /**
     * 处理客户端发送反馈的结果
     */
    private void handleFeedbackResult(FeedbackCmdMessage cmdMessage) {
        String appid = cmdMessage.getAppid();
        String taskid = cmdMessage.getTaskId();
        String actionid = cmdMessage.getActionId();
        String result = cmdMessage.getResult();
        long timestamp = cmdMessage.getTimeStamp();
        String cid = cmdMessage.getClientId();
        // Results are only logged here; nothing is returned or stored.
        LogUtil.d("onReceiveCommandResult -> " + "appid = " + appid + "\ntaskid = " + taskid
                + "\nactionid = " + actionid + "\nresult = " + result + "\ncid = " + cid + "\ntimestamp = " + timestamp);
    }

    /**
     * 处理设置标签的结果
     */
    private void handleSetTagResult(SetTagCmdMessage cmdMessage) {
        String sn = cmdMessage.getSn();
        String code = cmdMessage.getCode();
        String text = "设置标签失败, 未知异常";
        // code must be a decimal integer string, because Integer.valueOf throws otherwise;
        // unlisted codes such as 20007 keep the default text, the same text as 20005.
        switch (Integer.valueOf(code)) {
            case 0: {
                text = "设置标签成功";
                break;
            }

            case 20001: {
                text = "设置标签失败, tag数量过大, 最大不能超过200个";
                break;
            }

            case 20002: {
                text = "设置标签失败, 频率过快, 两次间隔应大于1s且一天只能成功调用一次";
                break;
            }

            case 20003: {
                text = "设置标签失败, 标签重复";
                break;
            }

            case 20004: {
                text = "设置标签失败, 服务未初始化成功";
                break;
            }

            case 20005: {
                text = "设置标签失败, 未知异常";
                break;
            }

            case 20006: {
                text = "设置标签失败, tag 为空";
                break;
            }
            case 20008: {
                text = "还未登陆成功";
                break;
            }
            case 20009: {
                text = "该应用已经在黑名单中,请联系售后支持!";
                break;
            }
            case 20010: {
                text = "已存 tag 超过限制";
                break;
            }

            default:
                break;
        }
        LogUtil.e("settag result sn = " + sn + ", code = " + code + ", text = " + text);
    }
}
