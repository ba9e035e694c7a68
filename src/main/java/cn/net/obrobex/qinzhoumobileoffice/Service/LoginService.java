/*
 * Logs a user in against the server on a background thread and reports the result to a UI handler.
 * login starts LoginThread. The thread URL-encodes the credentials into a GET query, reads the XML
 * reply with a pull parser, and takes UserID, UserName and ErrorMessage from the RetData element.
 * On success it binds the push alias, writes shared AppConfig state and saved preferences, then
 * posts what = 1. Every failure posts what = -1 with an "errorMessage" string instead. bindGtAlias
 * is static and can be called on its own; it remembers the last bound alias so it can skip
 * repeats.
 */
package cn.net.obrobex.qinzhoumobileoffice.Service;

import android.content.SharedPreferences;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.a.HandlerProvider;
import cn.net.obrobex.qinzhoumobileoffice.b.LoginInfo;
import cn.net.obrobex.qinzhoumobileoffice.c.DeviceUtil;
import cn.net.obrobex.qinzhoumobileoffice.c.PrefsManager;

import com.igexin.sdk.PushManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xutils.common.util.LogUtil;

public class LoginService {
	/**
	 * Copied from AppConfig.serverUrl when the service is built, so a later change to AppConfig
	 * does not affect this instance's requests.
	 */
	private String serverUrl;
	/**
	 * getHandler is called when each message is sent, not when the service is built.
	 */
	private HandlerProvider handlerProvider;

	public LoginService(HandlerProvider handlerProvider) {
		this.serverUrl = AppConfig.serverUrl;
		this.handlerProvider = handlerProvider;
	}

	/**
	 * 绑定个推别名
	 *
	 * @param userId 个推alias
	 */
	public static void bindGtAlias(String userId) {
		Log.e("LoginService", "bindGTAlias: userId--> " + userId);
		// "gt_alias" holds the last alias that bound successfully, so the same user is not bound
		// again; userId must be non-null because equals is called on it.
		String gtAlias = PrefsManager.getInstance().getString("gt_alias", "");
		if (!userId.equals(gtAlias)) {
			boolean b = PushManager.getInstance().bindAlias(MyApplication.getAppContext(), userId);
			// Only a successful bind is recorded, so a failed bind is tried again on the next
			// call.
			if (b) PrefsManager.getInstance().putString("gt_alias", userId);
			LogUtil.e((b ? "执行了绑定别名------>" + userId : userId + "，绑定别名失败！"));
		} else {
			LogUtil.e(userId + "     该别名已绑定，无需再次绑定");
		}
	}

	/**
	 * Returns at once; the outcome arrives later on the handler as what 1 or -1.
	 */
	public void login(LoginInfo loginInfo) {
		new LoginThread(loginInfo).start();
	}

	private class LoginThread extends Thread {

		private LoginInfo loginInfo;

		public LoginThread(LoginInfo loginInfo) {
			this.loginInfo = loginInfo;
		}

		@Override
		public void run() {
			// The empty defaults matter: if the reply has no RetData element, errorMessage stays
			// empty and the thread goes on to the success path with an empty userId, which skips
			// alias binding.
			String userName = "", userId = "", userNameHanZi = "", errorMessage = "";
			try {
				// If encoding fails, userName stays "" and the request still goes out with an
				// empty UserName.
				userName = URLEncoder.encode(loginInfo.getUserName(), "utf-8");
			} catch (UnsupportedEncodingException e) {
				LogUtil.e(e.getMessage());
				e.printStackTrace();
			}

			try {
				String passWord = URLEncoder.encode(loginInfo.getPassword(), "utf-8");
				StringBuilder serverAddress = new StringBuilder()
						.append(serverUrl)
						.append("/Foundation/Mobile/Handler/DataOperateHandler.ashx")
						.append("?RequestAction=LogIn")
						.append("&UserName=").append(userName)
						.append("&PassWord=").append(passWord)
						.append("&DeviceToken=").append(DeviceUtil.getDeviceId());
				// 日志中隐藏密码
				Log.i("serverAddress", serverAddress.toString()
						.replace("&PassWord=" + passWord + "&", "&PassWord=***&"));
				URL url = new URL(serverAddress.toString());
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Only the connect timeout (15 s) is set; reads use the connection's default.
				conn.setConnectTimeout(15 * 1000);

				//获取到cookie
				AppConfig.sessionId = conn.getHeaderField("set-cookie");

				// Reading any header makes HttpURLConnection connect and send the GET, so the
				// cookie stored just above in AppConfig.sessionId comes from this login response.
				Map<String, List<String>> headerFields = conn.getHeaderFields();

				LogUtil.e("headerFields--->" + headerFields);
				InputStream inStream = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inStream, "UTF-8");

				// Walks every parser event until END_DOCUMENT and reads only START_TAG events
				// named RetData; if several RetData elements appear, the last one's values win.
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("RetData".equals(parser.getName())) {
								userId = parser.getAttributeValue(null, "UserID");

								Log.e("LoginService", "run: UserID--->" + userId);

								// This is set as soon as the attribute is read, before the error
								// check, so it changes even when the reply carries an
								// ErrorMessage; getAttributeValue gives null when the attribute is
								// absent.
								MyApplication.userId = userId;

								errorMessage = parser.getAttributeValue(null, "ErrorMessage");
							}

							if ("RetData".equals(parser.getName())) {
								userNameHanZi = parser.getAttributeValue(null, "UserName");
								Log.e("LoginService", "run: userNameHanZi--->" + userNameHanZi);

								errorMessage = parser.getAttributeValue(null, "ErrorMessage");
							}
							break;
					}
					eventType = parser.next();
				}
				inStream.close();
				conn.disconnect();
			} catch (ConnectException e) {
				Log.e("LoginService", "run: ", e);
				// ConnectException and FileNotFoundException are caught before the general
				// Exception. Every catch posts -1 and returns before any state or preference is
				// written.
				showError("连接服务器失败，请确保您的设备已连接网络！");
				return;
			} catch (FileNotFoundException e) {
				Log.e("LoginService", "run: ", e);
				showError("发生FileNotFoundException异常，拒绝访问地址：\n"
						+ e.getMessage());
				return;
			} catch (Exception e) {
				Log.e("LoginService", "run: ", e);
				showError(e.getMessage());
				return;
			}

			// A non-empty ErrorMessage from the server ends the login as a failure even when a
			// UserID came back too.
			if (!TextUtils.isEmpty(errorMessage)) {
				showError(errorMessage);
				return;
			}

			// 绑定个推别名
			if (!TextUtils.isEmpty(userId)) {
				bindGtAlias(userId);
			} else {
				Log.e("LoginService", "run: 未获取到userId，不执行绑定别名。");
			}

			AppConfig.serverUrl = serverUrl;
			// accountName receives the server's user ID, not the name the user typed.
			AppConfig.accountName = userId;
			SharedPreferences.Editor editor = AppConfig.preferences.edit();
			// Stores the name as typed, not URL-encoded; ChangePwdActivity reads "loginUserName"
			// to prefill its form.
			editor.putString("loginUserName", loginInfo.getUserName());
			if (loginInfo.isRememberPassword()) {
				editor.putBoolean("needRememberPassword", true);
				editor.putString("loginPassword", loginInfo.getPassword());
			} else {
				editor.putBoolean("needRememberPassword", false);
				// Clearing to "" means a password remembered earlier is dropped once remembering
				// is turned off.
				editor.putString("loginPassword", "");
			}
			editor.putBoolean("needAutoLogin", loginInfo.isAutoLogin());
			// commit writes synchronously on this worker thread, so the preferences are saved
			// before the success message reaches the handler.
			editor.commit();


			Message message = new Message();
			message.what = 1;
			handlerProvider.getHandler().sendMessage(message);
		}

		private void showError(String errorMessage) {
			Message message = new Message();
			message.what = -1;
			// The text goes in the message's data Bundle under "errorMessage", not in obj as
			// PwdUpdateTask does.
			message.getData().putString("errorMessage", errorMessage);
			handlerProvider.getHandler().sendMessage(message);
		}
	}
}
