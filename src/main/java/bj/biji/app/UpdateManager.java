/*
 * Checks a JSON update manifest on a background thread and downloads the install package on
 * another, posting every result back to the main thread. check reads the installed version first,
 * fetches the manifest through get, and hands a Release to CheckCallback only when it is newer and
 * has a usable URL. That Release's url and sizeBytes are meant to feed download, whose returned
 * Downloader is shared between the caller and the download thread. Calling cancel sets a flag and
 * disconnects the live connection, after which no DoneCallback is delivered.
 */
package bj.biji.app;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 应用内自更新管理。
 *
 * 清单 versionCode 大于当前已安装版本时才提示更新。
 * 安装包先写入 .part 临时文件，完成后再改名为目标文件。
 */
public class UpdateManager {

    /**
     * Shared main-looper handler; each callback in this class is posted through it, so callers
     * always receive results on the UI thread whichever worker produced them.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Holds one manifest entry; notes receives only trimmed, non-blank strings, and url stays
     * empty when the manifest's value cannot be used.
     */
    public static class Release {
        public int versionCode;
        public String versionName = "";
        public String url = "";
        public long sizeBytes;
        public String publishedAt = "";
        public final List<String> notes = new ArrayList<String>();
    }

    public interface CheckCallback {
        void onCheck(Release release); // 仅当存在可安装的新版本时回调非空
    }

    /**
     * bytesPerSecond covers only the interval since the previous report, not the whole download,
     * and total can be zero or negative when neither the server nor the caller knew the size.
     */
    public interface ProgressCallback {
        void onProgress(long done, long total, long bytesPerSecond);
    }

    /**
     * On success ok is true, apk is the destination file and error is null; on failure apk is null
     * and error is the exception's simple class name.
     */
    public interface DoneCallback {
        void onDone(boolean ok, File apk, String error);
    }

    /** 下载句柄；cancel() 即取消（断开正在读取的连接）。 */
    public static final class Downloader {
        /**
         * Volatile because cancel writes it on the caller's thread while the download loop reads
         * it on the worker thread.
         */
        private volatile boolean canceled;
        /**
         * Set by the download thread before the response is awaited and cleared once the transfer
         * finishes, so cancel can interrupt a connect or a blocked read.
         */
        private HttpURLConnection conn;
        public void cancel() {
            canceled = true;
            // Copied to a local so a concurrent reset to null between the check and disconnect
            // cannot cause a null dereference.
            HttpURLConnection c = conn;
            if (c != null) {
                try { c.disconnect(); } catch (Exception ignored) {}
            }
        }
        public boolean isCanceled() { return canceled; }
    }

    /** 当前已安装版本号（取不到时为 0）。 */
    static int installedVersionCode(Activity activity) {
        // Any failure yields 0, so every manifest with a positive versionCode then counts as
        // newer.
        try {
            PackageInfo info = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            return info.versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /** 拉取更新清单，结果回到主线程；无新版本或出错时回调 null。 */
    public static void check(final Activity activity, final CheckCallback callback) {
        // Read on the calling thread before the worker starts, since it needs the Activity.
        final int installed = installedVersionCode(activity);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Release release = null;
                try {
                    // 更新服务器地址可由系统属性 biji.update.base 指定（以 / 结尾）。
                    String base = System.getProperty("biji.update.base", "https://app.example/");
                    // The timestamp makes each request URL unique, which together with the
                    // no-cache header keeps intermediaries from serving a stale manifest.
                    String json = get(base + "apk/update.json?t=" + System.currentTimeMillis());
                    JSONObject obj = new JSONObject(json);
                    Release candidate = new Release();
                    candidate.versionCode = obj.optInt("versionCode", 0);
                    candidate.versionName = obj.optString("versionName", "");
                    candidate.sizeBytes = obj.optLong("sizeBytes", 0);
                    candidate.publishedAt = obj.optString("publishedAt", "");
                    String path = obj.optString("url", "").trim();
                    if (path.regionMatches(true, 0, "https://", 0, 8)) {
                        candidate.url = path;
                    } else if (path.length() > 0 && !path.startsWith("http")) {
                        if (path.startsWith("/")) path = path.substring(1);
                        candidate.url = base + path;
                    }
                    JSONArray notes = obj.optJSONArray("notes");
                    if (notes != null) {
                        for (int i = 0; i < notes.length(); i++) {
                            String note = notes.optString(i, "").trim();
                            if (note.length() > 0) candidate.notes.add(note);
                        }
                    }
                    // Both conditions must hold; otherwise the callback receives null, the same as
                    // on a network or parse error.
                    if (candidate.versionCode > installed && candidate.url.length() > 0) {
                        release = candidate;
                    }
                } catch (Throwable ignored) {
                    // 静默失败：更新检查不应打扰用户
                }
                // Copied into a final local so the posted Runnable can capture it.
                final Release result = release;
                UI.post(new Runnable() {
                    @Override
                    public void run() { callback.onCheck(result); }
                });
            }
        }, "biji-update-check").start();
    }

    /** 下载安装包；进度与完成均回到主线程回调。 */
    public static Downloader download(final String url, final File dest,
                                      final long expectedBytes,
                                      final ProgressCallback progress,
                                      final DoneCallback done) {
        final Downloader handle = new Downloader();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The partial file sits beside the target, so the later rename stays within one
                // directory.
                File part = new File(dest.getParentFile(), dest.getName() + ".part");
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    // Published before getResponseCode so a cancel during connect or while waiting
                    // for headers can disconnect it.
                    handle.conn = c;
                    c.setInstanceFollowRedirects(true);
                    c.setConnectTimeout(10000);
                    c.setReadTimeout(20000);
                    c.setRequestProperty("User-Agent", "BijiApp/1.0.16");
                    c.setRequestProperty("Cache-Control", "no-cache");

                    int code = c.getResponseCode();
                    if (code != 200) throw new IOException("HTTP " + code);

                    // The Content-Length header wins; expectedBytes is only the fallback, and
                    // total may still be non-positive.
                    long total = c.getContentLengthLong();
                    if (total <= 0) total = expectedBytes;

                    // A leftover partial file is discarded; downloads always restart from zero
                    // rather than resuming.
                    if (part.exists() && !part.delete()) {
                        throw new IOException("无法写入缓存目录");
                    }
                    in = c.getInputStream();
                    fos = new FileOutputStream(part);

                    byte[] buffer = new byte[16384];
                    long finished = 0;
                    long lastTick = System.currentTimeMillis();
                    long bytesAtLastTick = 0;
                    int read;
                    // Ends at end of stream or once canceled; a disconnect from cancel may instead
                    // make read throw, which the catch turns into a silent return.
                    while ((read = in.read(buffer)) > 0 && !handle.canceled) {
                        fos.write(buffer, 0, read);
                        finished += read;
                        long now = System.currentTimeMillis();
                        long elapsed = now - lastTick;
                        // Throttles progress posts to about four per second; e.g. 400,000 bytes
                        // over 250 ms gives 400,000 × 1000 / 250 = 1,600,000 bytes per second.
                        if (elapsed >= 250) {
                            long bps = (long) ((finished - bytesAtLastTick) * 1000.0 / Math.max(1, elapsed));
                            final long snapDone = finished;
                            final long snapTotal = total;
                            UI.post(new Runnable() {
                                @Override
                                public void run() { progress.onProgress(snapDone, snapTotal, bps); }
                            });
                            lastTick = now;
                            bytesAtLastTick = finished;
                        }
                    }
                    // Streams are closed before the rename so the whole file is on disk when it is
                    // moved.
                    fos.flush();
                    fos.close();
                    in.close();
                    c.disconnect();
                    handle.conn = null;

                    if (handle.canceled) {
                        part.delete();
                        return; // 取消：静默收尾
                    }
                    // The old file is removed first because renameTo can fail when the target
                    // already exists.
                    if (dest.exists() && !dest.delete()) {
                        throw new IOException("无法覆盖旧的安装包");
                    }
                    if (!part.renameTo(dest)) {
                        throw new IOException("安装包保存失败");
                    }
                    UI.post(new Runnable() {
                        @Override
                        public void run() { done.onDone(true, dest, null); }
                    });
                } catch (final Throwable e) {
                    // 读到一半出错或被取消时，两个流也要关掉。
                    try { if (fos != null) fos.close(); } catch (IOException ignored) {}
                    try { if (in != null) in.close(); } catch (IOException ignored) {}
                    part.delete();
                    // A canceled download reports nothing, matching the silent return on the
                    // normal path.
                    if (handle.canceled) return;
                    UI.post(new Runnable() {
                        @Override
                        public void run() { done.onDone(false, null, e.getClass().getSimpleName()); }
                    });
                }
            }
        }, "biji-update-download").start();
        return handle;
    }

    /**
     * Reads the whole body into memory and decodes it as UTF-8; a non-200 status throws, which
     * check turns into a null result.
     */
    private static String get(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setRequestProperty("User-Agent", "BijiApp/1.0.16");
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("Accept", "application/json");
        try {
            int code = c.getResponseCode();
            if (code != 200) throw new IOException("HTTP " + code);
            InputStream in = c.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
            in.close();
            return new String(bos.toByteArray(), "UTF-8");
        } finally {
            // Disconnects on both success and failure so the connection is released either way.
            c.disconnect();
        }
    }

    /** 字节数人类可读（如 7.9 MB）。 */
    public static String size(long bytes) {
        // Values of 1 MiB or more get one decimal, e.g. 8,283,750 bytes gives "7.9 MB"; smaller
        // values round to whole KB with a floor of 1, so 500 bytes shows "1 KB".
        if (bytes <= 0) return "—";
        if (bytes >= 1048576) return String.format(java.util.Locale.US, "%.1f MB", bytes / 1048576.0);
        return Math.max(1, Math.round(bytes / 1024.0)) + " KB";
    }

    /**
     * Uses the same thresholds as size, e.g. 1,600,000 bytes per second shows "1.5 MB/s".
     */
    public static String speed(long bytesPerSecond) {
        if (bytesPerSecond <= 0) return "—";
        if (bytesPerSecond >= 1048576) return String.format(java.util.Locale.US, "%.1f MB/s", bytesPerSecond / 1048576.0);
        return Math.max(1, Math.round(bytesPerSecond / 1024.0)) + " KB/s";
    }
}
