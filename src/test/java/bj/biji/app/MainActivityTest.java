/*
 * Drives the launcher page and BurstActivity under Robolectric, with the test acting as the
 * system: it starts the manifest's launcher Activity, clicks views found by their text and passes
 * results between Activities by hand. UpdateTest and AppRun reuse the static helpers launch, find,
 * idle and title. The lock tests set the stored flag and the keyguard's secure state before a
 * fresh launch, because the cover is chosen at creation. The burst tests take the intent
 * BurstActivity started, act as the camera or the gallery by writing to its output URI or building
 * ClipData, then return the result and check the launcher's receipt text.
 */
package bj.biji.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 and 2 through the launcher Activity; the test plays the system's part. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Starts the Activity that the manifest names MAIN/LAUNCHER, as Android would. */
    @SuppressWarnings("unchecked")
    static Activity launch(Context ctx) throws Exception {
        // Resolves the launcher intent from the manifest, loads that class by name and runs
        // create, start and resume through setup(). The Activity returned is whichever one the
        // manifest marks as launcher.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** The view under v showing exactly this text, or null. */
    static View find(View v, String text) {
        // Searches depth first in child order, and the first exact text match wins, so with
        // duplicate texts the earliest view is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                View f = find(g.getChildAt(k), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View find(Activity a, String text) { return find(a.getWindow().getDecorView(), text); }

    /**
     * Advances the main looper clock by ms and runs every task that falls due, so delayed work in
     * the Activities gets done; with 0 it runs only what is already due.
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Starts BurstActivity from the launcher's button, as the launcher asks for it. */
    static Activity openBurst(Activity main) {
        // The click must have called startActivityForResult; the recorded intent then builds
        // BurstActivity the way the system would.
        find(main, "拍小票").performClick();
        ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(BurstActivity.class, req.intent).setup().get();
    }

    /** Hands BurstActivity's result back to the launcher, as Android does. */
    static void returnTo(Activity main, Activity burst) {
        ShadowActivity sb = shadowOf(burst);
        // BurstActivity must have finished itself before its result is passed on.
        assertTrue(burst.isFinishing());
        // receiveResult matches this intent against the earlier request to find its request code.
        // The component must therefore be BurstActivity for the launcher to receive REQ_BURST.
        shadowOf(main).receiveResult(new Intent(main, BurstActivity.class), sb.getResultCode(), sb.getResultIntent());
    }

    static String title(AlertDialog d) { return String.valueOf(shadowOf(d).getTitle()); }

    /**
     * Registers one app that answers the image-capture action. Without it, BurstActivity opens the
     * gallery picker instead, which galleryPickIsCappedAtFour relies on.
     */
    static void installCamera(Context ctx) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new android.content.pm.ActivityInfo();
        ri.activityInfo.packageName = "cam.era";
        ri.activityInfo.name = "cam.era.Shoot";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
    }

    @Test
    public void lockSwitchCoversPageUntilCredentialConfirmed() throws Exception {
        Activity first = launch(ctx);
        ((Switch) find(first, "应用锁")).performClick();
        assertTrue(ctx.getSharedPreferences("biji_app", Context.MODE_PRIVATE).getBoolean("lock_on", false));

        // The cover appears only on a fresh launch once the device counts as secure.
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        Activity a = launch(ctx);
        assertNotNull(find(a, "这一页上着锁"));
        find(a, "用指纹 / 面容解锁").performClick();
        ShadowActivity.IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        // 1005 is the launcher's REQ_UNLOCK.
        assertEquals(1005, req.requestCode);
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", req.intent.getAction());
        // A cancelled credential check must leave the cover in place; only RESULT_OK removes it.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_CANCELED, null);
        assertNotNull(find(a, "这一页上着锁"));
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, null);
        assertNull(find(a, "这一页上着锁"));
    }

    @Test
    public void lockOnWithoutSecureScreenLockShowsNoCover() throws Exception {
        AppLock.setEnabled(ctx, true);
        // Robolectric's keyguard is not secure by default, so turning the lock on is not enough to
        // get a cover.
        assertNull(find(launch(ctx), "这一页上着锁"));
    }

    @Test
    public void cameraShotComesBackToLauncher() throws Exception {
        installCamera(ctx);
        Activity main = launch(ctx);
        Activity burst = openBurst(main);
        ShadowActivity.IntentForResult shot = shadowOf(burst).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes 5000 bytes into the output URI in the camera's place, then returns OK with null
        // data.
        try (OutputStream o = ctx.getContentResolver().openOutputStream(out, "w")) { o.write(new byte[5000]); }
        shadowOf(burst).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Half a second of looper time lets BurstActivity's follow-up work post its dialog.
        idle(500);
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("已拍 1 张", title(ask));
        // Accepting the dialog finishes BurstActivity, and only then is its result passed back.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        returnTo(main, burst);
        // The expected text is the count line followed by the one output URI.
        assertNotNull(find(main, "收到 1 张小票\n" + out));
    }

    @Test
    public void recreatedWhileCameraIsOpenKeepsThatShot() throws Exception {
        installCamera(ctx);
        Activity main = launch(ctx);
        find(main, "拍小票").performClick();
        ActivityController<BurstActivity> c = Robolectric.buildActivity(BurstActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        ShadowActivity.IntentForResult shot = shadowOf(c.get()).getNextStartedActivityForResult();
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Recreating the Activity must not start the camera a second time. The shot taken before
        // recreation still reaches the new instance and counts.
        c.recreate();
        assertNull(shadowOf(c.get()).getNextStartedActivityForResult());
        try (OutputStream o = ctx.getContentResolver().openOutputStream(out, "w")) { o.write(new byte[5000]); }
        shadowOf(c.get()).receiveResult(shot.intent, Activity.RESULT_OK, null);
        idle(500);
        assertEquals("已拍 1 张", title((AlertDialog) ShadowAlertDialog.getLatestDialog()));
    }

    @Test
    public void galleryPickIsCappedAtFour() throws Exception {
        Activity main = launch(ctx);
        Activity burst = openBurst(main);
        ShadowActivity.IntentForResult pick = shadowOf(burst).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        // Five URIs in total, media/1 from newRawUri plus media/2 to media/5, of which only the
        // first four come back.
        for (int k = 2; k <= 5; k++) clip.addItem(new ClipData.Item(Uri.parse("content://media/" + k)));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(burst).receiveResult(pick.intent, Activity.RESULT_OK, data);
        returnTo(main, burst);
        assertNotNull(find(main, "收到 4 张小票\ncontent://media/1\ncontent://media/2"
                + "\ncontent://media/3\ncontent://media/4"));
    }

    @Test
    public void cameraOkWithNothingWrittenSaysSo() throws Exception {
        installCamera(ctx);
        Activity burst = openBurst(launch(ctx));
        ShadowActivity.IntentForResult shot = shadowOf(burst).getNextStartedActivityForResult();
        // OK from the camera with no bytes ever written to the output URI.
        shadowOf(burst).receiveResult(shot.intent, Activity.RESULT_OK, null);
        // Five seconds of looper time lets any waiting for the file run out.
        idle(5000);
        assertEquals("照片没交回来", title((AlertDialog) ShadowAlertDialog.getLatestDialog()));
        // BurstActivity stays open after reporting the missing photo.
        assertTrue(!burst.isFinishing());
    }
}
