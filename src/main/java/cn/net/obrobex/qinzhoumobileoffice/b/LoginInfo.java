package cn.net.obrobex.qinzhoumobileoffice.b;

/**
 *@Description:
 * 登录信息封装类（用户名、密码、是否记住密码及自动登录）
 */

public class LoginInfo {

    private String userName;
    private String password;
    private boolean rememberPassword;
    private boolean autoLogin;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    /**
     * Leaves userName and password null and both flags false.
     */
    public LoginInfo(){

    }

    /**
     * Both flags start false; userName and password have no setters, so they stay fixed.
     */
    public LoginInfo(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

}
