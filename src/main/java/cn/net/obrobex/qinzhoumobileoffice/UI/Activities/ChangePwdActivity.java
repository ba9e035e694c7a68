/*
 * Screen for changing the password. Save checks the four fields locally, shows a progress dialog
 * that cannot be cancelled, and asks ServerAddressSelector for a reachable server. updateHandler
 * gets that result as what 200 and, given an address, starts PwdUpdateLauncher, which reports back
 * to the same handler with 1 or -1. A failed server selection is turned into a -1 message, so all
 * error toasts come from one branch. The on-screen back button and the system back key both return
 * to SettingsActivity with the same animation.
 */
package cn.net.obrobex.qinzhoumobileoffice.UI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import cn.net.obrobex.qinzhoumobileoffice.Service.PwdUpdateLauncher;
import cn.net.obrobex.qinzhoumobileoffice.Service.ServerAddressSelector;
import cn.net.obrobex.qinzhoumobileoffice.c.NetworkMonitor;

import com.afollestad.materialdialogs.MaterialDialog;

import ui.widget.toast.Toaster;

public class ChangePwdActivity extends AppCompatActivity {
    private ImageButton backButton;
    private EditText usernameEdit;
    private EditText newPwdEdit;
    private EditText previousPwdEdit;
    private EditText confirmPwdEdit;
    private Button saveButton;
    private MaterialDialog progressDialog;
    private String username;
    private String newPwd;
    private String previousPwd;
    private String confirmPwd;

    /**
     * Created on the main thread, so messages from the selector and update threads are handled on
     * the main thread; one handler serves both stages.
     */
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dismissing on every message means no path leaves the dialog showing.
            progressDialog.dismiss();
            switch (msg.what) {
                case 200:
                    if (msg.obj != null) {
                        String serverUrl = (String) msg.obj;
                        Log.i("用户信息", "开始更新数据");
                        // username and the password fields were captured in the click handler, so
                        // the values sent are the ones present at click time.
                        PwdUpdateLauncher.updatePassword(serverUrl, username, previousPwd, newPwd, confirmPwd, updateHandler);
                    } else {
                        Log.i("用户信息", "获取服务器地址失败");
                        Message msg2 = new Message();
                        msg2.what = -1;
                        msg2.obj = "选择服务器地址失败，请确保当前设备能连接到配置的服务器上。";
                        // Reposting as -1 sends the selection failure through the same error toast
                        // below.
                        updateHandler.sendMessage(msg2);
                    }
                    break;
                // Any what other than 200 and -1 falls here, which in practice is 1 from
                // PwdUpdateTask; case -1 still matches even though it is written after default.
                default:
                    Toaster.showSuccess(ChangePwdActivity.this, "更新成功", Toast.LENGTH_SHORT, true).show();
                    break;
                case -1:
                    // Appending "" turns a null obj into the text "null" instead of throwing.
                    String errorInfo = msg.obj + "";
                    Log.e("ChangePwdActivity", "handleMessage: errorInfo--->" + errorInfo);
                    Toaster.showError(ChangePwdActivity.this, "更新失败\n" + errorInfo, Toast.LENGTH_LONG, true).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd); // 设置布局文件
        initData();
        initViews();
        initListeners();

    }

    private void initData() {
    }

    private void initViews() {
        saveButton = (Button) findViewById(R.id.btn_save);
        backButton = (ImageButton) findViewById(R.id.ib_back);
        usernameEdit = (EditText) findViewById(R.id.et_username);
        previousPwdEdit = (EditText) findViewById(R.id.et_previous_pwd);
        newPwdEdit = (EditText) findViewById(R.id.et_new_pwd);
        confirmPwdEdit = (EditText) findViewById(R.id.et_confirm_pwd);
        // Prefills from the name LoginService saved; this local shadows the username field, which
        // is set only when Save is pressed.
        String username = AppConfig.preferences.getString("loginUserName", "");
        usernameEdit.setText(TextUtils.isEmpty(username) ? "" : username);

        progressDialog = new MaterialDialog.Builder(this)
                .title("更新您的信息")
                .content("更新中...")
                .cancelable(false)
                .progress(true, 0)
                .build();
    }

    private void initListeners() {
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The network check comes first, so no thread starts while offline.
                if (NetworkMonitor.getInstance(ChangePwdActivity.this).isConnected()) {
                    username = usernameEdit.getText().toString();
                    previousPwd = previousPwdEdit.getText().toString();
                    newPwd = newPwdEdit.getText().toString();
                    confirmPwd = confirmPwdEdit.getText().toString();
                    // All four fields must be non-empty; isEmpty does not trim, so a value of only
                    // spaces passes.
                    if (TextUtils.isEmpty(username) || TextUtils.isEmpty(previousPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(confirmPwd)) {
                        Toaster.showInfo(ChangePwdActivity.this, "请先将信息填写完整", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    // The two new passwords are compared here, and confirmPwd is still sent to the
                    // server as its own parameter.
                    if (!newPwd.equals(confirmPwd)) {
                        Toaster.showWarning(ChangePwdActivity.this, "两次输入的新密码不一致", Toast.LENGTH_LONG, true).show();
                        return;
                    }
                    progressDialog.show();
                    // Selection runs on its own thread; the dialog stays up until the handler's
                    // first message.
                    new ServerAddressSelector().selectServer(updateHandler);
                } else {
                    Toaster.showWarning(ChangePwdActivity.this, "当前网络不可用，请稍后再试", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new SettingsActivity and finishes this one rather than returning to an
                // earlier instance.
                startActivity(new Intent(ChangePwdActivity.this, SettingsActivity.class));
                finish();
                overridePendingTransition(R.anim.activity_enter1, R.anim.activity_exit1);
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // release runs on every pause, while stopMonitoring below runs only when the activity is
        // destroyed.
        NetworkMonitor.getInstance(this).release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NetworkMonitor.getInstance(this).stopMonitoring();
    }

    // 重写系统返回键，返回设置页面
    @Override
    public void onBackPressed() {
        // Same navigation as the back button, so both exits behave the same way.
        startActivity(new Intent(ChangePwdActivity.this, SettingsActivity.class));
        finish();
        overridePendingTransition(R.anim.activity_enter1, R.anim.activity_exit1);
    }


}
