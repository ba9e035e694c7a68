/*
 * Lets the user edit and save the primary and backup server addresses and, in VPN mode, the VPN
 * address, port, user and password; it also checks for app updates, clears the WebView cache and
 * opens the change-password screen. onCreate reads the saved mode, finds the views, starts an
 * update check when the network is up, then wires the listeners. The update check first picks a
 * server through ServerAddressSelector, stores it in AppConfig.serverUrl, then creates an
 * AppUpdater and calls checkForUpdate. messageHandler, returned by getHandler, turns status
 * messages into button text, dialogs and the installer launch. Settings live in
 * AppConfig.preferences, and the static VPN fields hold the last values typed in this process.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.Service.AppUpdater;
import cn.net.obrobex.qinzhoumobileoffice.Service.ServerAddressSelector;
import cn.net.obrobex.qinzhoumobileoffice.c.DeviceUtil;
import cn.net.obrobex.qinzhoumobileoffice.c.DialogUtils;
import cn.net.obrobex.qinzhoumobileoffice.c.NetworkMonitor;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sangfor.ssl.SangforAuth;

import java.io.File;

import org.xutils.common.util.LogUtil;

import ui.widget.toast.Toaster;

public class SettingsActivity extends VPNActivity {
    private EditText serverAddressInput;
    private EditText serverAddressBakInput;
    private EditText vpnAddressInput;
    private EditText vpnPortInput;
    private EditText vpnUserInput;
    private EditText vpnPwdInput;
    private Button saveButton;
    private ImageButton backButton;
    private Button changePwdButton;
    private String webViewCachePath;
    private Button clearCacheButton;
    private AppUpdater updater;
    private AlertDialog updateDialog;
    private MaterialDialog checkingDialog;
    private Button checkUpdateButton;
    private RadioGroup modeGroup;
    private RadioButton httpRadio, vpnRadio;
    private boolean vpnMode;
    private LinearLayout vpnLayout;
    private MaterialDialog progressDialog;
    private AlertDialog messageDialog;
    private TextView deviceImeiView;
    /**
     * Static, so these values outlive one instance of this screen within the process. The address
     * and port fill the VPN fields when preferences hold nothing, which is how 443 appears as the
     * port on a first run.
     */
    private static String vpnAddr = "";
    private static int vpnPort = 443;
    private static String vpnUser = "";
    private static String vpnPwd = "";

    /**
     * A Handler made with no Looper binds to the thread that constructs the activity, the main
     * thread, so its cases can touch views and dialogs directly.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message codes: 20 carries the update-check result in "needToUpdate" (1 new version,
            // 0 up to date, -1 failed); -11 is a download failure; 101 is download progress; 11 is a
            // download that passed the package check.
            switch (msg.what) {
                // result of the update check
                case 20:
                    dismissCheckingDialog();
                    int needToUpdate = msg.getData().getInt("needToUpdate");
                    Log.e("SettingsActivity", "handleMessage: needToUpdate--->" + needToUpdate);
                    // Any value other than 1, 0 or -1 only closes the checking dialog and leaves
                    // the button text as it was.
                    if (needToUpdate == 1) {
                        checkUpdateButton.setText("检查更新(发现新版本)");
                        showUpdateDialog();
                    } else if (needToUpdate == 0) {
                        checkUpdateButton.setText("检查更新(已是最新)");
                    } else if (needToUpdate == -1) {
                        checkUpdateButton.setText("检查更新(检查更新失败)");
                        Toaster.showError(SettingsActivity.this, msg.getData().getString("errorMessage") + "", Toast.LENGTH_LONG, true).show();
                    }
                    break;
                // download failed
                case -11:
                    hideProgressDialog();
                    Toaster.showError(SettingsActivity.this, msg.getData().getString("errorMessage"), Toast.LENGTH_LONG, true).show();
                    break;
                // download progress
                case 101:
                    // Both lengths are cast to int for the dialog, so they must fit in int range.
                    // Only the first progress message sets the dialog maximum, because
                    // showProgressDialog builds the dialog once. For example, a totalLength of
                    // 2,000,000 sets max 2,000,000, and a currentProgress of 500,000 then shows a
                    // quarter.
                    long totalLength = msg.getData().getLong("totalLength");
                    long currentProgress = msg.getData().getLong("currentProgress");
                    showProgressDialog((int) totalLength);
                    progressDialog.setProgress((int) currentProgress);
                    LogUtil.e("当前进度---> " + currentProgress + "/" + totalLength);
                    // Once the value read back from the dialog equals totalLength, the progress
                    // dialog is closed.
                    if (progressDialog.getCurrentProgress() == totalLength) {
                        hideProgressDialog();
                    }
                    break;
                // download checked
                case 11:
                    // Installs from the fixed download path, so the package must already be
                    // written there.
                    installApk();
                    break;
            }
        }
    };

    /**
     * checkingDialog may still be null, hence the null test before isShowing.
     */
    private void dismissCheckingDialog() {
        if (checkingDialog != null) {
            if (checkingDialog.isShowing())
                checkingDialog.dismiss();
        }
    }

    /**
     * Built once and reused. The positive button calls updater.downloadApk, so updater must
     * already hold the AppUpdater created in fetchServerAddress. Touching outside the dialog does
     * not close it; the negative button just closes it.
     */
    private void showUpdateDialog() {
        if (updateDialog == null) {
            updateDialog = new AlertDialog.Builder(this)
                    .setTitle("发现新版本")
                    .setMessage("是否立即下载并更新？")
                    .setPositiveButton("立即下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updater.downloadApk();
                        }
                    })
                    .setNegativeButton("稍后再说", null)
                    .create();
            updateDialog.setCanceledOnTouchOutside(false);
        }
        if (!updateDialog.isShowing())
            DialogUtils.prepare(updateDialog).show();
    }

    /**
     * The selector's callback gets the chosen URL in msg.obj, or null on failure. On success the
     * global serverUrl is replaced before a new AppUpdater is built and checkForUpdate is called,
     * so every check uses a fresh updater.
     */
    private void fetchServerAddress() {
        new ServerAddressSelector().selectServer(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj == null) {
                    //选择服务器地址失败
                    dismissCheckingDialog();
                    checkUpdateButton.setText("检查更新(检查更新失败)");
                    showAlert("提示", "连接服务器失败，请确认：\n\n1.服务器地址是否配置正确\n\n2.当前设备是否能够访问服务器");
                    Log.e("SettingsActivity", "handleMessage: 智能选择服务器地址失败");
                } else {
                    AppConfig.serverUrl = (String) msg.obj;
                    updater = new AppUpdater(SettingsActivity.this);
                    updater.checkForUpdate();
                }
            }
        });
    }

    /**
     * Opens the downloaded package with an ACTION_VIEW intent, the package-archive MIME type and a
     * file URI. The file is AppConfig.downloadDirectory joined with the updateApkName string
     * resource.
     */
    public void installApk() {
        File file = new File(AppConfig.downloadDirectory, getString(R.string.updateApkName));
        Intent intent = new Intent();
        //执行动作
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        //执行的数据类型
        intent.setDataAndType(Uri.fromFile(file),
                "application/vnd.android.package-archive");
        startActivity(intent);
        overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
    }

    /**
     * The dialog is created on the first call only, so later calls show the first title and
     * message again, whatever is passed. Nothing is shown while the activity is finishing or while
     * the dialog is already up.
     */
    public void showAlert(String title, String message) {
        if (messageDialog == null) {
            messageDialog = new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("确定", null)
                    .create();
        }

        if (!isFinishing() && !messageDialog.isShowing()) {
            DialogUtils.prepare(messageDialog).show();
        }
    }

    /**
     * maxProgress is used only when the dialog is first built; later calls just show it again. It
     * cannot be cancelled, so it stays up until hideProgressDialog is called.
     */
    private void showProgressDialog(int maxProgress) {
        if (progressDialog == null) {
            progressDialog = new MaterialDialog.Builder(SettingsActivity.this)
                    .title("更新您的App")
                    .content("正在下载最新版本安装包...")
                    .progress(false, maxProgress)
                    .cancelable(false)
                    .build();
        }
        if (!progressDialog.isShowing())
            DialogUtils.prepare(progressDialog).show();
    }

    private void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Order matters: loadSettings sets vpnMode and the cache path first, and initViews must find
     * the views before setListeners attaches listeners to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        loadSettings();
        initViews();
        setListeners();
    }

    /**
     * The last two lines set the radio buttons from the saved mode. When that changes the checked
     * button, the group listener fires and shows or hides the VPN fields to match.
     */
    private void setListeners() {
        checkUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the network first, so no server selection is tried while offline.
                if (NetworkMonitor.getInstance(SettingsActivity.this).isConnected()) {
                    Toaster.showNormal(getApplicationContext(), getString(R.string.checking_update)).show();
                    fetchServerAddress();
                } else {
                    checkUpdateButton.setText("检查更新(检查更新失败)");
                    Toaster.showWarning(SettingsActivity.this, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String primary = serverAddressInput.getText().toString();
                String backup = serverAddressBakInput.getText().toString();

                // Saving needs at least one of the two addresses; the other may be left empty.
                if (TextUtils.isEmpty(primary) && TextUtils.isEmpty(backup)) {
                    serverAddressInput.requestFocus();
                    Toaster.showInfo(SettingsActivity.this, "请输入服务器地址", Toast.LENGTH_LONG, true).show();
                } else {
                    SharedPreferences.Editor editor = AppConfig.preferences.edit();
                    // "is_http" holds whether VPN mode is selected
                    editor.putBoolean("is_http", vpnMode);
                    Log.e("SettingsActivity", "onClick: 是否保存为VPN模式：" + vpnMode);
                    if (vpnMode) {
                        //VPN模式
                        //保存配置

                        String address = vpnAddressInput.getText().toString();
                        vpnAddr = address;
                        String portStr = vpnPortInput.getText().toString();
                        // An empty port becomes "0" so parseInt gets a number; the empty-port
                        // check below still rejects it. The static fields are set before
                        // validation, so they keep the typed values even when saving stops.
                        vpnPort = Integer.parseInt(portStr.equals("") ? "0" : portStr);
                        String name = vpnUserInput.getText().toString();
                        vpnUser = name;
                        String pwd = vpnPwdInput.getText().toString();
                        vpnPwd = pwd;

                        // Each return here leaves the editor uncommitted, so nothing is written,
                        // including is_http.
                        if (TextUtils.isEmpty(vpnAddr)) {
                            vpnAddressInput.requestFocus();
                            Toaster.showInfo(SettingsActivity.this, "请将VPN信息填写完整", Toast.LENGTH_LONG, true).show();
                            return;
                        } else if (TextUtils.isEmpty(portStr)) {
                            vpnPortInput.requestFocus();
                            Toaster.showInfo(SettingsActivity.this, "请将VPN信息填写完整", Toast.LENGTH_LONG, true).show();
                            return;
                        } else if (TextUtils.isEmpty(vpnUser)) {
                            vpnUserInput.requestFocus();
                            Toaster.showInfo(SettingsActivity.this, "请将VPN信息填写完整", Toast.LENGTH_LONG, true).show();
                            return;
                        } else if (TextUtils.isEmpty(vpnPwd)) {
                            vpnPwdInput.requestFocus();
                            Toaster.showInfo(SettingsActivity.this, "请将VPN信息填写完整", Toast.LENGTH_LONG, true).show();
                            return;
                        } else {
                            editor.putString("VPNAddr", address);
                            editor.putString("VPNPort", portStr);
                            editor.putString("VPNUser", name);
                            editor.putString("VPNPwd", pwd);
                        }
                    } else {

                        // In HTTP mode, logoutVpn is called only when SangforAuth's status query
                        // returns 5.
                        if (SangforAuth.getInstance().vpnQueryStatus() == 5) {
                            logoutVpn();
                        }
                    }

                    if (TextUtils.isEmpty(primary) || !primary.contains("http://") && !primary.contains("https://")) {
                        primary = "http://" + primary;
                    }

                    editor.putString("serverAddress", primary);
                    if (!TextUtils.isEmpty(primary) && primary.length() > 7)
                        serverAddressInput.setText(primary);

                    if (TextUtils.isEmpty(backup) || !backup.contains("http://") && !backup.contains("https://")) {
                        backup = "http://" + backup;
                    }

                    editor.putString("serverAddressBak", backup);

                    if (!TextUtils.isEmpty(backup) && backup.length() > 7)
                        serverAddressBakInput.setText(backup);
                    // commit writes synchronously, so the preferences are saved before serverUrl
                    // is switched and startVpn runs.
                    editor.commit();
                    AppConfig.serverUrl = primary;

                    startVpn();

                    Toaster.showSuccess(SettingsActivity.this, "保存成功", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_enter1, R.anim.activity_exit1);
            }
        });

        // Opens ChangePwdActivity and closes this screen, but only when the network is connected.
        changePwdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkMonitor.getInstance(SettingsActivity.this).isConnected()) {
                    startActivity(new Intent(SettingsActivity.this, ChangePwdActivity.class));
                    finish();
                    overridePendingTransition(R.anim.splash_in, R.anim.splash_out);
                } else {
                    Toaster.showWarning(SettingsActivity.this, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        // The success toast shows even if a deletion failed, because clearCache catches and logs
        // its own errors.
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearCache();
                Toaster.showSuccess(SettingsActivity.this, "缓存已清除", Toast.LENGTH_SHORT, true).show();
            }
        });

        // Records the choice only in vpnMode; it reaches preferences only when the user saves.
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rb_http:
                        updateVpnView(false);
                        vpnMode = false;
                        Log.e("SettingsActivity", "onCheckedChanged: http模式");
                        break;
                    case R.id.rb_vpn:
                        updateVpnView(true);
                        vpnMode = true;
                        Log.e("SettingsActivity", "onCheckedChanged: VPN模式");
                        break;
                }
            }
        });
        vpnRadio.setChecked(vpnMode);
        httpRadio.setChecked(!vpnMode);
    }

    private void updateVpnView(boolean isShow) {
        if (isShow) {
            showVpnFields();
        } else {
            hideVpnFields();
        }
    }

    /**
     * Reads is_http, which is true for VPN mode and defaults to HTTP mode. Builds the WebView
     * cache path under the app cache directory.
     */
    private void loadSettings() {
        vpnMode = AppConfig.preferences.getBoolean("is_http", false);
        Log.e("SettingsActivity", "initData: 上次保存后是否是VPN模式：" + vpnMode);
        webViewCachePath = getCacheDir().getAbsolutePath() + "/WebViewCache";
        LogUtil.i("SettingsActivitymWebViewCacheDirPath=" + webViewCachePath);
    }

    private void initViews() {
        serverAddressInput = (EditText) findViewById(R.id.etxt_ServerAddress);
        serverAddressBakInput = (EditText) findViewById(R.id.etxt_ServerAddress_Bak);
        vpnAddressInput = (EditText) findViewById(R.id.et_vpn_address);
        vpnPortInput = (EditText) findViewById(R.id.et_vpn_port);
        vpnUserInput = (EditText) findViewById(R.id.et_vpn_user_name);
        vpnPwdInput = (EditText) findViewById(R.id.et_vpn_pwd);
        saveButton = (Button) findViewById(R.id.btn_save);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        changePwdButton = (Button) findViewById(R.id.btn_change_pwd);
        clearCacheButton = (Button) findViewById(R.id.btn_clear_caches);
        checkUpdateButton = (Button) findViewById(R.id.btn_check_update);
        // Starts an update check as soon as the screen opens. checkUpdateButton is found just
        // above because the result handlers write to its text.
        if (NetworkMonitor.getInstance(this).isConnected()) {
            fetchServerAddress();
        } else
            checkUpdateButton.setText("检查更新(检查更新失败)");
        modeGroup = (RadioGroup) findViewById(R.id.radioGroup);
        httpRadio = (RadioButton) findViewById(R.id.rb_http);
        vpnRadio = (RadioButton) findViewById(R.id.rb_vpn);
        vpnLayout = (LinearLayout) findViewById(R.id.ll_vpn_related);
        deviceImeiView = (TextView) findViewById(R.id.tv_device_imei);
        deviceImeiView.setText(DeviceUtil.getDeviceId());

        // A saved VPN address or port takes precedence; when none is saved, the static values are
        // shown.
        String addr = AppConfig.preferences.getString("VPNAddr", "");
        vpnAddressInput.setText(TextUtils.isEmpty(addr) ? vpnAddr : addr);
        String port = AppConfig.preferences.getString("VPNPort", "");
        vpnPortInput.setText(TextUtils.isEmpty(port) ? vpnPort + "" : port);
        String userName = AppConfig.preferences.getString("VPNUser", "");
        vpnUserInput.setText(userName);
        String pwd = AppConfig.preferences.getString("VPNPwd", "");
        vpnPwdInput.setText(pwd);

        String address = AppConfig.preferences.getString("serverAddress", "");
        if (!TextUtils.isEmpty(address) && address.length() > 7)
            serverAddressInput.setText(address);

        String addressBak = AppConfig.preferences.getString("serverAddressBak", "");
        if (!TextUtils.isEmpty(addressBak) && addressBak.length() > 7)
            serverAddressBakInput.setText(addressBak);
    }

    /**
     * Gives callers the handler that updates this screen with update-check and download status.
     */
    @Override
    public Handler getHandler() {
        return messageHandler;
    }

    /**
     * Grows the VPN section from zero vertical scale over 200 ms, and does nothing when it is
     * already visible. The section is made visible at the start so the growth can be seen. Both
     * radio buttons stay unclickable until the animation ends, so the mode cannot flip partway
     * through.
     */
    private void showVpnFields() {
        if (vpnLayout.getVisibility() != View.VISIBLE) {
            vpnLayout.clearAnimation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(vpnLayout, "scaleY", 0, 1);
            animator.setDuration(200);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    vpnLayout.setVisibility(View.VISIBLE);
                    httpRadio.setClickable(false);
                    vpnRadio.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    httpRadio.setClickable(true);
                    vpnRadio.setClickable(true);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.start();
        }
    }

    /**
     * Mirror of showVpnFields: the section shrinks over 200 ms and is set to GONE only at the end,
     * so it keeps its space while shrinking. The radio buttons are unclickable until then.
     */
    private void hideVpnFields() {
        if (vpnLayout.getVisibility() != View.GONE) {
            vpnLayout.clearAnimation();
            ObjectAnimator animator = ObjectAnimator.ofFloat(vpnLayout, "scaleY", 1, 0);
            animator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    httpRadio.setClickable(false);
                    vpnRadio.setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    httpRadio.setClickable(true);
                    vpnRadio.setClickable(true);
                    vpnLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animator.setDuration(200);
            animator.start();
        }
    }

    /**
     * Behaves like the back button: finishes with the same exit animation.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_enter1, R.anim.activity_exit1);
    }

    /**
     * Deletes the two WebView databases by name, then removes the WebView cache folder
     * recursively. A database exception is logged and does not stop the folder removal.
     */
    private void clearCache() {
        try {
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            LogUtil.i("清理WebView缓存数据库执行完毕");
        } catch (Exception e) {
            LogUtil.e("清理WebView缓存数据库发生异常：" + e.getMessage());
            e.printStackTrace();
        }
        File webViewCacheDir = new File(webViewCachePath);
        LogUtil.e("webViewCacheDir path=" + webViewCacheDir.getAbsolutePath());
        if (webViewCacheDir.exists()) {
            deleteFile(webViewCacheDir);
        }
    }

    /**
     * Works depth-first: a directory's children are deleted before the directory itself, because
     * File.delete fails on a non-empty directory. A missing path is only logged.
     */
    public void deleteFile(File file) {
        LogUtil.i("delete file path=" + file.getAbsolutePath());
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            LogUtil.i("delete file no exists " + file.getAbsolutePath());
        }
    }

    /**
     * Nothing happens on this screen when the VPN reports it is ready.
     */
    @Override
    void onVpnReady() {

    }
}
