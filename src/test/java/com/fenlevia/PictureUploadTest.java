/*
 * Tests how the screens answer the page's file input. The Chrome client's onShowFileChooser opens
 * a chooser for a gallery pick or a camera photo, and the chosen uri, or a turned copy of it, is
 * handed back through the page's callback. Pictures are written as real JPEG files, optionally
 * tagged with an EXIF orientation, and their sizes are given to Robolectric's bitmap decoding as
 * hints. The pick is delivered as the chooser's activity result, and the uri the page got is read
 * from the received field. FileHelper's uri-to-path lookup is checked separately against file,
 * provider, stream and document uris.
 */
package com.fenlevia;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import app.files.FileHelper;
import com.fenlevia.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {
    /**
     * The last array the page's callback received; it is null when the callback was given null or
     * when choose has just reset it.
     */
    private Uri[] received;

    /** A picture of that size, as a JPEG with the EXIF orientation (0: none); MediaStore's bitmap of it gets that size too. */
    private static File picture(File file, int width, int height, int orientation) throws Exception {
        // Parent directories are created first, because FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Orientation 0 writes no EXIF tag at all, which is the upright case.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        // The hint gives Robolectric's bitmap decoding this width and height for the file's uri.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(file), width, height);
        return file;
    }

    private static File picked(String name) {
        return new File(app().getExternalFilesDir(null), name);
    }

    /** The page's file input: opens the chooser, whose start is returned. */
    private ShadowActivity.IntentForResult choose(Activity activity) {
        WebChromeClient client = shadowOf(webView(activity)).getWebChromeClient();
        // createIntent returns null, so the chooser the tests inspect is the one the app builds
        // itself.
        assertTrue(client.onShowFileChooser(webView(activity), value -> received = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        }));
        // Cleared after the call, so any value seen later came from the activity result, not from
        // opening the chooser.
        received = null;
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private Uri upload(Activity activity, Uri picked) {
        shadowOf(activity).receiveResult(choose(activity).intent, Activity.RESULT_OK, new Intent().setData(picked));
        return received[0];
    }

    /** Cancelling the chooser answers the page's file input with nothing, which frees it for the next pick. */
    private void cancelFreesTheInput(Activity activity) {
        ShadowActivity.IntentForResult chooser = choose(activity);
        // A non-null empty array makes the later assertNull prove that the callback was actually
        // called with null.
        received = new Uri[0];
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received);
    }

    private static BitmapFactory.Options size(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the decoded width and height, without building a bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        return options;
    }

    @Test
    public void chooserOffersPickOrCameraAndTakesThePhoto() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        ShadowActivity.IntentForResult chooser = choose(activity);
        // 288 is the request code the screen uses for this chooser.
        assertEquals(288, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The camera is the first extra option beside the pick intent, and it writes to a .jpg
        // file under DCIM/browser-photos.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "browser-photos");
        assertEquals(dir.getAbsolutePath(), new File(photo.getPath()).getParent());
        assertTrue(photo.getPath().endsWith(".jpg"));

        picture(new File(photo.getPath()), 30, 40, 0);
        // A camera result carries no data, so the screen answers with the photo uri it created
        // before it started the chooser.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        assertEquals(photo, received[0]);
        cancelFreesTheInput(activity);
    }

    /** The camera's photo address outlives the screen's recreation while the camera runs. */
    @Test
    public void photoAddressOutlivesRecreation() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        for (Class<? extends Activity> type : Arrays.asList(MainActivity.class, WebActivity.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type,
                    new Intent().putExtra("initUrl", "https://www.webservice.example/a")).setup();
            ShadowActivity.IntentForResult chooser = choose(screen.get());
            // The activity is rebuilt while the chooser is open; the only check is that delivering
            // the camera result to the new instance throws no exception.
            screen.recreate();
            shadowOf(screen.get()).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        }
    }

    @Test
    public void mainActivityTurnsPicturesUpright() throws Exception {
        MainActivity activity = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        Uri upright = Uri.fromFile(picture(picked("upright.jpg"), 30, 40, 0));
        // A portrait 30x40 picture with no EXIF tag comes back as the very same uri.
        assertEquals(upright, upload(activity, upright));

        // A landscape 40x30 picture comes back as a new PNG in the same directory, still 40 pixels
        // wide.
        Uri wide = upload(activity, Uri.fromFile(picture(picked("wide.jpg"), 40, 30, 0)));
        assertTrue(wide.getPath().endsWith(".png"));
        assertEquals(picked("").getAbsolutePath(), new File(wide.getPath()).getParent());
        assertEquals(40, size(wide).outWidth);

        // EXIF orientation 6 means the stored image must be turned 90 degrees clockwise to be
        // upright, so the 30x40 source comes back as a 40x30 PNG.
        Uri turned = upload(activity, Uri.fromFile(picture(picked("turned.jpg"), 30, 40, 6)));
        assertTrue(turned.getPath().endsWith(".png"));
        assertEquals(40, size(turned).outWidth);
        assertEquals(30, size(turned).outHeight);
    }

    @Test
    public void webActivityTurnsPicturesUpright() throws Exception {
        WebActivity activity = launch(WebActivity.class, new Intent().putExtra("initUrl", "https://www.webservice.example/a"));
        Uri upright = Uri.fromFile(picture(picked("upright.jpg"), 30, 40, 0));
        assertEquals(upright, upload(activity, upright));
        // EXIF orientation 8 is the counterclockwise case, and the 30x40 source again comes back
        // 40 by 30.
        Uri turned = upload(activity, Uri.fromFile(picture(picked("turned.jpg"), 30, 40, 8)));
        assertTrue(turned.getPath().endsWith(".png"));
        assertEquals(40, size(turned).outWidth);
        assertEquals(30, size(turned).outHeight);
        cancelFreesTheInput(activity);
    }

    /** A media provider that knows one picture's file. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Every query, whatever its uri or arguments, gets one row whose _data column is
         * /sdcard/DCIM/a.jpg.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
            cursor.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void findsTheFileOfAPictureUri() throws Exception {
        // A file uri resolves to its own path.
        assertEquals("/sdcard/x.jpg", FileHelper.INSTANCE.getPathFromUri(app(), Uri.parse("file:///sdcard/x.jpg")));
        Robolectric.setupContentProvider(Media.class, "media.example");
        // A content uri whose provider has a _data column resolves to that column's value.
        assertEquals("/sdcard/DCIM/a.jpg", FileHelper.INSTANCE.getPathFromUri(app(), Uri.parse("content://media.example/images/1")));

        Uri streamed = Uri.parse("content://gallery.example/2");
        byte[] bytes = Files.readAllBytes(picture(picked("g.jpg"), 40, 30, 0).toPath());
        // This provider is unknown and the resolver only serves a byte stream, so FileHelper
        // copies it to tempFile.jpg in the external cache and returns that path.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(streamed, () -> new ByteArrayInputStream(bytes));
        String copy = FileHelper.INSTANCE.getPathFromUri(app(), streamed);
        assertEquals(new File(app().getExternalCacheDir(), "tempFile.jpg").getPath(), copy);
        assertArrayEquals(bytes, Files.readAllBytes(new File(copy).toPath()));

        // DocumentsContract treats a uri as a document only when its authority belongs to a
        // provider that answers PROVIDER_INTERFACE, so both authorities are registered first.
        for (String documents : new String[] {"com.android.providers.media.documents", "com.android.providers.downloads.documents"}) {
            ResolveInfo provider = new ResolveInfo();
            provider.providerInfo = new ProviderInfo();
            provider.providerInfo.authority = documents;
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(DocumentsContract.PROVIDER_INTERFACE), provider);
        }
        assertNull("no media table for a document", FileHelper.INSTANCE.getPathFromUri(app(),
                DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "document:5")));
        assertNull("a download with a named id", FileHelper.INSTANCE.getPathFromUri(app(),
                DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "msf:12")));
    }
}
