/*
 * Percent-encodes a fixed set of characters by chained replacements and returns the result; null
 * or empty input gives "".
 */
package cn.net.obrobex.qinzhoumobileoffice.c;

import android.text.TextUtils;
import android.util.Log;

public class UrlEncoder {

    /**
     * 把 Url 中有特殊含义的字符转为百分号编码
     * @param url 完整的 Url 或参数值
     */
    public static String encodeSpecialChars(String url) {
        String temp = "";
        if (!TextUtils.isEmpty(url)) {
            // "%" is replaced first, so the "%" in later escapes is not encoded again: "a b"
            // becomes "a%20b", not "a%2520b".
            if (url.contains("%")) {
                temp = url.replace("%", "%25");
                url = temp;
            }
            if (url.contains("+")) {
                temp = url.replace("+", "%2B");
                url = temp;
            }
            if (url.contains(" ")) {
                temp = url.replace(" " ,"%20");
                url = temp;
            }
            if (url.contains("/")) {
                temp = url.replace("/", "%2F");
                url = temp;
            }
            if (url.contains("?")) {
                temp = url.replace("?", "%3F");
                url = temp;
            }
            if (url.contains("#")) {
                temp = url.replace("#", "%23");
                url = temp;
            }
            if (url.contains("&")) {
                temp = url.replace("&", "%26");
                url = temp;
            }
            if (url.contains("=")) {
                temp = url.replace("=", "%3D");
                url = temp;
            }
            if (url.contains("~")) {
                // This escape uses lower-case hex, unlike the others.
                temp = url.replace("~", "%7e");
                url = temp;
            }
            if (url.contains("@")) {
                temp = url.replace("@", "%40");
                url = temp;
            }
            // temp ends up holding the fully replaced string. For null or empty input it stays "",
            // and that is what gets logged and returned.
            temp = url;
        }

        Log.e("StringUtil", "replaceSpecialCharsInUrl: url--> " + temp);
        return temp;
    }
}
