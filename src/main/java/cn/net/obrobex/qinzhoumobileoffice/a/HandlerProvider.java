package cn.net.obrobex.qinzhoumobileoffice.a;

import android.os.Handler;

/**
 *@Description: 提供Handler的接口，可通过这个接口对外提供一个 {@link Handler} 对象。
 */

public interface HandlerProvider {
    /**
     * Implementations decide which thread the returned Handler posts to.
     */
    Handler getHandler();
}
