/*
 * Login screen that sets up shared configuration, restores remembered credentials, picks a
 * reachable server, checks for an app update and then logs the user in. onCreate runs initViews,
 * initData and initListeners in that order. initData either starts the VPN, whose readiness lands
 * in onVpnReady, or calls detectServerAddress directly; both store the chosen URL in
 * AppConfig.serverUrl and start an AppUpdater check. Results come back to messageHandler, which
 * getHandler exposes, keyed by message code, so auto-login only fires once the update branch
 * reports that no update is needed. The static serverReady flag is shared by every instance in the
 * process.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.Service.AppUpdater;
import cn.net.obrobex.qinzhoumobileoffice.Service.LoginService;
import cn.net.obrobex.qinzhoumobileoffice.Service.QZGTIntentService;
import cn.net.obrobex.qinzhoumobileoffice.Service.QZGeTuiPushService;
import cn.net.obrobex.qinzhoumobileoffice.Service.ServerAddressSelector;
import cn.net.obrobex.qinzhoumobileoffice.b.LoginInfo;
import cn.net.obrobex.qinzhoumobileoffice.c.BadgeManager;
import cn.net.obrobex.qinzhoumobileoffice.c.DialogUtils;
import cn.net.obrobex.qinzhoumobileoffice.c.NetworkMonitor;

import com.afollestad.materialdialogs.MaterialDialog;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.util.Arrays;

import org.xutils.common.util.LogUtil;

import ui.widget.toast.Toaster;

/**
 * 用户登录界面
 *
 */
public class LoginActivity extends VPNActivity {


    private CheckBox rememberUserCheckBox;
    private EditText userNameEdit;
    private EditText passwordEdit;
    private CheckBox autoLoginCheckBox;
    private Button loginButton;
    private Button settingsButton;
    private ImageButton clearPasswordButton;
    /**
     * Static, so it outlives this activity and stops detection from repeating when the login
     * screen is created again in the same process; it is set as soon as detection starts, before
     * any result arrives.
     */
    static boolean serverReady;//是否已经智能选择了服务器地址
    private AppUpdater apkUpdater;
    private MaterialDialog loginDialog;
    private MaterialDialog checkUpdateDialog;
    private AlertDialog updatePromptDialog;
    private AlertDialog messageDialog;
    /**
     * Starts at 0, so the first back press is always more than 1000 ms after it and only shows the
     * hint toast.
     */
    private long lastBackPressTime;//上次返回键被压下的时间，可以使用系统的时间毫秒数表示
    private MaterialDialog downloadDialog;
    /**
     * Receives results by msg.what: 1 login success, 20 update-check result, 101 download
     * progress, -11 download error, -1 login error; error codes carry the text under
     * "errorMessage" in the message data.
     */
    @SuppressLint("HandlerLeak")
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                //登录成功
                case 1:
                    BadgeManager.getInstance().refreshUnreadCount();
                    dismissLoginProgress();
                    Toaster.showSuccess(LoginActivity.this, "登录成功", Toast.LENGTH_SHORT, true).show();
                    startMainActivity();
                    break;
                //升级
                case 20:
                    dismissCheckUpdateProgress();
                    //是否需要升级：1表示升级、0表示暂不升级、-1表示出错
                    int needToUpdate = msg.getData().getInt("needToUpdate");
                    Log.e("LoginActivity", "handleMessage: needToUpdate--->" + needToUpdate);
                    if (1 == needToUpdate) {//升级
                        showUpdateDialog();

                    } else if (0 == needToUpdate) {//不升级
                        //如果设置了自动登陆则进行自动登陆
                        if (AppConfig.preferences.getBoolean("needAutoLogin", false)) {
                            // Auto-login also needs a non-empty user name and
                            // MyApplication.enabled, which onDestroy clears to false.
                            if (!TextUtils.isEmpty(userNameEdit.getText().toString()) && MyApplication.enabled) {
                                doLogin();
                            }
                        }
                    } else if (-1 == needToUpdate) {//检查是否要升级出错
                        Toaster.showError(LoginActivity.this, "" + msg.getData().getString("errorMessage"), Toast.LENGTH_LONG, true).show();
                    }
                    break;
                //下载进度
                case 101:
                    long totalLength = msg.getData().getLong("totalLength");
                    long currentProgress = msg.getData().getLong("currentProgress");
                    // Creates or shows the progress dialog on each progress message; the maximum
                    // is only applied when the dialog is first built.
                    showDownloadProgress((int) totalLength);
                    downloadDialog.setProgress((int) currentProgress);
                    LogUtil.e("当前进度---> " + currentProgress + "/" + totalLength);
                    // Completion is detected by equality, e.g. progress 5242880 with totalLength
                    // 5242880 closes the dialog and starts installApk; a final value that never
                    // matches totalLength never triggers the install.
                    if (downloadDialog.getCurrentProgress() == totalLength) {//已下载完成，准备安装
                        dismissDownloadProgress();
                        installApk();//安装更新包
                    }
                    break;
                case -11://提示出错
                    dismissDownloadProgress();
                    Toaster.showError(LoginActivity.this, msg.getData().getString("errorMessage"), Toast.LENGTH_LONG, true).show();
                    break;
                case -1:
                    dismissLoginProgress();
                    Toaster.showError(LoginActivity.this, msg.getData().getString("errorMessage"), Toast.LENGTH_LONG, true).show();
                    break;

            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the flag that the auto-login branch of messageHandler checks.
        MyApplication.enabled = false;

    }

    private void showUpdateDialog() {
        //升级提示
        if (updatePromptDialog == null) {
            // Built once and then reused; the positive button starts the download on the
            // AppUpdater created in detectServerAddress, so this dialog is only reached after that
            // assignment.
            updatePromptDialog = new AlertDialog.Builder(this).setTitle("发现新版本").setMessage("是否立即下载并更新？").setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    apkUpdater.downloadApk();
                }

            }).setNegativeButton("稍后再说", null).create();
            updatePromptDialog.setCanceledOnTouchOutside(false);
        }
        // Showing a dialog on a finishing or destroyed activity would throw, and the isShowing
        // check stops a second copy from stacking.
        if (!isFinishing() && !updatePromptDialog.isShowing() && !isDestroyed()) {
            DialogUtils.prepare(updatePromptDialog).show();
        }
    }

    private void startMainActivity() {
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        // Finishing removes the login screen from the back stack, so pressing back in MainActivity
        // does not return here.
        finish();
        //界面跳转动画,从右侧滑动切换
        overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
    }

    @Override
    public Handler getHandler() {

        return messageHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        // Views must exist before initData sets the checkboxes and fields. Listeners are attached
        // last, so restoring saved checkbox states does not write preferences again or cascade
        // between the two boxes.
        initViews();
        initData();
        initListeners();
    }

    /**
     * 设置各控件的监听
     */
    private void initListeners() {
        //点击登录
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                doLogin();
            }
        });
        //自动登录选择
        autoLoginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the choice is saved even if the app is killed
                // right after.
                AppConfig.preferences.edit().putBoolean("needAutoLogin", isChecked).commit();//保存自动登录选择状态
                // Keeps the rule that auto-login implies remembering; setChecked fires the other
                // listener, which also saves remember_user as true.
                if (isChecked) {//复选框被勾选时选中记我密码按钮
                    rememberUserCheckBox.setChecked(true);
                }
            }
        });
        //记我选择
        rememberUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppConfig.preferences.edit().putBoolean("remember_user", isChecked).commit();
                // The opposite side of that rule: unchecking remember unchecks auto-login, whose
                // listener then stores needAutoLogin as false.
                if (!isChecked) {//记我密码按钮被取消勾选时取消选中自动登录
                    autoLoginCheckBox.setChecked(false);
                }
            }
        });
        //点击设置按钮
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });
        //清空密码
        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordEdit.getText().clear();
            }
        });
    }

    private void initData() {
        // Push SDK setup uses the application context so it is not tied to this activity's
        // lifetime.
        PushManager.getInstance().initialize(this.getApplicationContext(), QZGeTuiPushService.class);
        //注册推送服务
        PushManager.getInstance().registerPushIntentService(this.getApplicationContext(), QZGTIntentService.class);
        //xUtils初始化
        ((MyApplication) getApplication()).initXUtils();
        // Must run before the preference reads below, because initAppPaths is where
        // AppConfig.preferences is assigned.
        initAppPaths();
        boolean rememberUser = AppConfig.preferences.getBoolean("remember_user", false);//记我密码复选框是否被勾选
        rememberUserCheckBox.setChecked(rememberUser);
        if (rememberUser) {//保留用户名密码
            userNameEdit.setText(AppConfig.preferences.getString("loginUserName", ""));//记住用户名
            passwordEdit.setText(AppConfig.preferences.getString("loginPassword", ""));//记住密码
        }
        autoLoginCheckBox.setChecked(AppConfig.preferences.getBoolean("needAutoLogin", false));//初始化自动登陆复选框
        String serverAddress = AppConfig.preferences.getString("serverAddress", "");//登录地址
        String serverAddressBak = AppConfig.preferences.getString("serverAddressBak", "");//备用登录地址
        // Falls back to the backup address only when the main one is empty, e.g. main "" and
        // backup set means the backup is used; this overrides the value initAppPaths put in
        // AppConfig.serverUrl.
        if (TextUtils.isEmpty(serverAddress)) {//如果没有登录地址
            if (!TextUtils.isEmpty(serverAddressBak)) serverAddress = serverAddressBak;//使用备用登录地址
            else serverAddress = "";
        }
        AppConfig.serverUrl = serverAddress;//对全局变量赋值
        // Without a network it stops here, leaving serverReady false so a later creation of this
        // screen tries detection again.
        if (!isNetworkAvailable()) {//没有网络
            DialogUtils.prepare(new AlertDialog.Builder(LoginActivity.this).setTitle("网络不可用").setMessage("请确保您的设备已连接网络").setPositiveButton("确定", null).create()).show();
            return;
        }
        // With is_http set, detection waits for onVpnReady, and serverReady is not set on this
        // path.
        if (AppConfig.preferences.getBoolean("is_http", false)) {
            startVpn();
            return;
        }
        if (!serverReady) {//没有智能选择服务器地址
            if (TextUtils.isEmpty(AppConfig.serverUrl)) {//没有设置服务器地址
                LogUtil.e("服务器地址为空");
                DialogUtils.prepare(new AlertDialog.Builder(LoginActivity.this).setTitle("您还没有设置服务器地址").setMessage("请先设置服务器地址\n\n稍后您也可以点击 [设置] 进入设置页面设置").setPositiveButton("立即设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openSettings();
                    }
                }).setNegativeButton("稍后再说", null).create()).show();
                // Returning leaves serverReady false; since initData only runs from onCreate, a
                // newly set address is picked up when this screen is created again.
                return;
            }

            detectServerAddress();//开始检测登录地址
            // Set even though detection is asynchronous and may still fail; the failure only shows
            // a message dialog.
            serverReady = true;//已经智能选择了服务器地址
        }
    }

    private void initViews() {
        rememberUserCheckBox = (CheckBox) findViewById(R.id.remember_user);
        settingsButton = (Button) findViewById(R.id.btn_settings);
        userNameEdit = (EditText) this.findViewById(R.id.et_user_name);
        passwordEdit = (EditText) this.findViewById(R.id.et_password);
        loginButton = (Button) this.findViewById(R.id.btn_login);
        clearPasswordButton = (ImageButton) this.findViewById(R.id.btn_click_password);
        autoLoginCheckBox = (CheckBox) this.findViewById(R.id.cb_auto_login);
    }

    @Override
    void onVpnReady() {
        // Runs detection every time the VPN reports ready, without checking serverReady.
        detectServerAddress();
    }

    private void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
        //界面跳转动画,从右侧滑动切换
        overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
    }

    /**
     * Double-press exit: e.g. first press at 5000 ms shows the toast, a second at 5600 ms (600 ≤
     * 1000) finishes, while one at 6200 ms (1200 > 1000) shows the toast again and resets the
     * time. Returning true consumes the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        //获取点击的键值
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //如果返回键按下与上次键按下时间大于1000毫秒时
            if (System.currentTimeMillis() - lastBackPressTime > 1000) {
                Toaster.showInfo(this,
                        "再按一次退出程序", Toast.LENGTH_SHORT, false).show();
                lastBackPressTime = System.currentTimeMillis();

            } else {
                finish();
                overridePendingTransition(R.anim.activity_enter1,
                        R.anim.activity_exit1);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示下载进度
     */
    private void showDownloadProgress(int maxProgress) {
        // The maximum is fixed when the dialog is first built; later calls only reshow the same
        // dialog.
        if (downloadDialog == null)
            downloadDialog = new MaterialDialog.Builder(LoginActivity.this).title("更新您的App").content("正在下载最新版本安装包...").progress(false, maxProgress).cancelable(false).build();
        if (!downloadDialog.isShowing())
            DialogUtils.prepare(downloadDialog).show();
    }

    /**
     * 取消下载进度
     */
    private void dismissDownloadProgress() {
        if (downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
    }

    /**
     * 显示登录进度
     */
    private void showLoginProgress() {
        // Indeterminate and not cancelable, so the user cannot dismiss it mid-login; it closes on
        // codes 1 or -1, or when server selection fails in doLogin.
        if (loginDialog == null)
            loginDialog = new MaterialDialog.Builder(LoginActivity.this).title("登录系统").cancelable(false).content("登录中...").progress(true, 0).build();
        DialogUtils.prepare(loginDialog).show();
    }

    /**
     * 取消登录进度
     */
    private void dismissLoginProgress() {
        if (loginDialog != null && loginDialog.isShowing())
            loginDialog.dismiss();
    }

    /**
     * 取消升级进度
     */
    private void dismissCheckUpdateProgress() {
        if (checkUpdateDialog != null && checkUpdateDialog.isShowing())
            checkUpdateDialog.dismiss();
    }

    /**
     * 初始化全局配置和目录
     */
    private void initAppPaths() {
        // These globals are read by the rest of the activity and by other classes, so they must be
        // assigned before preferences or paths are used.
        AppConfig.appContext = getApplicationContext();
        AppConfig.preferences = getSharedPreferences(getString(R.string.sharedPreferenceName), MODE_PRIVATE);
        AppConfig.serverUrl = AppConfig.preferences.getString("serverAddress", "");
        //如果附件目录不存在，则创建
        AppConfig.attachmentDirectory = Environment.getExternalStorageDirectory() + "/AppFiles/" + AppConfig.appContext.getString(R.string.app_packageName) + "/Attachments/";
        File file = new File(AppConfig.attachmentDirectory);
        // mkdirs also creates the missing parent folders under external storage.
        if (!file.exists()) file.mkdirs();
        //如果ApkPackage目录不存在，则创建
        AppConfig.downloadDirectory = Environment.getExternalStorageDirectory() + "/AppFiles/" + AppConfig.appContext.getString(R.string.app_packageName) + "/ApkPackage/";
        File file1 = new File(AppConfig.downloadDirectory);
        if (!file1.exists()) file1.mkdirs();
    }

    /**
     * 判断是否有网络
     */
    public boolean isNetworkAvailable() {
        // Returns true only when an active network exists and reports itself available; a null
        // NetworkInfo means there is no active network.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        //获取NetworkInfo对象
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        //NetworkInfo对象为空 则代表没有网络
        if (networkInfo != null && networkInfo.isAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * 智能选择登录地址
     */
    @SuppressLint("HandlerLeak")
    private void detectServerAddress() {
        // The selector reports through msg.obj: null means no server could be reached, otherwise
        // it holds the URL to use. On success a new AppUpdater is created, and messageHandler's
        // code 20 branch handles the update-check result.
        new ServerAddressSelector().selectServer(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    System.out.println("智能选择服务器地址失败");
                    showMessageDialog("提示", "连接服务器失败，请确认：\n\n1.服务器地址是否配置正确\n\n2.当前设备是否能够访问服务器");
                    return;
                }
                AppConfig.serverUrl = (String) msg.obj;
                apkUpdater = new AppUpdater(LoginActivity.this);
                apkUpdater.checkForUpdate();//检测APP版本信息
            }
        });
    }

    /**
     * 安装下载好的更新包
     */
    public void installApk() {
        // The file name comes from the updateApkName string resource inside the download
        // directory.
        File apkFile = new File(AppConfig.downloadDirectory, getString(R.string.updateApkName));
        // Only an archive that passes isSignedAsThisApp is handed to the system installer.
        if (!isSignedAsThisApp(apkFile)) {
            Toaster.showError(LoginActivity.this, "安装包校验失败", Toast.LENGTH_LONG, true).show();
            return;
        }
        Intent intent = new Intent();
        // A new task is needed because the installer runs as a separate app from this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//在新任务中启动
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");//设置安装包类型
        startActivity(intent);//启动Activity
        overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
    }

    /**
     * 判断安装包是否与当前应用包名相同且签名一致
     */
    private boolean isSignedAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            // getPackageArchiveInfo returns null when the file is missing or cannot be parsed,
            // which the check below treats as a failure.
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            // Arrays.equals compares the signatures in order and needs the same count, so the
            // archive must match both the package name and every installed signature.
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // Thrown by getPackageInfo if this app's own package cannot be found, which is treated
            // as a failed check.
            return false;
        }
    }

    /**
     * 登录
     */
    private void doLogin() {
        // Only the user name is required; an empty password is still sent.
        final String username = userNameEdit.getText().toString();//用户名
        if (TextUtils.isEmpty(username)) {//判断用户名是否为空
            Toaster.showWarning(this, getString(R.string.loginValidateFailMsg), Toast.LENGTH_LONG, true).show();
            return;
        }
        // Without a connection the method returns with no message and no progress dialog.
        if (NetworkMonitor.getInstance(this).isConnected()) {
            //当有网络时进行一次智能网络监测，然后直接请求数据，这样在没有网络情况下就不会执行
            showLoginProgress();
            // Server selection runs again on every login, so the address found at startup may be
            // replaced by this result.
            new ServerAddressSelector().selectServer(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.obj == null) {
                        dismissLoginProgress();//取消登录进度条
                        showMessageDialog("提示", "连接服务器失败，请确认：\n\n1.服务器地址是否配置正确\n\n2.当前设备是否能够访问服务器");
                        System.out.println("智能选择服务器地址失败");
                        return;
                    }
                    AppConfig.serverUrl = (String) msg.obj;
                    // The password is read when the selector answers, not at click time.
                    LoginInfo loginInfo = new LoginInfo(username, passwordEdit.getText().toString());
                    LoginService loginService = new LoginService(LoginActivity.this);//创建登录任务类
                    loginInfo.setAutoLogin(autoLoginCheckBox.isChecked());
                    // rememberPassword is always true, whatever the remember checkbox shows; only
                    // autoLogin follows its checkbox.
                    loginInfo.setRememberPassword(true);
                    loginService.login(loginInfo);//执行登录
                }
            });
        }
    }

    /**
     * 弹出提示框
     *
     * @param title   弹窗标题
     * @param message 弹窗信息
     */
    public void showMessageDialog(String title, String message) {
        // Built on the first call only and then reused as is; the isShowing check avoids stacking
        // a second copy.
        if (messageDialog == null) {
            messageDialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("确定", null).create();
        }
        if (!isFinishing() && !messageDialog.isShowing()) {
            DialogUtils.prepare(messageDialog).show();
        }
    }
}
