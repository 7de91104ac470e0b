/*
 * Lets a camera app write photos into this app's cache through content URIs whose names start with
 * "shot-" and end with ".jpg". BurstActivity uses its static helpers to build those URIs, measure
 * how much has been written, and save a thumbnail bitmap as such a file. openFile honours the
 * caller's mode, so the camera can write. query reports a fixed display name and the file's
 * current size.
 */
package bj.biji.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 给相机写照片用的 Provider：只认 cacheDir 下的 shot-*.jpg，
 * cache 里其他任何东西都进不来。
 */
public class CameraProvider extends ContentProvider {

    private static final String AUTHORITY = "bj.biji.app.camera";

    /** cacheDir 里某个文件对应的 content Uri。 */
    public static Uri uriFor(File f) {
        return Uri.parse("content://" + AUTHORITY + "/" + f.getName());
    }

    /**
     * 这次递来的文件现在有多大（写没写够，比 exists 靠谱）。
     * 返回 0 等于没写，或者文件根本不存在。
     */
    public static long sizeOf(Context c, Uri uri) {
        if (c == null || uri == null) return 0;
        // String.valueOf turns a missing path segment into the literal name "null" instead of
        // throwing. sizeOf does not apply the shot-/.jpg name filter that resolve uses.
        File f = new File(c.getCacheDir(), String.valueOf(uri.getLastPathSegment()));
        return f.isFile() ? f.length() : 0;
    }

    /**
     * True only when the file exists and holds at least one byte.
     */
    public static boolean isWritten(Context c, Uri uri) { return sizeOf(c, uri) > 0; }

    /**
     * 有的相机只在缩略图里交一张：把缩略图落进自家 cache，
     * 当成一张小票走真 Uri 处理。失败时返回 null。
     */
    public static Uri saveBitmap(Context c, Bitmap bmp) {
        if (bmp == null) return null;
        FileOutputStream fos = null;
        try {
            // The timestamped shot- name keeps the saved file inside the name filter that resolve
            // enforces.
            File f = new File(c.getCacheDir(), "shot-" + System.currentTimeMillis() + ".jpg");
            fos = new FileOutputStream(f);
            // The stream is closed before the URI is returned, so sizeOf afterwards sees the
            // complete JPEG, written at quality 92.
            bmp.compress(Bitmap.CompressFormat.JPEG, 92, fos);
            fos.close();
            return uriFor(f);
        } catch (Exception e) {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            return null;
        } catch (Throwable t) {
            if (fos != null) try { fos.close(); } catch (Exception ignored) {}
            throw t;
        }
    }

    /** 只准放行 shot-*.jpg，再往下任何前缀、任何路径一律当没有。 */
    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        if (!name.startsWith("shot-") || !name.endsWith(".jpg")) return null;
        if (name.contains("/") || name.contains("..")) return null;
        // There is no existence check here. With a mode such as "w", parseMode includes create and
        // truncate, so the camera's write can create or overwrite the file.
        return new File(getContext().getCacheDir(), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }

    /** 给出显示名（固定为 照片.jpg）和大小两列，其余列填 null。 */
    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String sort) {
        File f = resolve(uri);
        if (f == null) return null;
        if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(proj, 1);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            // The fixed display name keeps the timestamped cache name hidden from whoever reads
            // the metadata.
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = "照片.jpg";
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
