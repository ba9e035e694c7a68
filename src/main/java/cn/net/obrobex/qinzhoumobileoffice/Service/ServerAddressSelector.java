/*
 * Picks a reachable server address on a background thread and reports it with what = 200. The
 * "serverAddress" preference is probed first, and "serverAddressBak" is probed only if that fails.
 * A probe counts as a success whenever an HTTP response code comes back, whatever the code. The
 * chosen address, or null when both probes fail, is stored in MyApplication.baseUrl and sent as
 * msg.obj.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;

import java.net.HttpURLConnection;
import java.net.URL;

public class ServerAddressSelector {

	public ServerAddressSelector() {}

	public void selectServer(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				String address1 = AppConfig.preferences.getString("serverAddress", "");
				Log.e("ServerAddressSelector", "run: serverAddress--->" + address1);
				String address2 = AppConfig.preferences.getString("serverAddressBak", "");
				Log.e("ServerAddressSelector", "run: serverAddressBak--->" + address2);
				String testPageUrl = null;

				try {
					// An empty or malformed address makes new URL throw, so it counts as a failed
					// probe like a refused connection.
					SendURLConn(address1);
					testPageUrl = address1;
				} catch (Exception e) {
					Log.e("ServerAddressSelector", "无法连接到服务器 run: ", e);
					System.out.println("服务器地址访问失败，智能选择备用服务器地址！");
				}
				Log.e("ServerAddressSelector", "run: address--->");
				// testPageUrl is still null here exactly when the primary probe threw, which is
				// the only case that tries the backup.
				if (TextUtils.isEmpty(testPageUrl)) {
					try {
						SendURLConn(address2);
						testPageUrl = address2;
					} catch (Exception e1) {
						Log.e("ServerAddressSelector", "无法连接到服务器 run: ", e1);
						System.out.println("备用服务器地址访问失败，没有选择了！");
					}
				} else {
					// address2 is reassigned only for the log line below; testPageUrl already
					// holds the primary.
					address2 = address1;
				}
				Log.e("ServerAddressSelector", "run: testPageUrl--->" + address2);
				Message message = new Message();
				message.what = 200;
				// A null obj tells the receiver that neither address answered.
				message.obj = testPageUrl;
				MyApplication.baseUrl = testPageUrl;
				handler.sendMessage(message);
			}

			private void SendURLConn(String str) throws Exception {
				Log.e("ServerAddressSelector", "SendURLConn: urlString--->" + str);
				URL url = new URL(str);
				HttpURLConnection con = (HttpURLConnection) url
						.openConnection();
				// With a 10 s connect timeout per address, a case where both addresses are
				// unreachable can take at least 20 s before the message is sent.
				con.setConnectTimeout(10 * 1000);
				con.setRequestMethod("GET");
				// getResponseCode sends the request; any status, even 500, counts as reachable,
				// because only an exception marks failure.
				Log.e("ServerAddressSelector", "SendURLConn: responseCode--->" + con.getResponseCode());
				con.disconnect();
			}
		}.start();
	}
}
