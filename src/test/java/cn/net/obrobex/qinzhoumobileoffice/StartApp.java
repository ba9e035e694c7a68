package cn.net.obrobex.qinzhoumobileoffice;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, under Robolectric: the manifest's application (MyApplication),
 * then its launcher activity; prints what the login screen shows. With -Dserver=http://HOST:PORT the
 * server address is saved first, as the settings screen saves it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String server = System.getProperty("server");
        if (server != null) {
            app.getSharedPreferences(app.getString(R.string.sharedPreferenceName), 0).edit()
                    .putString("serverAddress", server).commit();
        }
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ComponentName component = launcher.getComponent();
        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), launcher).setup().get();
        for (int i = 0; i < 60; i++, Thread.sleep(50)) { // about 3 s for the server's answers
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + app.getClass().getName() + " started " + component.getClassName());
        print(activity.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String state = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            String hint = textView.getText().length() == 0 && textView.getHint() != null ? "(" + textView.getHint() + ")" : "";
            System.out.println(indent + view.getClass().getSimpleName() + ": " + state + textView.getText() + hint);
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
