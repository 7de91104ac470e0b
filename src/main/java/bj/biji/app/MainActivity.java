/*
 * The launcher page. It joins the app's parts: a switch for AppLock and its cover, a button that
 * starts BurstActivity and lists the receipts it hands back, and the update check, whose offer
 * downloads the APK with UpdateManager and hands it to the installer through ApkProvider.
 */
package bj.biji.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/**
 * 笔迹首页：应用锁开关、连拍小票、检查更新。
 */
public class MainActivity extends Activity {

    /** AppLock.start 用的请求码。 */
    private static final int REQ_UNLOCK = 1005;
    /**
     * Request code for BurstActivity; onActivityResult reads the receipt URI list only for results
     * that carry this code.
     */
    private static final int REQ_BURST = 3001;

    /**
     * Outer frame that holds the page and, while the page is locked, the cover stacked on top of
     * it; unlocking removes the cover from here.
     */
    private FrameLayout root;
    private View cover;          // 锁着时盖在页面上的封面
    private TextView receipts;
    /**
     * Set by download and read by the progress dialog's cancel button; each new download replaces
     * it.
     */
    private UpdateManager.Downloader downloader;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Padding of 16 dp turned into pixels with the screen density: a density of 2.0 gives 32
        // px on every side.
        float d = getResources().getDisplayMetrics().density;
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * d);
        page.setPadding(pad, pad, pad, pad);

        Switch lock = new Switch(this);
        lock.setText("应用锁");
        // Toggling only stores the setting. The cover is chosen once in onCreate, so a change
        // shows on the next launch of this page.
        lock.setChecked(AppLock.isEnabled(this));
        lock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton v, boolean on) {
                AppLock.setEnabled(MainActivity.this, on);
            }
        });
        page.addView(lock);

        Button burst = new Button(this);
        burst.setText("拍小票");
        burst.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, BurstActivity.class), REQ_BURST);
            }
        });
        page.addView(burst);

        receipts = new TextView(this);
        receipts.setText("还没有小票");
        page.addView(receipts);

        root = new FrameLayout(this);
        root.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The cover is added only when the lock is on and AppLock reports it as available. With
        // the lock on but not available, the page stays open.
        if (AppLock.isEnabled(this) && AppLock.isAvailable(this)) {
            // The cover's button asks AppLock to start the credential check, and its result comes
            // back under REQ_UNLOCK.
            cover = AppLock.buildCover(this, new Runnable() {
                @Override public void run() { AppLock.start(MainActivity.this); }
            });
            root.addView(cover, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        setContentView(root);

        // A null release means there is nothing to offer. The isFinishing check keeps the offer
        // dialog off a page that is closing.
        UpdateManager.check(this, new UpdateManager.CheckCallback() {
            @Override public void onCheck(UpdateManager.Release release) {
                if (release != null && !isFinishing()) offer(release);
            }
        });
    }

    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        if (req == REQ_UNLOCK) {
            // 只有系统确认凭据成功才揭开封面，其余一律继续锁着。
            if (code == RESULT_OK && cover != null) { root.removeView(cover); cover = null; }
            return;
        }
        if (req == REQ_BURST) {
            // A cancelled burst, or one with no data, leaves the previous receipt text as it was.
            if (code != RESULT_OK || data == null) return;
            ArrayList<Uri> uris = data.getParcelableArrayListExtra(BurstActivity.EXTRA_URIS);
            if (uris == null) return;
            // Example: two URIs give the count line, then one line per URI in the order received.
            StringBuilder sb = new StringBuilder("收到 " + uris.size() + " 张小票");
            for (Uri u : uris) sb.append('\n').append(u);
            receipts.setText(sb);
            return;
        }
        // Results with any other request code go to the default handling.
        super.onActivityResult(req, code, data);
    }

    /** 有新版本：版本、大小、日期和更新说明。 */
    private void offer(final UpdateManager.Release r) {
        // The size is formatted by UpdateManager.size, and each note in r.notes becomes its own
        // bulleted line.
        StringBuilder msg = new StringBuilder();
        msg.append("大小：").append(UpdateManager.size(r.sizeBytes));
        msg.append("\n发布：").append(r.publishedAt);
        for (String note : r.notes) msg.append("\n· ").append(note);
        new AlertDialog.Builder(this)
            .setTitle("新版本 " + r.versionName)
            .setMessage(msg)
            .setPositiveButton("下载更新", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { download(r); }
            })
            .setNegativeButton("以后再说", null)
            .show();
    }

    private void download(UpdateManager.Release r) {
        // The file name carries the version code, so code 17 gives biji-17.apk in the cache dir,
        // the name ApkProvider later serves.
        File apk = new File(getCacheDir(), "biji-" + r.versionCode + ".apk");
        // Back and outside touches can't dismiss this dialog, so before completion the only way
        // out is the cancel button, which stops the downloader.
        final AlertDialog progress = new AlertDialog.Builder(this)
            .setTitle("正在下载 " + r.versionName)
            .setMessage("正在连接…")
            .setCancelable(false)
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dlg, int w) { downloader.cancel(); }
            })
            .show();
        // Each progress tick rewrites the message as done / total plus speed. onDone always
        // dismisses the dialog first, then either installs the file or shows the error in a toast.
        downloader = UpdateManager.download(r.url, apk, r.sizeBytes,
            new UpdateManager.ProgressCallback() {
                @Override public void onProgress(long done, long total, long bytesPerSecond) {
                    progress.setMessage(UpdateManager.size(done) + " / " + UpdateManager.size(total)
                            + "　" + UpdateManager.speed(bytesPerSecond));
                }
            },
            new UpdateManager.DoneCallback() {
                @Override public void onDone(boolean ok, File file, String error) {
                    progress.dismiss();
                    if (ok) install(file);
                    else Toast.makeText(MainActivity.this, "下载失败：" + error, Toast.LENGTH_LONG).show();
                }
            });
    }

    /** 交给系统装包器，临时授权它读 ApkProvider 里的安装包。 */
    private void install(File apk) {
        // The read-URI flag gives the receiving installer temporary read access to the ApkProvider
        // content URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(ApkProvider.uriFor(apk), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
    }
}
