/*
 * Runs QRActivity by feeding bitmaps drawn here to its frame processor, and firing the preview
 * surface callbacks by hand to start and stop reading. It checks when a readable code finishes the
 * scanner and what result the scanner returns. After each change of surface or permission, one
 * frame is fed and the test asserts whether the activity is finishing. It then checks how
 * MainActivity and WebActivity turn a scanner result into the next screen: a page on the service
 * domain, the device browser, or the my-QR page.
 */
package com.fenlevia.activity;

import static com.fenlevia.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.fenlevia.MainActivity;
import com.fenlevia.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class QRActivityTest {

    /** A camera frame showing a QR code with the text, or a blank frame when it is null. */
    private static Bitmap frame(String text) throws Exception {
        // The frame is 240x240 pixels; an empty BitMatrix(240) has no set bits, so the blank frame
        // is all white.
        Bitmap frame = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        BitMatrix code = text == null ? new BitMatrix(240) : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Set bits become black modules on a white background, which is the form a QR
                // reader expects.
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return frame;
    }

    private static QRActivity scanner(Intent intent) {
        // qtype "card" is passed in so the tests can see it echoed in the scanner's result.
        return launch(QRActivity.class, intent.putExtra("qtype", "card"));
    }

    private static void surface(QRActivity activity, boolean created) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.previewSurface).getFakeSurfaceHolder();
        // Calls each callback registered on the preview's fake holder, as the system would when
        // the surface appears or goes away.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void cameraReadsTheFirstCodeWhileItRuns() throws Exception {
        QRActivity activity = scanner(new Intent());
        // A readable code is ignored before any surface has been created.
        activity.cameraSource.frameProcessor.setNextFrame(frame("https://www.webservice.example/q/1"));
        assertFalse("no preview yet", activity.isFinishing());

        // With the camera permission denied, creating the surface still leaves the code unread.
        shadowOf(app()).denyPermissions("android.permission.CAMERA");
        surface(activity, true);
        activity.cameraSource.frameProcessor.setNextFrame(frame("https://www.webservice.example/q/1"));
        assertFalse("no camera permission", activity.isFinishing());

        shadowOf(app()).grantPermissions("android.permission.CAMERA");
        surface(activity, true);
        activity.cameraSource.frameProcessor.setNextFrame(frame(null));
        assertFalse("a frame with no code", activity.isFinishing());
        // Destroying the surface stops reading, even for a readable code.
        surface(activity, false);
        activity.cameraSource.frameProcessor.setNextFrame(frame("https://www.webservice.example/q/1"));
        assertFalse("camera stopped", activity.isFinishing());

        surface(activity, true);
        // Only with the permission granted, a live surface and a readable code does the scanner
        // finish; it returns the text as qrcode and echoes qtype.
        activity.cameraSource.frameProcessor.setNextFrame(frame("https://www.webservice.example/q/1"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("https://www.webservice.example/q/1", shadowOf(activity).getResultIntent().getStringExtra("qrcode"));
        assertEquals("card", shadowOf(activity).getResultIntent().getStringExtra("qtype"));
    }

    @Test
    public void myQrButtonAndBackFinish() {
        QRActivity activity = scanner(new Intent());
        activity.findViewById(R.id.btnMyQr).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The my-QR button returns openMyQR "1" in place of a scanned code.
        assertEquals("1", shadowOf(activity).getResultIntent().getStringExtra("openMyQR"));

        QRActivity other = scanner(new Intent());
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /** A scanned address off the service's domain opens in the browser, not in the app's pages with their bridge. */
    private static void assertBrowserOpens(String url) {
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(url), browser.getData());
        // No component is set, so the intent is not aimed at one of the app's own screens.
        assertNull(browser.getComponent());
    }

    @Test
    public void mainActivityOpensTheScannedPage() throws Exception {
        MainActivity main = launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        // Cleared so that the first log line under the listener's tag comes from this openQR call.
        ShadowLog.clear();
        callBridge(main, "openQR", "card");
        // Dexter reported three permissions granted and none denied before the scanner was
        // started.
        assertEquals("granted: 3, denied: 0", ShadowLog.getLogsForTag("AppPermissionListener").get(0).msg);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRActivity.class.getName(), asked.intent.getComponent().getClassName());
        // 90 is the request code that results come back with, matching the onActivityResult calls
        // below.
        assertEquals(90, asked.requestCode);
        nextStarted(); // the same start, also kept among the plain ones
        QRActivity activity = Robolectric.buildActivity(QRActivity.class, asked.intent).setup().get();
        surface(activity, true);
        activity.cameraSource.frameProcessor.setNextFrame(frame("okta-mobile://x?type=A&code=B"));
        shadowOf(main).receiveResult(asked.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        // A code in the app's custom scheme keeps only its query: type=A&code=B becomes
        // SERVICE_DOMAIN plus /mobile/readQr.do?type=A&code=B, opened in a new screen.
        assertEquals("https://www.webservice.example/mobile/readQr.do?type=A&code=B", nextStarted().getStringExtra("initUrl"));

        main.onActivityResult(90, Activity.RESULT_OK, new Intent().putExtra("qrcode", "https://other.example/x"));
        assertBrowserOpens("https://other.example/x");
        main.onActivityResult(90, Activity.RESULT_OK, new Intent().putExtra("openMyQR", "1"));
        Intent myQr = nextStarted();
        assertEquals(WebActivity.class.getName(), myQr.getComponent().getClassName());
        assertEquals("https://www.webservice.example/mobile/namecard/myQr.do", myQr.getStringExtra("initUrl"));
        // A result that carries neither qrcode nor openMyQR starts nothing.
        main.onActivityResult(90, Activity.RESULT_OK, new Intent());
        assertNull(nextStarted());
    }

    @Test
    public void webActivityOpensTheScannedPageWithItsType() {
        // Stored directly because only WebActivity is launched here, and the readQr address is
        // built on this domain.
        prefs().edit().putString("SERVICE_DOMAIN", "https://www.webservice.example").commit();
        WebActivity web = launch(WebActivity.class, new Intent().putExtra("initUrl", "https://www.webservice.example/a"));
        web.onActivityResult(90, Activity.RESULT_OK, new Intent().putExtra("qrcode", "okta-mobile://x?type=A&code=B").putExtra("qtype", "T"));
        // WebActivity appends the scanner's qtype, giving readQr.do?type=A&code=B&qtype=T.
        assertEquals("https://www.webservice.example/mobile/readQr.do?type=A&code=B&qtype=T", nextStarted().getStringExtra("initUrl"));
        web.onActivityResult(90, Activity.RESULT_OK, new Intent().putExtra("qrcode", "https://other.example/x").putExtra("qtype", "T"));
        // A code off the service domain also gets ?qtype=T before it goes to the browser.
        assertBrowserOpens("https://other.example/x?qtype=T");
        web.onActivityResult(90, Activity.RESULT_OK, new Intent().putExtra("openMyQR", "1").putExtra("qtype", "T"));
        Intent myQr = nextStarted();
        assertEquals(WebActivity.class.getName(), myQr.getComponent().getClassName());
        // Unlike MainActivity, WebActivity answers a my-QR result with readQr.do, with empty type
        // and code values and only qtype filled in.
        assertEquals("https://www.webservice.example/mobile/readQr.do?type=&code=&qtype=T", myQr.getStringExtra("initUrl"));
    }
}
