/*
 * Returns true when Build.BRAND, lower-cased, contains "xiaomi"; an empty brand gives false, and
 * the context is not used.
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

/**
 *@Description: 检查品牌
 */

public class BrandChecker {

    public static boolean isXiaomi(Context context) {
        final String xiaomi = "xiaomi";
        String brand = Build.BRAND;

        return !TextUtils.isEmpty(brand) && brand.toLowerCase().contains(xiaomi);
    }
}
