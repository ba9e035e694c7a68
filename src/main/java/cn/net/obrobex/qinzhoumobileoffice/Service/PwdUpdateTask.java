/*
 * Sends a password-change request to the server on its own thread and reports back through a
 * Handler. run builds a GET query with each field URL-encoded and reads the whole body through
 * StreamReader. A trimmed body of exactly "ok" counts as success. Any other body is thrown as an
 * exception, so it shares the catch path with I/O failures. One message is always sent at the end:
 * what = 1 with obj null, or what = -1 with the error text in obj.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.net.obrobex.qinzhoumobileoffice.c.StreamReader;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class PwdUpdateTask extends Thread {
    private Handler handler;
    private String userName;
    private String oldPwd;
    private String newPwd;
    private String confirmPwd;
    private String serverAddress;

    public PwdUpdateTask(Handler handler, String userName, String oldPwd, String newPwd, String confirmPwd, String serverAddress) {
        this.handler = handler;
        this.userName = userName;
        this.oldPwd = oldPwd;
        this.newPwd = newPwd;
        this.confirmPwd = confirmPwd;
        this.serverAddress = serverAddress;
    }

    @Override
    public void run()
    {
        String errorMessage = null;
        try
        {
            StringBuilder urlBuffer = new StringBuilder()
                    .append("Foundation/Mobile/Handler/DataOperateHandler.ashx")
                    .append("?RequestAction=UpdatePwd")
                    .append("&UserName=").append(URLEncoder.encode(userName, "utf-8"))
                    .append("&OldPwd=").append(URLEncoder.encode(oldPwd, "utf-8"))
                    .append("&NewPwd=").append(URLEncoder.encode(newPwd, "utf-8"))
                    .append("&ConfirmPwd=").append(URLEncoder.encode(confirmPwd, "utf-8"));
            String uriStr = urlBuffer.toString();
            if (!serverAddress.endsWith("/")) uriStr = "/" + uriStr;

            URL url = new URL(serverAddress + uriStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            InputStream is = conn.getInputStream();
            byte[] data = StreamReader.getInstance().readBytes(is);
            is.close();
            conn.disconnect();
            // trim lets a body such as "ok\r\n" still match "ok"; the bytes are decoded with the
            // platform default charset.
            String result = new String(data).trim();
            Log.i("用户信息", result);
            if (!result.equals("ok"))
            {
                // Throwing the body turns the server's reply text into the error message that the
                // catch below records.
                throw new Exception(result);
            }
            else
            {
                Log.i("用户信息", "更新成功");
            }
        }
        catch(Exception ex)
        {
            errorMessage = ex.getMessage();
        }
        Message msg = new Message();
        msg.obj = errorMessage;
        // The message type comes only from whether an error message was recorded; obj carries that
        // text to ChangePwdActivity's -1 branch.
        msg.what = (errorMessage == null) ? 1 : -1;
        handler.sendMessage(msg);
    }
}
