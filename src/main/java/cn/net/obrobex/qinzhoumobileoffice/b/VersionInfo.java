package cn.net.obrobex.qinzhoumobileoffice.b;

/**
 * Holds an app version number; versionCode starts at 0 and has no locking.
 */
public class VersionInfo {
    public int versionCode;
}
