/*
 * Tracks network connectivity through a single, lazily built instance. Building it registers a
 * connectivity broadcast receiver and records that under "isRegistered" in AppConfig.preferences.
 * isConnected() asks ConnectivityManager afresh on every call, stores the answer in connected, and
 * shows a toast when no network is usable. stopMonitoring() and release() both unregister the
 * receiver if the flag is set, clear the flag, and drop the instance, so the next getInstance
 * registers a new receiver.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import cn.net.obrobex.qinzhoumobileoffice.AppConfig;
import cn.net.obrobex.qinzhoumobileoffice.R;
import ui.widget.toast.Toaster;

/**
 * 网络监视器（用到了单例模式）
 */

public class NetworkMonitor {

    private Context context;
    private ConnectivityReceiver receiver;
    /**
     * A boxed flag that starts false; both the receiver and checkConnection write it.
     */
    private Boolean connected = false;
    private static NetworkMonitor instance;


    private NetworkMonitor(Context context) {
        this.context = context;
        receiver = new ConnectivityReceiver();
           /*注册接收者*/
        this.context.registerReceiver(receiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Makes sure the preferences exist here, because stopMonitoring and release read them
        // without a check.
        if (AppConfig.preferences == null) {
            AppConfig.preferences = this.context.getSharedPreferences(this.context.getString(R.string.sharedPreferenceName), Context.MODE_PRIVATE);
        }
        // The flag lets the stop methods skip unregistering a receiver that was already
        // unregistered, which would otherwise throw.
        AppConfig.preferences.edit().putBoolean("isRegistered", true).commit();

    }


    /**
     * 获取单例对象（同步创建）
     */
    public static NetworkMonitor getInstance(Context context) {
        // Locking on the class makes concurrent first calls build only one instance; the context
        // passed on later calls is ignored.
        synchronized (NetworkMonitor.class) {
            if (instance == null) {
            instance = new NetworkMonitor(context);
        }
    }
    return instance;
}



    class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag is updated only when the broadcast reports no connectivity.
            if (intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY)) {
                connected = NetworkUtil.isConnected(context);
            }
        }
    }



    public Boolean isConnected() {
        checkConnection();
        return connected;
    }

    private void checkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) this.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo() returns null when no network is active. The resulting
            // exception lands in the catch below, which sets false and shows the second toast.
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo.isAvailable()) {
                connected = true;
            }else {
                Toaster.create(this.context,"当前网络不可用", Toast.LENGTH_SHORT,
                        true).show();
                connected = false;
            }
        } catch (Exception e) {
            System.out.print(e.toString());
            Toaster.create(this.context,"网络异常,请检查您的网络设置", Toast.LENGTH_SHORT,
                    true).show();
            connected = false;
        }
    }

    public void stopMonitoring() {
        boolean isRegister = AppConfig.preferences.getBoolean("isRegistered", false);
        Log.i("NetWorkCheck","-->是否注册了网络监视器"+isRegister);
        if (isRegister) {
            context.unregisterReceiver(receiver);
            AppConfig.preferences.edit().putBoolean("isRegistered", false).commit();
            Log.i("NetWorkCheck","-->注销了网络监视器");
        }
        // Dropping the instance lets a later getInstance build and register a fresh one.
        instance = null;
    }
    public void release() {
        boolean isRegister = AppConfig.preferences.getBoolean("isRegistered", false);
        Log.i("NetWorkCheck","-->是否注册了网络监视器"+isRegister);
        if (isRegister) {
            context.unregisterReceiver(receiver);
            AppConfig.preferences.edit().putBoolean("isRegistered", false).commit();
            Log.i("NetWorkCheck","-->注销了网络监视器");
        }
        instance = null;
    }


}
