/*
 * Wraps the "TM_config" SharedPreferences in a single instance. Reads go to the preferences
 * directly, and writes go through one shared editor.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.Context;
import android.content.SharedPreferences;

import cn.net.obrobex.qinzhoumobileoffice.Application.MyApplication;

public class PrefsManager {

    private SharedPreferences prefs;
    /**
     * One editor is reused for every put. Each put calls commit(), which writes synchronously on
     * the calling thread, so nothing is left pending between calls.
     */
    private SharedPreferences.Editor editor;


    private PrefsManager() {
        prefs = MyApplication.getAppContext().getSharedPreferences("TM_config", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static PrefsManager getInstance() {
        return InstanceHolder.instance;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        editor.putString(key, value).commit();
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        editor.putInt(key, value).commit();
    }

    private static class InstanceHolder {

        private static final PrefsManager instance = new PrefsManager();

    }

}
