package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.a.HandlerProvider;

import com.sangfor.ssl.SangforAuth;

/**
 * 需要 VPN 的界面：保存为 VPN 模式时先登录 VPN，连通后再访问服务器
 */
public abstract class VPNActivity extends AppCompatActivity implements HandlerProvider {

    /**
     * VPN 连通后调用
     */
    abstract void onVpnReady();

    /**
     * VPN 模式（"is_http" 为 true）时用保存的地址、端口、用户名和密码登录 VPN；HTTP 模式时什么也不做
     */
    public void startVpn() {
        if (!AppConfig.preferences.getBoolean("is_http", false)) {
            return;
        }
        String port = AppConfig.preferences.getString("VPNPort", "");
        SangforAuth.getInstance().vpnLogin(
                AppConfig.preferences.getString("VPNAddr", ""),
                TextUtils.isEmpty(port) ? 443 : Integer.parseInt(port),
                AppConfig.preferences.getString("VPNUser", ""),
                AppConfig.preferences.getString("VPNPwd", ""),
                new Runnable() {
                    @Override
                    public void run() {
                        onVpnReady();
                    }
                });
    }

    /**
     * 注销 VPN
     */
    public void logoutVpn() {
        SangforAuth.getInstance().vpnLogout();
    }
}
