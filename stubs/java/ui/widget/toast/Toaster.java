/*
 * Stand-in for the toast helper library, which no registry serves: every kind of toast is a plain
 * android Toast with the given text and duration.
 */
package ui.widget.toast;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static Toast create(Context context, String message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }

    public static Toast showSuccess(Context context, String message, int duration, boolean withIcon) {
        return create(context, message, duration, withIcon);
    }

    public static Toast showError(Context context, String message, int duration, boolean withIcon) {
        return create(context, message, duration, withIcon);
    }

    public static Toast showInfo(Context context, String message, int duration, boolean withIcon) {
        return create(context, message, duration, withIcon);
    }

    public static Toast showWarning(Context context, String message, int duration, boolean withIcon) {
        return create(context, message, duration, withIcon);
    }

    public static Toast showNormal(Context context, String message) {
        return create(context, message, Toast.LENGTH_SHORT, false);
    }
}
