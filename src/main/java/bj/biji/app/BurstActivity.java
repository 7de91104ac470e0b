/*
 * Collects one to four photo URIs and returns them to the caller as an ArrayList extra. onCreate
 * either waits for the shot in progress or asks again (after recreation), opens the camera on a
 * cache file served by CameraProvider, or falls back to the gallery picker. After a shot, watch
 * polls the file size every 100 ms until
 * it settles, then accept adds the URI and ask offers "more", "done" or "discard". Gallery results
 * are taken at once and capped at four. Every exit goes through settle or finishWith, and
 * RESULT_CANCELED is set only when nothing was kept.
 */
package bj.biji.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * 连拍：一步拍 1~4 张小票，一起交回给调用方。
 *
 * 拍摄照走 CameraProvider.uriFor，没有相机时走系统图片选择器。
 * 每多拍一张都由用户自己按"再拍一张"/"就这些"决定。
 */
public class BurstActivity extends Activity {

    /** 返回给调用方的 ArrayList<Uri> */
    public static final String EXTRA_URIS = "bj.biji.app.extra.BURST_URIS";

    /** 一笔最多 4 张。 */
    private static final int MAX = 4;

    /**
     * These request codes tell camera results from picker results in onActivityResult.
     */
    private static final int REQ_SHOT = 2001;
    private static final int REQ_PICK = 2002;

    /** 约 4 秒（每 100ms 看一次）。 */
    private static final int WAIT_TRIES = 40;

    /**
     * Photos are kept in the order taken and survive recreation through onSaveInstanceState under
     * the key "taken".
     */
    private final ArrayList<Uri> taken = new ArrayList<>();
    private Uri pending;      // 当前这一拍的缓存文件地址
    private Dialog asking;    // 问"再拍/就这些/全丢"
    private Dialog missed;    // 拍摄后没找到 —— 不是"用户没拍"，是"拍了没找到"，必须把这两种搞分清
    /**
     * -1 means there is no earlier reading. Real sizes are never negative, so the first poll can
     * never count as stable.
     */
    private long pendingSize = -1; // 上一次看到的缓存文件大小，用来判断文件是否已写完

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        if (b != null) {
            ArrayList<Uri> had = b.getParcelableArrayList("taken");
            if (had != null) taken.addAll(had);
            // 相机还开着时被重建：等这一拍的结果回来，不再开第二个相机。
            pending = b.getParcelable("pending");
            if (pending != null) return;
        }
        // 重建时已有照片就直接问下一步；否则有相机就拍，没有相机就去选图。
        if (!taken.isEmpty()) { ask(); return; }
        Intent chk = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app answers ACTION_IMAGE_CAPTURE, the activity goes straight to the picker
        // instead of failing.
        if (chk.resolveActivity(getPackageManager()) != null) shoot();
        else pickGallery();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        out.putParcelableArrayList("taken", new ArrayList<Uri>(taken));
        out.putParcelable("pending", pending);
        super.onSaveInstanceState(out);
    }

    /** 每次一张一拍：缓存文件名带毫秒，连按不覆盖；Provider 只认 shot- 前缀。 */
    private void shoot() {
        Uri u = nextFile();
        // If no file can be prepared, settle still returns whatever photos were already taken.
        if (u == null) { toast("照片没处放，拍不了"); settle(); return; }
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        it.putExtra(MediaStore.EXTRA_OUTPUT, u);
        // 让相机进程能读写 output 那个 Uri。
        it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivityForResult(it, REQ_SHOT); }
        catch (Exception e) { toast("相机没打开"); settle(); }
    }

    private Uri nextFile() {
        // Both fields are reset first, so a failure below leaves pending null.
        pending = null; pendingSize = -1;
        try {
            File f = new File(getCacheDir(), "shot-" + System.currentTimeMillis() + ".jpg");
            // If the file already exists, createNewFile returns false and the isFile check lets
            // the existing file be reused.
            if (f.createNewFile() || f.isFile()) pending = CameraProvider.uriFor(f);
        } catch (Exception ignored) { pending = null; }
        return pending;
    }

    @Override
    protected void onActivityResult(int req, int code, final Intent data) {
        // 相册是同步给完的，不需要等相机那种延迟 —— 直接 collect。
        if (req == REQ_PICK) {
            ArrayList<Uri> got = collect(data, code);
            if (got.isEmpty()) { settle(); return; }
            taken.addAll(got);
            // Picker results can overshoot the limit. For example, 2 taken plus 3 picked gives 5,
            // and clearing subList(4, 5) leaves 4.
            if (taken.size() > MAX) taken.subList(MAX, taken.size()).clear();
            // Gallery results finish at once without showing the ask dialog.
            finishWith(taken);
            return;
        }
        if (req != REQ_SHOT) { super.onActivityResult(req, code, data); return; }

        // 相机的返回值不能全信：有的先回结果、再慢慢写文件，
        // 所以最后由"文件里有没有东西"说了算。
        watch(pending, data, code, 0);
    }

    /** 每 100ms 看一眼缓存文件；两次相同的大小才算定稿（写到一半的文件随时在变）。 */
    private void watch(final Uri target, final Intent data, final int code, final int tries) {
        // Trace: poll 0 reads size 0, so pendingSize becomes 0. Poll 1 reads 5000, which differs,
        // so pendingSize becomes 5000. Poll 2 reads 5000 again, so the photo is accepted.
        // Requiring sz > 0 keeps two empty readings from counting as done.
        long sz = CameraProvider.sizeOf(this, target);
        if (sz > 0 && sz == pendingSize) {
            pending = null; pendingSize = -1;
            accept(target); return;
        }
        // 缓存文件还空着时，看相机有没有在 intent 里另给一个 Uri。
        if (sz <= 0) {
            Uri fromIntentData = uriIn(data);
            if (fromIntentData != null) { pending = null; pendingSize = -1; accept(fromIntentData); return; }
        }
        // Up to 40 retries at 100 ms each, posted on the decor view so each retry runs on the main
        // thread.
        if (tries < WAIT_TRIES) {
            pendingSize = sz;
            getWindow().getDecorView().postDelayed(new Runnable() {
                @Override public void run() { watch(target, data, code, tries + 1); }
            }, 100);
        } else {
            pendingSize = -1;
            // 时限到了，文件里有东西就收，不再等大小稳定。
            if (sz > 0) { pending = null; accept(target); return; }
            // 最后再给一次机会：有些机型根本不记文件，只在缩略图里交了一张（intent 里有 data）。
            Uri fromIntentData = thumbOf(data);
            if (fromIntentData != null) { pending = null; accept(fromIntentData); return; }
            pending = null;
            // RESULT_OK with no photo found means the camera lost it, so miss explains that. Any
            // other code is treated as a user cancel.
            if (code == RESULT_OK) miss(); else settle();
        }
    }

    /** intent 里相机另给的、不属于 CameraProvider 的第一个 Uri。 */
    private Uri uriIn(Intent data) {
        if (data == null) return null;
        ArrayList<Uri> all = new ArrayList<>();
        if (data.getClipData() != null) {
            ClipData c = data.getClipData();
            for (int i = 0; i < c.getItemCount(); i++) { Uri u = c.getItemAt(i).getUri(); if (u != null) all.add(u); }
        }
        if (data.getData() != null) all.add(data.getData());
        // URIs with this app's own camera authority are skipped, because that file is already
        // being watched. The string has to match CameraProvider's AUTHORITY.
        for (Uri u : all) if (!"bj.biji.app.camera".equals(u.getAuthority())) return u;
        return null;
    }

    /** 系统图片选择器，可多选。 */
    private void pickGallery() {
        Intent it = new Intent(Intent.ACTION_GET_CONTENT);
        it.setType("image/*");
        // Multiple selection is allowed, which is why collect reads both ClipData and getData.
        it.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        it.addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(it, REQ_PICK); }
        catch (Exception e) { toast("这台手机上没有能选图片的应用"); settle(); }
    }

    private ArrayList<Uri> collect(Intent data, int code) {
        ArrayList<Uri> got = new ArrayList<>();
        // A cancel or missing data gives an empty list, and onActivityResult turns that into
        // settle.
        if (code != RESULT_OK || data == null) return got;
        if (data.getClipData() != null) {
            ClipData c = data.getClipData();
            for (int i = 0; i < c.getItemCount(); i++) { Uri u = c.getItemAt(i).getUri(); if (u != null) got.add(u); }
        }
        if (data.getData() != null) got.add(data.getData());
        return got;
    }

    private void accept(Uri u) {
        taken.add(u);
        // Reaching four photos finishes at once, without asking about a fifth.
        if (taken.size() >= MAX) { finishWith(taken); return; }
        ask();
    }

    /** 有些相机只在 intent extras 里塞一张缩略图，没有文件 —— 我们就把它落成 cache 小票，按真图走。 */
    private Uri thumbOf(Intent data) {
        if (data == null || data.getExtras() == null) return null;
        // The "data" extra is where a camera puts a thumbnail bitmap. Anything else found there is
        // ignored.
        Object bmp = data.getExtras().get("data");
        if (bmp instanceof Bitmap)
            return CameraProvider.saveBitmap(this, (Bitmap) bmp);
        return null;
    }

    private void ask() {
        // This guard stops dialogs from stacking. The dismiss listener clears the field so the
        // dialog can be shown again.
        if (asking != null) return;
        asking = new AlertDialog.Builder(this)
            .setTitle("已拍 " + taken.size() + " 张")
            .setMessage("一笔最多挂 4 张小票，还能再拍 " + (MAX - taken.size()) + " 张。")
            .setPositiveButton("就这些", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { finishWith(taken); }
            })
            .setNeutralButton("再拍一张", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { shoot(); }
            })
            .setNegativeButton("丢掉这几张", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    taken.clear(); settle();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Back or an outside tap keeps the photos. Only the negative button discards them.
                @Override public void onCancel(DialogInterface d) {
                    finishWith(taken);
                }
            }).create();
        asking.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { asking = null; }
        });
        asking.show();
    }

    /**
     * 相机回了 OK、但怎么等也找不到照片。不能无声地 finish 了事 ——
     * 交代明白：是这台手机的相机没把照片交给我们，不是用户取消的。
     */
    private void miss() {
        if (missed != null) return;
        missed = new AlertDialog.Builder(this)
            .setTitle("照片没交回来")
            .setMessage("这台手机的相机拍完没把照片交给我们，" +
                        "可能只存进了它自己的相册。可以换成从相册选一张，" +
                        "或者再拍一次。")
            .setPositiveButton("从相册选", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { pickGallery(); }
            })
            .setNeutralButton("再拍一次", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { shoot(); }
            })
            .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) {
                    settle();
                }
            })
            .setCancelable(false).create();
        missed.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override public void onDismiss(DialogInterface d) { missed = null; }
        });
        missed.show();
    }

    /** 收尾：已拍到几张就交几张，一张都没有就空手返回。 */
    private void settle() {
        if (taken.isEmpty()) { setResult(RESULT_CANCELED); finish(); }
        else finishWith(taken);
    }

    private void finishWith(ArrayList<Uri> uris) {
        Intent out = new Intent();
        // The list is copied, so the result does not share the live taken list.
        out.putParcelableArrayListExtra(EXTRA_URIS, new ArrayList<Uri>(uris));
        setResult(RESULT_OK, out);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed before the window goes away.
        if (asking != null) { asking.dismiss(); asking = null; }
        if (missed != null) { missed.dismiss(); missed = null; }
        super.onDestroy();
    }

    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }
}
