/*
 * Start of 笔迹 in its host: Robolectric starts the launcher Activity (not part of the test run;
 * run.sh starts it with biji.update.base pointing at the update server stand-in), waits for the
 * update check and prints what the screen shows.
 */
package bj.biji.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRun {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppRun.class);
        for (Failure f : r.getFailures()) System.out.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) print(g.getChildAt(k));
        }
    }

    @Test
    public void show() throws Exception {
        Activity a = MainActivityTest.launch(RuntimeEnvironment.getApplication());
        UpdateTest.awaitThread("biji-update-check");
        System.out.println("== 首页");
        print(a.getWindow().getDecorView());
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        if (offer == null) { System.out.println("== 没有更新提示"); return; }
        System.out.println("== 更新提示");
        print(offer.getWindow().getDecorView());
    }
}
