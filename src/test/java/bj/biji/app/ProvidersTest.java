/*
 * Checks the camera and APK content providers through the ContentResolver, so both are reached by
 * their manifest authorities rather than built by hand. The camera provider must read and write
 * shot names and refuse other names. The APK provider must serve cache-dir files read-only and
 * refuse anything else. assertRefused defines refusal as a null query together with
 * FileNotFoundException on open, and UpdateTest reuses readAll.
 */
package bj.biji.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 3 and 6, provider side: both providers as Android creates them from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContentResolver cr = ctx.getContentResolver();

    static byte[] readAll(InputStream in) throws Exception {
        // Reads to the end and closes the stream, even when reading fails.
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    static void assertRefused(ContentResolver cr, Uri u) {
        // Refusal needs both a null cursor and FileNotFoundException; any other exception fails
        // the test instead of counting as a refusal.
        assertNull(cr.query(u, null, null, null, null));
        try { cr.openInputStream(u).close(); fail("opened " + u); }
        catch (FileNotFoundException expected) { }
        catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void cameraWritesAndReadsShotThroughProvider() throws Exception {
        Uri u = Uri.parse("content://bj.biji.app.camera/shot-1.jpg");
        // Seven bytes, so the round trip, sizeOf and the cursor's size column must all report 7.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        try (OutputStream out = cr.openOutputStream(u, "w")) { out.write(jpeg); }
        assertArrayEquals(jpeg, readAll(cr.openInputStream(u)));
        assertEquals(jpeg.length, CameraProvider.sizeOf(ctx, u));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The display name stays fixed whatever the shot's file name is.
            assertEquals("照片.jpg", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(jpeg.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void cameraRefusesOtherNames() throws Exception {
        // A real cache file named notes.jpg is still refused, so the name rule decides, not
        // whether the file exists.
        new FileOutputStream(new File(ctx.getCacheDir(), "notes.jpg")).close();
        assertRefused(cr, Uri.parse("content://bj.biji.app.camera/notes.jpg"));
        // Same shot-style name but a different extension, also refused.
        assertRefused(cr, Uri.parse("content://bj.biji.app.camera/shot-1.png"));
        try { cr.openOutputStream(Uri.parse("content://bj.biji.app.camera/x.apk")); fail(); }
        catch (FileNotFoundException expected) { }
    }

    @Test
    public void apkProviderServesApkReadOnly() throws Exception {
        File apk = new File(ctx.getCacheDir(), "biji-17.apk");
        byte[] body = "PK-apk-bytes".getBytes("UTF-8");
        try (FileOutputStream f = new FileOutputStream(apk)) { f.write(body); }
        Uri u = ApkProvider.uriFor(apk);
        // uriFor maps a cache file to the apk authority, with the bare file name as the path.
        assertEquals("content://bj.biji.app.apk/biji-17.apk", u.toString());
        assertEquals("application/vnd.android.package-archive", cr.getType(u));
        assertArrayEquals(body, readAll(cr.openInputStream(u)));
        try (Cursor c = cr.query(u, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("biji-17.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(body.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Any write must throw, and the read after it shows the bytes unchanged.
        try (OutputStream out = cr.openOutputStream(u, "w")) { out.write(1); fail("wrote"); }
        catch (Exception expected) { }
        assertArrayEquals(body, readAll(cr.openInputStream(u)));
    }

    @Test
    public void apkProviderRefusesOtherFiles() throws Exception {
        new FileOutputStream(new File(ctx.getCacheDir(), "notes.txt")).close();
        assertRefused(cr, Uri.parse("content://bj.biji.app.apk/notes.txt"));
        // A percent-encoded parent-directory step in the name is refused.
        assertRefused(cr, Uri.parse("content://bj.biji.app.apk/..%2Fbiji.apk"));
        // A well-formed .apk name with no file behind it is refused as well.
        assertRefused(cr, Uri.parse("content://bj.biji.app.apk/missing.apk"));
    }
}
