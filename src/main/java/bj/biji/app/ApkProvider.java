/*
 * Serves APK files from the app's cache directory to other apps as content URIs. uriFor builds a
 * URI from a file's name, and openFile and query both map that URI back to a file through resolve.
 * A name that resolve refuses makes openFile throw FileNotFoundException and makes query return
 * null. Files are always opened read-only, and insert, delete and update change nothing.
 */
package bj.biji.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 把 cacheDir 下的安装包以 content:// 的形式交给装包器读取。
 * 只放过 cacheDir 里真实存在的 .apk 文件，其他一律拒绝。
 */
public class ApkProvider extends ContentProvider {

    private static final String AUTHORITY = "bj.biji.app.apk";

    /** cacheDir 里某个文件对应的 content Uri。 */
    public static Uri uriFor(File f) {
        // Only the file name goes into the URI, so resolve always looks the name up directly under
        // cacheDir, whatever folder the file came from.
        return Uri.parse("content://" + AUTHORITY + "/" + f.getName());
    }

    /**
     * 把 Uri 映射回 cacheDir 里的文件：非 .apk、带 "/" 或 ".." 的名字、
     * 以及不存在的文件都返回 null。
     */
    private File resolve(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        // These checks run before the File is built, so a name such as "../x.apk" is refused and
        // any accepted path sits one level under cacheDir.
        if (!name.endsWith(".apk")) return null;
        if (name.contains("/") || name.contains("..")) return null;
        File f = new File(getContext().getCacheDir(), name);
        // isFile also turns away directories and missing files, even when their names end in
        // ".apk".
        return f.isFile() ? f : null;
    }

    /** 不管调用方要什么模式，一律只读打开。 */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = resolve(uri);
        if (f == null) throw new FileNotFoundException(String.valueOf(uri));
        // The requested mode is ignored, so a caller asking for "w" still gets a read-only
        // descriptor.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** 给出显示名和大小两列，其余列填 null。 */
    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        File f = resolve(uri);
        if (f == null) return null;
        // A null projection falls back to the two columns a file picker usually reads.
        if (proj == null) proj = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor c = new MatrixCursor(proj, 1);
        Object[] row = new Object[proj.length];
        for (int i = 0; i < proj.length; i++) {
            // Each requested column is matched by name, and unknown columns get null, so the row
            // length always equals the projection length.
            if (OpenableColumns.DISPLAY_NAME.equals(proj[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(proj[i])) row[i] = f.length();
            else row[i] = null;
        }
        c.addRow(row);
        return c;
    }

    /**
     * The MIME type is constant and does not depend on whether resolve would accept the URI.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }
    @Override public boolean onCreate() { return true; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
