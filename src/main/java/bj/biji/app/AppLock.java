/*
 * Stores an on/off switch for an app-level lock in private preferences and hands the actual check
 * to the system's confirm-credential screen, so no credential passes through this class. A caller
 * checks isEnabled and isAvailable, covers its page with buildCover and calls start from the
 * cover's unlock callback. It then reads the outcome in its own onActivityResult under request
 * code 1005 and removes the cover itself on success.
 */
package bj.biji.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 应用级解锁。
 * <p>
 * · 只用系统凭据，不自己读密码。指纹/面容/图案/密码都经系统的
 *   确认凭据界面来，开关状态存在 SharedPreferences 里。
 */
public class AppLock {

    /**
     * Changing the file name or the key makes a stored "on" read as off, because getBoolean falls
     * back to false.
     */
    private static final String PREF = "biji_app";
    private static final String KEY_ON = "lock_on";

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    public static boolean isEnabled(Context c) {
        return sp(c).getBoolean(KEY_ON, false);
    }

    public static void setEnabled(Context c, boolean on) {
        sp(c).edit().putBoolean(KEY_ON, on).apply();
    }

    private static KeyguardManager keyguard(Context c) {
        return (KeyguardManager) c.getSystemService(Context.KEYGUARD_SERVICE);
    }

    /** 有没有锁 —— 用户登记过系统级凭据，才谈得上"挡人"。 */
    public static boolean isAvailable(Context c) {
        // isDeviceSecure is true only when a PIN, pattern or password is enrolled. Any exception
        // here counts as "no lock" rather than crashing the caller.
        try {
            KeyguardManager km = keyguard(c);
            return km != null && km.isDeviceSecure();
        } catch (Exception e) { return false; }
    }

    /**
     * 发起系统凭据验证。设备没有安全锁或拿不到验证界面时返回 false；
     * 否则以 requestCode 1005 启动，结果由 Activity 自己在 onActivityResult 处理。
     */
    public static boolean start(Activity a) {
        try {
            KeyguardManager km = keyguard(a);
            // The check is repeated because start can be called without a prior isAvailable check.
            if (km == null || !km.isDeviceSecure()) return false;
            Intent i = km.createConfirmDeviceCredentialIntent("解锁笔迹", "指纹、面容或锁屏密码");
            // The system can hand back a null intent, for example when no secure lock is set, and
            // that case also returns false.
            if (i == null) return false;
            // 1005 must match the request code the calling Activity tests for in onActivityResult.
            a.startActivityForResult(i, 1005);
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * 锁在时把笔迹页直接遮住的封面视图。
     * 外层吃掉所有触摸，只有解锁按钮会调用 onUnlock；
     * 解锁成功后由调用方自己把它移除。
     */
    public static View buildCover(final Activity a, final Runnable onUnlock) {
        // density converts dp values to pixels. For example, at density 2.75 the 64 dp logo
        // becomes Math.round(176.0) = 176 px square.
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Making the box clickable and focusable lets it consume touches and focus, so nothing
        // reaches the page underneath the cover.
        box.setClickable(true);
        box.setFocusable(true);

        ImageView logo = new ImageView(a);
        logo.setImageResource(R.drawable.splash_logo);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Math.round(64 * d), Math.round(64 * d));
        box.addView(logo, lp);

        TextView title = new TextView(a);
        title.setText("笔迹");
        title.setTextSize(22f);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(a.getColor(R.color.accent_ink));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tlp.topMargin = Math.round(14 * d);
        box.addView(title, tlp);

        TextView hint = new TextView(a);
        hint.setText("这一页上着锁");
        hint.setTextSize(13f);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(a.getColor(R.color.faint));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = Math.round(8 * d);
        box.addView(hint, hlp);

        final TextView btn = new TextView(a);
        btn.setText("用指纹 / 面容解锁");
        btn.setTextSize(14f);
        btn.setGravity(Gravity.CENTER);
        btn.setTextColor(a.getColor(R.color.surface));
        btn.setPadding(Math.round(22 * d), Math.round(9 * d),
                       Math.round(22 * d), Math.round(9 * d));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(18 * d);
        bg.setColor(a.getColor(R.color.accent_ink));
        btn.setBackground(bg);
        LinearLayout.LayoutParams bnlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bnlp.topMargin = Math.round(22 * d);
        box.addView(btn, bnlp);

        // Only this button runs the callback. A null onUnlock is allowed, and the tap then does
        // nothing.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (onUnlock != null) onUnlock.run();
            }
        });

        // MATCH_PARENT makes the box fill the opaque root and catch touches across the whole
        // screen.
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(a.getColor(R.color.paper));
        root.addView(box, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return root;
    }
}
