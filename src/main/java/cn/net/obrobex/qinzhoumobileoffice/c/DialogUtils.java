package cn.net.obrobex.qinzhoumobileoffice.c;

import android.app.Dialog;

public class DialogUtils {

    /**
     * 准备要显示的对话框
     * @return 传入的对话框，由调用者显示
     */
    public static Dialog prepare(Dialog dialog) {
        return dialog;
    }
}
