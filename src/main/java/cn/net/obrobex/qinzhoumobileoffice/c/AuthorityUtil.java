/*
 * Builds a provider authority by appending ".provider" to the context's package name.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.Context;

public class AuthorityUtil {

    /**
     *
     * 返回一个提供者机构的名称
     */
    public static String getProviderAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }
}
